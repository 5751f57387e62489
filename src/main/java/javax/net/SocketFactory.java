/*
 * Defines the abstract client socket factory, whose getDefault lazily creates and caches a
 * DefaultSocketFactory. Creation runs while synchronized on a Class loaded by a decoded name;
 * loadClass resolves that class and turns a lookup failure into NoClassDefFoundError. Subclasses
 * supply the four connecting createSocket overloads, and the base unconnected createSocket throws
 * SocketException unless overridden.
 */
package javax.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public abstract class SocketFactory {

    /**
     * Shared by all callers of getDefault and null until the first call assigns it.
     */
    private static SocketFactory defaultFactory;

    protected SocketFactory() {}

    /**
     * Class used as the lock when creating the default factory.
     */
    static Class factoryClass;

    public static SocketFactory getDefault() {

        // factoryClass is filled in lazily and then reused as the monitor for the creation below.
        if (factoryClass == null) {
            factoryClass = loadClass(decodeString(""));
        }
        synchronized (factoryClass) {
            if (defaultFactory == null)
                defaultFactory = new DefaultSocketFactory();
        }

        return defaultFactory;
    }

    /**
     * Rejects the request by default. DefaultSocketFactory overrides this with its property-gated
     * version.
     */
    public Socket createSocket() throws IOException {
        throw new SocketException(decodeString(""));
    }

    public abstract Socket createSocket(String host, int port)
        throws IOException, UnknownHostException;

    /**
     * Create a client socket connected to the given address and port.
     */
    public abstract Socket createSocket(InetAddress address, int port)
        throws IOException;

    public abstract Socket createSocket(String host, int port,
                                        InetAddress localHost, int localPort)
        throws IOException, UnknownHostException;

    public abstract Socket createSocket(InetAddress address, int port,
                                        InetAddress localAddress, int localPort)
        throws IOException;

    /**
     * Class.forName also initializes the loaded class. A ClassNotFoundException becomes an
     * unchecked NoClassDefFoundError with the same message.
     */
    static Class loadClass(String name) {
        Class cls;

        try {
            cls = Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return cls;
    }

    // Restores a hidden string by XOR-ing each char with a five-value key.
    private static String decodeString(String string) {
        char[] chars = string.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int k;
            // The XOR key cycles through five values by index. Because XOR undoes itself, applying
            // the same key at a position restores the char.
            switch (i % 5) {
                case 0:
                    k = 108;
                    break;
                case 1:
                    k = 85;
                    break;
                case 2:
                    k = 95;
                    break;
                case 3:
                    k = 60;
                    break;
                default:
                    k = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ k);
            i++;
        }
        return new String(chars);
    }
}
