/*
 * Opens and manages one HTTPS connection on top of SslHttpConnection. openConnection either takes
 * a cached instance keyed by URL and socket factory or builds a new one, whose constructor
 * resolves the host, settles the port and calls openSocket. createSocket chooses between a direct
 * socket from the SSLSocketFactory and a tunnel through a proxy, taken from the arguments or from
 * system properties. onConnect wraps or reuses the socket as an SSLSocket, applies protocol and
 * cipher-suite settings read from properties, runs the handshake and checks the server name. The
 * session field is shared by the certificate and cipher accessors, and handshakeCompleted
 * refreshes it.
 */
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
    /**
     * Set by onConnect after the handshake or from a reused socket, and replaced by
     * handshakeCompleted. The accessors below dereference it, so onConnect must have run first.
     */
    private SSLSession                      session;
    static final int DEFAULT_HTTPS_PORT = 443;
    private HostnameVerifier       hostnameVerifier;
    private SSLSocketFactory socketFactory;

    /**
     * Null means no explicit proxy was given; createSocket then falls back to the system proxy
     * host.
     */
    private String tunnelProxyHost;
    /**
     * Zero means unset, and createSocket then fills it from getSystemProxyPort. setProxy turns
     * negative values into 443.
     */
    private int tunnelProxyPort;

    protected int defaultPort()
    {
        return DEFAULT_HTTPS_PORT;
    }

    private String getSystemProxyHost()
    {
        String host = (String)AccessController.doPrivileged( new ProxyHostPropertyAction(this) );
        // An empty property value is treated like an absent one, so callers only ever get a
        // non-empty host or null.
        if (host != null && host.length() == 0)
        host = null;
        return host;
    }

    private int getSystemProxyPort()
    {
        // The one-element array lets PortPropertyAction pass an int back out of run. It stays 0
        // when the property is absent.
        final int[] portHolder = {0};
        
        AccessController.doPrivileged(new PortPropertyAction(this,portHolder));
        // A negative value falls back to the superclass's default port, not this class's 443,
        // because super.defaultPort is called explicitly.
        return portHolder[0] < 0 ? super.defaultPort() : portHolder[0];
    }

    /**
     * Returns null when the property is absent or empty, and onConnect reads null as "keep the
     * socket's defaults". Otherwise each token becomes one array element, in order.
     */
    private String[] getCipherSuites()
    {
        String[] suites = null;
        String s = (String) AccessController.doPrivileged(new CipherSuitesPropertyAction(this));
        if ((s != null) && !"".equals(s) )
        {
            Vector suiteList = new Vector();
            StringTokenizer st = new StringTokenizer(s, "");
            while (st.hasMoreElements())
            suiteList.addElement(st.nextElement());
            suites = new String[suiteList.size()];
            for (int i = 0; i < suites.length; i++)
            suites[i] = (String)suiteList.elementAt(i);
        }

        return suites;
    }

    /**
     * Same shape as getCipherSuites. The result feeds setEnabledProtocols, and null leaves the
     * socket's protocol defaults alone.
     */
    private String[] getProtocols()
    {
        String[] protocols= null;
        String p = (String)AccessController.doPrivileged(new ProtocolsPropertyAction(this));
        if ((p != null) && !"".equals(p))
        {
            Vector protocolList = new Vector();
            StringTokenizer st = new StringTokenizer(p, "");
            while (st.hasMoreElements())
            protocolList.addElement(st.nextElement());
            protocols = new String[protocolList.size()];
            for (int i = 0; i < protocols.length; i++)
            protocols[i] = (String)protocolList.elementAt(i);
        }

        return protocols;
    }

    /**
     * Builds a fresh table on every call, with lower-cased host tokens as keys and Boolean.TRUE as
     * every value, so only membership matters. A missing property gives an empty table.
     * isHostExcluded calls this each time, so a changed property takes effect on the next check.
     */
    private Hashtable getNonProxyHostSet()
    {
        Hashtable nonProxyHosts = new Hashtable();

        String nonProxy = (String) AccessController.doPrivileged(new NonProxyHostsPropertyAction(this));

        if (nonProxy != null)
        {
            // The false argument keeps delimiters out of the token stream.
            StringTokenizer tokenizer = new StringTokenizer(nonProxy, "", false);
            try {
                for ( ; tokenizer.hasMoreTokens() ; ) {
                    String host = tokenizer.nextToken().toLowerCase();
                    nonProxyHosts.put(host, Boolean.TRUE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return nonProxyHosts;
    }

    private String getUserAgent()
    {
        String agent = (String)AccessController.doPrivileged( new AgentPropertyAction(this) );
        // A null or empty property falls back to a built-in constant, so the result is never null.
        if ( agent == null || agent.length() == 0 ) {
            agent = decodeString2("");
        }
        return agent;
    }

    private HttpsConnection(SSLSocketFactory factory, URL url) throws IOException {
        // Passes a null proxy host, so setProxy is never reached and the -1 port is never used.
        this( factory, url, null, -1 );
    }

    HttpsConnection(SSLSocketFactory factory, URL url, String proxyHost, int proxyPort) throws IOException {
        // The factory and any explicit proxy are stored first, so they are in place before
        // openSocket runs.
        setSocketFactory(factory);
    
        if (proxyHost != null)
        setProxy(proxyHost, proxyPort);

        // Set unconditionally, whether or not a proxy host was passed.
        noProxy = true;
        try {
            // If resolution fails, hostAddress holds the host name as written instead of a numeric
            // address, and construction continues.
            hostAddress = InetAddress.getByName(url.getHost()).getHostAddress();
        } catch (UnknownHostException e) {
            hostAddress = url.getHost();
        }
        this.url = url;
        port = url.getPort();
        // getPort returns -1 when the URL names no port, so such a URL connects to 443.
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

    /**
     * With reuse, a cached connection for the same URL and factory is taken and marked reused. A
     * cached connection skips construction, so the proxy arguments do not apply to it. If a
     * security manager is installed, it still checks connect permission for the host and port
     * before the URL is replaced. The verifier is attached last on both paths.
     */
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
            tunnelProxyHost = proxyHost;
            // Example: setProxy(host, -1) stores 443 as the port.
            tunnelProxyPort = (proxyPort < 0) ? defaultPort() : proxyPort;
    }
        
    SSLSocketFactory getSocketFactory()
    {
            return socketFactory;
    }

    /**
     * Checks the lower-cased host name first, then its resolved numeric address, against the
     * non-proxy table. A failed lookup just means there is no address match.
     */
    private boolean isHostExcluded()
    {
        Hashtable nonProxyHosts = getNonProxyHostSet();

        String host = url.getHost().toLowerCase();
        if ( nonProxyHosts.get( host ) != null ) return true;

        try {
            host = InetAddress.getByName( url.getHost() ).getHostAddress();
            if ( nonProxyHosts.get( host ) != null ) return true;
        } catch ( UnknownHostException e ) {
        }
        return false;
    }

    public boolean isTunnelled()
    {
        // A connection is tunnelled only when a proxy host is set and the target is not excluded;
        // createSocket applies the same test.
        return (this.tunnelProxyHost != null && !isHostExcluded());
    }

    protected Socket createSocket( String host, int port ) throws IOException, UnknownHostException
    {
            Socket s=null;
            IOException lastException = null;
        
            // Explicit values win; system properties only fill unset fields. The results are kept
            // in the fields, so isTunnelled and the proxy getters see them later.
            tunnelProxyHost = (tunnelProxyHost != null) ? tunnelProxyHost : getSystemProxyHost();
            tunnelProxyPort = (tunnelProxyPort != 0) ? tunnelProxyPort : getSystemProxyPort();

        SSLSocketFactory sf = socketFactory;

        if (tunnelProxyHost == null || isHostExcluded())
        {
            // Direct path: the factory opens a socket straight to the target.
            return sf.createSocket(host,port);
        }
        else // use a tunnelling socket
        {
            try {
                // The tunnel is opened inside a privileged action. A checked exception from it is
                // unwrapped here and cast to IOException.
                s = (Socket) AccessController.doPrivileged( new TunnelSocketAction(this) );
            } catch (PrivilegedActionException pe) {
                lastException = (IOException) pe.getException();
            } catch (IOException e) {
                // After an IOException, a direct SSL socket to the target is tried as a fallback.
                lastException = e;
                try {
                    s = (SSLSocket) sf.createSocket( host, port );
                } catch (IOException ee) {
                    lastException = e;
                }
            }
            // s is null here only when every attempt failed, so the saved exception is thrown.
            if (s == null) throw lastException;
        } 
            return s;
    }

    public void onConnect() throws IOException, UnknownHostException
    {
            // A reused connection has already done its handshake, so only its session is read
            // again.
            if (!isReused())
            {
                    SSLSocket secureSocket = null;
                    IOException lastException= null;


                SSLSocketFactory sf = socketFactory;
                
                try {
                    // A plain socket, such as a tunnel, gets an SSL layer over the existing
                    // connection, with autoClose true so closing the SSL socket also closes the
                    // one beneath it. A socket that is already an SSLSocket is used as is.
                    if (!(socket instanceof SSLSocket)) 
                    {
                        secureSocket = (SSLSocket) sf.createSocket( socket, hostAddress, port, true );
                    } else
                    {
                        secureSocket = (SSLSocket) socket;
                    }
                } catch (IOException e) {
                    lastException = e;
                    // If layering fails, a fresh direct SSL socket to the resolved address is
                    // tried. If that also fails, the first exception is thrown.
                    try {
                        secureSocket = (SSLSocket) sf.createSocket( hostAddress, port );
                    } catch (IOException ee) {
                        secureSocket = null;
                    }
                }
                if (secureSocket == null) throw lastException;


                String protocols[] = getProtocols();
                String cipherSuites[] = getCipherSuites();

                // Null arrays from the property readers leave the socket's defaults in place.
                if (protocols != null)
                secureSocket.setEnabledProtocols(protocols);

                if (cipherSuites != null)
                secureSocket.setEnabledCipherSuites(cipherSuites);
            
                // The listener is registered before startHandshake so that handshakeCompleted can
                // update session.
                secureSocket.addHandshakeCompletedListener(this);
                    secureSocket.startHandshake();
                    // session is also set directly here, so it does not depend on when the
                    // listener callback arrives.
                    session = secureSocket.getSession();
                socket = secureSocket;


                try
                 {
                    String ver = System.getProperties().getProperty(decodeString2(""), "");
                    // compareTo compares the property value with a constant lexically, not
                    // numerically, and the result decides whether the PrintStream uses
                    // HttpEncoding.charsetName.
                    if (ver.compareTo(decodeString2("")) >= 0)
                    output = new PrintStream( new BufferedOutputStream(socket.getOutputStream()), false, HttpEncoding.charsetName);
                    else
                    output = new PrintStream( new BufferedOutputStream(socket.getOutputStream()), false);
                } catch (UnsupportedEncodingException e) {
                    // An unsupported charset is raised as an InternalError, not as an IOException.
                    throw new InternalError(HttpEncoding.charsetName+decodeString2(""));
                }

                    // The hostname check runs last, once the output stream exists, and it closes
                    // the socket if it fails.
                    verifyHostname(hostnameVerifier);
            } else {
              session = ((SSLSocket)socket).getSession();
            }
    }

    /**
     * Tries several checks in order, and any success returns. First come the subject alternative
     * names: type 7 (IP address) is matched exactly and type 2 (DNS name) goes through
     * matchesHost. The certificate's CN is tried only when no such entry exists. Then comes a
     * cipher-suite test, then the supplied verifier. If every check fails, the socket is closed,
     * the session is invalidated and an IOException naming the host is thrown.
     */
    private void verifyHostname(HostnameVerifier hv) throws IOException
    {
            String host = url.getHost();
            boolean altName = false;
            
            if (host != null && host.startsWith("") &&
                host.endsWith("")) {
            // When the host begins and ends with the constant markers, one character is removed
            // from each end before matching.
            host = host.substring(1, host.length() - 1);
            }

            X509Certificate peerCert = null;
            // Any SSLPeerUnverifiedException or CertificateParsingException in this block is
            // swallowed, including the one thrown for a non-X509 first certificate. Control then
            // falls through to the cipher-suite and verifier checks.
            try {
            Certificate[] certs = session.getPeerCertificates();
            if (certs[0] instanceof X509Certificate)
                peerCert = (X509Certificate)certs[0];
            else
                throw new SSLPeerUnverifiedException(""); 
            
            String version = System.getProperties().getProperty(decodeString2(""), "");
            Collection subjectAlts = null;
            // Alternative names are read only when a property value sorts at or above a constant.
            // Otherwise subjectAlts stays null and the CN path is taken.
            if (version.compareTo(decodeString2("")) >= 0)
            subjectAlts = peerCert.getSubjectAlternativeNames();
            if (subjectAlts != null) {
                Iterator i = subjectAlts.iterator();
                for (; i.hasNext(); ) {
                    List next = (List)i.next();
                    if (((Integer)next.get(0)).intValue() == 7) {
                        // Any IP or DNS entry sets altName, even one that does not match, and that
                        // rules out the CN fallback.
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
            String cipherSuite = session.getCipherSuite();
        // A cipher suite whose name contains a constant substring is accepted without any name
        // match.
        if (cipherSuite != null && cipherSuite.indexOf(decodeString2("")) != -1)
            return;
            // verify host using the hostname verifier.
        if (hv != null && hv.verify(host, session))
            return;
            // On failure the connection is torn down, so it cannot be used with a peer that was
            // not verified.
            socket.close();
            session.invalidate();
        throw new IOException(decodeString2("")+
                  url.getHost()+"");
    }

    /**
     * Lower-cases both sides and compares them token by token; the token counts must be equal, so
     * a wildcard never spans a separator. Within a token, wildcard positions split the pattern
     * into fixed pieces, which must appear in the host token in order. The first piece must be a
     * prefix and the last a suffix. Any exception gives false.
     */
    private boolean matchesHost(String host, String pattern)
    {
        try {
            int wildcard, found, sizeDifference;
            String fixed, patternLabel, hostLabel;

            found=0; wildcard=0; fixed = patternLabel = "";

            host = host.toLowerCase();
            pattern = pattern.toLowerCase();
            StringTokenizer hostLabels = new StringTokenizer( host, "" );
            StringTokenizer patternLabels = new StringTokenizer( pattern, "" );
            // Unequal token counts fail before any comparison.
            sizeDifference = hostLabels.countTokens() - patternLabels.countTokens();
            if (sizeDifference != 0)
                return false;

            while( hostLabels.hasMoreTokens() )
            {
                hostLabel = hostLabels.nextToken();
                patternLabel = patternLabels.nextToken();
                fixed="";
                wildcard = patternLabel.indexOf("");
                if (wildcard == -1) {
                    if (!hostLabel.equals(patternLabel))
                        return false;
                    continue;
                }
                // The text before the first wildcard must begin the host token.
                if (!hostLabel.startsWith(patternLabel.substring(0, wildcard)))
                    return false;
                while (wildcard != -1) {
                    fixed = patternLabel.substring(0, wildcard);
                    patternLabel = patternLabel.substring(wildcard+1);
                    if ((found = hostLabel.indexOf(fixed)) == -1)
                        return false;
                    // Each fixed piece is consumed from the host token, so later pieces must
                    // appear after it.
                    hostLabel = hostLabel.substring(found+fixed.length());
                    wildcard = patternLabel.indexOf("");
                }
                // The text after the last wildcard must end what is left of the host token.
                if (!hostLabel.endsWith(patternLabel))
                    return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected void returnToCache()
    {
            // Stores the connection under its URL and factory, the same key openConnection looks
            // up.
            SslHttpConnection.connectionCache.put( url, socketFactory, this );
    }

    String getCipherSuite()
    {
            // This and the accessors below throw NullPointerException until onConnect has set
            // session.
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
            // The SSL socket calls this after each completed handshake, which keeps session
            // current.
            session = event.getSession();
    }

    public String getCurrentProxyHost()
    {
            // Exclusion is checked again on every call, so this returns null when the target is
            // excluded, even if a proxy host is stored.
            if (!isTunnelled())
            return null;
            return tunnelProxyHost;
    }

    public int getLastProxyPort()
    {
            // Returns the stored port whether or not the connection is tunnelled. It can still be
            // 0 before createSocket fills it.
            return tunnelProxyPort;
    }

    static String proxyHostOf(HttpsConnection connection)
    {
            // Static readers let other classes in the package read the tunnel fields.
            return connection.tunnelProxyHost;
    }

    static int proxyPortOf(HttpsConnection connection)
    {
            return connection.tunnelProxyPort;
    }

    static String targetOf(HttpsConnection connection)
    {
            // Joins the URL host and the connection's resolved port with a colon.
            return connection.url.getHost() + ":" + connection.port;
    }

    // Reverses the XOR scrambling of a constant string.
    private static String decodeString2(String str)
    {
        char[] charArray = str.toCharArray();
            int i=0,j=charArray.length;
            
            for(; i < j ; ++i)
            {
                // The key value comes from the index modulo 5, and applying the same XOR again
                // restores the input.
                charArray[i]= (char)(charArray[i] ^ (char)(i%5==0?73:(i%5==1?15:(i%5==2?85:(i%5==3?55:81)))));
                if(j <=1)
                    break;
            }
            return new String(charArray);
    }
}
