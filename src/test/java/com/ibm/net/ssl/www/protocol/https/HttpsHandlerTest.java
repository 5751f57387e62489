/*
 * Tests the HTTPS URL handler against a TLS server on loopback that starts once for the class. The
 * server answers every request with a fixed 200 reply that echoes the request body. It also adds
 * the request head and body to a shared queue, which tests poll to check what the client sent. The
 * two client contexts differ only in their trust store. open builds each connection from a chosen
 * context and an optional proxy, and it needs startServer to have set port first.
 */
package com.ibm.net.ssl.www.protocol.https;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.jsse.SecurityProvider;

import security.TestStores;

/** Needs -Djava.protocol.handler.pkgs=com.ibm.net.ssl.www.protocol, which the build sets. */
public class HttpsHandlerTest {
    /**
     * trusting loads trust.p12, which trusts "rsa". untrusting loads keys.p12, whose trusted
     * certificate is "other", so anUntrustedServerEndsTheRequest expects the handshake to fail.
     */
    static SSLContext trusting, untrusting;
    static int port;
    /**
     * Each handled request adds exactly one entry. Tests that don't check it still poll it, so
     * that later tests poll their own request.
     */
    static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        char[] pw = TestStores.PASSWORD.toCharArray();
        // Only the "rsa" entry is copied into a fresh in-memory store, leaving out "ec". The
        // server can then only present the rsa certificate that getThroughTheHandler compares.
        KeyStore keys = TestStores.load("keys.p12"), serverKeys = KeyStore.getInstance("PKCS12");
        serverKeys.load(null, null);
        serverKeys.setKeyEntry("rsa", keys.getKey("rsa", pw), pw, keys.getCertificateChain("rsa"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", new SecurityProvider());
        kmf.init(serverKeys, pw);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        trusting = client("trust.p12");
        untrusting = client("keys.p12");

        // Port 0 takes any free port and the backlog is 5. The socket listens on loopback only.
        ServerSocket listener = server.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        port = listener.getLocalPort();
        daemon(() -> {
            while (true) {
                try (Socket s = listener.accept()) {
                    String head = readHead(s.getInputStream());
                    // The match is case-sensitive and the header is absent on a GET, which leaves
                    // the body empty. At +16 the offset skips "Content-Length: ", so
                    // "Content-Length: 10\r\n" reads exactly 10 body bytes.
                    int at = head.indexOf("Content-Length: ");
                    String body = at < 0 ? "" : new String(s.getInputStream().readNBytes(
                        Integer.parseInt(head.substring(at + 16, head.indexOf('\r', at)))));
                    requests.add(head + body);
                    // The reply has no Content-Length, so the client reads the body until the
                    // socket closes at the end of the try block.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nX-Reply: yes\r\n\r\nyou sent [" + body + "]").getBytes());
                } catch (IOException e) {
                    // a refused handshake
                }
            }
        });
    }

    static SSLContext client(String trustStore) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", new SecurityProvider());
        tmf.init(TestStores.load(trustStore));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    interface Body { void run() throws Exception; }

    /**
     * Daemon threads don't keep the JVM alive after the tests. An exception from the body ends the
     * thread without a report.
     */
    static void daemon(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                // the peer went away
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reading one byte at a time stops right after the blank line, so no body bytes are consumed.
     * The caller can then read the body from the same stream. If the stream ends first, this
     * throws.
     */
    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) throw new IOException("closed");
            head.write(c);
        }
        return head.toString();
    }

    /**
     * The handler class comes from the protocol-handler property. The socket factory must be set
     * before the connection connects.
     */
    static HttpsURLConnection open(SSLContext context, Proxy proxy) throws Exception {
        URL url = new URL("https://localhost:" + port + "/page");
        HttpsURLConnection c = (HttpsURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
        c.setSSLSocketFactory(context.getSocketFactory());
        return c;
    }

    @Test
    public void getThroughTheHandler() throws Exception {
        HttpsURLConnection c = open(trusting, null);
        // Confirms that the project's handler, not the platform's, served the URL.
        assertTrue(c instanceof HttpsURLConnectionImpl);
        assertEquals(200, c.getResponseCode());
        // Field 0 is the status line, which has a null key; that is also why getHeaderFields maps
        // null to it below.
        assertEquals("HTTP/1.1 200 OK", c.getHeaderField(0));
        assertEquals("X-Reply", c.getHeaderFieldKey(1));
        assertEquals("yes", c.getHeaderField(1));
        assertEquals("yes", c.getHeaderField("x-reply"));
        assertEquals(List.of("HTTP/1.1 200 OK"), c.getHeaderFields().get(null));
        assertEquals(List.of("yes"), c.getHeaderFields().get("X-Reply"));
        assertEquals("you sent []", new String(c.getInputStream().readAllBytes()));
        assertEquals(TestStores.cert("keys.p12", "rsa"), c.getServerCertificates()[0]);
        assertTrue(c.getCipherSuite().startsWith("TLS_"));
        // The server adds the request after reading it, so the poll may have to wait.
        assertTrue(requests.poll(5, TimeUnit.SECONDS).startsWith("GET /page HTTP/1.1\r\n"));
    }

    @Test
    public void postSendsTheBody() throws Exception {
        // Covers getOutputStream both before and after an explicit connect.
        for (boolean connectFirst : new boolean[] {false, true}) {
            HttpsURLConnection c = open(trusting, null);
            c.setDoOutput(true);
            if (connectFirst)
                c.connect();
            try (OutputStream out = c.getOutputStream()) {
                out.write("name=value".getBytes());
            }
            assertEquals("you sent [name=value]", new String(c.getInputStream().readAllBytes()));
            String request = requests.poll(5, TimeUnit.SECONDS);
            assertTrue(request, request.startsWith("POST /page HTTP/1.1\r\n"));
            // The body must follow the blank line directly.
            assertTrue(request.endsWith("\r\n\r\nname=value"));
        }
    }

    @Test
    public void tunnelsThroughAProxy() throws Exception {
        BlockingQueue<String> connects = new LinkedBlockingQueue<>();
        // In the second round the proxy answers 403 to CONNECT, and reading the connection must
        // then throw an IOException.
        for (boolean refuse : new boolean[] {false, true}) {
            ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            daemon(() -> {
                try (Socket client = proxy.accept()) {
                    String head = readHead(client.getInputStream());
                    // Keeps only the request line, for example "CONNECT localhost:PORT HTTP/1.1".
                    connects.add(head.substring(0, head.indexOf("\r\n")));
                    if (refuse) {
                        client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes());
                        return;
                    }
                    // The proxy relays raw bytes both ways: a second thread copies target to
                    // client while this thread copies client to target. TLS runs end to end with
                    // the real server.
                    Socket target = new Socket(InetAddress.getLoopbackAddress(), port);
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    daemon(() -> target.getInputStream().transferTo(client.getOutputStream()));
                    client.getInputStream().transferTo(target.getOutputStream());
                }
            });
            HttpsURLConnection c = open(trusting, new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
            if (refuse) {
                try {
                    c.getInputStream();
                    fail();
                } catch (IOException expected) {
                }
            } else {
                assertEquals("you sent []", new String(c.getInputStream().readAllBytes()));
                assertTrue(c.usingProxy());
                requests.poll(5, TimeUnit.SECONDS);
            }
            // The CONNECT line is sent in both rounds and names the URL's host and port.
            assertEquals("CONNECT localhost:" + port + " HTTP/1.1", connects.poll(5, TimeUnit.SECONDS));
            proxy.close();
        }
    }

    @Test(expected = SSLHandshakeException.class)
    public void anUntrustedServerEndsTheRequest() throws Exception {
        // getInputStream connects, so the handshake fails here.
        open(untrusting, null).getInputStream();
    }
}
