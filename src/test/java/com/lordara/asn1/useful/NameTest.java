/*
 * Tests Name parsing from and printing to a DN string, its DER round trip, and an equality that
 * compares distinguished names rather than text. IssuerAndSerialNumber is then used as a Hashtable
 * key. A key built from a certificate, one built from the JDK issuer string plus serial, and one
 * decoded from DER must all find the same entry.
 */
package com.lordara.asn1.useful;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import org.junit.Test;

public class NameTest {
	@Test
	public void nameFromAndToString() throws Exception {
		Name n = new Name();
		// The Hangul CN value checks that non-ASCII text survives parsing, encoding and printing
		// unchanged.
		n.set("CN=홍길동, O=Lordara Test, C=KR");
		assertEquals("CN=홍길동, O=Lordara Test, C=KR", n.toString());

		DEREncoder enc = new DEREncoder();
		n.encode(enc);
		byte[] der = enc.toByteArray();
		// getEncoded must yield the same bytes as encoding into a DEREncoder.
		assertArrayEquals(der, n.getEncoded());
		Name back = new Name();
		back.decode(new DERDecoder(der));
		assertEquals(n.toString(), back.toString());
		assertEquals(n, back);

		// compared as DNs, not as strings
		Name other = new Name();
		// Case and the spaces after commas differ, yet the names are equal, and hashCode must
		// agree too so that such names work as hash keys.
		other.set("cn=홍길동,o=lordara test,c=kr");
		assertEquals(n, other);
		assertEquals(n.hashCode(), other.hashCode());
		other.set("CN=Somebody, O=Lordara Test, C=KR");
		assertNotEquals(n, other);
	}

	@Test
	public void issuerAndSerialNumberIsAValueKey() throws Exception {
		X509Certificate cert;
		try (InputStream in = getClass().getResourceAsStream("/com/lordara/x509/ee.der")) {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(in.readAllBytes()));
		}
		IssuerAndSerialNumber fromCert = new IssuerAndSerialNumber();
		fromCert.set(cert);
		// built as the key store does, from the JDK's issuer string
		IssuerAndSerialNumber fromString = new IssuerAndSerialNumber();
		// This key reaches Name only through the JDK's printed issuer string, so the lookups below
		// depend on that string parsing back to a Name equal to the certificate's own issuer.
		fromString.set(cert.getIssuerDN().toString(), cert.getSerialNumber());

		DEREncoder enc = new DEREncoder();
		fromCert.encode(enc);
		IssuerAndSerialNumber decoded = new IssuerAndSerialNumber();
		decoded.decode(new DERDecoder(enc.toByteArray()));
		// 0x1234 and this issuer string are the serial and issuer of the ee.der test certificate.
		assertEquals(BigInteger.valueOf(0x1234), decoded.getSerialNumber());
		assertEquals("CN=Test CA, O=Lordara Test, C=KR", decoded.getName().toString());

		Hashtable<IssuerAndSerialNumber, String> map = new Hashtable<>();
		map.put(fromString, "entry");
		assertEquals("entry", map.get(decoded));
		assertEquals("entry", map.get(fromCert));
		IssuerAndSerialNumber otherSerial = new IssuerAndSerialNumber();
		otherSerial.set(cert.getIssuerDN().toString(), BigInteger.ONE);
		// The same issuer with another serial must miss, so the serial is part of equality.
		assertEquals(null, map.get(otherSerial));
	}
}
