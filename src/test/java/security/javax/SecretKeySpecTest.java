/*
 * Tests the project's SecretKeySpec loaded in place of the platform class: equality and hashing of
 * whole and sliced keys, defensive copies, and refused arguments.
 */
package security.javax;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Runs in a JVM started with --patch-module java.base=target/javax-classes. */
public class SecretKeySpecTest {

    @Test
    public void theLoadedClassIsTheProjects() {
        // A "file" URL shows the class came from the patched class directory rather than the
        // runtime image.
        assertEquals("file", SecretKeySpec.class.getResource("SecretKeySpec.class").getProtocol());
    }

    @Test
    public void wholeArrayAndSliceMakeEqualKeys() {
        byte[] bytes = {1, 2, 3, 4};
        SecretKeySpec whole = new SecretKeySpec(bytes, "AES");
        // Offset 1 and length 4 take {1, 2, 3, 4}, so the slice equals the whole-array key and has
        // the same hash.
        SecretKeySpec slice = new SecretKeySpec(new byte[] {9, 1, 2, 3, 4, 9}, 1, 4, "AES");
        assertArrayEquals(bytes, slice.getEncoded());
        assertEquals(whole, slice);
        assertEquals(whole.hashCode(), slice.hashCode());

        SecretKeySpec other = new SecretKeySpec(new byte[] {1, 2, 3, 5}, "AES");
        assertFalse(whole.equals(other));
        assertTrue(whole.hashCode() != other.hashCode());

        // Changing the returned array or the caller's array must leave the key unchanged, so both
        // need to be copies.
        whole.getEncoded()[0] = 7;
        bytes[1] = 7;
        assertArrayEquals(new byte[] {1, 2, 3, 4}, whole.getEncoded());
    }

    @Test
    public void refusals() {
        byte[] key = {1, 2, 3};
        // The refused cases are a null key, a null algorithm, an empty key, an offset and length
        // that overrun (1 + 3 > 3), and a null array with an offset.
        for (Runnable r : Arrays.<Runnable>asList(
                () -> new SecretKeySpec(null, "AES"),
                () -> new SecretKeySpec(key, null),
                () -> new SecretKeySpec(new byte[0], "AES"),
                () -> new SecretKeySpec(key, 1, 3, "AES"),
                () -> new SecretKeySpec(null, 0, 1, "AES"))) {
            try {
                r.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
