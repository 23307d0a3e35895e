/*
 * Tests the library's crypto provider against the JDK's providers and BouncyCastle: digests, RSA
 * signatures with and without hashing and with PSS, RSA decryption that detects its padding,
 * SEED-CBC, HMAC-SHA1, seeded random generators and KCDSA. install registers the provider once and
 * makes the RSA pair most tests share. Results are compared with other implementations byte for
 * byte, or verified by them, instead of against fixed vectors. The last test checks that unknown
 * names raise NoSuchAlgorithmException and keys of the wrong kind raise InvalidKeyException.
 */
package com.lordara.provider.crypto;

import static org.junit.Assert.*;

import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.Mac;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.provider.crypto.mac.HMACKey;
import com.lordara.provider.crypto.rsa.RSAPSSSignature;
import com.lordara.provider.crypto.spec.NonHashedSignatureSpec;
import com.lordara.provider.crypto.spec.RSAOAEPParameterSpec;
import com.lordara.provider.crypto.spec.RSAPSSParameterSpec;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

public class LordaraProviderTest
{
	private static final String P = LordaraProvider.NAME;
	private static final byte[] MSG = "signed content".getBytes(StandardCharsets.US_ASCII);
	private static KeyPair rsa;

	@BeforeClass
	public static void install() throws Exception
	{
		if(Security.getProvider(P) == null)
			Security.addProvider(new LordaraProvider());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		rsa = g.generateKeyPair();
	}

	@Test
	public void digestsMatchTheJdk() throws Exception
	{
		// Each pair holds the provider's name for the digest, then the JDK's name for the same
		// digest.
		for(String[] n : new String[][] {{"SHA1", "SHA-1"}, {"SHA256", "SHA-256"}})
			assertArrayEquals(MessageDigest.getInstance(n[1], "SUN").digest(MSG),
				MessageDigest.getInstance(n[0], P).digest(MSG));
	}

