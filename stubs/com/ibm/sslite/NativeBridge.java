package com.ibm.sslite;

/**
 * STAND-IN for the platform's native key-store bridge, a native library that this machine has not.
 * Every call fails as the native library fails when no native key store can be reached: the message
 * carries the two-digit error ID (15, a native error) at characters 19 and 20.
 */
class NativeBridge
{
    static final String NO_NATIVE_STORE = "native key store: #15, no native key-store library on this machine";


    static byte[] sign( byte[] buffer, int offset, int length, SslBase key, int algorithm)
    {
        throw new UnsatisfiedLinkError( NO_NATIVE_STORE);
    }


    static byte[] wrapKey( SslBase key)
    {
        throw new UnsatisfiedLinkError( NO_NATIVE_STORE);
    }
}
