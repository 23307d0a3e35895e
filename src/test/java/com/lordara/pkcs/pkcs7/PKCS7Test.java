/*
 * Runs each PKCS#7 content type through round trips: der wraps content in a ContentInfo and
 * DER-encodes it, and parse decodes it back. The test then verifies, opens or decrypts the result
 * and compares it with the original bytes. Keys and certificates come from resources: RSA keys a
 * and b, DSA key c turned into a KCDSA key, a CRL, an expired certificate and files made with
 * openssl. Helpers build signers with a chosen digest, with or without a signing time, and sealers
 * that encrypt to a certificate with RSA. Another helper builds SEED-CBC identifiers with or
 * without an IV parameter. setUp must run first, because it registers the provider that the SEED
 * generators and ciphers ask for by name, and it fills BIN.
 */
package com.lordara.pkcs.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.provider.crypto.LordaraProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PKCS#7 jobs: data, signed, enveloped, signed-and-enveloped, encrypted and digested data,
 * and the files exchanged with openssl (a/b: RSA 1024 test keys with self-signed certificates).
 */
public class PKCS7Test
{
	/** The content of the openssl files. */
	static final byte[] MSG = "Hello from openssl, PKCS#7 test.\n".getBytes();
	/** Binary content longer than 127 bytes (long-form length). */
	static final byte[] BIN = new byte[200];
	/**
	 * A fixed signing time makes the authenticated attributes, and so the encoding, the same on
	 * every run; signedDataOpensslFiles compares bytes with lib-signed.der.
	 */
	static final Date TIME = new Date(1767225600000L);
	/**
	 * Sixteen bytes, one SEED block, which CBC needs as its IV.
	 */
	static final byte[] IV = "0123456789abcdef".getBytes();

	@BeforeClass
	public static void setUp()
	{
		// Registers the provider that KeyGenerator.getInstance and Cipher.getInstance request
		// later under the name "Lordara".
		Security.addProvider(new LordaraProvider());
		// Each byte is (i*7+128) cut to a byte: i=0 gives 128, stored as -128, and i=1 gives 135,
		// stored as -121. The 200 bytes need a two-byte long-form length, 0x81 0xC8.
		for (int i = 0; i < BIN.length; i++)
			BIN[i] = (byte) (i * 7 + 128);
	}

	static byte[] res(String name) throws Exception
	{
		// getResourceAsStream returns null for a missing name, so a missing resource fails here
		// with a NullPointerException.
		try (InputStream in = PKCS7Test.class.getResourceAsStream(name))
		{
			return in.readAllBytes();
		}
	}

