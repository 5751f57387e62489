/*
 * Presents an older-API X509KeyManager as a javax.net.ssl.X509KeyManager, forwarding each call;
 * unWrap returns the wrapped manager. Socket arguments are dropped, because the older interface
 * has none.
 */
package com.ibm.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A JSSE key manager over one of the older API.
 */
public class X509KeyManagerJavaxWrapper implements javax.net.ssl.X509KeyManager
{
    private final X509KeyManager keyManager;

    public X509KeyManagerJavaxWrapper(X509KeyManager keyManager)
    {
        this.keyManager = keyManager;
    }

    public Object unWrap()
    {
        return keyManager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return keyManager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
    {
        // Tries each key type in the given order and returns the first alias found. For example,
        // with {"RSA", "EC"} and no RSA entry, the EC alias is returned. A null or empty array
        // gives null.
        for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
            String alias = keyManager.chooseClientAlias(keyTypes[i], issuers);
            if (alias != null)
                return alias;
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return keyManager.getServerAliases(keyType, issuers);
    }

    /**
     * The socket is ignored.
     */
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return keyManager.chooseServerAlias(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias)
    {
        return keyManager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias)
    {
        return keyManager.getPrivateKey(alias);
    }
}
