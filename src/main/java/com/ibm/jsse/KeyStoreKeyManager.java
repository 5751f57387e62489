/*
 * Serves X509KeyManager lookups straight from a KeyStore. The constructors also load that store
 * into a ProviderHolder, reset key flags and map its failures to the standard key-store
 * exceptions. Alias queries walk the KeyStore's key entries and keep those whose leaf certificate
 * key algorithm equals the requested type and, when issuers are given, whose chain has an issuer
 * name equal to one of them. The choose methods take one alias from that result.
 * getCertificateChain and getPrivateKey then read that alias's chain and key, the key with the
 * password kept from construction.
 */
package com.ibm.jsse;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

final class KeyStoreKeyManager implements X509KeyManager {
    /**
     * Filled by the constructors; nothing else in this class reads it after construction.
     */
    com.ibm.sslite.ProviderHolder store = null;
    private KeyStore keyStore = null;
    /**
     * Kept so getPrivateKey can recover keys with the same password the ProviderHolder was given.
     */
    private char[] password = null;

    KeyStoreKeyManager(KeyStore keyStore, char[] password)
	throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        this.keyStore = keyStore;
        this.password = password;

	store = new com.ibm.sslite.ProviderHolder();
	try {
	    // A null password reaches the ProviderHolder as the empty string, while getPrivateKey
	    // still passes the raw null array to the KeyStore.
	    String storePassword = (password == null? "" : new String(password));
	    store.load(keyStore, storePassword);

	    com.ibm.sslite.SslBase keys[] = store.getKeys(-1);
	    for (int i = 0; i < keys.length; i++) {
		// Every key whose flag word lacks the bit with value 4 has its flags set to 0; for example
		// flags 5 are kept and flags 3 become 0.
		if ((store.getKeyFlags(keys[i]) & 4) == 0) {
		    store.setKeyFlags(keys[i], 0);
		}
	    }
	} catch (com.ibm.sslite.SslException e) {
	    // Only the reason code is carried over: 3 becomes UnrecoverableKeyException, 23
	    // NoSuchAlgorithmException and any other code KeyStoreException, each without message or
	    // cause.
	    if (e.reason == 3) {
                throw new UnrecoverableKeyException();
	    } else if (e.reason == 23) {
                throw new NoSuchAlgorithmException();
            } else {
                throw new KeyStoreException();
            }
	}
    }

    /**
     * Same as the other constructor, except that the ProviderHolder is filled through open with
     * the given name instead of load.
     */
    KeyStoreKeyManager(KeyStore keyStore, char[] password, String name)
	throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        this.keyStore = keyStore;
        this.password = password;
        
	store = new com.ibm.sslite.ProviderHolder();
        try {
            String storePassword = (password == null? "" : new String(password));
            store.open(keyStore, storePassword, name);

            com.ibm.sslite.SslBase keys[] = store.getKeys(-1);
            for (int i = 0; i < keys.length; i++) {
                if ((store.getKeyFlags(keys[i]) & 4) == 0) {
                    store.setKeyFlags(keys[i], 0);
                }
            }
        } catch (com.ibm.sslite.SslException e) {
            if (e.reason == 3) {
                throw new UnrecoverableKeyException();
            } else if (e.reason == 23) {
                throw new NoSuchAlgorithmException();
            } else {
                throw new KeyStoreException();
            }
        }
    }

    private String[] findAliases(String keyType, Principal[] issuers, boolean server) {
	// With no issuers (null or empty) n is 0, so every key entry whose leaf key algorithm matches
	// is accepted without an issuer check.
	int n = (issuers != null ? issuers.length : 0);
	// Keyed by alias so each alias is stored once; the values come back in HashMap order, which
	// the choose methods take as it is.
	HashMap found = new HashMap();

	try {
	    Enumeration e = keyStore.aliases();
            aliases: while (e.hasMoreElements()) {
                String alias = (String)e.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    Certificate certs[] = keyStore.getCertificateChain(alias);
                    // The key type is compared with the leaf public key algorithm by exact,
                    // case-sensitive equality.
                    if (certs != null && certs.length != 0
			&& certs[0] instanceof X509Certificate
			&& keyType.equals(((X509Certificate)certs[0]).getPublicKey()
				     .getAlgorithm())) {

			if (n == 0) {
			    found.put(alias, alias);
			    continue;
			}

			Principal dn = null;

			// Walks the chain from the leaf up to the first non-X509 certificate, checking each
			// certificate's issuer name.
			for (int i = 0; i < certs.length && certs[i] instanceof X509Certificate; i++) {
			    // The issuer form depends on a lexical comparison of a system property (empty if
			    // unset) with a decoded constant: when the property is not lower and issuers[0] is
			    // an X500Principal the X500 issuer is used, otherwise getIssuerDN.
			    if (System.getProperties().getProperty(decode(""), "").compareTo(decode("")) >= 0) {
				if (issuers[0] instanceof X500Principal) {
				    dn = ((X509Certificate)certs[i]).getIssuerX500Principal();
				} else {
				    dn = ((X509Certificate)certs[i]).getIssuerDN();
				}
			    } else {
				dn = ((X509Certificate)certs[i]).getIssuerDN();
			    }

			    for (int j = 0; j < n; j++) {
				if (dn.getName().equals(issuers[j].getName())) {
				    found.put(alias, alias);
				    // One matching issuer anywhere in the chain is enough, so the labelled
				    // continue moves straight to the next alias.
				    continue aliases;
				}
			    }
			}
		    }
                }
            }
	} catch (Exception e) {
	    // ignored; the aliases found so far are returned
	}
	return(String[])found.values().toArray(new String[found.size()]);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
	return findAliases(keyType, issuers, false);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        if (keyTypes == null) {
            return null;
        }
        // Key types are tried in the given order; the first type with any matching alias wins, and
        // only its first alias is returned.
        for (int i = 0; i < keyTypes.length; i++) {
            String[] aliases = getClientAliases(keyTypes[i], issuers);
            if (aliases != null && aliases.length > 0) {
		return aliases[0];
	    }
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        if (keyType == null) {
            return null;
        }
        return findAliases(keyType, issuers, true);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        if (keyType == null) {
            return null;
        }
        String[] aliases = getServerAliases(keyType, issuers);
        if (aliases != null && aliases.length > 0) {
	    return aliases[0];
	}
        return null;
    }

    public X509Certificate[] getCertificateChain(String alias) {
        if (alias == null) {
            return null;
        }
        try {
	    if (keyStore.isKeyEntry(alias)) {
		Certificate certs[] = keyStore.getCertificateChain(alias);
		if (certs != null && certs.length > 0 && certs[0] instanceof X509Certificate) {
		    // A chain array whose runtime type is Certificate[] cannot be cast to
		    // X509Certificate[], so its elements are first copied into a new array of that type.
		    if (!(certs instanceof X509Certificate[])) {
			X509Certificate local[] = new X509Certificate[certs.length];
			System.arraycopy(certs, 0, local, 0, certs.length);
			certs = local;
		    }
		    return(X509Certificate[])certs;
		}
	    }
	} catch (Exception e) {
	    // eat the exception
	}
	return null;
    }

    public PrivateKey getPrivateKey(String alias) {
        if (alias == null) {
            return null;
        }
        try {
            // Any failure, including a wrong password or a key that is not a PrivateKey
            // (ClassCastException), yields null rather than an exception.
            return(PrivateKey) keyStore.getKey(alias, password);
        } catch (Exception e) {
            return null;
        }
    }

    // each char is XORed with a repeating five-value key
    private static String decode(String s) {
	// The key is chosen by position modulo 5, so index 6 uses 28 and index 7 uses 87; XOR is its
	// own inverse, so applying this twice gives back the input.
	char[] chars = s.toCharArray();
	int i = 0;
	while (i < chars.length) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 47;
		break;
	    case 1:
		key = 28;
		break;
	    case 2:
		key = 87;
		break;
	    case 3:
		key = 123;
		break;
	    default:
		key = 74;
		break;
	    }
	    chars[i] = (char)(chars[i] ^ key);
	    i++;
	}
	return new String(chars);
    }
}
