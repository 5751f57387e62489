/*
 * Checks that X500Name parses a distinguished name from text or DER and reports its common name,
 * and that bad input raises IOException.
 */
package com.ibm.security.x509;

import static org.junit.Assert.*;

import java.io.IOException;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class X500NameTest {

    @Test
    public void commonNameFromStringAndDer() throws Exception {
        assertEquals("www.example.org", new X500Name("CN=www.example.org, O=Example, C=US").getCommonName());
        byte[] der = new X500Principal("CN=host, OU=b, CN=a").getEncoded();
        X500Name name = new X500Name(der);
        // The name has two CN values and the first one written, "host", is the expected result;
        // getName keeps the written order.
        assertEquals("host", name.getCommonName());
        assertEquals("CN=host, OU=b, CN=a", name.getName());
        assertNull(new X500Name("O=Example").getCommonName());
    }

    @Test
    public void unparseableInputIsAnIOException() {
        // The input is a string without '=' and three bytes that are not DER.
        for (Object bad : new Object[] {"not a name", new byte[] {1, 2, 3}}) {
            try {
                if (bad instanceof String) new X500Name((String) bad);
                else new X500Name((byte[]) bad);
                fail();
            } catch (IOException expected) {
            }
        }
    }
}
