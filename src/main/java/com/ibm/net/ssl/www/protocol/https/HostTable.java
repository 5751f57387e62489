package com.ibm.net.ssl.www.protocol.https;

import java.util.HashMap;

/**
 * Hosts, by name or address.
 */
class HostTable extends HashMap
{
}
