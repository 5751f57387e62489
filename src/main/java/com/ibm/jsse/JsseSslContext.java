/*
 * Implements an SSL context on top of the inherited SslEngine: it keeps one session cache per
 * role, the key and trust managers, the enabled cipher suites and the protocol and client-auth
 * flags. Setup runs in a fixed order: a constructor fixes protocol flags and cipher suites, then
 * initManagers registers credential stores built from the managers. During a handshake the engine
 * calls back into onCipherSelected, which records authType, and then into the verify and check
 * methods, which pass that authType and the converted peer chain to the trust managers. getDefault
 * builds one shared instance lazily from the platform's default factories. String constants are
 * kept masked and unmasked by xorDecode when the class loads.
 */
package com.ibm.jsse;

import com.ibm.net.ssl.X509KeyManagerComIBMWrapper;
import com.ibm.net.ssl.X509KeyManagerJavaxWrapper;
import com.ibm.net.ssl.X509TrustManagerComIBMWrapper;
import com.ibm.net.ssl.X509TrustManagerJavaxWrapper;
import com.ibm.sslite.SslBase;
import com.ibm.sslite.SslCipher;
import com.ibm.sslite.SslEngine;
import com.ibm.sslite.SslException;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * Final subclass of SslEngine. The flags useFirst, useSecond, useThird, verbose, clientAuthActive
 * and trustEstablished, and the methods applyCipherSuites, listCipherSuites and
 * addCredentialManager, all come from that base class.
 */
