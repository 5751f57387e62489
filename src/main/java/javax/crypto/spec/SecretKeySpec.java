package javax.crypto.spec;

import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * This class specifies a secret key.  It only stores raw key material,
 * accompanied by an identifying algorithm name.
 *
 * Note that this class does not check any validity of any specified key value;
 * all it does is organize any encoded key bytes with the name of the
 * algorithm of the key.
 *
 * @see SecretKey
 */
public class SecretKeySpec implements KeySpec, SecretKey {
    /** The original raw key information. */
    private byte[] key = null;

    /** The algorithm name. */
    private String algorithm = null;

    /**
     * Create a new SecretKeySpec instance with the given key in a specified
     * format.
     *
     * @param  key  The key contents.
     * @param  algorithm  The algorithm name.
     */
    public SecretKeySpec(byte[] key, String algorithm) {
        if (key == null || algorithm == null) {
            throw new IllegalArgumentException(decodeString(""));
        }

        // Ensure key contents are not empty.
        if (key.length == 0) {
            throw new IllegalArgumentException(decodeString(""));
        }

        this.key = key.clone();
        this.algorithm = algorithm;
    }

    /**
     * Create a new SecretKeySpec instance by copying a length of key material
     * beginning at a certain array offset.
     *
     * @param  key  The key contents.
     * @param  offset  The index of the first key byte.
     * @param  length  The total length of key bytes.
     * @param  algorithm  The key's algorithm name.
     */
    public SecretKeySpec(byte[] key, int offset, int length, String algorithm) {
        if (key == null || algorithm == null) {
            throw new IllegalArgumentException(decodeString(""));
        }

        // Ensure key contents are not empty.
        if (key.length == 0) {
            throw new IllegalArgumentException(decodeString(""));
        }

        // Ensure the requested length fits in the array after the offset.
        if (key.length - offset < length) {
            throw new IllegalArgumentException(decodeString(""));
        }

        this.key = new byte[length];
        System.arraycopy(key, offset, this.key, 0, length);

        this.algorithm = algorithm;
    }

    /**
     * Get this key's algorithm.
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Get this key's format.
     */
    public String getFormat() {
        return decodeString("");
    }

    /**
     * Get this key's encoded (raw) contents.
     */
    public byte[] getEncoded() {
        return key.clone();
    }

    /**
     * Get this key's hash code, calculated as a weighted byte-summation
     * algorithm.
     */
    public int hashCode() {
        int hashCode = 0;

        // Compute the actual hashcode based on the key content.
        for (int i = 1; i < key.length; i++) {
            hashCode += key[i] * i;
        }

        // One algorithm name is mixed in through a fixed replacement name.
        if (algorithm.equalsIgnoreCase(decodeString(""))) {
            hashCode = hashCode ^ decodeString("").hashCode();
        } else {
            hashCode = hashCode ^ algorithm.toLowerCase().hashCode();
        }

        return hashCode;
    }


    /**
     * Compare this key with the specified object for equality.
     */
    public boolean equals(Object obj) {
        // Avoid identical conditions.
        if (this == obj) {
            return true;
        }

        // Test for SecretKey implementation, and allow some pairs of
        // differing algorithm names to match.
        if (!(obj instanceof SecretKey)) {
            return false;
        }

        final String objAlg = ((SecretKey) obj).getAlgorithm();
        if (!objAlg.equalsIgnoreCase(algorithm)) {
            if ((objAlg.equalsIgnoreCase(decodeString("")) &&
                 algorithm.equalsIgnoreCase(decodeString(""))) ||
                (objAlg.equalsIgnoreCase(decodeString("")) &&
                 algorithm.equalsIgnoreCase(decodeString("")))) {
                // this is ok.
            } else {
                return false;
            }
        }

        // Test for equal key contents.
        byte[] objKey = ((SecretKey) obj).getEncoded();
        return Arrays.equals(key, objKey);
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
                    k = 115;
                    break;
                case 1:
                    k = 123;
                    break;
                case 2:
                    k = 75;
                    break;
                case 3:
                    k = 51;
                    break;
                default:
                    k = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ k);
            i++;
        }
        return new String(chars);
    }
}
