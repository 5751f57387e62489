/*
 * A PrivilegedExceptionAction, for use with AccessController.doPrivileged, that connects the owner
 * connection straight to the proxy host and port. It returns null.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedExceptionAction;

/**
 * Connects a connection straight to its proxy.
 */
class ConnectViaProxyAction implements PrivilegedExceptionAction {
    private final SslHttpConnection owner;
    private final String proxyHost;
    private final int proxyPort;

    ConnectViaProxyAction (SslHttpConnection owner, String proxyHost, int proxyPort) {
	this.owner = owner;
	this.proxyHost = proxyHost;
	this.proxyPort = proxyPort;
    }

    public Object run () throws Exception {
	SslHttpConnection.connectDirectOn (owner, proxyHost, proxyPort);
	return null;
    }
}
