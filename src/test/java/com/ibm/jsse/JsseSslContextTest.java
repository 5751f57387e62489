/*
 * Tests how a JSSE SSL context fills the engine's credentialManagers list and keeps its
 * client-authentication and cipher-suite settings. Managers from this package's provider are
 * registered through their own store objects, even when wrapped twice. Runtime managers, plain or
 * wrapped, are registered through a new JsseCredentialManager adapter, as the indexes asserted
 * below show. Managers of neither X509 kind are refused.
 */
package com.ibm.jsse;

import static org.junit.Assert.*;

import java.security.KeyManagementException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

import com.ibm.net.ssl.X509KeyManagerComIBMWrapper;
import com.ibm.net.ssl.X509KeyManagerJavaxWrapper;
import com.ibm.net.ssl.X509TrustManagerComIBMWrapper;
import com.ibm.net.ssl.X509TrustManagerJavaxWrapper;

import security.TestStores;

public class JsseSslContextTest {

    @Test
    public void defaultContextTakesTheRuntimeManagers() {
        // getDefault hands back one shared instance, and that instance holds two credential
        // managers, both adapters.
        JsseSslContext context = JsseSslContext.getDefault();
        assertSame(context, JsseSslContext.getDefault());
        assertEquals(2, context.credentialManagers.size());
        assertTrue(context.credentialManagers.get(0) instanceof JsseCredentialManager);
        assertTrue(context.credentialManagers.get(1) instanceof JsseCredentialManager);
    }

    @Test
    public void managersAreRegisteredByKind() throws Exception {
        KeyStoreKeyManager km = (KeyStoreKeyManager) KeyStoreManagersTest.keyManager("keys.p12");
        KeyStoreTrustManager tm = (KeyStoreTrustManager) KeyStoreManagersTest.trustManager("trust.p12");
        // SunX509 and PKIX give the platform's own managers over the same stores, to set against
        // this provider's.
        KeyManagerFactory runtimeKmf = KeyManagerFactory.getInstance("SunX509");
        runtimeKmf.init(TestStores.load("keys.p12"), TestStores.PASSWORD.toCharArray());
        X509KeyManager plainKm = (X509KeyManager) runtimeKmf.getKeyManagers()[0];
        TrustManagerFactory runtimeTmf = TrustManagerFactory.getInstance("PKIX");
        runtimeTmf.init(TestStores.load("trust.p12"));
        X509TrustManager plainTm = (X509TrustManager) runtimeTmf.getTrustManagers()[0];

        JsseSslContext context = new JsseSslContext();
        // Four key managers and three trust managers give seven registrations in order: km,
        // wrapped km, tm and wrapped tm each register their own store (km.store, tm.liteStore),
        // while plainKm, wrapped plainKm and plainTm each register an adapter.
        context.initManagers(
            new KeyManager[] {km, plainKm, new X509KeyManagerJavaxWrapper(new X509KeyManagerComIBMWrapper(km)),
                              new X509KeyManagerJavaxWrapper(new X509KeyManagerComIBMWrapper(plainKm))},
            new TrustManager[] {tm, plainTm, new X509TrustManagerJavaxWrapper(new X509TrustManagerComIBMWrapper(tm))},
            null);
        Object[] registered = context.credentialManagers.toArray();
        assertEquals(7, registered.length);
        assertSame(km.store, registered[0]);
        assertTrue(registered[1] instanceof JsseCredentialManager);
        assertSame(km.store, registered[2]);
        assertTrue(registered[3] instanceof JsseCredentialManager);
        assertSame(tm.liteStore, registered[4]);
        assertTrue(registered[5] instanceof JsseCredentialManager);
        assertSame(tm.liteStore, registered[6]);

        try {
            // A bare KeyManager or TrustManager with no X509 kind is refused with
            // KeyManagementException, on either side.
            new JsseSslContext().initManagers(new KeyManager[] {new KeyManager() {}}, null, null);
            fail();
        } catch (KeyManagementException expected) {
        }
        try {
            new JsseSslContext().initManagers(null, new TrustManager[] {new TrustManager() {}}, null);
            fail();
        } catch (KeyManagementException expected) {
        }
    }

    @Test
    public void clientAuthAndCipherSuites() {
        JsseSslContext context = new JsseSslContext();
        // Need and want exclude each other: setting want clears need, clientAuthActive follows
        // whichever is set, and it turns off once want is cleared with need already off.
        context.setNeedClientAuth(true);
        assertTrue(context.getNeedClientAuth() && context.clientAuthActive);
        context.setWantClientAuth(true);
        assertTrue(context.getWantClientAuth() && !context.getNeedClientAuth() && context.clientAuthActive);
        context.setWantClientAuth(false);
        assertFalse(context.getWantClientAuth() || context.clientAuthActive);

        try {
            // An unknown suite name throws IllegalArgumentException rather than being dropped from
            // the list.
            context.setEnabledCipherSuites(new String[] {"TLS_NO_SUCH_SUITE"});
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