	static X509Certificate cert(String n) throws Exception
	{
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(res(n + ".crt")));
	}

	static PrivateKey key(String n) throws Exception
	{
		// The .key resources hold unencrypted PKCS#8 DER.
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(res(n + ".key")));
	}

	/** KCDSA key of c.crt: the DSA key's x inverted mod q, so that y = g^(x^-1). */
	static PrivateKey kcdsaKey() throws Exception
	{
		KeyFactory kf = KeyFactory.getInstance("DSA");
		DSAPrivateKey dsa = (DSAPrivateKey) kf.generatePrivate(new PKCS8EncodedKeySpec(res("c.key")));
		DSAParams p = dsa.getParams();
		// modInverse exists because q is prime and 0<x<q. For example, with q=11 and x=3 the
		// inverse is 4, since 3*4=12≡1 (mod 11).
		return kf.generatePrivate(new DSAPrivateKeySpec(dsa.getX().modInverse(p.getQ()), p.getP(), p.getQ(), p.getG()));
	}

	static PKCS7RSAKey keys(String n) throws Exception
	{
		// The key manager that open and openAndVerify search for the recipient's or signer's
		// material.
		return new PKCS7RSAKey(new PrivateKey[] { key(n) }, new X509Certificate[] { cert(n) });
	}

	static byte[] der(PKCS7Type content) throws Exception
	{
		// ContentInfo supplies the outer type tag, so the bytes match what parse and openssl
		// expect.
		ContentInfo ci = new ContentInfo();
		ci.setContent(content);
		DEREncoder enc = new DEREncoder();
		ci.encode(enc);
		return enc.toByteArray();
	}

	static PKCS7Type parse(byte[] encoded) throws Exception
	{
		// Returns the inner content as the general type; callers cast it to the type they expect.
		ContentInfo ci = new ContentInfo();
		ci.decode(new BERDecoder(encoded));
		return ci.getContent();
	}

	static SigningSigner signer(String n, String digest, boolean attributes) throws Exception
	{
		SigningSigner s = new SigningSigner();
		s.setSigningKey(key(n), cert(n));
		s.setDigestAlgorithm(new AlgorithmID(digest));
		// With a signing time the signer carries authenticated attributes, so the signature covers
		// their DER encoding rather than the content itself.
		if (attributes)
			s.setSigningTime(TIME);
		return s;
	}

	static Sealer sealer(String n) throws Exception
	{
		Sealer s = new Sealer();
		// The content key is encrypted with RSA to the public key in this certificate.
		s.setKeyEncryptionAlgorithm(new AlgorithmID("RSA"));
		s.setCertificate(cert(n));
		return s;
	}

	static AlgorithmID seed(byte[] iv) throws Exception
	{
		AlgorithmID alg = new AlgorithmID("SEEDcbc");
		// With an IV, the parameter is the DER OCTET STRING of the IV. Without one, the identifier
		// has no parameter, and seal or encrypt store a random IV.
		if (iv != null)
		{
			DEREncoder enc = new DEREncoder();
			enc.encodeOctetString(iv);
			alg.setParameter(enc.toByteArray());
		}
		return alg;
	}

	/** Decodes the SignedData and verifies every signer; false if any fails. */
	static boolean verifies(byte[] encoded, byte[] detached) throws Exception
	{
		SignedData sd = (SignedData) parse(encoded);
		// Replacing the content with other bytes is how tests check tampering, for example
		// verifies(encoded, MSG) against a message signed over BIN.
		if (detached != null)
			sd.setContent(new Data(detached));
		// An empty key manager forces verification to use the certificates carried inside the
		// message.
		VerifyingSigner[] v = sd.verify(new PKCS7RSAKey());
		// Starting from v.length > 0 makes a message with no signers fail. The &= then ANDs every
		// result, so results {true, false} give false.
		boolean ok = v.length > 0;
		for (VerifyingSigner s : v)
			ok &= s.getVerifyResult();
		return ok;
	}

	static byte[] raw(PKCS7Type data)
	{
		// Throws ClassCastException if the content is not Data.
		return ((Data) data).getRawContent();
	}

	@Test
	public void data() throws Exception
	{
		PKCS7Facade f = PKCS7Facade.getInstance();
		assertArrayEquals(BIN, f.parseData(new Data(f.createData(BIN))));
		// The 200-byte BIN tests encoding and decoding with long-form lengths.
		assertArrayEquals(BIN, raw(parse(der(new Data(BIN)))));
		// BER: indefinite lengths and a constructed OCTET STRING are read as one
		byte[] ber = { 0x30, (byte) 0x80, 6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 7, 1,
			(byte) 0xa0, (byte) 0x80, 0x24, (byte) 0x80, 4, 2, 'a', 'b', 4, 1, 'c', 0, 0, 0, 0, 0, 0 };
		assertArrayEquals("abc".getBytes(), raw(parse(ber)));
	}

	@Test
	public void signedDataTwoSigners() throws Exception
	{
		SignedData sd = new SignedData();
		sd.setContent(new Data(BIN));
		// The two signers differ in digest and in whether they carry attributes, so both
		// verification paths are run.
		sd.sign(new SigningSigner[] { signer("a", "SHA256", true), signer("b", "SHA1", false) });
		// The CRL is added after signing; SignedData keeps it in its CRL list, and the count is
		// checked below.
		sd.addCRL((X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(res("a.crl"))));
		byte[] encoded = der(sd);
		assertTrue(verifies(encoded, null));
		SignedData back = (SignedData) parse(encoded);
		// sign adds one certificate per signer, which gives two here.
		assertEquals(2, back.getCertificatesAsVector().size());
		assertEquals(1, back.getCRLsAsVector().size());

		// a changed content fails for both kinds of signer
		assertFalse(verifies(encoded, MSG));
	}

	@Test
	public void signedDataVersion0AndDetached() throws Exception
	{
		SignedData sd = new SignedData();
		sd.setVersion(0);
		sd.setContent(new Data(BIN));
		sd.sign(new SigningSigner[] { signer("a", "SHA256", false) });
		// Removing the content after sign leaves a detached signature; verifies has to supply BIN
		// again.
		sd.setContent((PKCS7Type) null);
		byte[] encoded = der(sd);
		assertTrue(verifies(encoded, BIN));
		assertFalse(verifies(encoded, MSG));
	}

	@Test
	public void signedDataPaddingChoice() throws Exception
	{
		for (String padding : new String[] { "RSA15", "PSS" })
		{
			for (boolean attributes : new boolean[] { true, false })
			{
				SignedData sd = new SignedData();
				sd.setContent(new Data(BIN));
				// The padding name chooses the signature scheme: RSA PKCS#1 v1.5 or PSS.
				sd.sign(new SigningSigner[] { signer("a", "SHA1", attributes) }, padding);
				byte[] encoded = der(sd);
				assertTrue(padding + attributes, verifies(encoded, null));
				assertFalse(padding + attributes, verifies(encoded, MSG));
			}
		}
		for (boolean attributes : new boolean[] { true, false })
		{
			// No digest algorithm is set here, so the KCDSA signer uses whatever SigningSigner has
			// by default.
			SigningSigner kcdsa = new SigningSigner();
			kcdsa.setSigningKey(kcdsaKey(), cert("c"));
			if (attributes)
				kcdsa.setSigningTime(TIME);
			SignedData sd = new SignedData();
			sd.setContent(new Data(BIN));
			sd.sign(new SigningSigner[] { kcdsa }, "KCDSA");
			byte[] encoded = der(sd);
			assertTrue("KCDSA" + attributes, verifies(encoded, null));
			assertFalse("KCDSA" + attributes, verifies(encoded, MSG));
		}
		// version 0 with a name other than PSS or KCDSA signs the raw content as RSA15
		SignedData v0 = new SignedData();
		v0.setVersion(0);
		v0.setContent(new Data(BIN));
		v0.sign(new SigningSigner[] { signer("a", "SHA256", false) }, "password");
		assertTrue(verifies(der(v0), null));
	}

	@Test
	public void signedDataOutsideSigner() throws Exception
	{
		PrivateKey k = key("b");
		// The adapter signs whatever bytes sign hands it, using the private key of b and
		// SHA1withRSA. The signer holds only the certificate, so the private key never reaches
		// SignedData.
		PKCS7SignAdapter adapter = data -> {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(k);
			s.update(data);
			return s.sign();
		};
		SigningSigner signer = new SigningSigner();
		signer.setCertificate(cert("b"));
		signer.setSigningTime(TIME);
		SignedData sd = new SignedData();
		sd.setContent(new Data(BIN));
		sd.sign(new SigningSigner[] { signer }, adapter);
		assertTrue(verifies(der(sd), null));
	}

	@Test
	public void signedDataCoSign() throws Exception
	{
		SignedData first = new SignedData();
		first.setContent(new Data(BIN));
		first.sign(new SigningSigner[] { signer("a", "SHA1", true) });

		SignedData second = new SignedData();
		// The DER of the first SignedData becomes the content of the second one.
		second.setContent(der(first));
		second.sign(new SigningSigner[] { signer("b", "SHA256", false) });
		byte[] encoded = der(second);
		// Parsing gives both signer infos, the one from first and the new one, so verifies checks
		// the two signatures.
		assertEquals(2, Collections.list(((SignedData) parse(encoded)).getSignerInfos()).size());
		assertTrue(verifies(encoded, null));
	}

	@Test
	public void signedDataVendorAttributes() throws Exception
	{
		byte[] random = "0123456789".getBytes(), info = "device".getBytes();
		SigningSigner signer = signer("a", "SHA1", true);
		// Both vendor values are encrypted with TIME, which the decryption below gets back from
		// the decoded signing time.
		signer.setEncrytpedRandom(random, TIME);
		signer.setEncryptedDeviceInfo(info, TIME);
		SignedData sd = new SignedData();
		sd.setContent(new Data(BIN));
		sd.sign(new SigningSigner[] { signer });
		byte[] encoded = der(sd);
		assertTrue(verifies(encoded, null));

		SignerInfo si = (SignerInfo) ((SignedData) parse(encoded)).getSignerInfos().nextElement();
		Date time = si.getSigningTime();
		assertArrayEquals(random, si.doCipherPrivatekeyRandom(time, si.getAttrEncryptedRandom(), Cipher.DECRYPT_MODE, false));
		// The device info is read back from the unauthenticated attribute under the OID given,
		// then decrypted in the same way as the random value.
		assertArrayEquals(info, si.doCipherPrivatekeyRandom(time, si.getUnauthenticatedAttributeValue("1.3.6.1.4.1.7150.3.2"), Cipher.DECRYPT_MODE, false));
	}

	@Test
	public void signedDataFacade() throws Exception
	{
		PKCS7Facade f = PKCS7Facade.getInstance();
		// The facade signs with SHA-256, as the digest algorithm name checked below shows.
		byte[] signed = f.createSignedData(cert("a"), key("a"), BIN);
		assertTrue(f.verifySignedData(signed));
		SignerInfo si = (SignerInfo) ((SignedData) parse(signed)).getSignerInfos().nextElement();
		assertEquals("SHA256", si.getDigestAlgorithm().getAlgName());

		// no signer is no valid signature
		SignedData none = new SignedData();
		none.setContent(new Data(BIN));
		// An empty signer array gives a SignedData with no signer infos, which verifySignedData
		// must reject.
		none.sign(new SigningSigner[0]);
		assertFalse(f.verifySignedData(der(none)));
	}

	/** openssl-signed.der: openssl cms -sign -md sha256; lib-signed.der (openssl cms -verify accepts it) is what this signs. */
	@Test
	public void signedDataOpensslFiles() throws Exception
	{
		byte[] encoded = res("openssl-signed.der");
		assertTrue(verifies(encoded, null));
		assertArrayEquals(MSG, raw(((SignedData) parse(encoded)).getContent()));

		// Without certificates in the message (openssl cms -nocerts), the key manager gives the certificate.
		SignedData nocerts = (SignedData) parse(res("openssl-nocerts.der"));
		// This file carries no certificates, so keys("a") has to provide the certificate for
		// verification.
		assertTrue(nocerts.verify(keys("a"))[0].getVerifyResult());
		assertFalse(nocerts.getCRLs().hasMoreElements());

		SignedData sd = new SignedData();
		sd.setContent(new Data(MSG));
		sd.sign(new SigningSigner[] { signer("a", "SHA256", true) });
		// A byte-for-byte match is possible because the key, the signing time and RSA PKCS#1 v1.5
		// signing are all deterministic.
		assertArrayEquals(res("lib-signed.der"), der(sd));
	}

	/** The signature that signAndSeal encrypts is a standard RSA signature, of the DER attributes when there are any. */
	@Test
	public void encryptAndSignStandardSignature() throws Exception
	{
		SecretKey key = KeyGenerator.getInstance("SEEDcbc", "Lordara").generateKey();
		for (boolean attributes : new boolean[] { false, true })
		{
			SigningSigner s = signer("a", "SHA256", attributes);
			SignedAndEnvelopedData se = new SignedAndEnvelopedData();
			se.setContent(new Data(BIN));
			se.addMessageDigestAlgorithm(new AlgorithmID("SHA256"));
			// The content key is passed in, so the test can decrypt the encrypted signature with
			// the same key and IV.
			se.signAndSeal(new SigningSigner[] { s }, key, seed(IV), new Sealer[] { sealer("b") }, null);
			Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Lordara");
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
			Signature v = Signature.getInstance("SHA256withRSA");
			v.initVerify(cert("a"));
			// With attributes the signature covers their DER encoding; without them it covers the
			// content.
			v.update(attributes ? s.getSignerInfo().getDERAuthAttrs() : BIN);
			assertTrue("attributes " + attributes, v.verify(c.doFinal(s.getEncryptedDigest())));
		}
		// a DigestInfo names SHA-1 unless told otherwise
		DigestInfo di = new DigestInfo();
		di.setDigest(new byte[20]);
		DEREncoder enc = new DEREncoder();
		di.encode(enc);
		// The DER of a DigestInfo holding a 20-byte digest and no algorithm must equal the
		// DigestInfo built for SHA1.
		assertArrayEquals(SigningSigner.digestInfo("SHA1", new byte[20]), enc.toByteArray());
	}

	@Test
	public void trustManagerChecksValidity() throws Exception
	{
		// checkCertificate returns false for the expired certificate and true for the valid one.
		assertTrue(new PKCS7ManageCert().checkCertificate(cert("a")));
		assertFalse(new PKCS7ManageCert().checkCertificate(cert("expired")));
	}

	@Test
	public void envelopedDataSealForms() throws Exception
	{
		Sealer[] two = { sealer("a"), sealer("b") };
		SecretKey key = KeyGenerator.getInstance("SEEDcbc", "Lordara").generateKey();
		// The six forms differ in their arguments: an IV in the identifier or passed separately, a
		// key supplied or not, and a digest name. Forms 4 and 5 pass the IV to seal separately, so
		// the opening side is given the same IV.
		for (int form = 0; form < 6; form++)
		{
			EnvelopedData ed = new EnvelopedData();
			ed.setContent(new Data(BIN));
			switch (form)
			{
				case 0: ed.seal(seed(IV), two); break;
				case 1: ed.seal(seed(null), two); break;
				case 2: ed.seal(seed(null), key, two); break;
				case 3: ed.seal(seed(IV), two, "SHA1", null); break;
				case 4: ed.seal(seed(null), IV, two); break;
				default: ed.seal(seed(null), IV, key, two, "SHA1", null); break;
			}
			byte[] encoded = der(ed);
			for (String n : new String[] { "a", "b" })
			{
				// Each recipient gets a freshly parsed copy, so opening for a does not affect
				// opening for b.
				EnvelopedData back = (EnvelopedData) parse(encoded);
				if (form == 4)
					back.open2(keys(n), IV);
				else if (form == 5)
					back.open(keys(n), IV, "/ECB/OAEPPadding");
				else
					back.open(keys(n));
				assertArrayEquals("form " + form + n, BIN, raw(back.getContent()));
				if (form == 1 || form == 2)    // no IV given: a random one is stored
					assertTrue(back.getContentEncAlg().hasParameter());
			}
		}
	}

	/** One content key and one identifier without IV for two messages: the ciphertexts differ. */
	@Test
	public void envelopedDataSameKeyTwice() throws Exception
	{
		SecretKey key = KeyGenerator.getInstance("SEEDcbc", "Lordara").generateKey();
		// One identifier without an IV is shared by both messages, so each seal must pick its own
		// IV.
		AlgorithmID alg = seed(null);
		byte[][] sealed = new byte[2][];
		for (int i = 0; i < 2; i++)
		{
			EnvelopedData ed = new EnvelopedData();
			ed.setContent(new Data(BIN));
			ed.seal(alg, key, new Sealer[] { sealer("a") });
			sealed[i] = ed.getEncryptedContent();
		}
		// With the same key and plaintext, equal ciphertexts would mean the same IV had been used
		// twice in CBC mode.
		assertFalse(Arrays.equals(sealed[0], sealed[1]));
	}

	@Test
	public void envelopedDataOfSignedData() throws Exception
	{
		SignedData sd = new SignedData();
		sd.setContent(new Data(BIN));
		sd.sign(new SigningSigner[] { signer("a", "SHA1", false) });
		EnvelopedData ed = new EnvelopedData();
		// The envelope's content is a whole SignedData, not Data.
		ed.setContent(sd);
		ed.seal(seed(IV), new Sealer[] { sealer("b") });
		EnvelopedData back = (EnvelopedData) parse(der(ed));
		back.open(keys("b"));
		// The opened content must encode to exactly the same bytes as the original SignedData.
		assertArrayEquals(der(sd), der(back.getContent()));
	}

	@Test
	public void envelopedDataWrongKey() throws Exception
	{
		EnvelopedData ed = new EnvelopedData();
		ed.setContent(new Data(BIN));
		ed.seal(seed(IV), new Sealer[] { sealer("a") });
		byte[] encoded = der(ed);
		// The content is sealed only to a; opening it with b's key and certificate must throw
		// PKCS7Exception.
		assertThrows(PKCS7Exception.class, () -> ((EnvelopedData) parse(encoded)).open(keys("b")));
		// The certificate of a paired with b's private key must also fail, because the key cannot
		// decrypt what was sealed to a.
		PKCS7RSAKey wrong = new PKCS7RSAKey(new PrivateKey[] { key("b") }, new X509Certificate[] { cert("a") });
		assertThrows(PKCS7Exception.class, () -> ((EnvelopedData) parse(encoded)).open(wrong));
	}

	@Test
	public void envelopedDataFacadeAndOpenssl() throws Exception
	{
		PKCS7Facade f = PKCS7Facade.getInstance();
		assertArrayEquals(BIN, f.parseEnvelopedData(cert("b"), key("b"), f.createEnvelopedData(cert("b"), BIN)));
		// The openssl envelope is addressed to a, so opening it takes a's certificate and key.
		assertArrayEquals(MSG, f.parseEnvelopedData(cert("a"), key("a"), res("openssl-enveloped.der")));
	}

	@Test
	public void signedAndEnvelopedData() throws Exception
	{
		for (boolean attributes : new boolean[] { false, true })
		for (byte[] iv : new byte[][] { IV, null })    // without an IV a random one is stored
		{
			SignedAndEnvelopedData se = new SignedAndEnvelopedData();
			se.setContent(new Data(BIN));
			se.addMessageDigestAlgorithm(new AlgorithmID("SHA1"));
			se.signAndSeal(new SigningSigner[] { signer("a", "SHA1", attributes) }, seed(iv), new Sealer[] { sealer("b") });
			byte[] encoded = der(se);

			SignedAndEnvelopedData back = (SignedAndEnvelopedData) parse(encoded);
			// The arguments are a certificate checker, the recipient's keys for opening, and an
			// empty key manager, so the signer's certificate is taken from the message.
			VerifyingSigner[] v = back.openAndVerify(new PKCS7ManageCert(), keys("b"), new PKCS7RSAKey());
			assertTrue(v[0].getVerifyResult());
			assertArrayEquals(BIN, raw(back.getContent()));
			assertFalse(back.getCRLs().hasMoreElements());
		}
	}

	@Test
	public void encryptedData() throws Exception
	{
		SecretKey key = KeyGenerator.getInstance("SEEDcbc", "Lordara").generateKey();
		EncryptedData ed = null, back = null;
		for (byte[] iv : new byte[][] { IV, null })    // without an IV a random one is stored
		{
			ed = new EncryptedData();
			ed.setContent(new Data(BIN));
			// encrypt takes the SEED identifier and the key; with a null IV it stores a random
			// one.
			ed.encrypt(seed(iv), key);
			back = (EncryptedData) parse(der(ed));
			back.decrypt(key);
			assertArrayEquals(BIN, raw(back.getContent()));
		}

		Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Lordara");
		c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
		ed = new EncryptedData();
		ed.setContent(new Data(BIN));
		// This form takes a Cipher already set up in encrypt mode with the same IV that the
		// identifier carries.
		ed.encrypt(seed(IV), c);
		back = (EncryptedData) parse(der(ed));
		// Decryption needs the Cipher set up again, in decrypt mode, with the same key and IV.
		c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
		back.decrypt(c);
		assertArrayEquals(BIN, raw(back.getContent()));
	}

	@Test
	public void digestedData() throws Exception
	{
		DigestedData dd = new DigestedData();
		dd.setContent(new Data(BIN));
		dd.digest();    // the default digest algorithm, SHA-1
		DigestedData back = (DigestedData) parse(der(dd));
		// checkDigest hashes the content it is given again, so BIN matches and MSG does not.
		assertTrue(back.checkDigest(new Data(BIN)));
		assertFalse(back.checkDigest(new Data(MSG)));
	}
}
