package com.ibm.jsse;

import com.ibm.security.x509.X500Name;
import com.ibm.sslite.SignatureCipher;
import com.ibm.sslite.SslBase;
import com.ibm.sslite.SslContext;
import com.ibm.sslite.SslException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * JsseCredentialManager
 * 
 * This class extends SslContext and makes calls into a plugged in key
 * and trust manager. This basically xlates from SslLite certificate
 * entries to X509 certificates, which can then be passed into the
 * plug-in key and trust manager.
 */

final class JsseCredentialManager extends SslContext
{
	/**
	 * Core manager objects
	 */

	private X509KeyManager			keyManager;
	private X509TrustManager		trustManager;
	private SecureRandom			random;
	private static boolean			debug = false;

	static {
		/**
		 * Diagnosis switch
		 */
		String debugFlag = (String) AccessController.doPrivileged(new SystemPropertyAction());
		if (debugFlag != null)
			debug = debugFlag.equalsIgnoreCase(decodeString(""));
	}

	//=======================================================================
	/**
	 * JsseCredentialManager
	 * 
	 * Constructor
	 */

	JsseCredentialManager(X509KeyManager keyManager, X509TrustManager trustManager, SecureRandom random)
	{
		this.keyManager		= keyManager;
		this.trustManager	= trustManager;
		this.random			= random;
	}

	//=======================================================================
	/**
	 * toCertificates
	 * 
	 * Translate from SslLite entry to a chain of X509Certificates
	 */

	X509Certificate[] toCertificates(SslBase entry)
	{
		SslBase		current;
		SslBase		next;
		int			length;
		X509Certificate[]	certificates;

		if (entry == null)
			return(null);

		// Calculate how many to allocate
		for (current = entry, length = 1; (next = current.getNext()) != null && current != next; current = next, length++)
			;

		// Allocate the certificate chain
		try {
			certificates = new X509Certificate[length];
			CertificateFactory	certFact;

			certFact = CertificateFactory.getInstance(decodeString(""));

			for (int x = 0; x < length; x++) {
				certificates[x]	= (X509Certificate) certFact.generateCertificate(new ByteArrayInputStream(entry.getEncoded()));
				entry			= entry.getNext();
			}
		}
		catch (Exception e)
			{ return(null); }

		return (certificates);
	}

	//=======================================================================
	/**
	 * toCertificateArray
	 * 
	 * Translate from SslLite entry to a chain of Certificates
	 */

	Certificate[] toCertificateArray(SslBase entry)
	{
		SslBase			current;
		SslBase			next;
		int				length;
		Certificate[]	certificates;

		if (entry == null)
			return(null);

		// Calculate how many to allocate
		for (current = entry, length = 1; (next = current.getNext()) != null && current != next; current = next, length++)
			;

		// Allocate the certificate array
		try {
			certificates = new Certificate[length];

			for (int x = 0; x < length; x++) {
				certificates[x]	= (X509Certificate) CertificateFactory.getInstance(decodeString("")).generateCertificate(new ByteArrayInputStream(entry.getEncoded()));
				entry			= entry.getNext();
			}
		}
		catch (CertificateException e)
			{ return(null); }

		return (certificates);
	}

	//=======================================================================
	/**
	 * getEntry
	 * 
	 * Get a certificate entry by alias
	 */

	SslBase getEntry(String alias)
	{
		SslBase		chain = null;
		SslBase		temp;
		String []	providers = new String[2];

		providers[0] = decodeString("");
		providers[1] = decodeString("");

		X509Certificate []	certificates = keyManager.getCertificateChain(alias);
		PrivateKey			key = keyManager.getPrivateKey(alias);

		try {
			if (certificates != null && key != null) {
				try {
					if (key.getFormat().equals(decodeString("")) || key.getFormat().equals(decodeString(""))) {
						for (int x = 0; x < certificates.length; x++) {
							if (x == 0)
								chain = new SslBase(certificates[0].getEncoded(), key.getEncoded(), null);
							else {
								temp = new SslBase(certificates[x].getEncoded(), null);

								// Add and correctly set as signer
								if (!temp.addToChain(chain, false))
									return (null);
							}
						}
						return (chain);
					}
				}
				catch (Exception e) {}

				// Fall back to an entry built on the key object itself
				for (int x = 0; x < certificates.length; x++) {
					if (x == 0)
						chain = new SignatureCipher(certificates[0].getEncoded(), null, key, providers);
					else {
						temp = new SslBase(certificates[x].getEncoded(), null);

						// Add and correctly set as signer
						if (!temp.addToChain(chain, false))
							return (null);
					}
				}
			}
			else
				return (null);
		}
		catch (Exception e)
			{ return(null); }

		return(chain);
	}

