package com.ibm.sslite;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The engine's settings: protocol flags, client authentication, cipher suites and credential stores.
 */
public class SslEngine
{
    public boolean verbose;
    public boolean useFirst;
    public boolean useSecond;
    public boolean useThird;
    public boolean clientAuthActive;
    public boolean trustEstablished;

    public Vector credentialManagers = new Vector();   // SslContext, in the order added
    String[] cipherSuites = new String[ 0];


    public void addCredentialManager( SslContext manager)
    {
        credentialManagers.addElement( manager);
    }


    /**
     * @param  suites                   The names of the cipher suites to enable, separated by spaces
     */
    public void applyCipherSuites( String suites)
    {
        StringTokenizer st = new StringTokenizer( suites, " ");
        String[] list = new String[ st.countTokens()];
        for( int i = 0; i < list.length; i++)
            list[ i] = st.nextToken();
        cipherSuites = list;
    }


    /**
     * @return                          The enabled cipher suites
     */
    public String[] listCipherSuites()
    {
        return (String[])cipherSuites.clone();
    }
}
