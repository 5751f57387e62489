/*
 * Builds the PKCS12 test stores once per JVM by running the JDK's keytool in a temporary
 * directory, then loads stores and certificates from it for the tests. Every load or cert call
 * goes through dir(), so the first call creates the stores and later calls reuse them.
 */
package security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * PKCS12 stores that keytool makes once per test JVM, in a temporary folder (password "changeit"):
 * keys.p12 holds the key entries "rsa" (CN=localhost) and "ec" and the trusted certificate "other";
 * trust.p12 trusts "rsa"; other.p12 holds, in this order, the key entries "ca", "leaf",
 * whose chain is leaf, ca, "other" and "expired" (valid from 3 days ago for 1 day).
 */
public final class TestStores {
    public static final String PASSWORD = "changeit";
    /**
     * Stays null until every keytool step has succeeded. A failed build is retried in a new
     * temporary directory on the next call.
     */
    private static File dir;

    /**
     * Synchronized so that concurrent first calls create the stores only once.
     */
    public static synchronized File dir() throws Exception {
        if (dir == null) {
            File d = Files.createTempDirectory("stores").toFile();
            keytool(d, "-genkeypair", "-keystore", "keys.p12", "-alias", "rsa", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost");
            keytool(d, "-genkeypair", "-keystore", "keys.p12", "-alias", "ec", "-keyalg", "EC", "-dname", "CN=ec");
            // The basic-constraints CA flag lets "ca" sign "leaf".
            keytool(d, "-genkeypair", "-keystore", "other.p12", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=ca", "-ext", "bc:c");
            keytool(d, "-genkeypair", "-keystore", "other.p12", "-alias", "leaf", "-keyalg", "RSA", "-dname", "CN=leaf");
            // A request from leaf is signed by ca, and importing the reply replaces leaf's
            // self-signed chain with leaf, ca.
            keytool(d, "-certreq", "-keystore", "other.p12", "-alias", "leaf", "-file", "leaf.csr");
            keytool(d, "-gencert", "-keystore", "other.p12", "-alias", "ca", "-infile", "leaf.csr", "-outfile", "leaf.cer");
            keytool(d, "-importcert", "-keystore", "other.p12", "-alias", "leaf", "-file", "leaf.cer");
            keytool(d, "-genkeypair", "-keystore", "other.p12", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other");
            // With a start 3 days ago and 1 day of validity, the certificate expired two days ago.
            keytool(d, "-genkeypair", "-keystore", "other.p12", "-alias", "expired", "-keyalg", "RSA", "-dname", "CN=expired", "-startdate", "-3d", "-validity", "1");
            keytool(d, "-exportcert", "-keystore", "keys.p12", "-alias", "rsa", "-file", "rsa.cer");
            keytool(d, "-exportcert", "-keystore", "other.p12", "-alias", "other", "-file", "other.cer");
            // Adds "other" to keys.p12 as a trusted certificate, and the next line creates
            // trust.p12 trusting "rsa".
            keytool(d, "-importcert", "-noprompt", "-keystore", "keys.p12", "-alias", "other", "-file", "other.cer");
            keytool(d, "-importcert", "-noprompt", "-keystore", "trust.p12", "-alias", "rsa", "-file", "rsa.cer");
            dir = d;
        }
        return dir;
    }

    private static void keytool(File d, String... args) throws Exception {
        // Five extra slots hold the keytool path and the four store options, so 10 arguments make
        // a 15-element command.
        String[] command = new String[args.length + 5];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        System.arraycopy(new String[] {"-storepass", PASSWORD, "-storetype", "PKCS12"}, 0, command, args.length + 1, 4);
        // The working directory makes relative file names land in d. Merged output becomes the
        // exception message when keytool exits nonzero.
        Process p = new ProcessBuilder(command).directory(d).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(out);
    }

    public static KeyStore load(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir(), name))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    public static X509Certificate cert(String store, String alias) throws Exception {
        return (X509Certificate) load(store).getCertificate(alias);
    }
}
