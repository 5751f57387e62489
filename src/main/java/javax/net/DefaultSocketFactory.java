/*
 * Supplies the concrete client socket factory returned by SocketFactory.getDefault. Each
 * createSocket overload builds a java.net.Socket through the matching constructor, which connects
 * before returning. The unconnected no-argument form is allowed only when a system property sorts
 * at or after a decoded string; otherwise it throws SocketException.
 */
package javax.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

class DefaultSocketFactory extends SocketFactory {
    /**
     * Create an unconnected client socket, if the runtime supports it.
     */
    public Socket createSocket() throws IOException {
        // The empty default stands in when the property is unset, so compareTo is never called on
        // null.
        if (System.getProperties().getProperty(decodeString(""), "").
                                              compareTo(decodeString("")) >= 0)
            return new Socket();

        throw new SocketException(decodeString(""));
    }

    /**
     * Create a client socket connected to the given host and port.
     */
    public Socket createSocket(String address, int port)
        throws IOException, UnknownHostException {
        // Host name resolution happens inside the Socket constructor, and that is where an
        // UnknownHostException comes from.
        return new Socket(address, port);
    }

    public Socket createSocket(InetAddress address, int port)
        throws IOException {
        return new Socket(address, port);
    }

    public Socket createSocket(String address, int port,
                                          InetAddress localAddr, int localPort)
        throws IOException, UnknownHostException {
        // The local end is bound to localAddr and localPort before connecting. A localPort of zero
        // lets the system choose one.
        return new Socket(address, port, localAddr, localPort);
    }

    public Socket createSocket(InetAddress address, int port,
                                          InetAddress localAddr, int localPort)
        throws IOException {
        return new Socket(address, port, localAddr, localPort);
    }

    // Restores a hidden string by XOR-ing each char with a five-value key.
    private static String decodeString(String string) {
        char[] chars = string.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int k;
            // The key for each char comes from its index mod 5, so index 3 and index 8 both use
            // 22.
            switch (i % 5) {
                case 0:
                    k = 36;
                    break;
                case 1:
                    k = 103;
                    break;
                case 2:
                    k = 74;
                    break;
                case 3:
                    k = 22;
                    break;
                default:
                    k = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ k);
            i++;
        }
        return new String(chars);
    }
}
