/*
 * A privileged lookup of one system property whose name comes from a decoded constant.
 * SslHttpConnection's static initializer runs it to decide whether keep-alive is enabled, and a
 * null result leaves keep-alive enabled.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {

    public Object run () {
        return System.getProperties().getProperty (decodeString (""));
    }


    // XOR-decodes a string constant with a five-character key.
    static private String decodeString(String encoded) { 
	char[] encodedchars = encoded.toCharArray();
	int j = 0;
	while (j < encodedchars.length) {
	    char c = encodedchars[j];
	    switch (j%5) {
	    case 0:
		c = (char) (c ^ 'r');
		break;
	    case 1:
		c = (char) (c ^ 'a');
		break;
	    case 2:
		c = (char) (c ^ 'v');
		break;
	    case 3:
		c = (char) (c ^ 'I');
		break;
	    default:
		c = (char) (c ^ 'g');
		break;
	    }
	    encodedchars[j] = c;
	    j++;
	}
	return new String(encodedchars);
    }

}
