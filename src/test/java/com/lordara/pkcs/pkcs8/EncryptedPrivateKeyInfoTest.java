/*
 * Tests PKCS#8 encrypted private keys. Each key is wrapped under a password with PBES2 (PBKDF2
 * with HMAC-SHA256, SEED-CBC) or with a PKCS#12 PBE algorithm, DER-encoded, decoded again through
 * read, and decrypted. setUp installs the provider and makes the RSA key that the round-trip and
 * attribute tests share. The two parameter builders hand-encode the AlgorithmIdentifier parameters
 * that the encrypting constructor is given. A stored file from openssl checks decryption of
 * outside data.
 */
package com.lordara.pkcs.pkcs8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.provider.crypto.LordaraProvider;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;

import org.junit.BeforeClass;
import org.junit.Test;

public class EncryptedPrivateKeyInfoTest {
	private static PrivateKey key;

	@BeforeClass
	public static void setUp() throws Exception {
		// The provider is added only when absent, so another test class in the same JVM may
		// already have installed it.
		if (Security.getProvider(LordaraProvider.NAME) == null)
			Security.addProvider(new LordaraProvider());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(512);
		key = g.generateKeyPair().getPrivate();
	}

	/** PBES2-params as CertificationRequest writes them: PBKDF2 with HMAC-SHA256, SEED-CBC. */
	private static byte[] pbes2Params(byte[] salt) throws Exception {
		// Builds SEQUENCE { SEQUENCE { PBKDF2, SEQUENCE { salt, 2048, SEQUENCE { HMACwithSHA256,
		// NULL } } }, SEQUENCE { SEEDcbc, IV } }; each encodeSequence returns a marker that endOf
		// closes, innermost first.
		DEREncoder e = new DEREncoder();
		int seq = e.encodeSequence();
		int kdf = e.encodeSequence();
		e.encodeObjectIdentifier("PBKDF2");
		int p = e.encodeSequence();
		e.encodeOctetString(salt);
		e.encodeInteger(2048);
		int prf = e.encodeSequence();
		e.encodeObjectIdentifier("HMACwithSHA256");
		e.encodeNull();
		e.endOf(prf);
		e.endOf(p);
		e.endOf(kdf);
		int enc = e.encodeSequence();
		e.encodeObjectIdentifier("SEEDcbc");
		// A 16-byte all-zero IV, one SEED block, keeps the output repeatable for the given salt.
		e.encodeOctetString(new byte[16]);
		e.endOf(enc);
		e.endOf(seq);
		return e.toByteArray();
	}

	/**
	 * PKCS#12 PBE parameters are only SEQUENCE { salt, iteration count }, with no nested
	 * algorithm.
	 */
	private static byte[] pbeParams(byte[] salt) throws Exception {
		DEREncoder e = new DEREncoder();
		int seq = e.encodeSequence();
		e.encodeOctetString(salt);
		e.encodeInteger(2048);
		e.endOf(seq);
		return e.toByteArray();
	}

	/**
	 * Decodes into an empty instance, so decoding is tested apart from the encrypting constructor.
	 */
	private static EncryptedPrivateKeyInfo read(byte[] der) throws Exception {
		EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo();
		info.decode(new DERDecoder(der));
		return info;
	}

	/** PBES2 with SEED-CBC and PKCS#12 PBE, encoded, read back, decrypted; a wrong password fails. */
	@Test
	public void encryptEncodeDecodeDecrypt() throws Exception {
		byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
		AlgorithmID[] algs = {
			new AlgorithmID("1.2.840.113549.1.5.13", pbes2Params(salt)),
			new AlgorithmID("PBEWithSHAAnd40BitRC2", pbeParams(salt)),
		};
		for (AlgorithmID alg : algs) {
			// Both algorithms share the salt and 2048 iterations, so the loop differs only in the
			// scheme.
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(new PrivateKeyInfo(key),
					new PBEKeySpec("pass".toCharArray()), alg);
			EncryptedPrivateKeyInfo back = read(info.getEncoded());
			assertEquals(alg.getAlgName(), back.getAlgorithmID().getAlgName());
			// Equality of the decrypted key with the original relies on PrivateKey equals, which
			// compares key content.
			assertEquals(key, back.decrypt(new PBEKeySpec("pass".toCharArray())));
			// A wrong password must end in a GeneralSecurityException; returning any key at all
			// fails the test.
			try {
				back.decrypt(new PBEKeySpec("wrong".toCharArray()));
				fail(alg.getAlgName() + " decrypted with a wrong password");
			} catch (GeneralSecurityException expected) {
			}
		}

		// An EC key comes back through the KeyFactory that the OID table names.
		PrivateKey ec = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
		// algs[0] is the PBES2 identifier, so the EC key is also wrapped with PBKDF2 and SEED-CBC.
		EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(new PrivateKeyInfo(ec),
				new PBEKeySpec("pass".toCharArray()), algs[0]);
		assertEquals(ec, read(info.getEncoded()).decrypt(new PBEKeySpec("pass".toCharArray())));
	}

	/** A key from "openssl pkcs8 -topk8 -v2 seed-cbc" (PBKDF2 with HMAC-SHA256) decrypts. */
	@Test
	public void decryptsOpenSSLKey() throws Exception {
		byte[] der;
		try (InputStream in = getClass().getResourceAsStream("openssl-pbes2-seed.der")) {
			der = in.readAllBytes();
		}
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) read(der).decrypt(new PBEKeySpec("secret".toCharArray()));
		// n = p * q holds only if every CRT component was decrypted and parsed correctly.
		assertEquals(k.getModulus(), k.getPrimeP().multiply(k.getPrimeQ()));
	}

	/** An added attribute is written as [0] and read back with the key. */
	@Test
	public void privateKeyInfoKeepsAttributes() throws Exception {
		PrivateKeyInfo info = new PrivateKeyInfo(key.getEncoded());
		Attribute a = new Attribute("1.2.410.200004.10.1.1.3");
		a.add(new byte[] {3, 2, 0, 7});
		info.addAttribute(a);
		byte[] der = info.getEncoded();
		PrivateKeyInfo back = new PrivateKeyInfo(der);
		assertEquals("RSA", back.getAlgorithm());
		assertArrayEquals(der, back.getEncoded());
		// The outer SEQUENCE header has the same size in both encodings, so the fields before the
		// attributes end exactly where the bare key encoding ends and the next byte must be the
		// [0] constructed tag.
		assertEquals((byte) 0xA0, der[key.getEncoded().length]);
	}
}
