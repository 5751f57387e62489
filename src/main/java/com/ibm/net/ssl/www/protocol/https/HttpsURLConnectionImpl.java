/*
 * Carries one HTTPS request over HttpsConnection. connect opens the transport, through an HTTP
 * proxy if one was given, and builds the request head. getInputStream is called directly or by
 * every header getter. It writes the request line, sends the head and any buffered body, reads the
 * response head, and then caches the body stream. getOutputStream only collects the body, so
 * nothing is sent until the response is asked for.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpResponseInfo;
import com.ibm.net.ssl.www.protocol.http.RequestBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * An https URL's connection, over HttpsConnection. The request asks the server to close the connection
 * after the response, whose body ends there.
 */
public class HttpsURLConnectionImpl extends HttpsURLConnection
{
    /**
     * A null or non-HTTP proxy means a direct connection.
     */
    private final Proxy proxy;
    private HttpsConnection http;
    private HeaderSink requests;
    private HeaderSink responses;
    private RequestBody body;
    private InputStream in;

    HttpsURLConnectionImpl(URL url, Proxy proxy)
    {
        super(url);
        this.proxy = proxy;
    }

    public void connect() throws IOException
    {
        if (connected)
            return;
        // Read before connected is set, because URLConnection.getRequestProperties throws
        // IllegalStateException once connected.
        Map properties = getRequestProperties();

        String proxyHost = null;
        int proxyPort = -1;
        // Only an HTTP proxy is used. Any other type leaves proxyHost null and proxyPort -1.
        if (proxy != null && proxy.type() == Proxy.Type.HTTP) {
            InetSocketAddress address = (InetSocketAddress) proxy.address();
            proxyHost = address.getHostString();
            proxyPort = address.getPort();
        }
        // Passes the factory and hostname verifier this instance holds, by default the values set
        // with HttpsURLConnection's static setters.
        http = (HttpsConnection) HttpsConnection.openConnection(getSSLSocketFactory(), url, getHostnameVerifier(),
                                                                proxyHost, proxyPort, getUseCaches());

        requests = new HeaderSink();
        // Index 0 is held for the request line so that a method change after connect still counts.
        requests.add(null, null);               // the request line, written from the method when the request is sent
        requests.add("Host", url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort()));
        // Each value of a request property becomes its own header line.
        for (Iterator i = properties.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry property = (Map.Entry) i.next();
            for (Iterator v = ((List) property.getValue()).iterator(); v.hasNext(); )
                requests.add((String) property.getKey(), (String) v.next());
        }
        // Replaces any caller-set Connection header, matching the name case-insensitively, or else
        // appends one.
        requests.setHeader("Connection", "close");
        connected = true;
    }

    public OutputStream getOutputStream() throws IOException
    {
        // Only the first call creates the body, and it changes GET to POST; a method such as PUT
        // is kept. Later calls return the same buffer.
        if (body == null) {
            if (method.equals("GET"))
                method = "POST";
            body = new RequestBody();
        }
        return body;
    }

    public InputStream getInputStream() throws IOException
    {
        // The request is sent at most once after a success; later calls get the same stream.
        if (in != null)
            return in;
        connect();
        requests.values.set(0, method + " " + http.getRequestPath() + " HTTP/1.1");
        if (body != null) {
            // The length is the buffered size at this moment, so the body must be complete first.
            // For example, 12 bytes written gives "12".
            requests.setHeader("Content-Length", String.valueOf(body.size()));
            http.writeRequestWithBody(requests, body);
        } else
            http.writeRequest(requests);
        responses = new HeaderSink();
        http.readResponse(responses, new HttpResponseInfo(url.getFile(), null));
        in = http.getInputStream();
        return in;
    }

    private boolean responded()
    {
        // An I/O failure turns into false, so header getters answer null or an empty map instead
        // of throwing.
        try {
            getInputStream();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String getHeaderField(int n)
    {
        // Index 0 is the status line. For example, getHeaderField(0) gives "HTTP/1.1 200 OK" and
        // getHeaderFieldKey(0) gives null.
        return responded() && n < responses.names.size() ? (String) responses.values.get(n) : null;
    }

    public String getHeaderFieldKey(int n)
    {
        return responded() && n < responses.names.size() ? (String) responses.names.get(n) : null;
    }

    public String getHeaderField(String name)
    {
        return responded() ? responses.getHeader(name) : null;
    }

    /**
     * @return the response's headers by name, in the order received, the status line under <code>null</code>
     */
    public Map getHeaderFields()
    {
        // Keeps first-seen name order; values of a repeated name collect in arrival order.
        // LinkedHashMap accepts the status line's null key.
        Map fields = new LinkedHashMap();
        if (!responded())
            return fields;
        for (int i = 0; i < responses.names.size(); i++) {
            List values = (List) fields.get(responses.names.get(i));
            if (values == null)
                fields.put(responses.names.get(i), values = new ArrayList());
            values.add(responses.values.get(i));
        }
        return Collections.unmodifiableMap(fields);
    }

    public void disconnect()
    {
        // Before connect there is no connection, so nothing happens.
        if (http != null)
            http.closeSocket();
    }

    public boolean usingProxy()
    {
        // False before connect.
        return http != null && http.isTunnelled();
    }

    public String getCipherSuite()
    {
        // Needs a prior connect, because http is null until then.
        return http.getCipherSuite();
    }

    public Certificate[] getLocalCertificates()
    {
        return http.getLocalCertificates();
    }

    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException
    {
        return http.getPeerCertificates();
    }
}
