/*
 * Checks each Netscape certificate extension against ee.der in both directions. Constructing from
 * the certificate's value must give the expected string or usage bits. Loading the same string
 * into an empty extension must encode to identical value bytes. The certificate is parsed once
 * into a static field that the helpers read, so load must run before any test.
 */
package com.lordara.vendor.netscape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.Extension;
import com.lordara.x509.X509CertImpl;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** ee.der was made by openssl with every Netscape extension (see the values below). */
public class NetscapeExtensionsTest {
	private static X509CertImpl cert;

	@BeforeClass
	public static void load() throws Exception {
		try (InputStream in = NetscapeExtensionsTest.class.getResourceAsStream("/com/lordara/x509/ee.der")) {
			cert = new X509CertImpl(in.readAllBytes());
		}
	}

	/** The extension value as the certificate carries it (the DER inside extnValue). */
	static byte[] value(String oid) throws Exception {
		// getExtensionValue holds the value inside an OCTET STRING; this strips that layer.
		return new DERDecoder(cert.getExtensionValue(oid)).decodeOctetString();
	}

	/** The extnValue of an extension the library encodes, after checking its OID. */
	static byte[] encoded(Extension e, String oid) throws Exception {
		DERDecoder dec = new DERDecoder(e.getEncoded());
		// Reads the Extension as SEQUENCE { OID, OCTET STRING }, so an encoding with any field
		// between the two fails here.
		dec.decodeSequence();
		assertEquals(oid, dec.decodeObjectIdentifier().get());
		return dec.decodeOctetString();
	}

	@Test
	public void urlExtensionsReadFromCertificateAndLoadBackToTheSameBytes() throws Exception {
		assertEquals("http://ca.example/", new NetscapeBaseURL(value(NetscapeBaseURL.OID)).getBaseURL());
		assertEquals("rev.crl", new NetscapeRevocationURL(value(NetscapeRevocationURL.OID)).getRevocationURL());
		assertEquals("ca-rev.crl", new NetscapeCARevocationURL(value(NetscapeCARevocationURL.OID)).getCARevocationURL());
		assertEquals("renew", new NetscapeCertRenewalURL(value(NetscapeCertRenewalURL.OID)).getCertRenewalURL());
		assertEquals("policy.html", new NetscapeCAPolicyURL(value(NetscapeCAPolicyURL.OID)).getCAPolicyURL());
		assertEquals("www.example", new NetscapeSSLServerName(value(NetscapeSSLServerName.OID)).getSSLServerName());
		assertEquals("Test comment", new NetscapeComment(value(NetscapeComment.OID)).getComment());

		Extension[] loaded = { new NetscapeBaseURL(), new NetscapeRevocationURL(), new NetscapeCARevocationURL(),
				new NetscapeCertRenewalURL(), new NetscapeCAPolicyURL(), new NetscapeSSLServerName(),
				new NetscapeComment() };
		String[] values = { "http://ca.example/", "rev.crl", "ca-rev.crl", "renew", "policy.html", "www.example",
				"Test comment" };
		String[] oids = { NetscapeBaseURL.OID, NetscapeRevocationURL.OID, NetscapeCARevocationURL.OID,
				NetscapeCertRenewalURL.OID, NetscapeCAPolicyURL.OID, NetscapeSSLServerName.OID, NetscapeComment.OID };
		// The three arrays are matched by index; reordering one without the others pairs a value
		// with the wrong extension.
		for (int i = 0; i < loaded.length; i++) {
			assertTrue(((com.lordara.x509.extensions.SettableExtension) loaded[i]).loadExtension(false, values[i], cert));
			// The OID is passed as the assertion message, so a failure names the extension.
			assertArrayEquals(oids[i], value(oids[i]), encoded(loaded[i], oids[i]));
		}
	}

	@Test
	public void certTypeReadFromCertificateAndLoadedFromNames() throws Exception {
		NetscapeCertType fromCert = new NetscapeCertType(value(NetscapeCertType.OID));
		assertTrue(fromCert.isProperUsage(NetscapeCertType.SSL_CLIENT));
		assertTrue(fromCert.isProperUsage(NetscapeCertType.SMIME));
		assertFalse(fromCert.isProperUsage(NetscapeCertType.SSL_SERVER));

		NetscapeCertType loaded = new NetscapeCertType();
		// The names in "client, email" must set the SSL client and S/MIME bits checked below.
		loaded.loadExtension(false, "client, email", cert);
		// Parses the encoded value back, so the bits are checked after a DER round trip.
		NetscapeCertType back = new NetscapeCertType(encoded(loaded, NetscapeCertType.OID));
		assertTrue(back.isProperUsage(NetscapeCertType.SSL_CLIENT));
		assertTrue(back.isProperUsage(NetscapeCertType.SMIME));
		// isProperUsage must return false for the mask 0x5F on the loaded value.
		assertFalse(back.isProperUsage((byte) 0x5F));
	}
}
