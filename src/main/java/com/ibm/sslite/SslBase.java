package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

/**
 * A certificate entry of the engine, or a certificate and key entry, linked to the entry of its issuer.
 */
public class SslBase
{
    static final int DIGEST_MD5 = 1;
    static final int DIGEST_SHA1 = 2;
    static final int DIGEST_REHASH = 3;         // MD5 and SHA-1 of the data, signed without a further digest
    static final int DIGEST_EXTENDED = 4;

    int state;                                  // 1 certificate only, 2 certificate and key, 5 key without certificate
    SslContext context;                         // the store holding this entry
    int mode;                                   // 0 for a DSA key, which signs SHA-1 only
    int keyType;                                // 1 RSA, 2 DSA, 3 EC, 0 other
    String alias;

    X509Certificate certificate;                // null when the bytes are not a certificate
    byte[] encoded;
    SslBase next;                               // the issuer's entry


    /**
     * @param  certs                    One or more encoded certificates, the first one this entry's, the others its issuers, or <code>null</code>
     * @param  key                      The encoded private key, or <code>null</code>
     * @param  algorithm                The digest algorithm, or <code>null</code>
     */
    public SslBase( byte[] certs, byte[] key, String algorithm)
    {
        this( certs, algorithm);
        state = ( key != null)? 2 : 1;
    }


    /**
     * @param  cert                     An encoded certificate, or the digest identifying one
     * @param  algorithm                The digest algorithm, or <code>null</code>
     */
    public SslBase( byte[] cert, String algorithm)
    {
        state = 1;
        mode = 1;
        encoded = cert;
        if( cert == null)
            return;

        try
        {
            Collection certs = CertificateFactory.getInstance( "X.509").generateCertificates( new ByteArrayInputStream( cert));
            SslBase last = this;
            for( Iterator i = certs.iterator(); i.hasNext(); )
            {
                X509Certificate c = (X509Certificate)i.next();
                if( certificate == null)
                {
                    certificate = c;
                    encoded = c.getEncoded();
                    String keyAlgorithm = c.getPublicKey().getAlgorithm();
                    keyType = keyAlgorithm.equals( "RSA")? 1 : keyAlgorithm.equals( "DSA")? 2 : keyAlgorithm.equals( "EC")? 3 : 0;
                    mode = ( keyType == 2)? 0 : 1;
                }
                else
                {
                    last.next = new SslBase( c.getEncoded(), null);
                    last = last.next;
                }
            }
        }
        catch( Exception e)     // not a certificate: the entry keeps the bytes
        {
        }
    }


    protected SslBase( CipherUtil cipher, byte[] key, String algorithm)
    {
        state = 5;
        mode = 1;
    }


    /**
     * @return                          The issuer's entry, or <code>null</code>
     */
    public SslBase getNext()
    {
        return next;
    }


    /**
     * @return                          The certificate's encoding
     */
    public byte[] getEncoded()
    {
        return encoded;
    }


    /**
     * @throws  SslException            ID 2 when the entry holds no certificate
     */
    X509Certificate getCertificate()
    {
        if( certificate == null)
            throw new SslException( 2);
        return certificate;
    }


    /**
     * Appends this entry to the end of <code>chain</code> as the signer of its last certificate.
     *
     * @return                          <code>false</code> if this certificate's subject is not the last one's issuer
     */
    public boolean addToChain( SslBase chain, boolean verify)
    {
        SslBase last = chain;
        while( last.next != null && last.next != last)
            last = last.next;

        if( certificate == null || last.certificate == null
            || !last.certificate.getIssuerX500Principal().equals( certificate.getSubjectX500Principal()))
            return false;

        last.next = this;
        return true;
    }


    /**
     * Makes this entry the issuer of <code>subject</code>.
     */
    public void link( SslBase subject, boolean verify)
    {
        subject.next = this;
    }


    /**
     * No handshake runs in this code: every entry can be selected.
     *
     * @return                          0
     */
    public synchronized int select( Handshake option, boolean isDfa, boolean rfc3280_aid)
    {
        return 0;
    }


    /**
     * @throws  SslException            ID 1: a plain entry does not sign
     */
    public byte[] generateSignature( byte[] buffer, int offset, int length, int flags)
    {
        throw new SslException( 1);
    }


    /**
     * @throws  SslException            ID 1: a plain entry has no key to wrap
     */
    public byte[] wrapKey() throws SslException
    {
        throw new SslException( 1);
    }


    /**
     * @throws  SslException            ID 1: a plain entry does not decrypt
     */
    byte[] decrypt( int keyLength, Object algorithm, byte[] cipherText, int offset, int length)
    {
        throw new SslException( 1);
    }


    boolean isSupported()
    {
        return true;
    }
}
