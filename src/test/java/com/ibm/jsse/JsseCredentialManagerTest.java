/*
 * Tests a credential manager built from a JSSE key manager, trust manager and random source, as
 * seen by the engine. It covers three things: linked certificate entries rebuilt from a key alias,
 * a TLS CA list decoded into principals for alias choice, and the accepted issuers and random
 * bytes. Expected values are read straight from the test stores with TestStores.cert, so each
 * assertion compares encodings rather than fixed bytes.
 */
package com.ibm.jsse;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.X509KeyManager;

import org.junit.Test;

import com.ibm.security.x509.X500Name;
import com.ibm.sslite.SignatureCipher;
import com.ibm.sslite.SslBase;
import com.ibm.sslite.SslContext;
import com.ibm.sslite.SslException;

import security.TestStores;

public class JsseCredentialManagerTest {

    @Test
    public void getEntryBuildsTheChain() throws Exception {
        // The entry for a key alias is a signing entry whose next link holds the ca certificate
        // from the same store, so the chain leaf then ca is rebuilt; an alias the key manager
        // lacks gives null rather than an exception.
        JsseCredentialManager cm = new JsseCredentialManager(KeyStoreManagersTest.keyManager("other.p12"), null, null);
        SslBase entry = cm.getEntry("leaf");
        assertTrue(entry instanceof SignatureCipher);
        assertArrayEquals(TestStores.cert("other.p12", "leaf").getEncoded(), entry.getEncoded());
        assertArrayEquals(TestStores.cert("other.p12", "ca").getEncoded(), entry.getNext().getEncoded());
        assertNull(cm.getEntry("missing"));
    }

    @Test
    public void chooseAliasEntriesReadsTheCaList() throws Exception {
        X509KeyManager real = KeyStoreManagersTest.keyManager("other.p12");
        Principal[][] seen = new Principal[1][];
        // Every call goes through to the real key manager except chooseServerAlias, which records
        // the issuer array it receives and answers leaf, so the test sees what the CA list decoded
        // into.
        X509KeyManager recording = (X509KeyManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {X509KeyManager.class}, (proxy, method, args) -> {
                if (!method.getName().equals("chooseServerAlias")) return method.invoke(real, args);
                seen[0] = (Principal[]) args[1];
                return "leaf";
            });

        // Builds the list a store would send: two entries of type 1 (TYPE_TRUSTED), each written
        // by getAcceptedIssuers as a 2-byte length and its encoded subject, in the order added.
        SslContext cas = new SslContext();
        for (String alias : new String[] {"ca", "other"})
            cas.setEntryType(cas.addEntry(new SslBase(TestStores.cert("other.p12", alias).getEncoded(), null), alias), 1);
        byte[] list = cas.getAcceptedIssuers();

        // Reading the whole list yields the two names in list order, ca then other.
        SslBase[] entries = new JsseCredentialManager(recording, null, null).chooseAliasEntries(list, 0, list.length, 1, true);
        assertEquals(2, seen[0].length);
        assertEquals("ca", ((X500Name) seen[0][0]).getCommonName());
        assertEquals("other", ((X500Name) seen[0][1]).getCommonName());
        assertArrayEquals(TestStores.cert("other.p12", "leaf").getEncoded(), entries[0].getEncoded());

        // an empty list: no names, and any key will do
        entries = new JsseCredentialManager(recording, null, null).chooseAliasEntries(list, 0, 0, 1, true);
        // A zero-length list reaches the key manager as null, not as an empty array.
        assertNull(seen[0]);
        assertArrayEquals(TestStores.cert("other.p12", "leaf").getEncoded(), entries[0].getEncoded());

        try {
            // Dropping the last byte leaves the second name shorter than its 2-byte length claims,
            // which must fail with reason 2, the bad-encoding ID.
            new JsseCredentialManager(recording, null, null).chooseAliasEntries(list, 0, list.length - 1, 1, true);
            fail();
        } catch (SslException e) {
            assertEquals(2, e.reason);
        }
    }

    @Test
    public void acceptedIssuersAndRandomBytes() throws Exception {
        // Only a trust manager and a random source are given; keys.p12 trusts one CA, other, so
        // the list is one length and one subject.
        JsseCredentialManager cm = new JsseCredentialManager(null, KeyStoreManagersTest.trustManager("keys.p12"), new SecureRandom());
        byte[] other = TestStores.cert("keys.p12", "other").getSubjectX500Principal().getEncoded();
        byte[] issuers = cm.getAcceptedIssuers();
        // Rebuilds the big-endian length, e.g. bytes 0x00 0x64 give 100.
        assertEquals(other.length, ((issuers[0] & 0xFF) << 8) | (issuers[1] & 0xFF));
        assertArrayEquals(other, Arrays.copyOfRange(issuers, 2, issuers.length));

        assertEquals(16, cm.randomBytes(16).length);
        // Without a random source randomBytes returns null instead of throwing.
        assertNull(new JsseCredentialManager(null, null, null).randomBytes(16));
    }
}