final class JsseSslContext
extends SslEngine {

    /**
     * One cache for each role; each constructor tags them with role 0 and role 1 so that client
     * and server sessions stay apart.
     */
    SessionCache	clientSessionCache, serverSessionCache;
    /**
     * Both manager arrays are set by initManagers and read again by the trust callbacks, so the
     * callbacks see whatever array was passed in last.
     */
    KeyManager[]	keyManagers;
    TrustManager[]	trustManagers;
    SecureRandom	secureRandom;

    // Protocol flags
    private byte clientAuthMode = (byte)0;
    /**
     * These are final ints with constant initializers, which makes them constant expressions, so
     * setProtocolFlags can use them as switch case labels.
     */
    private final int protoAll = 0;
    private final int protoFirstOnly = 20;
    private final int protoSecondOnly = 30;
    private final int protoThirdOnly = 31;
    private final int protoFirstSecondThird = 10;

   /**
    * Meant to run parallel to protocolNames: setEnabledProtocols takes the index of a matching
    * name and reads the mode at that same index.
    */
   private final int[] protocolModes = {};

    /**
     * Names accepted by setEnabledProtocols. A protocol string is valid only if it equals one of
     * these entries exactly, compared case-sensitively.
     */
    private final String[] protocolNames = {xorDecode(""), xorDecode(""), xorDecode(""), xorDecode(""), xorDecode(""),
            xorDecode("")};

    // Debug property
    private static boolean debug;

    // Auth type
    private String  authType;

    // Cipher Suites
    static final String[]	shortCipherSuites =  {
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode("")
    };

    /**
     * Used in place of shortCipherSuites when the system property checked in the static block
     * compares at or above its threshold string.
     */
    static final String[]	fullCipherSuites =  {
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode(""),
        xorDecode("")
    };


    // Singleton instance of the default context
    private static JsseSslContext   instance;
    /**
     * Allow-list for setEnabledCipherSuites. It is chosen once, when the class loads, and is never
     * changed after that.
     */
    private static String[]	supportedCipherSuites;

    static {

        // The property is read inside a privileged action, so the read still works when less
        // privileged code on the stack first triggers loading of this class.
        String debugFlag = (String) AccessController.doPrivileged(new SystemPropertyAction());
        if (debugFlag != null) {
            // The debug flag stays false unless the property is present and matches, ignoring
            // case. The constructors copy it into verbose.
            debug = debugFlag.equalsIgnoreCase(xorDecode(""));
        }

        // Set cipher suites
        if (System.getProperties().getProperty(xorDecode(""), "").compareTo(xorDecode("")) >= 0)
            supportedCipherSuites = fullCipherSuites;
        else
            supportedCipherSuites = shortCipherSuites;
    }

    /**
     * Starts with protoAll and the full supported suite list. setEnabledCipherSuites cannot throw
     * here, because every entry comes from the allow-list itself.
     */
    JsseSslContext() {
        clientSessionCache = new SessionCache();
        clientSessionCache.setRole(0);
        serverSessionCache = new SessionCache();
        serverSessionCache.setRole(1);
        verbose = debug;
        setProtocolFlags(protoAll);
        setEnabledCipherSuites(supportedCipherSuites);
    }
    
    /**
     * Same as the default constructor, except the caller picks the protocol mode. A value that
     * setProtocolFlags does not recognise leaves the inherited flags as they were.
     */
    JsseSslContext(int protocolMode) {
        clientSessionCache = new SessionCache();
        clientSessionCache.setRole(0);
        serverSessionCache = new SessionCache();
        serverSessionCache.setRole(1);
        verbose = debug;
        setProtocolFlags(protocolMode);
        setEnabledCipherSuites(supportedCipherSuites);
    }
    
    /**
     * Utility method for converting our linked list of SSL certificates to
     * an array of X509Certificates.
     * @param the head certificate
     * @return the certificate chain
     */

    static final X509Certificate[] toX509Certificates(SslBase cert) {

        // Allocate and populate the certificate chain
        if (cert != null) {
            // Counts the chain first so the array can be sized. The walk stops at a null link or
            // at a node that points to itself. For example, A→B→B gives length 2, and the copy
            // loop then follows getNext twice.
            int length = 1;
            SslBase last = cert;
            for (SslBase next; (next = last.getNext()) != null && last != next; last = next)
                length++;
            X509Certificate chain[] = new X509Certificate[length];

            try {
                for (int i = 0; i < length; i++) {
                    // This uses the legacy javax.security.cert API, which decodes the DER bytes
                    // directly. Any single failure drops the whole chain and returns null rather
                    // than a partial array.
                    chain[i] = X509Certificate.getInstance(cert.getEncoded());
                    cert = cert.getNext();
                }
            } catch (CertificateException ce) {
                if (debug) ce.printStackTrace();
                return null;
            }
            return chain;
        }
        return null;
    }

    /**
     * Utility method for converting our linked list of SslCertificates to
     * an array of X509Certificates.
     * @param the head certificate
     * @return the certificate chain
     */

    static final Certificate[] toCertificates(SslBase cert) {

        // Allocate and populate the certificate chain
        if (cert != null) {
            // Same self-loop-safe count as toX509Certificates, but the chain is built through the
            // java.security.cert API.
            int length = 1;
            SslBase last = cert;
            for (SslBase next; (next = last.getNext()) != null && last != next; last = next)
                length++;
            java.security.cert.X509Certificate chain[] = new java.security.cert.X509Certificate[length];

            try {
                for (int i = 0; i < length; i++) {
                    // A new CertificateFactory is looked up for each certificate. A parse failure
                    // discards the whole chain and returns null.
                    chain[i] = (java.security.cert.X509Certificate) CertificateFactory.getInstance(xorDecode(""))
                            .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
                    cert = cert.getNext();
                }
            } catch (java.security.cert.CertificateException ce) {
                if (debug) ce.printStackTrace();
                return null;
            }
            return chain;
        }
        return null;
    }

    /**
     * Get an instance of the default SSLContext.
     * @return The default SSLContext instance.
     */

    static synchronized JsseSslContext getDefault() {

        // The method is synchronized, so concurrent first calls build only one instance. If
        // building fails, instance stays null and the next call tries again.
        if (instance != null)
            return instance;

        try {
            KeyStore keyStore = null;

            // Instantiate the trust manager

            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tf = TrustManagerFactory.getInstance(algorithm);

            // A null KeyStore tells the standard factories to fall back to their own default
            // sources instead of a store given by the caller.
            tf.init(keyStore);


            // Instantiate the key manager

            algorithm = KeyManagerFactory.getDefaultAlgorithm();
            KeyManagerFactory kf = KeyManagerFactory.getInstance(algorithm);

            kf.init(keyStore, null);

            // Finally, build the default SSLContext
            JsseSslContext kc = new JsseSslContext();
           
            // The default context passes a null SecureRandom, so each JsseCredentialManager is
            // created with null for that argument.
            kc.initManagers(kf.getKeyManagers(), tf.getTrustManagers(),null);
            instance=kc;

        } catch (Exception sc) {
            // Every checked or runtime failure during setup is turned into an unchecked exception;
            // only the cause's message is kept.
            throw new RuntimeException(xorDecode("")+sc.getMessage());
        }

        return instance;
    }

    /**
     * Set the list of cipher suites to be supported by this context.
     * @param the list of cipher suites
     */

    
    final void setEnabledCipherSuites(String suites[]) {

        // Null entries in the input are skipped. Each non-null name must exactly match an
        // allow-list entry, or the method throws with that name before anything is applied. This
        // keeps the engine's suite list unchanged on bad input.
        boolean found = false;

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < suites.length; i++) {
            found = false;
	    if(suites[i]!=null) {

            for (int j = 0; j < supportedCipherSuites.length; j++) {
                if (suites[i].compareTo(supportedCipherSuites[j]) == 0) {
                    // The base class takes a single space-separated string. For the input {x,
                    // null, y}, the string "x y " is built; a duplicate name would appear twice.
                    buf.append(suites[i]).append(" ");
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new IllegalArgumentException(suites[i]);
            }
            }
        }

        try {
            applyCipherSuites(buf.toString());
        } catch (SslException sse) {
            // An engine-side rejection is reported as an IllegalArgumentException with no message,
            // so callers see the same exception type as for unknown names.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Get the list of cipher suites supported by this context.
     * @return the list of enabled cipher suites
     */

    final String[] getEnabledCipherSuites() {
        // Reads back the list the engine actually holds, not the array last passed to
        // setEnabledCipherSuites.
        return listCipherSuites();
    }

    
   /**
     * Get the list of protocols supported by this context.
     * @return the list of enabled protocols
     */
    final synchronized String[] getEnabledProtocols(){
        // The method is synchronized with the block in setEnabledProtocols, so it never reads the
        // three flags while they are half updated. It returns null only if building the list
        // throws.
        String[] myStrings= null;
        try{
            Vector tmpVector = new Vector();
            if (useFirst)
                tmpVector.add(xorDecode(""));
            if (useSecond)
                tmpVector.add(xorDecode(""));
            // When the third flag is set, two names are added for it. The combined entry is added
            // in either branch whenever both the first and second flags are set.
            if (useThird) {
                tmpVector.add(xorDecode(""));
                tmpVector.add(xorDecode(""));
                if ( useFirst && useSecond)
                    tmpVector.add(xorDecode(""));
            }
            else {
                if ( useFirst && useSecond)
                    tmpVector.add(xorDecode(""));
            }
            if (debug)
                System.out.println(xorDecode("")+tmpVector.toString());

            myStrings = (String[])tmpVector.toArray(new String[0]);
        }
        catch(Exception e){System.out.println(xorDecode(""));
        }
        return myStrings;
    }


    /**
     * Sets the list of protocols that this context supports
     * @param protocols the list of protocols to be used
     * @exception IllegalArgumentException if the list contains an invalid protocol type
     */


    final void setEnabledProtocols(String protocols[]) throws IllegalArgumentException{

        // A null array is rejected up front. Each element is matched against protocolNames before
        // any flag is touched, so an unknown name throws and leaves the current protocol settings
        // as they were.
        boolean found = false;

        StringBuffer buf = new StringBuffer();

        if (protocols == null)
            throw new IllegalArgumentException(xorDecode(""));

        for (int i=0; i < protocols.length; i++) {
            found = false;
            for (int j = 0; j < protocolNames.length; j++) {
                if (protocols[i].equals(protocolNames[j])) {
                    buf.append(protocols[i]).append(" ");
                    found = true;
                    break;
                }
            }

            if (!found) {
              throw new IllegalArgumentException(protocols[i]);
            }

        }

        // The matched names are joined and then split again, and each token is mapped back to a
        // mode. setProtocolFlags runs once per token, so a later token overwrites the flags set by
        // an earlier one.
        StringTokenizer st = new StringTokenizer(buf.toString());
        int protocolMode = 0;
        boolean first = false, second = false, third = false;
        // The flag updates share this object's lock with getEnabledProtocols.
        synchronized (this) {
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                for (int j = 0; j < protocolNames.length; j++) {
                    if (token.equals(protocolNames[j]))
                        protocolMode = protocolModes[j];
                }
            setProtocolFlags(protocolMode);
            useFirst = first |= useFirst; useSecond = second |= useSecond; useThird = third |= useThird;
            }
        }
    }

    /**
     * The need and want setters share clientAuthMode, so the last call wins. Calling
     * setWantClientAuth(false) after setNeedClientAuth(true) also clears the need setting.
     */
    public void setNeedClientAuth(boolean flag) {
        // Mode values: 0 means no client auth, 1 means wanted, 2 means needed. clientAuthActive is
        // true for any mode other than 0.
        clientAuthMode =  flag ? (byte) 2 : (byte) 0;

        if (clientAuthMode != (byte) 0)
            clientAuthActive = true;
        else
            clientAuthActive = false;
    }

    public boolean getNeedClientAuth() {
        return clientAuthMode == (byte) 2;
    }

    public void setWantClientAuth(boolean flag) {

        // Mode 1 is what checkPeerTrustedNoChain treats as "a missing client chain is acceptable".
        clientAuthMode =  flag ? (byte) 1: (byte) 0;
        if (clientAuthMode == 0)
            clientAuthActive = false;
        else
            clientAuthActive = true;
    }

    public boolean getWantClientAuth() {
        return clientAuthMode == (byte) 1;
    }
    
    /**
     * Both arrays are stored before they are checked. If a KeyManagementException is thrown
     * partway, the fields already hold the new arrays and the managers handled so far stay
     * registered.
     */
    final void initManagers(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom secureRandom) throws KeyManagementException {

        this.keyManagers = keyManagers;
        this.trustManagers = trustManagers;

        // Add KeyManagers

        for (int i = 0; keyManagers != null && i < keyManagers.length; i++) {
            if (keyManagers[i] != null) {
                // Managers backed by a key store hand their store straight to the engine; other
                // managers are wrapped in a JsseCredentialManager.
                if (keyManagers[i] instanceof KeyStoreKeyManager)
                    addCredentialManager(((KeyStoreKeyManager) keyManagers[i]).store);
                else if (keyManagers[i] instanceof X509KeyManagerJavaxWrapper){
                	// A javax wrapper may hold either a com.ibm wrapper, which is unwrapped a
                	// second time, or a bare com.ibm X509KeyManager. If the inner object is backed
                	// by a key store, that store is used; otherwise the outer manager is wrapped.
                	// Any other inner type is rejected.
                	Object alt = ((X509KeyManagerJavaxWrapper)keyManagers[i]).unWrap();
                	if(alt instanceof X509KeyManagerComIBMWrapper){
                		alt = ((X509KeyManagerComIBMWrapper)alt).unWrap();
                		if(alt instanceof KeyStoreKeyManager){
                			addCredentialManager(((KeyStoreKeyManager) alt).store);
                		}else{
                			addCredentialManager(new JsseCredentialManager((X509KeyManager) keyManagers[i], null, secureRandom));
                		}
                	}else if(alt instanceof com.ibm.net.ssl.X509KeyManager){
                		addCredentialManager(new JsseCredentialManager((X509KeyManager) keyManagers[i], null, secureRandom));
                	}else{
                		throw new KeyManagementException();
                	}
                }else if (keyManagers[i] instanceof X509KeyManager)
                    addCredentialManager(new JsseCredentialManager((X509KeyManager) keyManagers[i], null, secureRandom));
                else
                    throw new KeyManagementException();
            }
        }

        // Add TrustManagers to the credential store

        for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
            // Mirrors the key-manager loop for trust managers, including the two-level unwrapping.
            // Null entries are skipped, and an unsupported type throws KeyManagementException.
            if (trustManagers[i] != null) {
                if (trustManagers[i] instanceof KeyStoreTrustManager)
                    addCredentialManager(((KeyStoreTrustManager) trustManagers[i]).liteStore);
                else if (trustManagers[i] instanceof X509TrustManagerJavaxWrapper){
                	Object alt = ((X509TrustManagerJavaxWrapper)trustManagers[i]).unWrap();
                	if(alt instanceof X509TrustManagerComIBMWrapper){
                		alt = ((X509TrustManagerComIBMWrapper)alt).unWrap();
                		if(alt instanceof KeyStoreTrustManager){
                			addCredentialManager(((KeyStoreTrustManager) alt).liteStore);
                		}else{
                			addCredentialManager(new JsseCredentialManager(null, (X509TrustManager) trustManagers[i], secureRandom));
                		}
                	}else if(alt instanceof com.ibm.net.ssl.X509TrustManager){
                		addCredentialManager(new JsseCredentialManager(null, (X509TrustManager) trustManagers[i], secureRandom));
                	}else{
                		throw new KeyManagementException();
                	}
                }else if (trustManagers[i] instanceof X509TrustManager)
                    addCredentialManager(new JsseCredentialManager(null, (X509TrustManager) trustManagers[i], secureRandom));
                else
                    throw new KeyManagementException();
            }
        }
    }
    
    // -------------------- Callbacks --------------------

    // The cipher has been selected..
    protected boolean onCipherSelected(Object state, SslCipher cipher) {

        // The mapped authType is kept in a field, and the trust callbacks below pass it to the
        // trust managers. This callback must therefore run before them in each handshake, or they
        // see the value from the previous handshake.
        if (verbose) System.out.println(xorDecode("")+state+"");

        // Convert our SSL cipher to a JSSE auth type
        authType = mapAuthType(cipher.getName());

        // For a state marked isServer, the inherited trustEstablished flag is set here. The return
        // value then takes the state's verifyOk result as it stands.
        if (((HandshakeState) state).isServer)
            trustEstablished = true;

        return ((HandshakeState) state).verifyOk;
    }

    // Lets the handshake state check the selected cipher
    protected boolean verifyHandshakeData(Object state, SslCipher cipher, byte[] keysData) {
        if (verbose) System.out.println(xorDecode("")+state+"");
        // Whether the selected cipher is accepted is decided entirely by the handshake state.
        return ((HandshakeState) state).checkCipherSuite(cipher);
    }

    // Checks the peer's certificate chain against the trust managers
    protected boolean verifyPeerCertificates(Object state, SslBase peerCertificate){

        // The peer chain is checked against each trust manager in array order. The first one that
        // accepts ends the search with true. A CertificateException moves on to the next manager;
        // other exceptions are not caught. An empty or null array gives false.
        if (verbose) System.out.println(xorDecode("")+state+"");

        // Convert SSL certificates to X509 certificates
        java.security.cert.X509Certificate x509Certs[] = toJavaCertificates(peerCertificate);

        // A state marked isServer is checked with checkServerTrusted; any other state uses
        // checkClientTrusted. Both use the authType recorded at cipher selection.
        if (((HandshakeState) state).isServer) { 

            for (int i=0; (trustManagers != null) && (i < trustManagers.length); i++) {
                // KeyStoreTrustManager is tested before the general interface, so managers of that
                // class are always called through their own type.
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkServerTrusted(x509Certs, authType);
                        return true;
                    } catch (java.security.cert.CertificateException ce) {}
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(x509Certs, authType);
                        return true;
                    } catch (java.security.cert.CertificateException ce) {}
                }   
            }            
        } else {

            for (int i=0; (trustManagers != null) && (i < trustManagers.length); i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkClientTrusted(x509Certs, authType);
                        return true;
                    } catch (java.security.cert.CertificateException ce) {}
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(x509Certs, authType);
                        return true;
                    } catch (java.security.cert.CertificateException ce) {}
                }
            }
        }


        return false;
    }
    

    /**
     * Handles a handshake where the peer sent no chain at all.
     */
    protected boolean checkPeerTrustedNoChain(Object state) {
       
        if (verbose) {
            System.out.println(xorDecode("")+state+"");
        }
            

        // For isServer states, each X509TrustManager gets a null chain, and the first that does
        // not throw a CertificateException accepts.
        if (((HandshakeState)state).isServer) {
            if (verbose) {
                System.out.println(xorDecode("")); 
            }
                
            
            for (int i = 0; ( trustManagers != null) && (i < trustManagers.length); i++) {
                if ( trustManagers[i] instanceof X509TrustManager ) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(null, authType);
                        return true;
                    } catch( java.security.cert.CertificateException ce ) {}
                }
            }
            
        } else {
           
            // For other states, a missing chain is accepted only in "want" mode (1). In "need"
            // mode (2) or with client auth off, the method returns false.
            if ( clientAuthMode == 1 ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Uses the same role choice and first-accepting-manager search as verifyPeerCertificates. A
     * null peer chain is passed to the managers as null.
     */
    protected boolean verifyCertificateChain(Object state, SslBase peerCertificates) {
          
        if (verbose) 
            System.out.println(xorDecode("")+state+"");

        java.security.cert.X509Certificate x509Certs[] = toJavaCertificates(peerCertificates);

        if (((HandshakeState)state).isServer) {
            for (int i = 0; ( trustManagers != null) && (i < trustManagers.length); i++) {
                if ( trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkServerTrusted(x509Certs, authType);
                        return true;
                    } catch(java.security.cert.CertificateException ce ) {}
                } else
                if ( trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(x509Certs, authType);
                        return true;
                    } catch(java.security.cert.CertificateException ce) {}
                }
                    
            }
        } else {
            
            for (int i=0; ( trustManagers != null) && (i < trustManagers.length); i++) {
		if( trustManagers[i] instanceof KeyStoreTrustManager ) {
		    try {
			((KeyStoreTrustManager) trustManagers[i]).checkClientTrusted(x509Certs, authType);
                        return true;
                    } catch (java.security.cert.CertificateException ce) {}
                } else
		if( trustManagers[i] instanceof X509TrustManager ) {
		    try {
			((X509TrustManager) trustManagers[i]).checkClientTrusted(x509Certs, authType);
                        return true;
                    } catch (java.security.cert.CertificateException ce) {}
                }
              
                
            }
        }
        return false;
    }

    /**
     * The extra firstCert and reply arguments are not read. The result comes from the same ordered
     * trust-manager search as verifyPeerCertificates.
     */
    protected boolean verifyCertificateChainWithCallback(Object state, SslBase peerCertificate, SslBase firstCert, SslException reply ) {

        if (verbose)
            System.out.println(xorDecode("")+state+"");



        // Convert SSL certificates to X509 certificates
        java.security.cert.X509Certificate x509Certs[] = toJavaCertificates(peerCertificate);


        if (((HandshakeState) state).isServer) {
             
            for (int i=0; (trustManagers != null) && (i < trustManagers.length); i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkServerTrusted(x509Certs, authType);
                        return true;
                    } catch (java.security.cert.CertificateException ce) {}
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(x509Certs, authType);
                        return true;
                    } catch (java.security.cert.CertificateException ce) {}
                }
                
            }
           
        } else {
            for (int i=0; (trustManagers != null) && (i < trustManagers.length); i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkClientTrusted(x509Certs, authType);
                        return true;
                    } catch (java.security.cert.CertificateException ce){}
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(x509Certs, authType);
                        return true;
                    } catch (java.security.cert.CertificateException ce) {}
                }
            }
            
        }

   
        return false;
    }

    
    

    // ------------------- Utility methods -------------------

    /**
     * Convert from SSL certificates to X.509 certificates
     * @param the sslCertificates
     * @return x509 certificates
     */

    private java.security.cert.X509Certificate[] toJavaCertificates(SslBase sslCertificate) {

        // Returns null when there is no head certificate. The chain length is counted with the
        // same walk used by the static converters, which stops on a self-link.
        java.security.cert.X509Certificate certificates[] = null;

        if (sslCertificate != null) {
            int length = 1;
            SslBase last = sslCertificate;
            for (SslBase next; (next = last.getNext()) != null && last != next; last = next)
                length++;
            certificates = new java.security.cert.X509Certificate[length];
            // One factory is reused for the whole chain. Any exception is swallowed, so the caller
            // gets the array as filled so far and entries after the failure stay null.
            try {
                CertificateFactory factory = CertificateFactory.getInstance(xorDecode(""));
                for (int i = 0; i < length; i++) {
                    certificates[i] = (java.security.cert.X509Certificate) factory.generateCertificate(new ByteArrayInputStream(sslCertificate.getEncoded()));
                    sslCertificate = sslCertificate.getNext();
                }
            } catch (Exception ce) {
                if (verbose) ce.printStackTrace();
            }
        }
        return certificates;
    }

    /**
     * Tests the cipher name for each marker substring in turn, and the first hit decides the auth
     * type, so the order of the tests matters. A name that contains none of the markers falls
     * through to a fixed default, which is logged when verbose is on.
     */
    private String mapAuthType(String type) {

        // Map an SSL auth type to a JSSE auth type

        String jsseAuthType;
        if (type.indexOf(xorDecode("")) != -1)
            jsseAuthType = xorDecode("");
        else
        if (type.indexOf(xorDecode("")) != -1)
            jsseAuthType = xorDecode("");
        else
        if (type.indexOf(xorDecode("")) != -1)
            jsseAuthType = xorDecode("");
        else
        if (type.indexOf(xorDecode("")) != -1)
            jsseAuthType = xorDecode("");
        else {
            if (verbose)
                System.out.println(xorDecode("")+type);
            jsseAuthType = xorDecode("");
        }
        return jsseAuthType;
    }
    /**
     * The switch maps a mode to the three inherited flags. For example, protoAll (0) turns on the
     * first and second flags and turns off the third, and protoFirstSecondThird (10) turns on all
     * three. An unrecognised value hits the empty default and leaves the flags as they were.
     */
    private void setProtocolFlags(int protocolToUse){

        // Sets the internal protocol flags for the given protocol mode

        switch (protocolToUse) {

        case  protoAll:
            useFirst = true;
            useSecond = true;
            useThird = false;
            break;
        case protoFirstOnly:
            useFirst = true;
            useSecond = false;
            useThird = false;
            break;
        case  protoSecondOnly:
            useFirst =  false;
            useSecond = true;
            useThird = false;
            break;
        case protoThirdOnly:
            useFirst = false;
            useSecond = false;
            useThird = true;
            break;
        case protoFirstSecondThird:
            useFirst = true;
            useSecond = true;
            useThird = true;
            break;
        default:
          break;
      }


    }

    // Reverses the XOR masking of an encoded string constant
    private static String xorDecode(String encoded) {
        // XOR with the same key undoes itself, so this one routine both masks and unmasks. It
        // works in place on a copy of the characters.
        char c[] = encoded.toCharArray();
        int length = c.length;
        int index = 0;
        while (index < length) {
            int mask;
            // The key repeats every five characters and is picked by index modulo 5. For example,
            // index 7 gives 7 % 5 = 2, so mask 96 is used.
            switch (index % 5) {
            case 0:
                mask = 80;
                break;
            case 1:
                mask = 5;
                break;
            case 2:
                mask = 96;
                break;
            case 3:
                mask = 1;
                break;
            default:
                mask = 96;
                break;
            }
            // Only the low bits of each char change, and the string keeps its length.
            c[index] ^= mask;
            index++;
        }
        return new String(c);
    }

}
