package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A trust manager of the older API over a JSSE one; the auth type it checks with is the algorithm of the peer's key.
 */
public class X509TrustManagerComIBMWrapper implements X509TrustManager
{
    private final javax.net.ssl.X509TrustManager trustManager;

    public X509TrustManagerComIBMWrapper(javax.net.ssl.X509TrustManager trustManager)
    {
        this.trustManager = trustManager;
    }

    public Object unWrap()
    {
        return trustManager;
    }

    public boolean isClientTrusted(X509Certificate[] chain)
    {
        try {
            trustManager.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public boolean isServerTrusted(X509Certificate[] chain)
    {
        try {
            trustManager.checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return trustManager.getAcceptedIssuers();
    }
}
