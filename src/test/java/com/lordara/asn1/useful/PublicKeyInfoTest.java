/*
 * Tests PublicKeyInfo against the JDK's SubjectPublicKeyInfo of a test certificate, and tests the
 * EVID attribute. EVID is built from a version, an IDN hash algorithm, an encryption algorithm,
 * the CA's IssuerAndSerialNumber, a HashContent, a public key and a VID hash algorithm. The test
 * takes the attribute value apart field by field. It then decrypts the last field with the
 * matching private key to check the VID inside.
 */
package com.lordara.asn1.useful;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.x509.X509CertImpl;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import javax.crypto.Cipher;

import org.junit.Test;

public class PublicKeyInfoTest {
	static X509CertImpl cert(String name) throws Exception {
		try (InputStream in = PublicKeyInfoTest.class.getResourceAsStream("/com/lordara/x509/" + name)) {
			return new X509CertImpl(in.readAllBytes());
		}
	}

	@Test
	public void keyAndIdentifierFromSubjectPublicKeyInfo() throws Exception {
		X509CertImpl cert = cert("ee.der");
		PublicKeyInfo pki = new PublicKeyInfo();
		// getEncoded of a JDK public key is DER SubjectPublicKeyInfo, so it decodes directly.
		pki.decode(new DERDecoder(cert.getPublicKey().getEncoded()));
		assertEquals(cert.getPublicKey(), pki.getPublicKey());
		// getExtensionValue returns the extnValue OCTET STRING, whose content is the key
		// identifier's own OCTET STRING, hence two decodeOctetString calls.
		byte[] ski = new DERDecoder(new DERDecoder(cert.getExtensionValue("2.5.29.14")).decodeOctetString())
				.decodeOctetString();
		// The identifier computed by PublicKeyInfo must equal the certificate's subject key
		// identifier.
		assertArrayEquals(ski, pki.getPublicKeyAsIdentifier());

		PublicKeyInfo set = new PublicKeyInfo();
		set.setPublicKey(cert.getPublicKey());
		// Setting a JDK key must encode to exactly the JDK's own SubjectPublicKeyInfo bytes.
		assertArrayEquals(cert.getPublicKey().getEncoded(), set.getEncoded());
	}

	@Test
	public void evidCarriesTheVidEncryptedToTheCa() throws Exception {
		X509CertImpl ca = cert("ca.der");
		// The EVID is encrypted to this generated key, not to the key in ca.der; only the issuer
		// and serial come from the certificate.
		KeyPair caKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		IssuerAndSerialNumber ias = new IssuerAndSerialNumber();
		ias.set(ca);
		HashContent hc = new HashContent("1234561234567");
		EVID evid = new EVID();
		evid.set(0, AlgorithmID.SHA256, AlgorithmID.rsaEncryption, ias, hc, caKeys.getPublic(), AlgorithmID.SHA1);
		Attribute attr = new Attribute(EVID.OID);
		attr.add(evid);

		// attributeAt(0) holds the EVID's DER, which is read here field by field without the EVID
		// class.
		DERDecoder dec = new DERDecoder(attr.attributeAt(0));
		dec.decodeSequence();
		assertEquals(0, dec.decodeIntegerAsInt());
		AlgorithmID idnHash = new AlgorithmID();
		idnHash.decode(dec);
		assertEquals("SHA256", idnHash.getAlgName());
		// The second AlgorithmIdentifier, the encryption algorithm, is read without being checked,
		// only to move the decoder on.
		new AlgorithmID().decode(dec);
		IssuerAndSerialNumber decoded = new IssuerAndSerialNumber();
		decoded.decode(dec);
		assertEquals(ias, decoded);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, caKeys.getPrivate());
		// The OCTET STRING is the RSA PKCS#1 v1.5 encryption of the DER VID, so the generated
		// private key recovers it.
		byte[] vid = rsa.doFinal(dec.decodeOctetString());

		// VID ::= SEQUENCE { vidHash AlgorithmIdentifier, SHA1(SHA256(DER HashContent)) }
		DEREncoder hce = new DEREncoder();
		hc.encode(hce);
		// HashContent DER is hashed with SHA-256 (32 bytes), then with SHA-1 (20 bytes), which is
		// the value the VID must carry.
		byte[] expected = MessageDigest.getInstance("SHA1")
				.digest(MessageDigest.getInstance("SHA256").digest(hce.toByteArray()));
		DERDecoder vd = new DERDecoder(vid);
		vd.decodeSequence();
		AlgorithmID vidHash = new AlgorithmID();
		vidHash.decode(vd);
		assertEquals("SHA1", vidHash.getAlgName());
		assertArrayEquals(expected, vd.decodeOctetString());
		// A HashContent created from the string alone fills in a 20-byte random value.
		assertEquals(20, hc.getRandom().length);
	}
}
