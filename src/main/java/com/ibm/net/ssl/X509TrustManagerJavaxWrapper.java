/*
 * Presents an older-API X509TrustManager as a javax.net.ssl.X509TrustManager; unWrap returns the
 * wrapped manager. The older yes/no answers become exceptions.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A JSSE trust manager over one of the older API.
 */
public class X509TrustManagerJavaxWrapper implements javax.net.ssl.X509TrustManager
{
    private final X509TrustManager trustManager;

    public X509TrustManagerJavaxWrapper(X509TrustManager trustManager)
    {
        this.trustManager = trustManager;
    }

    public Object unWrap()
    {
        return trustManager;
    }

    /**
     * authType is not used; the older check sees only the chain. A false answer is turned into a
     * CertificateException with no message.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        if (!trustManager.isClientTrusted(chain))
            throw new CertificateException();
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        if (!trustManager.isServerTrusted(chain))
            throw new CertificateException();
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return trustManager.getAcceptedIssuers();
    }
}
