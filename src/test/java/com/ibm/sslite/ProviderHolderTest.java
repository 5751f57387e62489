/*
 * Tests ProviderHolder loading a PKCS12 store, verifying chains, signing, and CipherUtil digests,
 * using the stores that TestStores generates. Failures are checked by the numeric reason carried
 * in SslException.
 */
package com.ibm.sslite;

import static org.junit.Assert.*;

import java.security.KeyStore;
import java.security.MessageDigest;

import org.junit.Test;

import security.TestStores;

public class ProviderHolderTest {

    private static SslBase entry(String store, String alias) throws Exception {
        return new SslBase(TestStores.cert(store, alias).getEncoded(), null);
    }

    /**
     * Returns -1 when nothing is thrown, so an assertion that expects a reason code fails.
     */
    private static int reason(Runnable r) {
        try {
            r.run();
        } catch (SslException e) {
            return e.reason;
        }
        return -1;
    }

    @Test
    public void loadGivesKeyEntriesAndTrustedCertificates() throws Exception {
        KeyStore ks = TestStores.load("keys.p12");
        ProviderHolder holder = new ProviderHolder();
        holder.load(ks, TestStores.PASSWORD);

        // -1 returns every key entry: "rsa" and "ec" give 2, while 1 selects a single entry that
        // chooseAlias maps back to "rsa".
        SslBase[] keys = holder.getKeys(-1);
        assertEquals(2, keys.length);
        assertEquals(1, holder.getKeys(1).length);
        SslBase rsa = holder.getKeys(1)[0];
        assertEquals("rsa", holder.chooseAlias(rsa, true));
        assertEquals(ks.getKey("rsa", TestStores.PASSWORD.toCharArray()), holder.getPrivateKey(1, "rsa"));

        byte[] issuers = holder.getAcceptedIssuers();
        byte[] other = TestStores.cert("keys.p12", "other").getSubjectX500Principal().getEncoded();
        // The only trusted certificate is "other", so the issuer list is its DER subject plus two
        // more bytes.
        assertEquals(other.length + 2, issuers.length);

        // A wrong password throws reason 3 rather than returning.
        assertEquals(3, reason(() -> new ProviderHolder().load(ks, "wrong")));
        ProviderHolder none = new ProviderHolder();
        // A null store loads without error and yields no keys.
        none.load(null, null);
        assertEquals(0, none.getKeys(-1).length);
    }

    @Test
    public void verifyFollowsTheChainToATrustedCertificate() throws Exception {
        ProviderHolder trust = new ProviderHolder();
        trust.load(TestStores.load("trust.p12"), null);

        // "rsa" is trusted directly; the self-signed "other" is not trusted and returns false
        // without throwing.
        assertTrue(trust.verify(entry("keys.p12", "rsa"), true));
        assertFalse(trust.verify(entry("other.p12", "other"), true));

        // a leaf signed by a trusted certificate that is not in the chain
        KeyStore caOnly = KeyStore.getInstance("PKCS12");
        caOnly.load(null, null);
        caOnly.setCertificateEntry("ca", TestStores.cert("other.p12", "ca"));
        ProviderHolder byCa = new ProviderHolder();
        byCa.load(caOnly, null);
        // The leaf entry carries only its own certificate, and verify succeeds by finding the
        // signing "ca" among the trusted entries.
        assertTrue(byCa.verify(entry("other.p12", "leaf"), true));

        SslBase leaf = entry("other.p12", "other");
        // Linking two unrelated certificates makes a chain that verify rejects with reason 10
        // instead of returning false.
        entry("keys.p12", "rsa").link(leaf, true);
        assertEquals(10, reason(() -> trust.verify(leaf, true)));

        SslBase expired = entry("other.p12", "expired");
        // "expired" was valid for one day starting three days ago, which gives reason 14; bytes
        // that don't parse give reason 2.
        assertEquals(14, reason(() -> trust.verify(expired, true)));
        assertEquals(2, reason(() -> trust.verify(new SslBase(new byte[] {1, 2, 3}, null), true)));
    }

    @Test
    public void chainBuildingAndSigningEntries() throws Exception {
        SslBase chain = entry("keys.p12", "rsa");
        // An unrelated certificate isn't added. An equal certificate is added and becomes the next
        // link.
        assertFalse(entry("other.p12", "other").addToChain(chain, false));
        SslBase self = entry("keys.p12", "rsa");
        assertTrue(self.addToChain(chain, false));
        assertSame(self, chain.getNext());

        ProviderHolder holder = new ProviderHolder();
        holder.open(TestStores.load("keys.p12"), TestStores.PASSWORD, "SunRsaSign");
        SslBase signer = holder.getKeys(1)[0];
        assertArrayEquals(TestStores.cert("keys.p12", "rsa").getEncoded(), signer.getEncoded());
        // the algorithm names are hidden: no provider can sign or decrypt
        assertEquals(1, reason(() -> signer.generateSignature(new byte[20], 0, 20, SslBase.DIGEST_SHA1)));
        assertEquals(1, reason(() -> signer.decrypt(0, null, new byte[256], 0, 256)));

        NativeSignatureCipher nativeKey = new NativeSignatureCipher(holder, new CipherUtil(), null, null, "rsa", 0);
        // Signing and key wrapping through the native store both fail with reason 15.
        assertEquals(15, reason(() -> nativeKey.generateSignature(new byte[20], 0, 20, SslBase.DIGEST_SHA1)));
        assertEquals(15, reason(() -> nativeKey.wrapKey()));
    }

    @Test
    public void digests() throws Exception {
        byte[] data = "abcdef".getBytes();
        byte[] md5 = MessageDigest.getInstance("MD5").digest("bcde".getBytes());
        byte[] sha = MessageDigest.getInstance("SHA-1").digest("bcde".getBytes());
        // Offset 1 and length 4 of "abcdef" digest "bcde".
        assertArrayEquals(md5, CipherUtil.digest(SslBase.DIGEST_MD5, 0, data, 1, 4, null, 0));
        assertArrayEquals(sha, CipherUtil.digest(SslBase.DIGEST_SHA1, 0, data, 1, 4, null, 0));
        byte[] both = CipherUtil.digest(CipherUtil.PREHASH_DIGEST, 0, data, 1, 4, null, 0);
        // The prehash digest is 36 bytes, with the SHA-1 digest at bytes 16 to 35.
        assertEquals(36, both.length);
        assertArrayEquals(sha, java.util.Arrays.copyOfRange(both, 16, 36));
        // Algorithm 7 isn't a known digest and gives reason 23.
        assertEquals(23, reason(() -> CipherUtil.digest(7, 0, data, 0, 1, null, 0)));
    }
}
