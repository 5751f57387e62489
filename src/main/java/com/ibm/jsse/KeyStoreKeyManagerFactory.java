/*
 * Builds the single X509KeyManager that this key manager factory hands out, as a
 * KeyStoreKeyManager. Both engineInit forms funnel into loadKeyStore, which either wraps a
 * caller-supplied KeyStore or, when none is given, locates, opens and loads one from system
 * properties and default file paths. loadKeyStore stores its result in the keyManager field, and
 * engineGetKeyManagers later returns that field. Init must therefore run before the managers are
 * fetched.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

public final class KeyStoreKeyManagerFactory extends KeyManagerFactorySpi
{
	/**
	 * Core manager 
	 */

	private X509KeyManager		keyManager;
	/**
	 * Set once in the static block by a case-insensitive compare of a privileged system property
	 * read; it only gates console tracing.
	 */
	private static boolean		debug = false;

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
	 * engineInit
	 * 
	 * Init the manager - useful when built on top of KeyStore types
	 */

	protected void engineInit(KeyStore keyStore, char[] password)
		throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		// A null provider makes loadKeyStore use the KeyStoreKeyManager constructor without a
		// provider argument.
		loadKeyStore(keyStore, password, null);
	}

	//=======================================================================
	/**
	 * engineInit
	 * 
	 * Init the manager - useful when built via ManagerFactoryParameters
	 */

	protected void engineInit(ManagerFactoryParameters managerFactoryParameters)
		throws InvalidAlgorithmParameterException
	{
		String		keyManagerJCEProvider = null;
		char []		keyManagerPWD = null;
		KeyStore	keyManagerKS = null;

		if (managerFactoryParameters == null)
			throw(new InvalidAlgorithmParameterException(decodeString("")));

		// Only KeyManagerFactoryParametersSpec is accepted; any other parameter type fails with a
		// message-less exception.
		if (managerFactoryParameters instanceof KeyManagerFactoryParametersSpec) {
			keyManagerJCEProvider = ((KeyManagerFactoryParametersSpec) managerFactoryParameters).getKeyManagerJCEProvider();
			keyManagerKS = ((KeyManagerFactoryParametersSpec) managerFactoryParameters).getKeyManagerKS();
			keyManagerPWD = ((KeyManagerFactoryParametersSpec) managerFactoryParameters).getKeyManagerPWD();

			// Any load failure, including the RuntimeException loadKeyStore raises, is rethrown
			// carrying only the original message.
			try { loadKeyStore(keyManagerKS, keyManagerPWD, keyManagerJCEProvider); }
			catch (Exception e)
				{ throw(new InvalidAlgorithmParameterException(e.getMessage())); }

			if (debug)
				System.out.println(decodeString("") + keyManagerJCEProvider);
		}
		else
			throw(new InvalidAlgorithmParameterException());
	}

	//=======================================================================
	/**
	 * engineGetKeyManagers
	 * 
	 * Get internal key manager objects
	 */

	protected KeyManager[] engineGetKeyManagers()
	{
		// Always a one-element array; its element is null if neither engineInit has completed.
		return(new KeyManager[] {keyManager});
	}

	//=======================================================================
	/**
	 * loadKeyStore
	 * 
	 * Load the keystore for use by the manager
	 */

	private void loadKeyStore(KeyStore keyStore, char[] password, String keyManagerJCEProvider)
		throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		String		separator = File.separator;
		String		defaultPassword = decodeString("");
		String		fileName, fileType, filePassword;
		char []		storePassword;
		InputStream	is = null;
		File		kmfFile;
		File		fallbackFile;
		URL			url;

		// With no KeyStore, file name, type and password all come from system properties, and the
		// password argument is ignored.
		if (keyStore == null) {
			try {
				fileName = System.getProperties().getProperty(decodeString(""), "");
				// An empty name property triggers a search of two candidate paths in order; if
				// neither exists the name stays empty.
				if (fileName.length() == 0) {
					fileName = "";
					kmfFile = new File(System.getProperties().getProperty(decodeString("")) + separator + decodeString("") + separator + decodeString("") + separator + decodeString(""));
					if (kmfFile.exists())
						fileName = kmfFile.getPath();
					else {
						fallbackFile = new File(System.getProperties().getProperty(decodeString("")) + separator + decodeString("") + separator + decodeString("") + separator + decodeString(""));
						if (fallbackFile.exists())
							fileName = fallbackFile.getPath();
					}
				}

				fileType = System.getProperties().getProperty(decodeString(""), KeyStore.getDefaultType());
				filePassword = System.getProperties().getProperty(decodeString(""), defaultPassword);

				if (debug) {
					System.out.println(decodeString("") + fileName);
					System.out.println(decodeString("") + fileType);
				}

				try {
					// The name is first tried as a URL; only when that is malformed is it treated
					// as a file path and converted to a URL from its canonical path.
					try { url = new URL(fileName); } catch (MalformedURLException e) {
						kmfFile = new File(fileName);

						// An existing but zero-length file is rejected here; a missing file
						// surfaces instead as FileNotFoundException from openStream.
						if (kmfFile.exists() && kmfFile.length() == 0)
							throw(new Exception(decodeString("") + fileName));

						url = new URL(decodeString("") + kmfFile.getCanonicalPath());
					}

					is = url.openStream();
				}
				catch (FileNotFoundException e)
					{ throw(new Exception(decodeString("") + fileName)); }

				// The type property defaults to KeyStore.getDefaultType(), so this branch is
				// skipped only when the property is explicitly set empty.
				if (fileType.length() != 0) {
					if (debug) System.out.println(decodeString(""));

					keyStore = KeyStore.getInstance(fileType);
				}
				else {
					if (debug) System.out.println(decodeString(""));

					keyStore = KeyStore.getInstance(decodeString(""));
				}

				// An empty password string is passed to load as null rather than an empty char
				// array.
				storePassword = null;
				if (filePassword.length() != 0)
					storePassword = filePassword.toCharArray();

				// The store must be loaded before it is handed to KeyStoreKeyManager.
				keyStore.load(is, storePassword);

				if (debug) System.out.println(decodeString(""));

				if (keyManagerJCEProvider == null)
					keyManager = new KeyStoreKeyManager(keyStore, storePassword);
				else
					keyManager = new KeyStoreKeyManager(keyStore, storePassword, keyManagerJCEProvider);

				// Close the file after use
				if (is != null)
					is.close();
			}
			catch (Exception e) {
				if (debug) System.out.println(e.getMessage());

				// Every failure in this branch becomes an unchecked RuntimeException, so the
				// declared checked exceptions never come from here.
				throw(new RuntimeException(decodeString("") + e.getMessage()));
			}
		}
		else {
			if (keyManagerJCEProvider == null)
				keyManager = new KeyStoreKeyManager(keyStore, password);
			else
				keyManager = new KeyStoreKeyManager(keyStore, password, keyManagerJCEProvider);
		}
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
            // Each char is XORed with one of five keys picked by index mod 5; applying it twice
            // restores the input.
            ac[k] = (char)(ac[k] ^ (k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? 57 : 19 : 99 : 111 : 117));
            k++;
        }
        return new String(ac);
    }
}
