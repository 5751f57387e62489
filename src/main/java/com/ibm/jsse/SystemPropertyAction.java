/*
 * Reads one system property, whose name is decoded at runtime, and returns its value or null;
 * KeyStoreTrustManager runs it through AccessController.doPrivileged so the read uses this code's
 * own permissions.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {
   public Object run() {
	return System.getProperties().getProperty(decode(""));
    }

    // each char is XORed with a repeating five-value key
    private static String decode(String s) {
	char[] chars = s.toCharArray();
	int i = 0;
	while (i < chars.length) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 85;
		break;
	    case 1:
		key = 35;
		break;
	    case 2:
		key = 82;
		break;
	    case 3:
		key = 9;
		break;
	    default:
		key = 22;
		break;
	    }
	    chars[i] = (char)(chars[i] ^ key);
	    i++;
	}
	return new String(chars);
    }
}
