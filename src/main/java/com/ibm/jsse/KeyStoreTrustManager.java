/*
 * Validates peer X.509 chains for TLS by handing them to a ProviderHolder loaded from a KeyStore,
 * then applies its own CA-extension, key-usage and extended-key-usage checks. checkClientTrusted
 * and checkServerTrusted both go through checkChain and differ only in the server flag, which
 * selects the verification mode and the key-usage rules. getAcceptedIssuers reads the KeyStore
 * directly and lists its certificate entries. A static debug flag, set once from a system property
 * read through SystemPropertyAction, turns on printing of chains and failures.
 */
package com.ibm.jsse;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

final class KeyStoreTrustManager implements X509TrustManager {
    KeyStore keyStore = null;
    /**
     * Loaded from keyStore by the constructor and used by checkChain for the actual chain
     * verification.
     */
    com.ibm.sslite.ProviderHolder liteStore = null;
    // set to true to instrument trust manager results
    private static boolean debug = false;

    private static final String DEBUG_STRING0 = "";
    private static final String DEBUG_STRING1 = "";
    private static final String DEBUG_STRING2 = "";
    private static final String DEBUG_STRING3 = "";
    private static final String DEBUG_STRING4 = "";
    private static final String DEBUG_STRING5 = "";
    private static final String DEBUG_STRING6 = "";

    static {
        /* Read the System Property to see if info is required */
	String propValue = (String)AccessController.doPrivileged(new SystemPropertyAction());
	if (propValue != null) {
	    // The flag stays false when the property is unset; otherwise the value is compared
	    // case-insensitively with a decoded constant.
	    debug = propValue.equalsIgnoreCase(decode(""));
        }
    }

