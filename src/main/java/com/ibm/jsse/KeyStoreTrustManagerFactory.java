/*
 * Builds one KeyStoreTrustManager from the KeyStore passed to engineInit and returns it as the
 * factory's only trust manager. Initialisation from a ManagerFactoryParameters object is refused.
 */
package com.ibm.jsse;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * Creates a KeyStoreTrustManager over the trusted certificates of a KeyStore.
 */
public final class KeyStoreTrustManagerFactory extends TrustManagerFactorySpi
{
	private KeyStoreTrustManager	trustManager;

	protected void engineInit(KeyStore keyStore) throws KeyStoreException
	{
		trustManager = new KeyStoreTrustManager(keyStore);
	}

	protected void engineInit(ManagerFactoryParameters managerFactoryParameters)
		throws InvalidAlgorithmParameterException
	{
		// Only the KeyStore form of init is accepted.
		throw new InvalidAlgorithmParameterException();
	}

	protected TrustManager[] engineGetTrustManagers()
	{
		return new TrustManager[] {trustManager};
	}
}
