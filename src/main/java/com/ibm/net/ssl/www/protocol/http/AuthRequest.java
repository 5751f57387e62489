package com.ibm.net.ssl.www.protocol.http;

/**
 * A request that an authentication entry adds its header to.
 */
public interface AuthRequest {
    void setHeader (String name, String value);
}
