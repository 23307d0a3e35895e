/*
 * Compares the library's certificate and CRL parsers with the JDK's CertificateFactory on the same
 * DER files. Every shown field must agree, the signature must verify with the CA key, and encoding
 * must reproduce the input byte for byte. The ASN1Type encode and decode paths are checked by
 * writing objects into a DEREncoder and reading them back one at a time from a shared DERDecoder.
 */
package com.lordara.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.Name;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class X509CertImplTest {
	static byte[] load(String name) throws Exception {
		// A missing resource leaves in null, so readAllBytes throws NullPointerException.
		try (InputStream in = X509CertImplTest.class.getResourceAsStream("/com/lordara/x509/" + name)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void certificateMatchesJdkParseVerifiesAndEncodesBack() throws Exception {
		byte[] der = load("ee.der");
		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		X509CertImpl cert = new X509CertImpl(der);
		X509CertImpl ca = new X509CertImpl(load("ca.der"));

		assertEquals(jdk.getSubjectX500Principal(), cert.getSubjectX500Principal());
		assertEquals(jdk.getIssuerX500Principal(), cert.getIssuerX500Principal());
		assertEquals(jdk.getSerialNumber(), cert.getSerialNumber());
		assertEquals(jdk.getNotBefore(), cert.getNotBefore());
		assertEquals(jdk.getNotAfter(), cert.getNotAfter());
		assertEquals(jdk.getPublicKey(), cert.getPublicKey());
		assertEquals(jdk.getNonCriticalExtensionOIDs(), cert.getNonCriticalExtensionOIDs());
		assertArrayEquals(jdk.getExtensionValue("2.5.29.14"), cert.getExtensionValue("2.5.29.14"));
		// subject and issuer come back as Name
		assertArrayEquals(jdk.getSubjectX500Principal().getEncoded(), ((Name) cert.getSubjectDN()).getEncoded());
		// The expected string lists the RDNs from CN to C, separated by ", ".
		assertEquals("CN=Test CA, O=Lordara Test, C=KR", ((Name) cert.getIssuerDN()).toString());

		// ee.der is signed by ca.der's key, and verify throws if the signature does not match.
		cert.verify(ca.getPublicKey());
		assertArrayEquals(der, cert.getEncoded());

		// ASN1Type: encode writes the DER unchanged, decode reads one certificate from a stream
		DEREncoder enc = new DEREncoder();
		int seq = enc.encodeSequenceOf();
		cert.encode(enc);
		// Two certificates sit in one SEQUENCE OF, so each decode must stop at the end of exactly
		// one certificate.
		ca.encode(enc);
		enc.endOf(seq);
		DERDecoder dec = new DERDecoder(enc.toByteArray());
		dec.decodeSequenceOf();
		X509CertImpl first = new X509CertImpl();
		first.decode(dec);
		X509CertImpl second = new X509CertImpl();
		// second continues from where first stopped in the same decoder.
		second.decode(dec);
		assertArrayEquals(der, first.getEncoded());
		// Whole-object equality shows the second decode got the CA and not leftover bytes.
		assertEquals(ca, second);
	}

	@Test
	public void crlMatchesJdkParseVerifiesAndEncodesBack() throws Exception {
		byte[] der = load("crl.der");
		X509CRL jdk = (X509CRL) CertificateFactory.getInstance("X.509")
				.generateCRL(new ByteArrayInputStream(der));
		X509CRLImpl crl = new X509CRLImpl(der);
		X509CertImpl ca = new X509CertImpl(load("ca.der"));
		X509CertImpl ee = new X509CertImpl(load("ee.der"));

		assertEquals(jdk.getIssuerX500Principal(), crl.getIssuerX500Principal());
		assertEquals(ca.getSubjectDN(), crl.getIssuerDN());
		assertEquals(jdk.getThisUpdate(), crl.getThisUpdate());
		assertEquals(jdk.getNextUpdate(), crl.getNextUpdate());
		assertEquals(jdk.getRevokedCertificates(), crl.getRevokedCertificates());
		// ee.der is listed in crl.der and ca.der is not.
		assertTrue(crl.isRevoked(ee));
		assertTrue(!crl.isRevoked(ca));

		crl.verify(ca.getPublicKey());
		assertArrayEquals(der, crl.getEncoded());

		DEREncoder enc = new DEREncoder();
		crl.encode(enc);
		// encode writes the parsed DER back unchanged.
		assertArrayEquals(der, enc.toByteArray());
		X509CRLImpl back = new X509CRLImpl();
		back.decode(new DERDecoder(der));
		assertEquals(crl, back);
	}

	@Test(expected = SignatureException.class)
	public void verifyWithOtherKeyFails() throws Exception {
		X509CertImpl ee = new X509CertImpl(load("ee.der"));
		// The certificate's own key did not sign it, so verify must throw SignatureException.
		ee.verify(ee.getPublicKey());
	}
}
