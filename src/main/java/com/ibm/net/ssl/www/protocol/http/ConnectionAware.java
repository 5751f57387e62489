package com.ibm.net.ssl.www.protocol.http;

/**
 * Marks a response stream that hands its connection back when it is done.
 */
public interface ConnectionAware {
}
