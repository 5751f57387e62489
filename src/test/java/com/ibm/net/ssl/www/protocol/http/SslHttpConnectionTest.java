/*
 * Tests the HTTP connection's request writing and response reading against a one-shot loopback
 * server, and the bounded body stream that skips or drops its connection on close. answer starts
 * the server, and get sends a GET with Connection: close. It reads the response head into a
 * HeaderSink and leaves the body on the connection's input stream.
 */
package com.ibm.net.ssl.www.protocol.http;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;

import com.ibm.net.ssl.www.protocol.https.HeaderSink;

public class SslHttpConnectionTest {

    /** A server on loopback that answers its one connection with the bytes given, then closes it. */
    static URL answer(String response) throws IOException {
        // Port 0 takes any free port and a backlog of 1 is enough for the single client; binding
        // to loopback keeps it off other interfaces.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Both sockets close once the answer is written, so the client reads end of stream
            // right after the response.
            try (ServerSocket s = server; Socket c = s.accept()) {
                InputStream in = c.getInputStream();
                // Reads the request until its head ends: n counts how much of CR LF CR LF has
                // matched and falls to 0 on any other byte; end of stream also stops the loop.
                for (int n = 0, b; n < 4 && (b = in.read()) != -1; ) n = b == "\r\n\r\n".charAt(n) ? n + 1 : 0;
                c.getOutputStream().write(response.getBytes("ISO-8859-1"));
            } catch (IOException e) {
                // the client went away
            }
        });
        // As a daemon, a thread left waiting in accept cannot keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        return new URL("http://127.0.0.1:" + server.getLocalPort() + "/plain");
    }

    static HeaderSink get(SslHttpConnection http) throws IOException {
        HeaderSink request = new HeaderSink();
        // The request line is added first, with no header name.
        request.add(null, "GET " + http.getRequestPath() + " HTTP/1.1");
        request.add("Connection", "close");
        http.writeRequest(request);
        HeaderSink response = new HeaderSink();
        assertTrue(http.readResponse(response, new HttpResponseInfo("/plain", null)));
        return response;
    }

    @Test
    public void plainHttpRequestAndResponse() throws Exception {
        SslHttpConnection http = SslHttpConnection.openConnection(answer("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nplain body"));
        HeaderSink response = get(http);
        assertEquals("HTTP/1.1 200 OK", response.getLine(0));
        // Lookup ignores case: the server sent Content-Length.
        assertEquals("10", response.getHeader("content-length"));
        assertEquals("plain body", new String(http.getInputStream().readAllBytes()));
    }

    @Test
    public void interimContinueIsSkipped() throws Exception {
        // A 100 Continue head comes before the real one; readResponse must pass over it and return
        // the 404 head, its header and its body.
        SslHttpConnection http = SslHttpConnection.openConnection(
            answer("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 404 Not Found\r\nX-A: b\r\n\r\ngone"));
        HeaderSink response = get(http);
        assertEquals("HTTP/1.1 404 Not Found", response.getLine(0));
        assertEquals("b", response.getHeader("X-A"));
        assertEquals("gone", new String(http.getInputStream().readAllBytes()));
    }

    @Test
    public void keepAliveStreamIsBoundedAndReleasesItsConnection() throws Exception {
        // The answer is empty because only the owner's socket is used; the body comes from a byte
        // stream.
        SslHttpConnection owner = SslHttpConnection.openConnection(answer(""));
        HttpResponseInfo info = new HttpResponseInfo("/plain", null);
        // setBounds(0, 5) limits the body to 5 of the 8 source bytes, so reading gives 12345 and
        // then -1.
        info.setBounds(0, 5);
        KeepAliveInputStream body = new KeepAliveInputStream(new ByteArrayInputStream("12345678".getBytes()), info, owner);
        assertEquals("12345", new String(body.readAllBytes()));
        assertEquals(-1, body.read());

        // closed early with the rest of the body at hand: the rest is skipped, then the connection released
        info = new HttpResponseInfo("/plain", null);
        info.setBounds(0, 5);
        ByteArrayInputStream source = new ByteArrayInputStream("12345678".getBytes());
        body = new KeepAliveInputStream(source, info, owner);
        // Reading 2 of the 5 bounded bytes and closing skips the other 3, so 3 of the 8 source
        // bytes remain.
        body.read(new byte[2]);
        body.close();
        assertEquals(3, source.available());
        assertTrue(info.consumed);
        assertTrue(owner.socket.isClosed());

        // closed early with the rest not at hand: the connection is closed
        owner = SslHttpConnection.openConnection(answer(""));
        info = new HttpResponseInfo("/plain", null);
        info.setBounds(0, 5);
        // Only 2 of the 5 bounded bytes exist, so closing skips nothing and both stay available;
        // the owner's socket is closed, and a second close must not throw.
        source = new ByteArrayInputStream("12".getBytes());
        body = new KeepAliveInputStream(source, info, owner);
        body.close();
        body.close();
        assertEquals(2, source.available());
        assertTrue(owner.socket.isClosed());
    }
}