	//=======================================================================
	/**
	 * randomBytes
	 * 
	 * Generate random bytes
	 */

	public byte[] randomBytes(int length)
	{
		byte[] bytes;

		if (random == null)
			return (null);

		random.nextBytes(bytes = new byte[length]);

		return (bytes);
	}

	//=======================================================================
	/**
	 * chooseAliasEntries
	 * 
	 * Choose an alias of given type and CAs - Client/Server role specific
	 */

	public SslBase[] chooseAliasEntries(byte[] caBytes, int caOffset, int caSize, int type, boolean roleServer)
	{
		int					parsed = 0;
		int					length;
		String				alias;
		String []			keyTypes;
		X500Name			name;
		X500Name []			names = null;
		ArrayList			nameList = new ArrayList();

		if (keyManager == null)
			return (null);

		// Build up the list of X.500 names
		if (caBytes != null && caSize > 0) {
			do {
				length = readUint16(caBytes, caOffset + parsed);
				parsed += 2;

				if (caSize - parsed < length || length < 0)
					break;

				byte []	bytes = new byte[length];

				// Copy the respective CA bytes
				System.arraycopy(caBytes, caOffset + parsed, bytes, 0, length);

				try { name = new X500Name(bytes); }
				catch (IOException e) {
					if (debug)
						System.out.println(decodeString(""));

					throw(new SslException(2));
				}

				if (debug) System.out.println(decodeString("") + name);

				nameList.add(name);

				parsed += length;

			} while (parsed + 5 < caSize);

			if (parsed != caSize) {
				if (debug)
					System.out.println(decodeString(""));

				throw(new SslException(2));
			}

			// Stuff it in names array
			names = (X500Name []) nameList.toArray(new X500Name[nameList.size()]);
		}

		keyTypes = new String[1];
		keyTypes[0] = (type == 1) ? decodeString("") : decodeString("");

		alias = (roleServer) ? keyManager.chooseServerAlias(keyTypes[0], names, null) : keyManager.chooseClientAlias(keyTypes, names, null);

		// Set to length 1 since we only return 1 currently
		return(new SslBase[] {getEntry(alias)});
	}

	//=======================================================================
	/**
	 * chooseEntry
	 * 
	 * Choose an alias of given type and Static CAs - Client/Server role specific
	 */

	public SslBase chooseEntry(int type, boolean includeCAs, boolean roleServer)
	{
		if (keyManager == null)
			return (null);

		String	keyType = (type == 1) ? decodeString("") : decodeString("");
		String []	keyTypes = new String[1];

		keyTypes[0] = (type == 1) ? decodeString("") : decodeString("");
		String alias = roleServer ? keyManager.chooseServerAlias(keyType, null, null) : keyManager.chooseClientAlias(keyTypes, null, null);

		return(getEntry(alias));
	}

	//=======================================================================
	/**
	 * verifyChain
	 * 
	 * Verify a certificate chain - Client/Server role specific
	 */

	public boolean verifyChain(SslBase entry, boolean roleServer)
	{
		X509Certificate[]	chain;

		if (trustManager == null)
			return (false);

		chain = toCertificates(entry);

		try {
			if (roleServer)
				trustManager.checkServerTrusted(chain, decodeString(""));
			else
				trustManager.checkClientTrusted(chain, decodeString(""));
		}
		catch (Exception e)
			{ return(false);}

		return(true);
	}

	//=======================================================================
	/**
	 * getAcceptedIssuers
	 * 
	 * Obtain the accepted trusted certificates
	 */

	public byte[] getAcceptedIssuers()
	{
		X509Certificate[]	certs;
		SslContext			cm;
		SslBase				entry;

		if (trustManager == null)
			return (null);

		certs = trustManager.getAcceptedIssuers();
		cm = new SslContext();

		// Add all the bytes from each certificate
		for (int x = 0; x < certs.length; x++) {
			try {
				entry = new SslBase(certs[x].getEncoded(), null);
				cm.setEntryType(cm.addEntry(entry, null), SslContext.TYPE_TRUSTED);
			}
			// Skip certificates that cannot be added
			catch (Exception e) {}
		}

		return(cm.getAcceptedIssuers());
	}

	//=======================================================================
	/**
	 * readUint16
	 */

	static final int readUint16(byte[] buffer, int offset)
	{
		return ((buffer[offset] & 0xFF) << 8 | buffer[offset + 1] & 0xFF);
	}

	//=======================================================================
	/**
	 * decodeString
	 * 
	 * Decode an obfuscated string constant
	 */

	private static String decodeString(String s) {
        char ac[] = s.toCharArray();
        int k = 0;
        while (k < ac.length) {
            ac[k] = (char)(ac[k] ^ (k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? 15 : 114 : 59 : 83 : 13));
            k++;
        }
        return new String(ac);
    }
}
