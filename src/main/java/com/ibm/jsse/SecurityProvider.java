/*
 * Declares the provider "Security" with two X509 services, a key manager factory and a trust
 * manager factory, each registered by the class name the JCA loads.
 */
package com.ibm.jsse;

import java.security.Provider;

/**
 * The JCA provider "Security": KeyManagerFactory.X509 (KeyStoreKeyManagerFactory) and
 * TrustManagerFactory.X509 (KeyStoreTrustManagerFactory).
 */
public final class SecurityProvider extends Provider
{
	public SecurityProvider()
	{
		super("Security", "1.0", "Key and trust managers over a KeyStore");
		put("KeyManagerFactory.X509", KeyStoreKeyManagerFactory.class.getName());
		put("TrustManagerFactory.X509", KeyStoreTrustManagerFactory.class.getName());
	}
}
