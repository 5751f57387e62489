package com.ibm.net.ssl.www.protocol.http;

/**
 * Takes back the HttpResponseInfo of a response whose body is done with.
 */
public class CacheRegistry {
    public static final CacheRegistry instance = new CacheRegistry ();

    public void release (HttpResponseInfo info) {
	info.tryConsume ();
    }
}
