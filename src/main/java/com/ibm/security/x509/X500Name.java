package com.ibm.security.x509;

import java.io.IOException;
import java.security.Principal;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name.
 */
public class X500Name implements Principal
{
    private final X500Principal principal;


    /**
     * @param  der                      The DER encoding of the name
     */
    public X500Name( byte[] der) throws IOException
    {
        try
        {
            principal = new X500Principal( der);
        }
        catch( IllegalArgumentException e)
        {
            throw new IOException( e.getMessage());
        }
    }


    /**
     * @param  dn                       The name as a string (RFC 1779 or RFC 2253)
     */
    public X500Name( String dn) throws IOException
    {
        try
        {
            principal = new X500Principal( dn);
        }
        catch( IllegalArgumentException e)
        {
            throw new IOException( e.getMessage());
        }
    }


    /**
     * @return                          The most specific common name, or <code>null</code>
     */
    public String getCommonName()
    {
        String commonName = null;
        try
        {
            LdapName name = new LdapName( principal.getName( X500Principal.RFC2253));
            for( int i = 0; i < name.size(); i++)
                if( name.getRdn( i).getType().equalsIgnoreCase( "CN"))
                    commonName = name.getRdn( i).getValue().toString();
        }
        catch( InvalidNameException e)
        {
        }
        return commonName;
    }


    /**
     * @return                          The name as a certificate's <code>getIssuerDN().getName()</code> gives it
     */
    public String getName()
    {
        return principal.toString();
    }


    public String toString()
    {
        return principal.toString();
    }
}
