package com.ibm.jsse;

import com.ibm.sslite.SslCipher;

/**
 * The state of one handshake that the engine hands to the context's callbacks.
 */
final class HandshakeState
{
	boolean		isServer;		// the peer is a server
	boolean		verifyOk;		// the peer's certificates were accepted
	String[]	cipherSuites;	// the suites enabled when the handshake began

	/**
	 * @return true if the selected cipher is one of the enabled suites
	 */
	boolean checkCipherSuite(SslCipher cipher)
	{
		for (int i = 0; cipherSuites != null && i < cipherSuites.length; i++) {
			if (cipherSuites[i].equals(cipher.getName()))
				return true;
		}
		return false;
	}
}
