/*
 * Checks that the subject key identifier read from ee.der equals one computed from the
 * certificate's public key. It also checks that a malformed extension value is rejected with
 * ASN1Exception.
 */
package com.lordara.x509.extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lordara.asn1.ASN1Exception;
import com.lordara.x509.X509CertImpl;

import java.io.InputStream;

import org.junit.Test;

public class SubjectKeyIdentifierTest {
	@Test
	public void fromCertificateAndFromKeyAgree() throws Exception {
		X509CertImpl cert;
		try (InputStream in = getClass().getResourceAsStream("/com/lordara/x509/ee.der")) {
			cert = new X509CertImpl(in.readAllBytes());
		}
		// Unlike the Netscape tests, the still-wrapped extnValue goes straight to the constructor.
		byte[] fromCert = new SubjectKeyIdentifier(cert.getExtensionValue("2.5.29.14")).getKID();
		byte[] fromKey = new SubjectKeyIdentifier(cert.getPublicKey()).getKID();
		// 20 bytes is the SHA-1 digest length.
		assertEquals(20, fromCert.length);
		// openssl's "hash" method is RFC 5280's SHA-1 of the key bits
		assertArrayEquals(fromCert, fromKey);
	}

	@Test(expected = ASN1Exception.class)
	public void extensionValueMustBeNestedOctetStrings() throws Exception {
		// A value not in the nested form must be rejected while constructing.
		new SubjectKeyIdentifier(new byte[] { 0x04, 0x02, 0x05, 0x00 });
	}
}
