package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;
import java.util.HashMap;

/**
 * Idle connections kept for reuse, one per protocol, host, port and socket factory; a connection taken is removed.
 */
public class ConnectionCache {
    private final HashMap idle = new HashMap ();

    private static String keyOf (URL url, Object factory) {
	return url.getProtocol () + "://" + url.getHost () + ":" + url.getPort () + "/" + System.identityHashCode (factory);
    }

    public synchronized Object get (URL url, Object factory) {
	return idle.remove (keyOf (url, factory));
    }

    public synchronized void put (URL url, Object factory, SslHttpConnection connection) {
	idle.put (keyOf (url, factory), connection);
    }
}
