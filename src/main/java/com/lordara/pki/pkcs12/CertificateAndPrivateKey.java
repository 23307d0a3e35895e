/*
 * Pairs one certificate with its private key; both are plain references set by the constructor or
 * set(), and stay null with the no-arg constructor.
 */
package com.lordara.pki.pkcs12;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public class CertificateAndPrivateKey {

	Certificate certificate;
	PrivateKey privateKey;

	public CertificateAndPrivateKey(Certificate cert, PrivateKey pkey) {
		certificate = cert;
		privateKey = pkey;
	}

	public CertificateAndPrivateKey() {
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void set(Certificate cert, PrivateKey pkey) {
		certificate = cert;
		privateKey = pkey;
	}
}
