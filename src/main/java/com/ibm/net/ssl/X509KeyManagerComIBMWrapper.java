/*
 * Presents a javax.net.ssl.X509KeyManager through the older X509KeyManager interface by forwarding
 * each call; unWrap returns the wrapped manager. Alias lists, chains and keys pass through
 * unchanged.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A key manager of the older API over a JSSE one.
 */
public class X509KeyManagerComIBMWrapper implements X509KeyManager
{
    private final javax.net.ssl.X509KeyManager keyManager;

    public X509KeyManagerComIBMWrapper(javax.net.ssl.X509KeyManager keyManager)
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

    public String chooseClientAlias(String keyType, Principal[] issuers)
    {
        // The JSSE method takes a list of key types, so the one type goes in a one-element array.
        // The socket argument is null, so the choice can't depend on the connection.
        return keyManager.chooseClientAlias(new String[] {keyType}, issuers, null);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return keyManager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers)
    {
        // Also passes a null socket.
        return keyManager.chooseServerAlias(keyType, issuers, null);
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
