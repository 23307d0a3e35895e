/*
 * Reads the enrollment cert-type extension from ee.der and expects "User". It then builds the same
 * extension from the string "User" and requires its encoded value bytes to match the certificate's
 * exactly.
 */
package com.lordara.vendor.ms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lordara.asn1.DERDecoder;
import com.lordara.x509.X509CertImpl;

import java.io.InputStream;

import org.junit.Test;

public class MSEnrollCerttypeTest {
	@Test
	public void readFromCertificateAndLoadBackToTheSameBytes() throws Exception {
		X509CertImpl cert;
		try (InputStream in = getClass().getResourceAsStream("/com/lordara/x509/ee.der")) {
			cert = new X509CertImpl(in.readAllBytes());
		}
		// getExtensionValue returns the extnValue still wrapped in an OCTET STRING, and
		// decodeOctetString unwraps it.
		byte[] value = new DERDecoder(cert.getExtensionValue(MSEnrollCerttype.OID)).decodeOctetString();
		assertEquals("User", new MSEnrollCerttype(value).getCertType());

		MSEnrollCerttype loaded = new MSEnrollCerttype();
		loaded.loadExtension(false, "User", cert);
		DERDecoder dec = new DERDecoder(loaded.getEncoded());
		dec.decodeSequence();
		assertEquals(MSEnrollCerttype.OID, dec.decodeObjectIdentifier().get());
		// The OCTET STRING is read right after the OID, so the encoding must carry no field
		// between them.
		assertArrayEquals(value, dec.decodeOctetString());
	}
}
