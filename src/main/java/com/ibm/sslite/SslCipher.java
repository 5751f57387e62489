package com.ibm.sslite;

/**
 * A cipher suite of the engine.
 */
public class SslCipher
{
    String name;


    public SslCipher( String name)
    {
        this.name = name;
    }


    public String getName()
    {
        return name;
    }
}
