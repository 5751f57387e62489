package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayOutputStream;

/**
 * A request's body, collected until the request is sent; <code>writeTo</code> sends it.
 */
public class RequestBody extends ByteArrayOutputStream {
}
