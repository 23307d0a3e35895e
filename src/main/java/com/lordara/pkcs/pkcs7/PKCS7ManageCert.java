package com.lordara.pkcs.pkcs7;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class PKCS7ManageCert implements PKCS7TrustManager {

	/** Trusts a certificate only within its validity period. */
	public boolean checkCertificate(X509Certificate cert) {
		try {
			cert.checkValidity();
			return true;
		} catch (CertificateException e) {
			return false;
		}
	}

}
