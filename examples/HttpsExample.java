/*
 * Runs a one-shot HTTPS round trip inside one process. A background thread serves one plain-text
 * response on a loopback TLS socket keyed from the PKCS12 store. The main thread fetches that
 * response over a URL connection whose TLS trusts only the store's certificate. Both the key
 * managers and the trust managers come from SecurityProvider.
 */
import com.ibm.jsse.SecurityProvider;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves one HTTPS page on loopback with the provider's key managers, then fetches it through the
 * library's https handler with the provider's trust managers. Arguments: a PKCS12 store holding
 * one key entry, and its password.
 */
public class HttpsExample {
    public static void main(String[] args) throws Exception {
        // args[0] is the store path and args[1] its password. The same password also unlocks the
        // private key at kmf.init.
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", new SecurityProvider());
        kmf.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        // Backlog 1 and the loopback address limit it to one local client.
        SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
            .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                // Reads the request head up to its blank line or end of stream. A GET carries no
                // body, so nothing more is read.
                for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine())
                    System.out.println("server got: " + line);
                OutputStream out = socket.getOutputStream();
                // There is no Content-Length, so the body ends when the try block closes the
                // socket.
                out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\nHello over TLS\n".getBytes("ISO-8859-1"));
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        serving.start();

        // The client trusts the server's certificate, and nothing else.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        // Only the first alias is used; for a key entry, getCertificate returns the leaf of its
        // chain.
        trust.setCertificateEntry("server", keys.getCertificate(keys.aliases().nextElement()));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", new SecurityProvider());
        tmf.init(trust);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        // Must run before openConnection, because a connection takes the default factory when it
        // is constructed.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        try {
            URL url = new URL("https://localhost:" + server.getLocalPort() + "/hello");
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            System.out.println("connection: " + connection.getClass().getName());
            System.out.println("status: " + connection.getResponseCode() + " (" + connection.getCipherSuite() + ")");
            try (InputStream body = connection.getInputStream()) {
                System.out.print("body: " + new String(body.readAllBytes(), "UTF-8"));
            }
        } finally {
            // Closing the listening socket also makes a still-blocked accept throw, and the
            // serving thread prints that exception.
            server.close();
        }
    }
}
