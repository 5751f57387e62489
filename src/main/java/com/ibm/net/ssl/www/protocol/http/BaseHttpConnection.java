package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

/**
 * A client connection: its socket, the response stream and the request stream.
 */
public abstract class BaseHttpConnection {

    protected Socket      socket;
    protected InputStream input;
    protected PrintStream output;
    protected String      charset = HttpEncoding.charsetName;

    /**
     * Opens the socket, the request stream over it, then lets the subclass finish the connection.
     */
    public void connect (String host, int port) throws IOException {
	socket = createSocket (host, port);
	output = new PrintStream (new BufferedOutputStream (socket.getOutputStream ()), false, charset);
	onConnect ();
    }

    protected Socket createSocket (String host, int port) throws IOException {
	return new Socket (host, port);
    }

    public abstract void onConnect () throws IOException;
}
