package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

import com.ibm.net.ssl.www.protocol.http.HttpEncoding;

/**
 * Opens a tunnel through the connection's proxy: a socket to the proxy, on which CONNECT asks for the target.
 */
class TunnelSocketAction implements PrivilegedExceptionAction
{
    private final Socket socket;
    private final String target;

    /**
     * @throws IOException when the proxy can't be reached
     */
    TunnelSocketAction(HttpsConnection connection) throws IOException
    {
        target = HttpsConnection.targetOf(connection);
        socket = new Socket(HttpsConnection.proxyHostOf(connection), HttpsConnection.proxyPortOf(connection));
    }

    /**
     * @return the socket, once the proxy answered 200
     */
    public Object run() throws IOException
    {
        PrintStream out = new PrintStream(socket.getOutputStream(), false, HttpEncoding.charsetName);
        out.print("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n");
        out.flush();

        HeaderSink reply = new HeaderSink();
        reply.readFrom(socket.getInputStream());
        String status = reply.getLine(0);
        if (status == null || !status.matches("HTTP/1\\.\\d 200( .*)?")) {
            socket.close();
            throw new IOException("proxy refused the tunnel to " + target + ": " + status);
        }
        return socket;
    }
}
