/*
 * Both openConnection forms create an HttpsURLConnectionImpl; the one-argument form passes a null
 * proxy. getDefaultPort supplies the port assumed for https URLs that give none.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The https URL handler, found by the runtime with
 * <code>-Djava.protocol.handler.pkgs=com.ibm.net.ssl.www.protocol</code>.
 */
public class Handler extends URLStreamHandler
{
    protected URLConnection openConnection(URL url) throws IOException
    {
        return new HttpsURLConnectionImpl(url, null);
    }

    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException
    {
        return new HttpsURLConnectionImpl(url, proxy);
    }

    protected int getDefaultPort()
    {
        return HttpsConnection.DEFAULT_HTTPS_PORT;
    }
}
