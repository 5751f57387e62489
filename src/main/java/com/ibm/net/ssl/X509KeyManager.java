package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The older key-manager API: chooses a key entry by key type and accepted issuers.
 */
public interface X509KeyManager
{
    String[] getClientAliases(String keyType, Principal[] issuers);

    String chooseClientAlias(String keyType, Principal[] issuers);

    String[] getServerAliases(String keyType, Principal[] issuers);

    String chooseServerAlias(String keyType, Principal[] issuers);

    X509Certificate[] getCertificateChain(String alias);

    PrivateKey getPrivateKey(String alias);
}
