package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * A credential store loaded from a <code>KeyStore</code>: its key entries sign through the JCA provider named.
 */
public class ProviderHolder extends SslContext
{
    String providerName;                        // the JCA provider that signs first, or null
    HashMap keys = new HashMap();               // alias -> PrivateKey
    HashMap keyFlags = new HashMap();           // entry -> Integer


    public ProviderHolder()
    {
    }


    /**
     * Loads the key entries (when a password is given) and the trusted certificates of <code>keyStore</code>.
     *
     * @throws  SslException            ID 3 when a key can't be recovered, 23 when its algorithm is unsupported, 1 when the store fails
     */
    public void load( KeyStore keyStore, String password)
    {
        if( keyStore == null)
            return;

        try
        {
            for( Enumeration e = keyStore.aliases(); e.hasMoreElements(); )
            {
                String alias = (String)e.nextElement();
                if( keyStore.isCertificateEntry( alias))
                    setEntryType( addEntry( new SslBase( keyStore.getCertificate( alias).getEncoded(), null), alias), TYPE_TRUSTED);
                else if( password != null && keyStore.isKeyEntry( alias))
                {
                    Certificate[] chain = keyStore.getCertificateChain( alias);
                    PrivateKey key = (PrivateKey)keyStore.getKey( alias, password.toCharArray());
                    if( chain == null || key == null)
                        continue;

                    ByteArrayOutputStream certs = new ByteArrayOutputStream();
                    for( int i = 0; i < chain.length; i++)
                        certs.write( chain[ i].getEncoded());
                    keys.put( alias, key);
                    addEntry( new SignatureCipher( certs.toByteArray(), null, null), alias);
                }
            }
        }
        catch( UnrecoverableKeyException e)
        {
            throw new SslException( 3);
        }
        catch( NoSuchAlgorithmException e)
        {
            throw new SslException( 23);
        }
        catch( Exception e)
        {
            throw new SslException( 1);
        }
    }


    /**
     * Loads <code>keyStore</code> and signs with the provider named first.
     */
    public void open( KeyStore keyStore, String password, String providerName)
    {
        this.providerName = providerName;
        load( keyStore, password);
    }


    /**
     * @param  keyType                  The key type wanted, or -1 for all
     *
     * @return                          The key entries
     */
    public SslBase[] getKeys( int keyType)
    {
        ArrayList found = new ArrayList();
        for( int i = 0; i < entries.size(); i++)
        {
            SslBase entry = (SslBase)entries.get( i);
            if( keys.containsKey( aliases.get( i)) && ( keyType == -1 || keyType == entry.keyType))
                found.add( entry);
        }
        return (SslBase[])found.toArray( new SslBase[ found.size()]);
    }


    public int getKeyFlags( SslBase entry)
    {
        Integer flags = (Integer)keyFlags.get( entry);
        return ( flags == null)? 0 : flags.intValue();
    }


    public void setKeyFlags( SslBase entry, int flags)
    {
        keyFlags.put( entry, Integer.valueOf( flags));
    }


    PrivateKey getPrivateKey( int keyType, String alias)
    {
        return ( alias == null)? null : (PrivateKey)keys.get( alias);
    }


    /**
     * Checks the chain from <code>leaf</code> on: each certificate valid now and signed by the next,
     * up to a certificate this store trusts or one that a trusted certificate signed.
     *
     * @return                          <code>false</code> when the chain reaches no trusted certificate
     *
     * @throws  SslException            ID 2 for an entry without a certificate, 10 for a bad signature,
     *                                  14 for a certificate outside its validity, 23 for an unsupported signature algorithm
     */
    public boolean verify( SslBase leaf, boolean roleServer)
    {
        for( SslBase entry = leaf; ; entry = entry.next)
        {
            X509Certificate cert = entry.getCertificate();
            boolean last = entry.next == null || entry.next == entry;
            try
            {
                cert.checkValidity();
            }
            catch( CertificateExpiredException e)
            {
                throw new SslException( 14);
            }
            catch( CertificateNotYetValidException e)
            {
                throw new SslException( 14);
            }

            for( int i = 0; i < entries.size(); i++)
            {
                if( ((Integer)types.get( i)).intValue() != TYPE_TRUSTED)
                    continue;
                X509Certificate trusted = ((SslBase)entries.get( i)).getCertificate();
                if( trusted.equals( cert))
                    return true;
                if( last && trusted.getSubjectX500Principal().equals( cert.getIssuerX500Principal()))
                {
                    checkSignature( cert, trusted.getPublicKey());
                    return true;
                }
            }

            if( last)
                return false;
            checkSignature( cert, entry.next.getCertificate().getPublicKey());
        }
    }


    private static void checkSignature( X509Certificate cert, PublicKey key)
    {
        try
        {
            cert.verify( key);
        }
        catch( NoSuchAlgorithmException e)
        {
            throw new SslException( 23);
        }
        catch( Exception e)     // a signature or key that does not match
        {
            throw new SslException( 10);
        }
    }
}
