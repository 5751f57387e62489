/*
 * Supplies the concrete server socket factory that ServerSocketFactory.getDefault hands out,
 * mapping each createServerSocket overload straight onto the matching java.net.ServerSocket
 * constructor. Only the no-argument form is gated by a string comparison on a system property, and
 * it throws SocketException when that check fails.
 */
package javax.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

class DefaultServerSocketFactory extends ServerSocketFactory {

    /**
     * Create an unbound server socket, if the runtime supports it.
     */
    public ServerSocket createServerSocket() throws IOException {
        // An unset property reads as the empty default given here. String.compareTo compares char
        // by char, not numerically, so the property must sort at or after the decoded string for
        // an unbound socket to be made.
        if (System.getProperties().getProperty(decodeString(""), "").
                                              compareTo(decodeString("")) >= 0)
            return new ServerSocket();

        throw new SocketException(decodeString(""));
    }

    /**
     * Create a bound server socket on a given port.
     */
    public ServerSocket createServerSocket(int port) throws IOException {
        // Binds right away, so an IOException such as a port already in use comes straight from
        // the ServerSocket constructor. A port of zero lets the system pick a free one.
        return new ServerSocket(port);
    }

    public ServerSocket createServerSocket(int port, int backlog)
        throws IOException {
        return new ServerSocket(port, backlog);
    }

    public ServerSocket createServerSocket(int port, int backlog,
                                               InetAddress ifAddress)
        throws IOException {
        // A null ifAddress makes the socket accept connections on every local address.
        return new ServerSocket(port, backlog, ifAddress);
    }

    // Restores a hidden string by XOR-ing each char with a five-value key.
    private static String decodeString(String string) {
        char[] chars = string.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int k;
            // Picks the XOR key from the char's index, cycling every five chars. For example,
            // index 7 gives 7 % 5 = 2 and so key 26.
            switch (i % 5) {
                case 0:
                    k = 116;
                    break;
                case 1:
                    k = 86;
                    break;
                case 2:
                    k = 26;
                    break;
                case 3:
                    k = 84;
                    break;
                default:
                    k = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ k);
            i++;
        }
        return new String(chars);
    }
}
