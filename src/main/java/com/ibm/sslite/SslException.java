package com.ibm.sslite;

/**
 * An error of the SSL engine, identified by its reason ID.
 */
public class SslException extends RuntimeException
{
    public int reason;          // 1 bad state or input, 2 bad encoding, 3 key not recoverable, 10 bad signature in a chain,
                                // 11 no provider could sign, 14 certificate outside its validity, 15 native error,
                                // 23 unsupported algorithm


    public SslException( int reason)
    {
        super( "SSL error " + reason);
        this.reason = reason;
    }
}
