package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpEncoding;
import com.ibm.net.ssl.www.protocol.http.SslHttpConnection;
import com.ibm.security.x509.X500Name;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class HttpsConnection extends SslHttpConnection
implements HandshakeCompletedListener
{
    private SSLSession                      session;
    private static final int     DEFAULT_PORT2 = 443;
    private HostnameVerifier       hostnameVerifier;
    private SSLSocketFactory socketFactory;

    private String proxyHost2;
    private int proxyPort2;

    protected int defaultPort()
    {
        return DEFAULT_PORT2;
    }

    private String getSystemProxyHost()
    {
        String host = (String)AccessController.doPrivileged( new ProxyHostPropertyAction(this) );
        if (host != null && host.length() == 0)
        host = null;
        return host;
    }

    private int getSystemProxyPort()
    {
        final int[] portHolder = {0};
        
        AccessController.doPrivileged(new PortPropertyAction(this,portHolder));
        return portHolder[0] < 0 ? super.defaultPort() : portHolder[0];
    }

    private String[] getCipherSuites()
    {
        String[] cs = null;
        String s = (String) AccessController.doPrivileged(new CipherSuitesPropertyAction(this));
        if ((s != null) && !"".equals(s) )
        {
            Vector csSuites = new Vector();
            StringTokenizer st = new StringTokenizer(s, "");
            while (st.hasMoreElements())
            csSuites.addElement(st.nextElement());
            cs = new String[csSuites.size()];
            for (int i = 0; i < cs.length; i++)
            cs[i] = (String)csSuites.elementAt(i);
        }

        return cs;
    }

    private String[] getProtocols()
    {
        String[] pro= null;
        String p = (String)AccessController.doPrivileged(new ProtocolsPropertyAction(this));
        if ((p != null) && !"".equals(p))
        {
            Vector pSuites = new Vector();
            StringTokenizer st = new StringTokenizer(p, "");
            while (st.hasMoreElements())
            pSuites.addElement(st.nextElement());
            pro = new String[pSuites.size()];
            for (int i = 0; i < pro.length; i++)
            pro[i] = (String)pSuites.elementAt(i);
        }

        return pro;
    }

    private Hashtable getNonProxyHostSet()
    {
        Hashtable nH = new Hashtable();

        String nonProxy = (String) AccessController.doPrivileged(new NonProxyHostsPropertyAction(this));

        if (nonProxy != null)
        {
            StringTokenizer tok1 = new StringTokenizer(nonProxy, "", false);
            try {
                for ( ; tok1.hasMoreTokens() ; ) {
                    String host = tok1.nextToken().toLowerCase();
                    nH.put(host, new Boolean(true));;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return nH;
    }

    private String getUserAgent()
    {
        String agent = (String)AccessController.doPrivileged( new AgentPropertyAction(this) );
        if ( agent == null || agent.length() == 0 ) {
            agent = decodeString2("");
        }
        return agent;
    }

    private HttpsConnection(SSLSocketFactory factory, URL url) throws IOException {
        this( factory, url, null, -1 );
    }

    HttpsConnection(SSLSocketFactory factory, URL url, String proxyHost, int proxyPort) throws IOException {
        setSocketFactory(factory);
    
        if (proxyHost != null)
        setProxy(proxyHost, proxyPort);

        noProxy = true;
        try {
            hostAddress = InetAddress.getByName(url.getHost()).getHostAddress();
        } catch (UnknownHostException e) {
            hostAddress = url.getHost();
        }
        this.url = url;
        port = url.getPort();
        if (port == -1)
        port = defaultPort();
        openSocket();
    }

    static SslHttpConnection openConnection(SSLSocketFactory factory, URL url, HostnameVerifier hv) throws IOException {
        return openConnection( factory, url, hv, true );
    }

    static SslHttpConnection openConnection(SSLSocketFactory factory, URL url, HostnameVerifier hv, boolean reuse) throws IOException {
        return openConnection( factory, url, hv, null, -1, reuse );
    }

    static SslHttpConnection openConnection(SSLSocketFactory factory, URL url, HostnameVerifier hv, String proxyHost, int proxyPort) throws IOException {
        return openConnection(factory,url,hv,proxyHost, proxyPort, true);
    }

    static SslHttpConnection openConnection(SSLSocketFactory factory, URL url, HostnameVerifier hv, String proxyHost, int proxyPort, boolean reuse) throws IOException {
        HttpsConnection httpsConnection = null;
        if ( reuse ) {
            httpsConnection = (HttpsConnection)SslHttpConnection.connectionCache.get( url, factory );
            if ( httpsConnection != null ) httpsConnection.reused = true;
        }
        if ( httpsConnection == null )
        {
                httpsConnection = new HttpsConnection(factory, url, proxyHost, proxyPort);
                
         } else
         {
                        SecurityManager sm = System.getSecurityManager();
                        if (sm != null)
                            sm.checkConnect(url.getHost(), url.getPort());
                        httpsConnection.url = url;
                }

                httpsConnection.setHostnameVerifier(hv);
                return httpsConnection;
    }

    void setHostnameVerifier(HostnameVerifier hv)
    {
            hostnameVerifier = hv;
    }
        
    void setSocketFactory(SSLSocketFactory factory)
    {
            socketFactory = factory;
    }

    void setProxy(String proxyHost, int proxyPort)
    {
            proxyHost2 = proxyHost;
            proxyPort2 = (proxyPort < 0) ? defaultPort() : proxyPort;
    }
        
    SSLSocketFactory getSocketFactory()
    {
            return socketFactory;
    }

    private boolean isHostExcluded()
    {
        Hashtable nH = getNonProxyHostSet();

        String host = url.getHost().toLowerCase();
        if ( nH.get( host ) != null ) return true;

        try {
            host = InetAddress.getByName( url.getHost() ).getHostAddress();
            if ( nH.get( host ) != null ) return true;
        } catch ( UnknownHostException e ) {
        }
        return false;
    }

    public boolean isTunnelled()
    {
        return (this.proxyHost2 != null && !isHostExcluded());
    }

    protected Socket createSocket( String host, int port ) throws IOException, UnknownHostException
    {
            Socket s=null;
            IOException lastException = null;
        
            proxyHost2 = (proxyHost2 != null) ? proxyHost2 : getSystemProxyHost();
            proxyPort2 = (proxyPort2 != 0) ? proxyPort2 : getSystemProxyPort();

        SSLSocketFactory sf = socketFactory;

        if (proxyHost2 == null || isHostExcluded())
        {
            return sf.createSocket(host,port);
        }
        else // use a tunnelling socket
        {
            try {
                s = (Socket) AccessController.doPrivileged( new TunnelSocketAction(this) );
            } catch (PrivilegedActionException pe) {
                lastException = (IOException) pe.getException();
            } catch (IOException e) {
                lastException = e;
                try {
                    s = (SSLSocket) sf.createSocket( host, port );
                } catch (IOException ee) {
                    lastException = e;
                }
            }
            if (s == null) throw lastException;
        } 
            return s;
    }

    public void onConnect() throws IOException, UnknownHostException
    {
            if (!isReused())
            {
                    SSLSocket secureSocket = null;
                    IOException lastException= null;


                SSLSocketFactory sf = socketFactory;
                
                try {
                    if (!(socket instanceof SSLSocket)) 
                    {
                        secureSocket = (SSLSocket) sf.createSocket( socket, hostAddress, port, true );
                    } else
                    {
                        secureSocket = (SSLSocket) socket;
                    }
                } catch (IOException e) {
                    lastException = e;
                    try {
                        secureSocket = (SSLSocket) sf.createSocket( hostAddress, port );
                    } catch (IOException ee) {
                        secureSocket = null;
                    }
                }
                if (secureSocket == null) throw lastException;


                String P[] = getProtocols();
                String C[] = getCipherSuites();

                if (P != null)
                secureSocket.setEnabledProtocols(P);

                if (C != null)
                secureSocket.setEnabledCipherSuites(C);
            
                secureSocket.addHandshakeCompletedListener(this);
                    secureSocket.startHandshake();
                    session = secureSocket.getSession();
                socket = secureSocket;


                try
                 {
                    String ver = System.getProperties().getProperty(decodeString2(""), "");
                    if (ver.compareTo(decodeString2("")) >= 0)
                    output = new PrintStream( new BufferedOutputStream(socket.getOutputStream()), false, HttpEncoding.charsetName);
                    else
                    output = new PrintStream( new BufferedOutputStream(socket.getOutputStream()), false);
                } catch (UnsupportedEncodingException e) {
                    throw new InternalError(HttpEncoding.charsetName+decodeString2(""));
                }

                    verifyHostname(hostnameVerifier);
            } else {
              session = ((SSLSocket)socket).getSession();
            }
    }

    private void verifyHostname(HostnameVerifier hv) throws IOException
    {
            String host = url.getHost();
            boolean altName = false;
            
            if (host != null && host.startsWith("") &&
                host.endsWith("")) {
            host = host.substring(1, host.length() - 1);
            }

            X509Certificate peerCert = null;
            try {
            Certificate[] certs = session.getPeerCertificates();
            if (certs[0] instanceof X509Certificate)
                peerCert = (X509Certificate)certs[0];
            else
                throw new SSLPeerUnverifiedException(""); 
            
            String version = System.getProperties().getProperty(decodeString2(""), "");
            Collection subjectAlts = null;
            if (version.compareTo(decodeString2("")) >= 0)
            subjectAlts = peerCert.getSubjectAlternativeNames();
            if (subjectAlts != null) {
                Iterator i = subjectAlts.iterator();
                for (; i.hasNext(); ) {
                    List next = (List)i.next();
                                                    if (((Integer)next.get(0)).intValue() == 7) {
                                                        altName = true;
                        if (host.equalsIgnoreCase((String)next.get(1)))
                        return;
                                                    } else if (((Integer)next.get(0)).intValue() == 2) {
                                                        altName = true;
                                                        if(matchesHost(host, ((String) next.get(1)).toLowerCase()))
                                                                return;
                                                    }
                }
            }

            /*
             * If no DNS name or IP address subject alternative name is
             * present, check against the CN.
             */
            if (!altName) {
                Principal p = peerCert.getSubjectDN();
            X500Name x500Name = new X500Name(p.getName());
            if (matchesHost(host, x500Name.getCommonName()))
                return;
            }
        } catch (SSLPeerUnverifiedException e) {
        } catch (CertificateParsingException e) { }

            // no CN or SAN to match the host.
            String CS = session.getCipherSuite();
        if (CS != null && CS.indexOf(decodeString2("")) != -1)
            return;
            // verify host using the hostname verifier.
        if (hv != null && hv.verify(host, session))
            return;
            socket.close();
            session.invalidate();
        throw new IOException(decodeString2("")+
                  url.getHost()+"");
    }

    private boolean matchesHost(String host, String pattern)
    {
        try {
            int p0, h, sizeDifference;
            String r, p, h2;

            h=0; p0=0; r = p = "";

            host = host.toLowerCase();
            pattern = pattern.toLowerCase();
                StringTokenizer hs = new StringTokenizer( host, "" );
                StringTokenizer ps = new StringTokenizer( pattern, "" );
            sizeDifference = hs.countTokens() - ps.countTokens();
            if (sizeDifference != 0)
                return false;

                    while( hs.hasMoreTokens() )
                    {
                h2 = hs.nextToken();
                p = ps.nextToken();
                r="";
                p0 = p.indexOf("");
                if (p0 == -1) {
                if (!h2.equals(p))
                    return false;
                continue;
                }
                if (!h2.startsWith(p.substring(0, p0)))
                    return false;
                while (p0 != -1) {	
                r = p.substring(0, p0);
                p = p.substring(p0+1);
                    if ((h = h2.indexOf(r)) == -1)
                    return false; 
                h2 = h2.substring(h+r.length());
                p0 = p.indexOf("");
                }
                if (!h2.endsWith(p))
                    return false;
            }
            return true;
            } catch (Exception e) {
                return false;
            }
    }

    protected void returnToCache()
    {
            SslHttpConnection.connectionCache.put( url, socketFactory, this );
    }

    String getCipherSuite()
    {
            return session.getCipherSuite();
    }


    public java.security.cert.Certificate[] getLocalCertificates()
    {
            return session.getLocalCertificates();
    }

    java.security.cert.Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException
    {
            return session.getPeerCertificates();
    }

    javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException
    {
            return session.getPeerCertificateChain();
    }

    public void handshakeCompleted(HandshakeCompletedEvent event)
    {
            session = event.getSession();
    }

    public String getCurrentProxyHost()
    {
            if (!isTunnelled())
            return null;
            return proxyHost2;
    }

    public int getLastProxyPort()
    {
            return proxyPort2;
    }

    static String proxyHostOf(HttpsConnection connection)
    {
            return connection.proxyHost2;
    }

    static int proxyPortOf(HttpsConnection connection)
    {
            return connection.proxyPort2;
    }

    static String targetOf(HttpsConnection connection)
    {
            return connection.url.getHost() + ":" + connection.port;
    }

    // Reverses the XOR scrambling of a constant string.
    private static String decodeString2(String str)
    {
        char[] charArray = str.toCharArray();
            int i=0,j=charArray.length;
            
            for(; i < j ; ++i)
            {
                charArray[i]= (char)(charArray[i] ^ (char)(i%5==0?73:(i%5==1?15:(i%5==2?85:(i%5==3?55:81)))));
                if(j <=1)
                    break;
            }
            return new String(charArray);
    }
}