	@Test
	public void rsaSignaturesHashedPreHashedAndPss() throws Exception
	{
		Signature s = Signature.getInstance("SHA256withRSA", P);
		s.initSign(rsa.getPrivate());
		s.update(MSG);
		byte[] hashed = s.sign();

		Signature nh = Signature.getInstance("NonHashedRSASignature", P);
		nh.setParameter(new NonHashedSignatureSpec("SHA256"));
		nh.initSign(rsa.getPrivate());
		nh.update(MessageDigest.getInstance("SHA256", P).digest(MSG));
		// PKCS#1 v1.5 padding is deterministic, so signing the precomputed SHA-256 digest with the
		// spec naming SHA256 must give the very bytes of SHA256withRSA.
		assertArrayEquals(hashed, nh.sign());
		nh.initVerify(rsa.getPublic());
		nh.update(MessageDigest.getInstance("SHA256", P).digest(MSG));
		assertTrue(nh.verify(hashed));

		Signature v = Signature.getInstance("SHA256withRSA", P);
		v.initVerify(rsa.getPublic());
		v.update(MSG);
		assertTrue(v.verify(hashed));

		Signature pss = new RSAPSSSignature("SHA256");
		// A fixed 20-byte zero salt makes PSS repeatable, so two signatures can be compared.
		pss.setParameter(new RSAPSSParameterSpec(new byte[20]));
		pss.initSign(rsa.getPrivate());
		pss.update(MSG);
		byte[] sig = pss.sign();
		// sign resets the object, so a second update starts a fresh message.
		pss.update(MSG);
		assertArrayEquals("fixed salt gives a repeatable signature", sig, pss.sign());
		Signature jdk = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
		// The JDK verifier needs the same choices spelled out: SHA-256, MGF1 with SHA-256, 20-byte
		// salt and trailer field 1.
		jdk.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 20, 1));
		jdk.initVerify(rsa.getPublic());
		jdk.update(MSG);
		assertTrue(jdk.verify(sig));
	}

	@Test
	public void rsaAutoPaddingDecryptsOaepAndPkcs1() throws Exception
	{
		byte[] key = new byte[16];
		Cipher pkcs1 = Cipher.getInstance("RSA/ECB/PKCS1Padding", P);
		pkcs1.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
		byte[] c1 = pkcs1.doFinal(key);
		javax.crypto.Cipher oaep = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "SunJCE");
		oaep.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
		byte[] c2 = oaep.doFinal(key);

		for(byte[] c : new byte[][] {c1, c2})
		{
			Cipher auto = Cipher.getInstance("RSA/ECB/AutoPadding", P);
			// The same init decrypts both ciphertexts, so the padding is detected from the
			// decrypted block; the OAEP spec must name SHA1 to match the JDK encryption.
			auto.init(Cipher.DECRYPT_MODE, rsa.getPrivate(), new RSAOAEPParameterSpec("SHA1", null));
			assertArrayEquals(key, auto.doFinal(c));
		}
		// Plain "RSA" decrypts the PKCS#1 ciphertext, so the default padding is PKCS#1 v1.5.
		Cipher dec = Cipher.getInstance("RSA", P);
		dec.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
		assertArrayEquals(key, dec.doFinal(c1));
	}

	@Test
	public void seedCbcMatchesBouncyCastle() throws Exception
	{
		// The provider works through the standard JCA KeyGenerator, and its key is used by both
		// ciphers.
		SecretKey key = KeyGenerator.getInstance("SEEDcbc", P).generateKey();
		byte[] iv = new byte[16];
		Arrays.fill(iv, (byte)7);
		Cipher c = Cipher.getInstance("SEEDcbc", P);
		c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] ct = c.doFinal(MSG);

		javax.crypto.Cipher bc = javax.crypto.Cipher.getInstance("SEED/CBC/PKCS5Padding",
			new BouncyCastleProvider());
		bc.init(Cipher.ENCRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(iv));
		// Equal output to BouncyCastle's SEED/CBC/PKCS5Padding shows SEEDcbc pads the same way.
		assertArrayEquals(bc.doFinal(MSG), ct);

		// The name in different case must resolve to the same cipher.
		c = Cipher.getInstance("seedCBC", P);
		c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		assertArrayEquals(MSG, c.doFinal(ct));
	}

	@Test
	public void hmacSha1MatchesTheJdk() throws Exception
	{
		byte[] k = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);
		// No provider is named, so the name is resolved from the installed providers.
		Mac mac = Mac.getInstance("HMACwithSHA1");
		mac.init(new HMACKey(k), null);
		javax.crypto.Mac jdk = javax.crypto.Mac.getInstance("HmacSHA1", "SunJCE");
		jdk.init(new javax.crypto.spec.SecretKeySpec(k, "HmacSHA1"));
		assertArrayEquals(jdk.doFinal(MSG), mac.doFinal(MSG));
	}

	@Test
	public void randomsAreRepeatableWhenSeededAlike() throws Exception
	{
		for(String alg : new String[] {"X9.17", "FIPS186-2Appendix3", "HASHDRBGSHA256"})
		{
			// a and b come from two generators with one seed; c is drawn after zeroize.
			byte[] a = new byte[100], b = new byte[100], c = new byte[100];
			com.lordara.cryptox.SecureRandom r1 = com.lordara.cryptox.SecureRandom.getInstance(alg, P);
			com.lordara.cryptox.SecureRandom r2 = com.lordara.cryptox.SecureRandom.getInstance(alg, P);
			r1.setSeed(MSG);
			r2.setSeed(MSG);
			r1.nextBytes(a);
			r2.nextBytes(b);
			assertArrayEquals(alg, a, b);
			// An all-zero block would suggest the buffer was never filled.
			assertFalse(alg, Arrays.equals(a, new byte[100]));
			r1.zeroize();
			r1.nextBytes(c);
			// zeroize must change the state, so output differs from the first draw.
			assertFalse(alg + " after zeroize", Arrays.equals(a, c));
		}
	}

	@Test
	public void kcdsaSignsAndVerifies() throws Exception
	{
		KeyPair kp = kcdsaKeys();
		for(String alg : new String[] {"SHA1withKCDSA", "SHA256withKCDSA"})
		{
			Signature s = Signature.getInstance(alg, P);
			s.initSign(kp.getPrivate());
			s.update(MSG);
			byte[] sig = s.sign();
			s.initVerify(kp.getPublic());
			s.update(MSG);
			assertTrue(alg, s.verify(sig));
			// The message one byte short must not verify.
			s.update(Arrays.copyOf(MSG, MSG.length - 1));
			assertFalse(alg + " changed message", s.verify(sig));
		}
	}

	@Test
	public void unknownAlgorithmsAndWrongKeysAreRefused() throws Exception
	{
		try
		{
			Signature.getInstance("SHA1withFOO", P);
			fail();
		}
		catch(NoSuchAlgorithmException expected)
		{
		}
		try
		{
			Cipher.getInstance("FOOcbc", P);
			fail();
		}
		catch(NoSuchAlgorithmException expected)
		{
		}
		try
		{
			// An unknown implementation type is refused with NoSuchAlgorithmException.
			LordaraProvider.getImplementation("Foo", "EnhancedKeyStore", Security.getProvider(P));
			fail();
		}
		catch(NoSuchAlgorithmException expected)
		{
		}

		PrivateKey kcdsa = kcdsaKeys().getPrivate();
		// Each signature must reject, at initSign, a private key of the other family.
		assertRefused(Signature.getInstance("SHA256withKCDSA", P), rsa.getPrivate());
		assertRefused(Signature.getInstance("NonHashedRSASignature", P), kcdsa);
		assertRefused(new RSAPSSSignature("SHA1"), kcdsa);
		try
		{
			Cipher.getInstance("RSA/ECB/AutoPadding", P).init(Cipher.DECRYPT_MODE, kcdsa);
			fail();
		}
		catch(InvalidKeyException expected)
		{
		}

		Signature nh = Signature.getInstance("NonHashedRSASignature", P);
		nh.initSign(rsa.getPrivate());
		// The missing NonHashedSignatureSpec is not caught at initSign or update but at sign.
		nh.update(new byte[20]);
		try
		{
			nh.sign();
			fail("no NonHashedSignatureSpec");
		}
		catch(SignatureException expected)
		{
		}
	}

	private static void assertRefused(Signature s, PrivateKey key)
	{
		try
		{
			s.initSign(key);
			fail(s.getAlgorithm());
		}
		catch(InvalidKeyException expected)
		{
		}
	}

	/** A KCDSA key pair over DSA parameters: y = g^(x^-1 mod q) mod p. */
	private static KeyPair kcdsaKeys() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
		g.initialize(1024);
		DSAParams p = ((java.security.interfaces.DSAPrivateKey)g.generateKeyPair().getPrivate())
			.getParams();
		// A random number of bitLength(q) - 1 bits plus one lies between 1 and 2^(bits-1), below
		// the prime q, so x is nonzero and its inverse mod q exists; for a 160-bit q that range is
		// 1 to 2^159.
		BigInteger x = new BigInteger(p.getQ().bitLength() - 1, new SecureRandom()).add(BigInteger.ONE);
		BigInteger y = p.getG().modPow(x.modInverse(p.getQ()), p.getP());
		// KCDSA keys are carried in DSA key specs, since they share p, q and g.
		KeyFactory kf = KeyFactory.getInstance("DSA", P);
		PrivateKey priv = kf.generatePrivate(new DSAPrivateKeySpec(x, p.getP(), p.getQ(), p.getG()));
		PublicKey pub = kf.generatePublic(new DSAPublicKeySpec(y, p.getP(), p.getQ(), p.getG()));
		return new KeyPair(pub, priv);
	}
}
