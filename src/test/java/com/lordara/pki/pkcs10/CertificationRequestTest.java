/*
 * Tests PKCS#10 certification requests against openssl in both directions: requests built and
 * signed here must pass "openssl req -verify", and requests openssl made, stored or generated on
 * the fly, must parse and verify here. A request is built by setting subject and key, adding
 * attributes and then signing; re-signing after a change must rebuild the signed bytes. The tests
 * share one RSA pair from setUp, and run executes openssl in a given directory and returns its
 * merged output. The last test covers the identity-check attribute and the password-encrypted
 * private key export.
 */
package com.lordara.pki.pkcs10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.EVID;
import com.lordara.asn1.useful.Name;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.provider.crypto.LordaraProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

public class CertificationRequestTest {
	private static KeyPair pair;

	@BeforeClass
	public static void setUp() throws Exception {
		// Security.addProvider returns -1 without error when the provider is already installed, so
		// repeating this is harmless.
		Security.addProvider(new LordaraProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		pair = kpg.generateKeyPair();
	}

	private static byte[] resource(String name) throws Exception {
		try (InputStream in = CertificationRequestTest.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	private static String run(File dir, String... cmd) throws Exception {
		// stderr is merged into stdout so openssl's error text shows in assertion messages.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// Output is read fully before waitFor, so a full pipe cannot stall the process; the exit
		// code is ignored and callers judge success by the output.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** A request made here is accepted by openssl, with the same subject. */
	@Test
	public void createdRequestVerifiesWithOpenssl() throws Exception {
		CertificationRequest req = new CertificationRequest();
		req.setSubject("CN=Library Request,O=Lordara,C=KR");
		req.setPublicKey(pair.getPublic());
		// The challenge password attribute is added before signing so it is covered by the
		// signature.
		req.addAttribute("1.2.840.113549.1.9.7", "pass".getBytes());
		req.sign(pair.getPrivate(), "SHA256withRSA");

		File f = File.createTempFile("req", ".der");
		f.deleteOnExit();
		Files.write(f.toPath(), req.getEncoded());
		String out = run(f.getParentFile(), "openssl", "req", "-verify", "-inform", "DER", "-in", f.getPath(),
				"-noout", "-subject", "-nameopt", "RFC2253");
		// Either wording that openssl can print for a good self-signature is accepted.
		assertTrue(out, out.contains("verify OK") || out.contains("Certificate request self-signature verify OK"));
		assertTrue(out, out.contains("CN=Library Request,O=Lordara,C=KR"));

		// A Name given as a whole, and a re-sign after it, replaces the cached TBS bytes.
		Name other = new Name();
		other.set("CN=Renamed,C=KR");
		req.setSubject(other);
		req.sign(pair.getPrivate(), "SHA1withRSA");
		// Re-parsing from bytes checks the second signature covers the new subject, not the cached
		// first TBS.
		CertificationRequest back = new CertificationRequest(req.getEncoded());
		assertEquals(other, back.getSubject());
		assertEquals("SHA1withRSA", back.getSignatureAlgorithm().getAlgName());
		// The attribute from the first signing must survive the new subject and the re-sign.
		assertNotNull(back.getAttribute("1.2.840.113549.1.9.7"));
		assertTrue(back.verify());
	}

	/** A request made by openssl parses and verifies; a changed byte fails. */
	@Test
	public void parsesAndVerifiesOpensslRequest() throws Exception {
		byte[] der = resource("openssl.csr");
		CertificationRequest req = new CertificationRequest(der);
		Name subject = new Name();
		subject.set("CN=OpenSSL Request,O=Lordara,C=KR");
		assertEquals(subject, req.getSubject());
		assertEquals("RSA", req.getPublicKey().getAlgorithm());
		assertEquals("SHA256withRSA", req.getSignatureAlgorithm().getAlgName());
		// openssl's request carries an extension request attribute but no challenge password.
		assertTrue(req.getAttributes().hasMoreElements());
		assertNotNull(req.getAttribute("1.2.840.113549.1.9.14"));
		assertNull(req.getAttribute("1.2.840.113549.1.9.7"));
		// Re-encoding must return the exact input bytes, since the signature covers the original
		// encoding.
		assertArrayEquals(der, req.getEncoded());
		assertTrue(req.verify());

		der[60] ^= 1; // inside the subject's common name
		// A flipped bit makes verify return false rather than throw.
		assertFalse(new CertificationRequest(der).verify());
	}

	/** An openssl request with an EC (P-256) key verifies. */
	@Test
	public void verifiesOpensslECRequest() throws Exception {
		File dir = Files.createTempDirectory("ec").toFile();
		// If openssl fails here, the file read below throws and the test fails.
		run(dir, "openssl", "req", "-new", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes",
				"-keyout", "ec.key", "-subj", "/CN=EC", "-outform", "DER", "-out", "ec.csr");
		CertificationRequest req = new CertificationRequest(Files.readAllBytes(new File(dir, "ec.csr").toPath()));
		assertEquals("EC", req.getPublicKey().getAlgorithm());
		assertTrue(req.verify());
	}

	/** A request without a usable public key cannot be verified. */
	@Test
	public void verifyWithoutKeyFails() throws Exception {
		try {
			// A fresh request has no public key, and verify must report that as an
			// InvalidKeyException.
			new CertificationRequest().verify();
			fail();
		} catch (java.security.InvalidKeyException expected) {
		}
	}

	/** The identity-check data and the encrypted private key. */
	@Test
	public void identityCheckDataAndEncryptedKey() throws Exception {
		X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(CertificationRequestTest.class.getResourceAsStream("ca.der"));
		CertificationRequest req = new CertificationRequest();
		req.setSubject("CN=VID,C=KR");
		req.setPublicKey(pair.getPublic());
		req.sign(pair.getPrivate(), "SHA256withRSA");
		// Added after a first signature, the attribute must still reach the re-signed request.
		req.setIDNInfo(pair.getPrivate(), ca, "8001011234567");
		req.sign(pair.getPrivate(), "SHA256withRSA");

		CertificationRequest back = new CertificationRequest(req.getEncoded());
		assertTrue(back.verify());
		Attribute evid = back.getAttribute(EVID.OID);
		assertNotNull(evid);
		// decode throws if the attribute value is not a valid EVID structure.
		new EVID().decode(new DERDecoder(evid.attributeAt(0)));

		// The key given to setIDNInfo is exported encrypted under the password given here.
		byte[] enc = req.getEncPrivateKey("password".toCharArray());
		EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo();
		info.decode(new DERDecoder(enc));
		// The export uses PBES2, identified by its standard OID.
		assertEquals("1.2.840.113549.1.5.13", info.getAlgorithmID().getAlg());
		// Encodings are compared because the decrypted key may be a different class from the
		// generated one.
		assertArrayEquals(pair.getPrivate().getEncoded(),
				info.decrypt(new PBEKeySpec("password".toCharArray())).getEncoded());
	}
}