    private void checkChain(X509Certificate chain[], boolean server, String authType)
	throws CertificateException
    {
        com.ibm.sslite.SslBase current = null;
        com.ibm.sslite.SslBase previous = null;

        // Null or empty input is rejected with IllegalArgumentException, not CertificateException.
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException(decode(""));
        }
        if (authType == null || authType.length() == 0) {
	    throw new IllegalArgumentException(decode(""));
        }
        try {
            // Builds the chain from its last certificate down to the leaf, linking each new
            // SslBase to the one before it, so after the loop current holds chain[0].
            for (int n = chain.length - 1; n >= 0; n--) {
                current = new com.ibm.sslite.SslBase(chain[n].getEncoded(), null);
                if (previous != null) {
                    previous.link(current, true);
                }
                previous = current;
		// do this before calling verify
		if (n != chain.length - 1) {
		    // Only middle certificates get the CA check: the loop skips the last one and
		    // checkCaExtension ignores position 0, so for a chain of 3 only chain[1] is checked.
		    checkCaExtension(chain[n], n);
		}
            }
            if (liteStore.verify(current, server) == false) {
                throw new CertificateException(decode(""));
            }

	    // Key usage is checked on the leaf only, and only after the provider has verified the
	    // chain.
	    checkKeyUsageAndPurpose(chain[0], authType, server);
	} catch (com.ibm.sslite.SslException e) {
            // Reason codes 2, 14, 10 and 23 each get their own decoded message; any other code
            // gives a CertificateException with no message.
            if (e.reason == 2) {
                throw new CertificateException(decode(""));
            } else if (e.reason == 14) {
		throw new CertificateException(decode(""));
	    } else if (e.reason == 10) {
		throw new CertificateException(decode(""));
	    } else if (e.reason == 23) {
		throw new CertificateException(decode(""));
            } else {
                throw new CertificateException();
            }
        } catch (CertificateException e) {
	    // Rethrowing as a new exception keeps the message but drops the original stack trace.
	    throw new CertificateException(e.getMessage());
	}
    }

    KeyStoreTrustManager(KeyStore keyStore) throws KeyStoreException {
        this.keyStore = keyStore;
	liteStore = new com.ibm.sslite.ProviderHolder();
	try {
	    // The store is loaded without a password; any failure becomes a bare KeyStoreException,
	    // with the stack trace printed only in debug mode.
	    liteStore.load(keyStore, null);
        } catch (Exception e) {
	    if (debug) {
		e.printStackTrace();
	    }
	    throw new KeyStoreException();
	}
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
	throws CertificateException
    {
        if (debug) {
            System.out.println(decode(""));
            for (int i = 0; i < chain.length; i++) {
                System.out.println(decode("") + chain[i].toString());
            }
	}
	checkChain(chain, false, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
	throws CertificateException
    {
        if (debug) {
            System.out.println(decode(""));
            for (int i = 0; i < chain.length; i++) {
                System.out.println(decode("") + chain[i].toString());
            }
        }
	// Same path as the client check, with the server flag set so that verification and key-usage
	// rules follow the server case.
	checkChain(chain, true, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
	HashMap certs = new HashMap();
        X509Certificate[] issuers = null;

	try {
	    Enumeration e = keyStore.aliases();
	    while (e.hasMoreElements()) {
		String alias = (String)e.nextElement();
		// Only certificate entries count, so the chains of key entries never appear among the
		// accepted issuers.
		if (keyStore.isCertificateEntry(alias)) {
		    Certificate cert = keyStore.getCertificate(alias);
		    if (cert instanceof X509Certificate) {
			// Keying by the certificate drops duplicates stored under different aliases, since
			// X509Certificate equality compares encodings.
			certs.put(cert, cert);
		    }
		}                        
	    }
	    issuers = new X509Certificate[certs.size()];
	    certs.values().toArray(issuers);
	    return issuers;
	} catch (Exception e) {
	    // eat the exception
	}
	// Reached after a failure while reading the KeyStore; issuers is then null unless the array
	// had already been created.
	return issuers;
    }

    private void checkCaExtension(X509Certificate cert, int position)
	throws CertificateException
    {
	if (position == 0) {
	    // the first certificate of the chain is not checked
	} else {
	    // A non-leaf certificate lacking the extension named by the decoded constant is refused.
	    if (cert.getExtensionValue(decode("")) == null) {
		if (debug) {
		    System.out.println(decode("") + position);
		    System.out.println(cert);
		}
		throw new CertificateException(decode(""));
	    }
	}
    }

     private void checkKeyUsageAndPurpose(X509Certificate cert, String authType, boolean server) throws CertificateException { 
	Set criticalSet = cert.getCriticalExtensionOIDs(); 
        if (criticalSet == null) { 
            // Without critical extensions an empty set stands in, and the removals below leave it
            // unchanged.
            criticalSet = Collections.EMPTY_SET; 
        } 
 
        // extensions that are accepted as critical
        criticalSet.remove(decode(""));
	criticalSet.remove(decode(""));
        criticalSet.remove(decode(""));

 	boolean keyUsage[] = cert.getKeyUsage(); 
         
        if (keyUsage != null) { 
            // A key-usage array that is present but empty is refused outright.
            if (keyUsage.length == 0) { 
                throw new CertificateException(decode("")); 
            } 
 
            // keyUsage[0] is digitalSignature
	    boolean digitalSignature = keyUsage[0]; 
            // keyUsage[2] is keyEncipherment
            boolean keyEncipherment = (keyUsage.length >= 3? keyUsage[2] : false); 
 
            String excReason = decode(""); 
            String encReason = decode("");

	    // Client chains always need digitalSignature. For server chains authType is matched by
	    // substring against decoded markers in order, and the first hit decides: one marker
	    // requires keyEncipherment and the others digitalSignature. An authType matching none is
	    // refused with authType in the message.
	    if (server == false) {
		if (digitalSignature == false) {
		    throw new CertificateException(excReason);
		}
	    } else if (authType.indexOf(decode("")) != -1) {
		if (digitalSignature == false) {
		    throw new CertificateException(excReason);
		}
	    } else if (authType.indexOf(decode("")) != -1) {
		if (digitalSignature == false) {
		    throw new CertificateException(excReason);
		}
	    } else if (authType.indexOf(decode("")) != -1) {
		if (digitalSignature == false) {
		    throw new CertificateException(excReason);
		}
	    } else if (authType.indexOf(decode("")) != -1) {
		if (keyEncipherment == false) {
		    throw new CertificateException(encReason);
		}
	    } else {
		if (authType.indexOf(decode("")) == -1) {
		    throw new CertificateException(decode("") + authType);
		}
		if (digitalSignature == false) {
		    throw new CertificateException(excReason);
		}
	    }
        } 

	// check extended key usage
	if (System.getProperties().getProperty(decode(""), "").compareTo(decode("")) >= 0) {
           // The extended-key-usage check and the unknown-critical-extension check run only when
           // the system property compares not lower than the decoded constant.
           List extendedKeyUsage = cert.getExtendedKeyUsage(); 
           // Extended key usage is enforced only when that extension is marked critical; it is
           // then removed from the set, and the list must hold either a general purpose or the one
           // for the server or client side.
           if ((extendedKeyUsage != null) && 
               criticalSet.contains(decode(""))) { 
               criticalSet.remove(decode("")); 
               String excReason = decode(""); 
               if (!extendedKeyUsage.contains(decode(""))) {

		   if (server) {
		       if (!extendedKeyUsage.contains(decode(""))) {
			   throw new CertificateException(excReason + decode(""));
		       }
		   } else {
		       if (!extendedKeyUsage.contains(decode(""))) {
			   throw new CertificateException(excReason + decode(""));
		       }
		   }
               } 
           } 

	   // Any critical extension still left after the accepted ones were removed makes the
	   // certificate fail, with the remaining set in the message.
	   if (! criticalSet.isEmpty()) { 
                throw new CertificateException(decode("") + criticalSet);
	   } 
	}
    }

    // each char is XORed with a repeating five-value key
    private static String decode(String s) {
	// Works like the other classes' decode, XORing each char by position modulo 5, but with its
	// own five key values.
	char[] chars = s.toCharArray();
	int i = 0;
	while (i < chars.length) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 4;
		break;
	    case 1:
		key = 72;
		break;
	    case 2:
		key = 43;
		break;
	    case 3:
		key = 87;
		break;
	    default:
		key = 10;
		break;
	    }
	    chars[i] = (char)(chars[i] ^ key);
	    i++;
	}
	return new String(chars);
    }
}
