package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * A credential store: certificate and key entries, each with an alias and a type.
 */
public class SslContext
{
    public static final int TYPE_TRUSTED = 1;   // a trusted CA

    ArrayList entries = new ArrayList();
    ArrayList aliases = new ArrayList();
    ArrayList types = new ArrayList();


    public SslContext()
    {
    }


    /**
     * @return                          The handle of the new entry
     */
    public int addEntry( SslBase entry, String alias)
    {
        entry.context = this;
        entries.add( entry);
        aliases.add( alias);
        types.add( Integer.valueOf( 0));
        return entries.size() - 1;
    }


    public void setEntryType( int handle, int type)
    {
        types.set( handle, Integer.valueOf( type));
    }


    /**
     * @return                          The alias the entry was added with, or <code>null</code>
     */
    Object chooseAlias( Object entry, boolean roleServer)
    {
        int handle = entries.indexOf( entry);
        return ( handle < 0)? null : aliases.get( handle);
    }


    /**
     * @return                          The subjects of the trusted CAs as TLS lists them: per CA a 2-byte length and the encoded name
     */
    public byte[] getAcceptedIssuers()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for( int i = 0; i < entries.size(); i++)
        {
            if( ((Integer)types.get( i)).intValue() != TYPE_TRUSTED)
                continue;
            byte[] name = ((SslBase)entries.get( i)).getCertificate().getSubjectX500Principal().getEncoded();
            out.write( name.length >> 8);
            out.write( name.length);
            out.write( name, 0, name.length);
        }
        return out.toByteArray();
    }
}
