/*
 * Tests the key and trust managers this package's SecurityProvider supplies through the standard
 * KeyManagerFactory and TrustManagerFactory under the name X509. Key managers choose aliases by
 * key algorithm and, when issuers are given, by issuer principal. Trust managers accept a chain
 * the store trusts and reject others with CertificateException. The keyManager and trustManager
 * helpers are shared with the other tests in this package.
 */
package com.ibm.jsse;

import static org.junit.Assert.*;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

import security.TestStores;

public class KeyStoreManagersTest {
    /**
     * One provider instance is passed to every getInstance here, so the factories come from it and
     * not from the installed providers.
     */
    static final SecurityProvider PROVIDER = new SecurityProvider();

    static X509KeyManager keyManager(String store) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", PROVIDER);
        kmf.init(TestStores.load(store), TestStores.PASSWORD.toCharArray());
        return (X509KeyManager) kmf.getKeyManagers()[0];
    }

    static X509TrustManager trustManager(String store) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", PROVIDER);
        tmf.init(TestStores.load(store));
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    private static void choosesByKeyType(X509KeyManager km) throws Exception {
        X509Certificate rsa = TestStores.cert("keys.p12", "rsa");
        // keys.p12 has an RSA key under rsa and an EC key under ec but no DSA key, so DSA alone
        // finds nothing, and a client asking for DSA or EC gets ec.
        assertEquals("rsa", km.chooseServerAlias("RSA", null, null));
        assertEquals("ec", km.chooseServerAlias("EC", null, null));
        assertEquals("ec", km.chooseClientAlias(new String[] {"DSA", "EC"}, null, null));
        assertNull(km.chooseServerAlias("DSA", null, null));

        // Issuers match whether given as an X500Principal or as the Principal from getIssuerDN,
        // while a list naming only the other CA excludes rsa.
        assertEquals("rsa", km.chooseServerAlias("RSA", new Principal[] {rsa.getIssuerX500Principal()}, null));
        assertEquals("rsa", km.chooseClientAlias(new String[] {"RSA"}, new Principal[] {rsa.getIssuerDN()}, null));
        Principal[] otherIssuer = {TestStores.cert("keys.p12", "other").getSubjectX500Principal()};
        assertNull(km.chooseServerAlias("RSA", otherIssuer, null));
        // a chain longer than the issuer list comes first in other.p12
        assertArrayEquals(new String[] {"other"}, keyManager("other.p12").getServerAliases("RSA", otherIssuer));

        // A key alias yields its chain and private key; other is a certificate without a key in
        // keys.p12, so it has no chain.
        assertEquals(rsa, km.getCertificateChain("rsa")[0]);
        assertEquals("RSA", km.getPrivateKey("rsa").getAlgorithm());
        assertNull(km.getCertificateChain("other"));
    }

    @Test
    public void keyManagersChooseAliasesByKeyTypeAndIssuer() throws Exception {
        choosesByKeyType(keyManager("keys.p12"));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", PROVIDER);
        // The parameters spec adds a provider name, here the platform's RSA signer, and alias
        // choice must come out the same as with the plain init.
        kmf.init(new KeyManagerFactoryParametersSpec(TestStores.load("keys.p12"), TestStores.PASSWORD.toCharArray(), "SunRsaSign"));
        choosesByKeyType((X509KeyManager) kmf.getKeyManagers()[0]);
    }

    @Test
    public void keyManagerFactoryRefusals() throws Exception {
        KeyStore ks = TestStores.load("keys.p12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", PROVIDER);
        try {
            // A wrong password surfaces as UnrecoverableKeyException through the plain init, but
            // as InvalidAlgorithmParameterException through the spec path, as does a null spec.
            kmf.init(ks, "wrong".toCharArray());
            fail();
        } catch (UnrecoverableKeyException expected) {
        }
        try {
            kmf.init((ManagerFactoryParameters) null);
            fail();
        } catch (InvalidAlgorithmParameterException expected) {
        }
        try {
            kmf.init(new KeyManagerFactoryParametersSpec(ks, "wrong".toCharArray(), null));
            fail();
        } catch (InvalidAlgorithmParameterException expected) {
        }
    }

    @Test
    public void trustManagersAcceptWhatTheStoreTrusts() throws Exception {
        // trust.p12 trusts the rsa certificate itself, so a one-certificate chain of it passes
        // both as server and as client, and it is the only accepted issuer.
        X509TrustManager tm = trustManager("trust.p12");
        X509Certificate rsa = TestStores.cert("keys.p12", "rsa");
        tm.checkServerTrusted(new X509Certificate[] {rsa}, "RSA");
        tm.checkClientTrusted(new X509Certificate[] {rsa}, "RSA");
        assertArrayEquals(new X509Certificate[] {rsa}, tm.getAcceptedIssuers());

        // The other and expired certificates of other.p12 must both be rejected with
        // CertificateException.
        for (String alias : new String[] {"other", "expired"}) {
            try {
                tm.checkServerTrusted(new X509Certificate[] {TestStores.cert("other.p12", alias)}, "RSA");
                fail(alias);
            } catch (CertificateException expected) {
            }
        }
        try {
            // An empty chain is an argument error, not a trust failure.
            tm.checkServerTrusted(new X509Certificate[0], "RSA");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
