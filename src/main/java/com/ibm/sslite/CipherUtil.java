package com.ibm.sslite;

import java.security.MessageDigest;

/**
 * The engine's message digests.
 */
public class CipherUtil
{
    static final int PREHASH_DIGEST = 3;        // MD5 followed by SHA-1, as TLS 1.0 signs with RSA


    /**
     * Digests <code>length</code> bytes of <code>buffer</code> at <code>offset</code>.
     *
     * @param  id                       <code>SslBase.DIGEST_MD5</code>, <code>SslBase.DIGEST_SHA1</code> or <code>PREHASH_DIGEST</code>
     * @param  out                      A buffer for the digest at <code>outOffset</code>, or <code>null</code> for a new one
     *
     * @return                          The buffer holding the digest
     *
     * @throws  SslException            ID 23 for an unknown digest
     */
    static byte[] digest( int id, int flags, byte[] buffer, int offset, int length, byte[] out, int outOffset)
    {
        byte[] result;
        try
        {
            if( id == PREHASH_DIGEST)
            {
                byte[] md5 = digest( SslBase.DIGEST_MD5, flags, buffer, offset, length, null, 0);
                byte[] sha = digest( SslBase.DIGEST_SHA1, flags, buffer, offset, length, null, 0);
                result = new byte[ md5.length + sha.length];
                System.arraycopy( md5, 0, result, 0, md5.length);
                System.arraycopy( sha, 0, result, md5.length, sha.length);
            }
            else if( id == SslBase.DIGEST_MD5 || id == SslBase.DIGEST_SHA1)
            {
                MessageDigest md = MessageDigest.getInstance( ( id == SslBase.DIGEST_MD5)? "MD5" : "SHA-1");
                md.update( buffer, offset, length);
                result = md.digest();
            }
            else
                throw new SslException( 23);
        }
        catch( java.security.NoSuchAlgorithmException e)
        {
            throw new SslException( 23);
        }

        if( out == null)
            return result;
        System.arraycopy( result, 0, out, outOffset, result.length);
        return out;
    }
}
