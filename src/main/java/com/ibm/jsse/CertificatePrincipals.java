package com.ibm.jsse;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

final class CertificatePrincipals
{
	static X500Principal getIssuerX500Principal(Certificate cert)
	{
		return ((X509Certificate) cert).getIssuerX500Principal();
	}
}
