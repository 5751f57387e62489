package com.ibm.net.ssl.www.protocol.https;

/**
 * A host pattern that can't be read.
 */
public class HostFormatException extends Exception
{
    public HostFormatException(String pattern)
    {
        super(pattern);
    }
}
