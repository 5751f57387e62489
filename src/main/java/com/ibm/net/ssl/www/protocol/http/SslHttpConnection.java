/*
 * Opens an HTTP connection to a URL's host, either directly or through a proxy taken from the
 * constructor arguments or from property lookups, and reuses idle connections through a static
 * ConnectionCache. A caller gets one from openConnection, sends headers and an optional body with
 * writeRequest or writeRequestWithBody, then calls readResponse. readResponse parses the status
 * line and keep-alive headers and replaces input with a chunked, bounded or keep-alive stream.
 * When the keep-alive stream is closed, release either returns the connection to the cache or
 * closes its socket. A failed read is retried once on a fresh socket unless the socket is an
 * SSLSocket.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

import com.ibm.net.ssl.www.protocol.https.HeaderSink;
import com.ibm.net.ssl.www.protocol.https.HostFormatException;
import com.ibm.net.ssl.www.protocol.https.HostSet;
import com.ibm.net.ssl.www.protocol.https.NonProxyHostsPropertyAction;
import com.ibm.net.ssl.www.protocol.https.PortPropertyAction;
import com.ibm.net.ssl.www.protocol.https.ProxyHostPropertyAction;

public class SslHttpConnection extends BaseHttpConnection  {

    /**
     * Set under the connection's lock when openConnection hands out a cached instance.
     */
    protected boolean  reused = false;
    private   boolean  closed;
    /**
     * The last request and body are kept so a failed read can resend them on a new socket. retried
     * limits this to one attempt until a chunked or keep-alive response clears it.
     */
    HeaderSink         request;
    RequestBody        requestBody = null;
    boolean            retried = false;

    /**
     * The parsed non-proxy host list and the property text it came from. Both are shared by all
     * instances and updated under the class lock in isNonProxyHost.
     */
    private static HostSet nonProxyHostSet = null;
    private static String lastNonProxyHosts = null;

    private static final int HTTP_CONTINUE = 100;

    // If there's no port given, assume 80.
    final static int DEFAULT_PORT = 80;

    protected  String        hostAddress;
    protected  int           port;
    protected  static ConnectionCache connectionCache = new ConnectionCache();
    private static boolean   keepAliveEnabled;

    boolean            keepAlive = false;
    /**
     * -1 means no limit has been parsed yet. release decrements the count and caches the
     * connection only while it stays above zero.
     */
    int                keepAliveCount = -1;
    int                keepAliveTimeout = 0;
    
    public  static   String   proxyHost = null;
    public  static   int      proxyPort = 80;
    /**
     * Proxy of the current or last proxied connect; openSocket tries it before the configured
     * proxy.
     */
    private          String   lastProxyHost = null;
    private          int      lastProxyPort = -1;
    protected        boolean  noProxy;    // shouldn't deref the static proxy stuff above
    public           boolean  usingProxy  = false;
    protected        URL      url;

    static {
        // Boolean.valueOf yields true only for "true" in any case, so any other set value disables
        // keep-alive, while an unset property leaves it enabled.
        keepAliveEnabled = true;
        String keepAliveSetting =
            (String) AccessController.doPrivileged(new SystemPropertyAction());
        if (keepAliveSetting != null) {
            keepAliveEnabled = Boolean.valueOf(keepAliveSetting).booleanValue();
        } else {
            keepAliveEnabled = true;
        }
    }

    protected int defaultPort() { return DEFAULT_PORT; }

    public synchronized static  void clearCache () {}

    int          getKeepAliveTimeout ()         { return keepAliveTimeout; }

    private String getProxyHost() {
	String proxyHost =
	   (String) AccessController.doPrivileged(
		new ProxyHostPropertyAction(this));
        if (proxyHost == null) 	{
	   proxyHost =
          (String) AccessController.doPrivileged(
		new ProxyHostPropertyAction(this));
	}
	// An empty value counts as unset, so callers need only a null check.
	if (proxyHost != null && proxyHost.length() == 0) proxyHost = null;
        return proxyHost;
    }
    
    private int getProxyPort() {
	// The one-element array lets the action hand the port back; it stays 0 if the action never
	// writes it.
	final int[] proxyPort = {0};
	AccessController.doPrivileged(
		new PortPropertyAction(this, proxyPort));
	return proxyPort[0];
    }
    

    public boolean isKeepAliveEnabled() {return keepAliveEnabled;}

    /**
     * The property is read again on every call but parsed again only when its text differs from
     * the last call. Entries are lowercased, and if one fails to parse, the error is printed and
     * the entries added before it are still used.
     */
    private boolean isNonProxyHost(String host) {
        synchronized (getClass()) {

            // retrieve property value
            String    nonProxyHosts =
                      (String) AccessController.doPrivileged(
                                   new NonProxyHostsPropertyAction(this));
            // if property is null, discard host set
            if (nonProxyHosts == null)
                nonProxyHostSet = null;
            // if property changed, reparse it
            else if (! nonProxyHosts.equals(lastNonProxyHosts)) {
                HostSet                  hostSet = new HostSet();
                StringTokenizer tokenizer = new StringTokenizer(nonProxyHosts, "", false);
                                 
                try {
                    while (tokenizer.hasMoreTokens())
                        hostSet.add(tokenizer.nextToken().toLowerCase(),Boolean.TRUE);
                  } catch (HostFormatException hex) {
                      System.err.println (decodeString ("")+hex);
                    }

                nonProxyHostSet = hostSet;
            }

            // in any case, save property value for next time
            lastNonProxyHosts = nonProxyHosts;
        }

        // retrieve host/IP address Boolean object
        if (nonProxyHostSet == null) return false;
        // Any non-null entry counts as a match; with no property there is no set, so the answer is
        // false.
        if (nonProxyHostSet.lookup(host) != null) return true;
        return false;
    }



    protected SslHttpConnection() {}

    private SslHttpConnection(URL url) throws IOException {
	this(url, null, -1, false);
    }

    protected SslHttpConnection(URL url, boolean proxy) throws IOException {
	this(url, null, -1, proxy);
    }

    public SslHttpConnection(URL url, String proxy, int proxyPort) throws IOException {
	this(url, proxy, proxyPort, false);
    }

    /**
     * When proxyNone is false, the given proxy, possibly null, is remembered, and a negative port
     * is replaced by defaultPort(). If the host cannot be resolved, hostAddress falls back to the
     * host name itself. The socket is opened here, so construction fails if connecting fails.
     */
    private SslHttpConnection(URL url, String proxy, final int proxyPort, 
    		      boolean proxyNone) throws IOException {


    this.noProxy = proxyNone;
        if (!proxyNone) {
            lastProxyHost = proxy;
            lastProxyPort = (proxyPort < 0 ? defaultPort() : proxyPort);
        }
        try { hostAddress = InetAddress.getByName (url.getHost ()).getHostAddress (); }
        catch (UnknownHostException u) { hostAddress = url.getHost (); }
        this.url = url;
        port = url.getPort ();
        if (port == -1) port = defaultPort ();
        openSocket ();

    }

    public static SslHttpConnection openConnection (URL url) throws IOException {
        return openConnection (url,true);
    }
    public static SslHttpConnection openConnection (URL url, boolean useCache) throws IOException {
        return openConnection (url, null, -1, useCache);
    }

    public static SslHttpConnection openConnection (URL url, String proxy, int proxyPort, boolean useCache)
    throws IOException {

        SslHttpConnection http = null;
        if (useCache) {
            http = (SslHttpConnection) connectionCache.get (url, null);
            if (http != null) {
                synchronized (http) { http.reused = true; }
            }
        }
        if (http == null) {
            http = new SslHttpConnection (url, proxy, proxyPort);
        } else {
            // A cached connection opens no new socket, so the connect permission is checked here
            // instead and its URL is replaced.
            SecurityManager sm = System.getSecurityManager ();
            if (sm != null) {
                sm.checkConnect  (url.getHost (), url.getPort ());
            }
            http.url = url;
        }
	return http;
    }

    public void release() {
        keepAliveCount--;
        // e.g. a count of 2 drops to 1 and the connection is cached, while a count of 1 or the
        // initial -1 drops to 0 or -2 and the socket is closed. An error on the output stream also
        // forces a close.
        if(keepAliveCount > 0 && isKeepAlive() && !output.checkError()) {
             returnToCache();
	} else {
	    closeSocket();
        }
    }

    protected synchronized void returnToCache() {
	connectionCache.put(url, null, this);
    }

    // ----------------------------------------------------------------------
    // BaseHttpConnection methods
    // ----------------------------------------------------------------------

    public void connect (String host, int port) throws IOException {
	// Replaces socket and output. The PrintStream is built without autoflush, so the write methods
	// flush explicitly.
	socket = createSocket(host, port);
	try {
	    // Only pass the charset to the PrintStream when the version check passes.
	    if (System.getProperties().getProperty(decodeString(""), "").
		compareTo(decodeString("")) >= 0) {
		output = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, charset);
	    }
	    else {
		output = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false);
	    }
	} catch (UnsupportedEncodingException e) {
	    // this should not happen but want to terminate in this case if it does
	    throw new InternalError(charset + decodeString(""));
	}
	// Disables Nagle's algorithm so small request writes go out without delay.
	socket.setTcpNoDelay(true);
    }

    public boolean isTunnelled() { return false; }

    public boolean isReused() { return reused; }

    public void onConnect() throws IOException, UnknownHostException { }

    private synchronized void connectViaProxy(final String proxyHost, 
					      final int proxyPort) 
	throws IOException {

	// Focus of the privileged block is the connect() call 
	try {
	    // Only the connect runs privileged; the action's checked exception is unwrapped and
	    // rethrown as an IOException.
	    AccessController.doPrivileged( 
		new ConnectViaProxyAction(this, proxyHost, proxyPort));
	} catch (PrivilegedActionException pae) {
	    throw (IOException)pae.getException();
	}
    }

    private void connectDirect (String hostAddress, int port) 
	throws IOException, UnknownHostException {
	super.connect (hostAddress, port);
    }
    
    private synchronized void connectViaSecureProxy(final String proxyHost, 
					      final int proxyPort) 
	throws IOException {

	// Focus of the privileged block is the connect() call 
	try {
	    AccessController.doPrivileged( 
		new ConnectViaProxyAction(this, proxyHost, proxyPort));
	} catch (PrivilegedActionException pae) {
	    throw (IOException)pae.getException();
	}
    }    	    

    private boolean isLoopback(String host) {

	if (host == null || host.length() == 0) return false;
	if (host.equalsIgnoreCase(decodeString(""))) return true;
	
	if (!Character.isDigit(host.charAt(0))) return false;

	boolean firstOctet = true;
	int octets = 0;
	char[] hostchars = host.toCharArray();
	for ( int i=0; i<hostchars.length; i++) {
	    char c = hostchars[i];
	    if (c < '0' || c > '9') {
		// not an ip address?
		return false;
	    }
	    int value = 0;
	    while (c != '.') {
		if (c < '0' || c > '9') {
		    // not an ip address?
		    return false;
		}
		int digit = c - '0';
		value = value * 10 + digit;
		i++;
		if (i >= hostchars.length) {
		    break;
		}
		c = hostchars[i];
	    }
	    if (value > 255) {
		// not an ip address?
		return false;
	    }
	    if (firstOctet) {
		firstOctet = false;
		if (value != 127) {
		    // not a loopback ip address: 127.0.0.1?
		    return false;
		}
	    }
	    octets++;
	}
	if (octets != 4 || host.endsWith("")) {
	    // not an ip address?
	    return false;
	}
	return true;
    }

    /**
     * A connection still marked keep-alive is already open, so nothing is connected; closeSocket
     * clears that flag first when a reconnect is needed. Both protocol branches follow the same
     * order: first the remembered proxy, then the configured proxy unless noProxy is set or the
     * host or its address is in the non-proxy list, and then a direct connect. Loopback targets
     * always connect directly.
     */
    protected synchronized void openSocket() throws IOException {
	SecurityManager securitymanager = System.getSecurityManager();
	if (securitymanager != null) {
	    securitymanager.checkConnect(hostAddress, port);
	}
	if (keepAlive) {
	  return;
	}
	// A proxy is only used for non-loopback targets; an explicitly given
	// proxy takes precedence over the configured one.
	String target = url.getHost().toLowerCase();
	boolean localHost = isLoopback(target);
        if (!url.getProtocol().equals(decodeString("")) &&
            !url.getProtocol().equals(decodeString(""))) {
	    if (lastProxyHost != null && !localHost) {
		connectViaSecureProxy(lastProxyHost, lastProxyPort);
		usingProxy = true;
		return;
	    }
	    String proxyHost = getProxyHost();
	    if (proxyHost != null && !noProxy && !localHost) {
		// The target was lowercased to match the lowercased entries, and both the name and the
		// resolved address are checked.
		if (!isNonProxyHost(target) && !isNonProxyHost(hostAddress)) {
		    try {
			int proxyPort = getProxyPort();
			connectViaSecureProxy(proxyHost, proxyPort);
			lastProxyHost = proxyHost;
			lastProxyPort = proxyPort;
			usingProxy = true;
			return;				
		    } catch (IOException e) {
			// fall back to a direct connection
		    }
		}
	    }
	    // Reached when no proxy applies or the proxied connect failed. This branch calls the
	    // superclass's connect rather than this class's override.
	    super.connect(hostAddress, port);
	    usingProxy = false;
	    return;
	}
	if (lastProxyHost != null && !localHost) {
	    connectViaProxy (lastProxyHost, lastProxyPort);
	    usingProxy = true;
	    return;
	}
	String proxyHost = getProxyHost();
	if (proxyHost != null && !noProxy && !localHost) {
	    if (!isNonProxyHost(target) && !isNonProxyHost(hostAddress)) {
		try {
		    int proxyPort = getProxyPort();
		    connectViaProxy(proxyHost, proxyPort);
		    lastProxyHost = proxyHost;
		    lastProxyPort = proxyPort;
		    usingProxy = true;
		    return;
	        } catch (IOException e) {
		// proceed
		}
	    }
	}
	connect(hostAddress, port);
	usingProxy = false;
    }

    public String getRequestPath () throws IOException {
	String requestPath = url.getFile ();
	if (requestPath == null || requestPath.length () == 0) requestPath = "";
        // Through a proxy, the request line needs the absolute form, so protocol, host and any
        // explicit port are put in front of the path.
        if (usingProxy) {
	    String host  = url.getProtocol () + decodeString ("") + url.getHost(); 
	    if (url.getPort () != -1) host += "" + url.getPort ();
	    requestPath = host + requestPath;
	}

	// A line feed in the request path is rejected.
	if (requestPath.indexOf ('\n') != -1)
	    throw new MalformedURLException (decodeString (""));

	return requestPath;
    }

    public  void writeRequest (HeaderSink request) throws IOException {
	// Stored so readResponse can resend it if reading the response fails.
	this.request = request;
	request.writeTo (output);
	output.flush();
    }

    public void writeRequestWithBody (HeaderSink request, RequestBody requestBody) throws IOException {
	this.request = request;
      
	request.writeTo (output);
	
	this.requestBody = requestBody;
	if (this.requestBody != null) {
          this.requestBody.writeTo (output);
      }
	output.flush();
    }

    public boolean readResponse (HeaderSink response, HttpResponseInfo info) throws IOException {
       try {
	   // Wrapped in a BufferedInputStream because parseResponse relies on mark and reset to peek
	   // at the first bytes.
	   input = socket.getInputStream ();
	   input = new BufferedInputStream (input);
           return parseResponse (response, info);
       } catch (IOException ioe) {
	   // The retry happens only once per retried flag, and only for a recorded request on a
	   // non-SSL socket. closeSocket has cleared keepAlive, so openSocket really reconnects.
	   closeSocket ();
	   if (! retried && this.request!= null && !(socket instanceof SSLSocket)) {
               retried = true;
	       openSocket ();
	       writeRequestWithBody (this.request,this.requestBody);
               return readResponse (response, info);
           }
           throw ioe;
       }
    }

    /**
     * Returns whether the response began with an HTTP/1.x status line. It sets keepAliveCount,
     * keepAliveTimeout and keepAlive from the headers and leaves input at the body, wrapped to
     * match its framing.
     */
    private boolean parseResponse (HeaderSink response, HttpResponseInfo info) throws IOException {
        boolean logicalResponse = false;
    	int             n = 0;
        keepAliveCount   = -1;
        keepAliveTimeout = 0;
        int contentLength = -1;
     	byte[]          header = new byte [8];
        try {
	    // The mark allows up to 10 bytes, more than the 8 peeked, so reset puts them back for
	    // response.readFrom.
	    input.mark(10);
	    while (n < 8) {
		int ret = input.read(header, n, 8-n);
		if (ret < 0) break;
		n += ret;
	    }
	    
	    // Peek at the first bytes to see whether an HTTP/1.x status line follows.
	    logicalResponse = header[0] == 'H'
		    && header[1] == 'T'
		    && header[2] == 'T'
		    && header[3] == 'P'
		    && header[4] == '/'
		    && header[5] == '1'
		    && header[6] == '.';
	    input.reset();
            if (logicalResponse) {
		response.readFrom (input);

		String keepAlive = null;
		if (usingProxy) {
		    keepAlive = response.getHeader (decodeString (""));
		}
		if (keepAlive == null) {
		    keepAlive = response.getHeader (decodeString (""));
		}
	        if (keepAlive != null && 
			keepAlive.toLowerCase().equals(decodeString(""))) {
		    AuthChallenge challenge =
			new AuthChallenge(response.getHeader (decodeString ("")));
		    if (challenge != null) {
			keepAliveCount = challenge.parseParam(decodeString(""),5);
			keepAliveTimeout = challenge.parseParam(decodeString(""),5);
		    }

                } else if (header[7] != '0') {
		    if (keepAlive != null)
			keepAliveCount = 1;
		    else
			keepAliveCount = 2;
		}	    
             }  else {
                  // Fewer than 8 bytes before the end of the stream is treated as a dropped
                  // connection. It is retried once, as in readResponse, and otherwise a
                  // SocketException is thrown.
                  if (n != 8) {
                    if (! retried && this.request != null && !(socket instanceof SSLSocket)) {
                           retried = true;
                           closeSocket();
                           openSocket();
                           writeRequestWithBody (this.request,this.requestBody);
                           return readResponse (response,info);
                     }
		     throw new SocketException (decodeString (""));
                  }
                  // A reply without a status line is kept, with a fixed header pair recorded
                  // through addHeader.
                  response.addHeader (decodeString (""), decodeString (""));
            }
         } catch (IOException iox) {
	    throw iox;
         }
	
         int status = -1;
         try {
	   // e.g. for "HTTP/1.1 200 OK", the first space is at index 8, i moves to 9, and substring(9,
	   // 12) gives 200. Any failure leaves status at -1.
	   String statusLine = response.getLine (0);
	   int i = statusLine.indexOf (' ');
	   while (statusLine.charAt (i) == ' ') i++;
           status = Integer.parseInt (statusLine.substring (i,i+3));
         } catch (Exception e) {}

	 // skip interim 100 responses and parse the one that follows
	 if (status == HTTP_CONTINUE) {
	     // Interim 100 responses are dropped, and the next response on the same input is parsed
	     // recursively.
	     response.discardHeaders();
	     return parseResponse(response, info);
	 }
         String transferEncoding = null;
         try {
	   transferEncoding = response.getHeader(decodeString(""));
         } catch (Exception e) {}
	 if (transferEncoding != null &&
	       transferEncoding.equalsIgnoreCase(decodeString(""))) {
	     // Chunked framing marks its own end, so the connection stays keep-alive with a count of
	     // at least 1, and retried is cleared for the next request.
	     ChunkedInputStream chunked = new ChunkedInputStream(input, this, response);
	     input = chunked;
	     if (keepAliveCount < 0) {
		 keepAliveCount = 1;
	     }
	     this.keepAlive = true;
	     this.retried = false;
	 }
         else {
             try {
                 String contentLengthString = response.getHeader (decodeString (""));
                 contentLength = Integer.parseInt (contentLengthString);
             } catch (Exception e) {}
             // Without chunking, reuse also needs a known length or a bodiless 304 or 204; e.g. a
             // count of 2 with a parsed length of 0 keeps the connection, but a count of 1 does
             // not.
             if (keepAliveCount > 1 && (contentLength >= 0 || status == 304 || status == 204)) {
                 keepAlive = true; 
             } else if (keepAlive) {
                 keepAlive = false;
             }
         }
         // Chunked responses leave contentLength at -1, so, like empty bodies, they release info
         // here instead of wrapping input.
         if (contentLength > 0) {
            String contentType = response.getHeader(decodeString(""));
    	    info.classify (url.getFile(), contentType);
	    info.setBounds (0, contentLength);
	    // Only the keep-alive stream is given this connection, and it calls release when closed.
	    if (isKeepAlive()) {
               input = new KeepAliveInputStream (input, info,this);
	       this.retried = false;
            } else {
	       input = new BoundedInputStream (input, info);
	    }
         } else {
            CacheRegistry.instance.release (info);
         }
	 return logicalResponse;
    }

    public synchronized InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public String toString() {
        return getClass().getName() + "" + url + "";
    }

    public final boolean isKeepAlive() {return isKeepAliveEnabled() && keepAlive;}

    protected void finalize() throws Throwable {}

    /**
     * keepAlive is cleared first so that openSocket reconnects and release does not cache this
     * connection. Close failures are ignored.
     */
    public void closeSocket() {
	try {
	    keepAlive = false;
            socket.close();
        } catch (Exception ioe) {}
    }
	/**
	 * Null unless the current connection went through a proxy.
	 */
	public String getCurrentProxyHost(){
	  if(!usingProxy)return  null;
  	return lastProxyHost;
	}
	public int getLastProxyPort(){
    	return lastProxyPort;
	}
	

    // Lets the privileged actions of this package connect directly.
    static void connectDirectOn (SslHttpConnection h, String hostAddress, int port) 
	throws IOException, UnknownHostException {
	h.connectDirect (hostAddress, port);
    }

    // XOR-decodes a string constant with a five-character key.
    static private String decodeString(String encoded) { 
	char[] encodedchars = encoded.toCharArray();
	int j = 0;
	while (j < encodedchars.length) {
	    char c = encodedchars[j];
	    switch (j%5) {
	    case 0:
		c = (char) (c ^ '|');
		break;
	    case 1:
		c = (char) (c ^ 'A');
		break;
	    case 2:
		c = (char) (c ^ 'C');
		break;
	    case 3:
		c = (char) (c ^ 'o');
		break;
	    default:
		c = (char) (c ^ 'j');
		break;
	    }
	    encodedchars[j] = c;
	    j++;
	}
	return new String(encodedchars);
    }
}
