package com.ibm.sslite;

/**
 * Signs through the native bridge.
 */
class NativeSignatureCipher extends SslBase
{
    byte[][] certChain;                         // certificate chain
    String algorithm;
    String keyAlias;
    int keyFlags;
    static Class cachedClass;                   // parameter type for the reflective retry call


    NativeSignatureCipher( SslContext context, byte[] digest, String digestAlgorithm, byte[][] certChain)
    {
        super( digest, digestAlgorithm);
        this.context = context;
        this.certChain = certChain;
    }


    /**
     * @return                          <code>false</code>
     */
    boolean isSupported()
    {
        return false;
    }


    NativeSignatureCipher( SslContext context, CipherUtil cipher, String digestAlgorithm, String algorithm, String keyAlias, int keyFlags)
    {
        super( cipher, null, digestAlgorithm);
        this.context = context;
        this.algorithm = algorithm;
        this.keyAlias = keyAlias;
        this.keyFlags = keyFlags;
    }


    /**
     * Generates a signature through the native bridge.
     *
     * @param  buffer                   A buffer containing the data from which the signature is derived
     * @param  offset                   Byte position in <code>buffer</code> where the data begins
     * @param  length                   Number of bytes of data
     * @param  flags                    Flag bits; the low 3 bits identify the digest to apply first
     *
     * @return                          A new buffer containing the signature
     *
     * @throws  SslException            ID 1 for an unusable state or flags, otherwise the ID taken from the native error
     */
    public byte[] generateSignature( byte[] buffer, int offset, int length, int flags)
    {
    // Check the input
        if( state != 2 && state != 5)
            throw new SslException( 1);

        int digestId = flags & 0x07;
        if( digestId != 0)
        {
        // Hash the data first
            buffer = CipherUtil.digest( digestId, 0, buffer, offset, length, null, 0);
            offset = 0;
            length = buffer.length;
        }

        if( ( flags & 0x01000000) != 0)
            throw new SslException( 1);

        boolean reregister = false;     // the reflective call is made only once
        while( true)
        {
            try
            {
                return NativeBridge.sign( buffer, offset, length, this,
                                       ( digestId == DIGEST_MD5)? 32771 :
                                       ( digestId == DIGEST_SHA1)? 32772 :
                                                                   32776);
            }
            catch( Throwable e)
            {
            // On a particular exception type, make one reflective call and try again
                if( !reregister && e.getClass().getName().equals( decodeString("")))
                {
                    try
                    {
                        Class targetClass = Class.forName( decodeString(""));
                        Class[] parameterTypes = { ( cachedClass == null)? ( cachedClass = loadClass( decodeString(""))) : cachedClass };
                        Object[] arguments = { decodeString("") };
                        targetClass.getMethod( decodeString(""), parameterTypes).invoke( targetClass, arguments);
                    }
                    catch( Exception ignore)
                    {
                    }
                    reregister = true;
                    continue;
                }

            // Take the error ID from characters 19 and 20 of a recognized message
                throw new SslException( ( e.getMessage() != null && e.getMessage().startsWith( decodeString(""))) ?
                                            Integer.parseInt( e.getMessage().substring( 19, 21)) :
                                            15);
            }
        }
    }


    /**
     * @return                          The data returned by the native bridge
     */
    public byte[] wrapKey() throws SslException
    {
    // Check the input
        if( state != 2 && state != 5)
            throw new SslException( 1);

        try
        {
            return NativeBridge.wrapKey( this);
        }
        catch( Throwable e)     // SslException, native or JNI
        {
            throw new SslException( ( e.getMessage() != null && e.getMessage().startsWith( decodeString(""))) ?
                                        Integer.parseInt( e.getMessage().substring( 19, 21)) :
                                        1);
        }
    }


    /**
     * Rejects the call when <code>isDfa</code> is set, otherwise defers to the base class.
     */
    public synchronized int select( Handshake option, boolean isDfa, boolean rfc3280_aid)
    {
        if( isDfa)
            throw new SslException( 1);

        return super.select( option, isDfa, rfc3280_aid);
    }

    
    /**
     * @param className The name of the class to be loaded. 
     * @return A reference to the loaded class. 
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    // Decodes an obfuscated string literal
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        int index = 0;
        while (index < chars.length) {
            chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? 119 : index % 5 == 1 ? 115 : index % 5 == 2 ? 72 : index % 5 == 3 ? 97 : 32));
            index++;
        }

        return new String(chars);
    }
}
