package com.ibm.net.ssl.www.protocol.http;

/**
 * The charset of HTTP's request and header lines.
 */
public class HttpEncoding {
    public static final String charsetName = "ISO-8859-1";
}
