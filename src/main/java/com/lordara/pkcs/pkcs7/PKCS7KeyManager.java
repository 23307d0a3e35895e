package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.useful.IssuerAndSerialNumber;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Supplies the private keys and certificates that opening and verifying PKCS#7 content need.
 */
public interface PKCS7KeyManager
{
	/** Returns the private key of the certificate named, or null when it is not held. */
	PrivateKey getPrivateKey(IssuerAndSerialNumber isn);

	/** Returns the certificate named, or null when it is not held. */
	X509Certificate getCertificate(IssuerAndSerialNumber isn);
}
