package com.ibm.sslite;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * Signs and decrypts with a private key through the JCA, trying each alternate provider in turn.
 */
public class SignatureCipher extends SslBase
{
    PrivateKey privateKey;                  // private key, or null to look it up through the context
    String[] providers;                     // alternate providers


    /**
     * @param  certs                    One or more encoded certificates, or <code>null</code>
     * @param  algorithm                The algorithm name passed to the base class
     * @param  key                      A private key; if <code>null</code>, it is looked up through the context
     */
    SignatureCipher( byte[] certs, String algorithm, PrivateKey key)
    {
        super( certs, null, algorithm);
        state = ( certs != null)? 2 : 5;
        privateKey = key;
    }


    /**
     * @param  certs                    One or more encoded certificates, or <code>null</code>
     * @param  algorithm                The algorithm name passed to the base class
     * @param  key                      A private key; if <code>null</code>, it is looked up through the context
     * @param  providers                Prioritized array of provider names, or <code>null</code>
     */
    public SignatureCipher( byte[] certs, String algorithm, PrivateKey key, String[] providers)
    {
        super( certs, null, algorithm);
        state = ( certs != null)? 2 : 5;
        privateKey = key;
        this.providers = providers;
    }


    /**
     * Generates a signature with the private key.
     *
     * @param  buffer                   A buffer containing the data from which the signature is derived
     * @param  offset                   Byte position in <code>buffer</code> where the data begins
     * @param  length                   Number of bytes of data
     * @param  flags                    Flag bits; the low 16 bits identify the digest
     *
     * @return                          A new buffer containing the <code>Signature.sign()</code> result
     *
     * @throws  SslException            ID 1 if no key is available, the digest is not supported or no provider could sign
     */
    public byte[] generateSignature( byte[] buffer, int offset, int length, int flags)
    {
        String digest = null;
        String fallback = null;
        try
        {
        // Look up the key through the context if none was given
            if( privateKey == null && !( context instanceof ProviderHolder
                                       && ( privateKey
                                              = ((ProviderHolder)context).getPrivateKey( keyType,
                                                                              alias = (String)context.chooseAlias( this, true)))
                                            != null))
                throw new SslException( 1);

        // Map the flags to an algorithm name
            int format = flags & 0xFFFF;
            if( format != 0)
            {
                if( flags >>> 16 == 0x01000000 && format != DIGEST_REHASH)
                    throw new SslException( 1);
                if( mode == 0)
                {
                    if( format != DIGEST_SHA1)
                        throw new SslException( 1);
                    digest = decodeString("");
                }
                else if( format == DIGEST_SHA1)
                    digest = decodeString("");
                else if( format == DIGEST_MD5)
                    digest = decodeString("");
                else if( format == DIGEST_REHASH)
                {
                    buffer = CipherUtil.digest( CipherUtil.PREHASH_DIGEST, 0, buffer, offset, length, null, 0);
                    offset = 0;
                    length = buffer.length;
                    digest = decodeString("");
                    fallback = decodeString("");
                }
                else if( format == DIGEST_EXTENDED)
                    digest =  decodeString("");
                else
                    throw new SslException( 1);
            }

        // Start with the context's provider if there is one
            String provider = ( context instanceof ProviderHolder)? ((ProviderHolder)context).providerName : null;
            String algo = digest;
            int providerIndex = -1;     // index of the current alternate provider
            int providerCount = ( providers == null)? 0 : providers.length;
            while( true)
            {
                try
                {
                    if( provider != null)
                    {
                    // Generate the signature with this provider
                        Signature signature = Signature.getInstance( algo, provider);
                        signature.initSign( privateKey);
                        signature.update( buffer, offset, length);
                        return signature.sign();
                    }
                }
                catch( NoSuchAlgorithmException e)      // stop processing this attempt
                {
                // If there's a fallback algorithm for this one, switch to it and try again
                    if( fallback != null && fallback != algo)
                    {
                        algo = fallback;
                        continue;
                    }
                }
                catch( Throwable ignore)                // stop processing this attempt
                {
                }

            // Switch to the next alternate provider and try again
                if( ++providerIndex == providerCount)
                    throw new SslException( 11);        // we've tried them all
                provider = providers[ providerIndex];
            }
        }

        catch( Exception e)
        {
            throw new SslException( 1);
        }
    }


    /**
     * Decrypts data with the private key, trying each provider in turn.
     *
     * @return                          The decrypted data
     */
    byte[] decrypt( int keyLength, Object algorithm, byte[] cipherText, int offset, int length)
    {
        try
        {
        // Check the input
            if( keyLength != 0 || mode == 0)
                throw new SslException( 1);

        // Look up the key through the context if none was given
            if( privateKey == null && !( context instanceof ProviderHolder
                                       && ( privateKey
                                              = ((ProviderHolder)context).getPrivateKey( keyType,
                                                                              alias = (String)context.chooseAlias( this, true)))
                                            != null))
                throw new SslException( 1);

        // Start with the context's provider if there is one
            String algo = decodeString("");
            String provider = ( context instanceof ProviderHolder)? ((ProviderHolder)context).providerName : null;
            int providerIndex = -1;     // index of the current alternate provider
            int providerCount = ( providers == null)? 0 : providers.length;
            while( true)
            {
                try
                {
                    if( provider != null)
                    {
                    // Decrypt with this provider
                        Cipher cipher = Cipher.getInstance( algo, provider);
                        cipher.init( Cipher.DECRYPT_MODE, privateKey);
                        return cipher.doFinal( cipherText, offset, length);
                    }
                }
                catch( Throwable ignore)                // stop processing this attempt
                {
                }

            // Switch to the next alternate provider and try again
                if( ++providerIndex == providerCount)
                    throw new SslException( 11);        // we've tried them all
                provider = providers[ providerIndex];
            }
        }
        catch( Throwable e)
        {
            throw new SslException( 1);
        }
    }


    // Decodes an obfuscated string literal
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        int index = 0;
        while (index < chars.length) {
            chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? 122 : index % 5 == 1 ? 105 : index % 5 == 2 ? 7 : index % 5 == 3 ? 34 : 27));
            index++;
        }

        return new String(chars);
    }
}
