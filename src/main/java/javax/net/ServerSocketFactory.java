/*
 * Defines the abstract server socket factory and lazily builds a shared DefaultServerSocketFactory
 * for getDefault. A Class object loaded by a decoded name serves as the lock around that creation.
 * The base no-argument createServerSocket rejects the call with SocketException unless a subclass
 * overrides it, as DefaultServerSocketFactory does.
 */
package javax.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

public abstract class ServerSocketFactory {

    /**
     * Holds the cached result of getDefault and stays null until the first call builds it.
     */
    private static ServerSocketFactory defaultFactory;

    protected ServerSocketFactory() {}

    /**
     * Class used as the lock when creating the default factory.
     */
    static Class factoryClass;

    public static ServerSocketFactory getDefault() {

        // The lock object is loaded on first use. If that class cannot be found, the failure
        // surfaces as NoClassDefFoundError from loadClass.
        if (factoryClass == null) {
            factoryClass = loadClass(decodeString(""));
        }
        synchronized (factoryClass) {
            // The null check runs while holding the lock, so a factory is built only while the
            // field is still null. Once it is set, getDefault keeps returning it.
            if (defaultFactory == null)
                defaultFactory = new DefaultServerSocketFactory();
        }

        return defaultFactory;
    }

    public ServerSocket createServerSocket() throws IOException {
        // Subclasses that cannot create unbound sockets inherit this refusal.
        throw new SocketException(decodeString(""));
    }

    public abstract ServerSocket createServerSocket(int port)
        throws IOException;

    public abstract ServerSocket createServerSocket(int port, int backlog)
        throws IOException;

    public abstract ServerSocket createServerSocket(int port, int backlog,
                                                    InetAddress ifAddress)
        throws IOException;

    /**
     * Turns the checked ClassNotFoundException into an Error that carries the same message, so
     * getDefault needs no throws clause.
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
            switch (i % 5) {
                case 0:
                    k = 122;
                    break;
                case 1:
                    k = 80;
                    break;
                case 2:
                    k = 37;
                    break;
                case 3:
                    k = 101;
                    break;
                default:
                    k = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ k);
            i++;
        }
        return new String(chars);
    }
}
