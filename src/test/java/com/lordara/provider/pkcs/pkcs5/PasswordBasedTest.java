/*
 * Checks the library's password-based schemes against independent references. PBES2 and PBMAC1
 * parameters are encoded in DER and parsed back through PBES2Data and PBMAC1Data. The parsed salt
 * and counts then drive the library cipher or MAC, whose output must equal SEED-CBC or HMAC-SHA1
 * keyed by the JDK's own PBKDF2. A third test pins down which bytes a password becomes and
 * round-trips PBE parameters through their encoding.
 */
package com.lordara.provider.pkcs.pkcs5;

import static com.lordara.vendor.kftc.PBEWithSHA1AndSeedcbcTest.seedCbc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.crypto.spec.PBEKeySpec16;
import com.lordara.provider.crypto.spec.PBES2ParameterSpec;
import com.lordara.provider.crypto.spec.PBMAC1ParameterSpec;

import java.security.AlgorithmParameters;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class PasswordBasedTest {
	/**
	 * Eight-byte salt shared by the DER parameters and the JDK reference derivation, so both sides
	 * derive from the same input.
	 */
	private static final byte[] SALT = {1, 3, 5, 7, 9, 11, 13, 15};
	private static final byte[] DATA = "password-based test data".getBytes();

	@BeforeClass
	public static void install() {
		// The guard keeps a single registration when another test class in the same run already
		// added the provider.
		if (Security.getProvider(LordaraProvider.NAME) == null)
			Security.addProvider(new LordaraProvider());
	}

	private static SecretKey password(String pw) throws Exception {
		return SecretKeyFactory.getInstance("PKCS5").generateSecret(new PBEKeySpec(pw.toCharArray()));
	}

	/** PBKDF2-HMAC-SHA1 by the JDK, as the reference. */
	private static byte[] jdkPBKDF2(String pw, int iterations, int bytes) throws Exception {
		// Asks SunJCE by name so the reference key never comes from the provider under test; the
		// length is given in bits, so 16 bytes becomes 128.
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "SunJCE").generateSecret(
				new javax.crypto.spec.PBEKeySpec(pw.toCharArray(), SALT, iterations, bytes * 8)).getEncoded();
	}

	/** PBES2 as SecretKeyEntry uses it: params read by PBES2Data, PBKDF2 key, then SEED-CBC. */
	@Test
	public void pbes2() throws Exception {
		DEREncoder e = new DEREncoder();
		// Builds SEQUENCE { SEQUENCE { PBKDF2 OID, SEQUENCE { salt, 100, 16 } }, encryption
		// AlgorithmID }; each endOf closes the sequence whose handle it gets, innermost first.
		int seq = e.encodeSequence();
		int kdf = e.encodeSequence();
		e.encodeObjectIdentifier("PBKDF2");
		int p = e.encodeSequence();
		e.encodeOctetString(SALT);
		e.encodeInteger(100);
		e.encodeInteger(16);
		e.endOf(p);
		e.endOf(kdf);
		new AlgorithmID("SEEDcbc", new byte[] {4, 0}).encode(e);
		e.endOf(seq);
		PBES2Data data = new PBES2Data(e.toByteArray());
		assertEquals(100, data.getIterationCount());
		assertEquals(16, data.getKeyLength());
		// No PRF is encoded, so the parser must report HMAC-SHA1 when that field is absent.
		assertEquals(PBKDF2.HMAC_SHA1, data.getPrf());
		assertEquals("SEEDcbc", data.getEncryptionScheme().getAlgName());

		byte[] iv = "0123456789abcdef".getBytes();
		AlgorithmParameters ivParams = AlgorithmParameters.getInstance("SEEDcbc");
		ivParams.init(new IvParameterSpec(iv));
		Cipher c = Cipher.getInstance("PBES2");
		// Salt and count come from the parsed data, so a parse error also shows up as a ciphertext
		// mismatch; the IV comes from ivParams, not from the encoded scheme parameters.
		c.init(Cipher.ENCRYPT_MODE, password("secret"), new PBES2ParameterSpec(
				new PBEParameterSpec(data.getSalt(), data.getIterationCount()), "SEEDcbc", 16, ivParams));
		assertArrayEquals(seedCbc(jdkPBKDF2("secret", 100, 16), iv, DATA), c.doFinal(DATA));
	}

	/** PBMAC1 as LordaraKeyStore uses it: params through PBMAC1Data, PBKDF2 key, then HMAC-SHA1. */
	@Test
	public void pbmac1() throws Exception {
		DEREncoder e = new DEREncoder();
		// Encodes first and parses back, so every value checked below has passed through DER.
		new PBMAC1Data(SALT, 200, new AlgorithmID("HMACwithSHA1"), 20).encode(e);
		PBMAC1Data data = new PBMAC1Data(e.toByteArray());
		assertEquals("HMACwithSHA1", data.getmessageAuthScheme().getAlgName());
		assertEquals(20, data.getKeyLength());

		Mac mac = Mac.getInstance("PBMAC1");
		mac.init(password("secret"), new PBMAC1ParameterSpec(new PBEParameterSpec(data.getSalt(),
				data.getIterationCount()), "HMACwithSHA1", data.getKeyLength(), null));
		Mac ref = Mac.getInstance("HmacSHA1", "SunJCE");
		ref.init(new SecretKeySpec(jdkPBKDF2("secret", 200, 20), "HmacSHA1"));
		// Both MACs run over DATA with keys from the same password, salt and 200 iterations, so
		// equal tags show the derived key matches.
		assertArrayEquals(ref.doFinal(DATA), mac.doFinal(DATA));
	}

	/** Password bytes: UTF-8, or the PKCS#12 BMPString for PBEKeySpec16 and PKCS#12 names. */
	@Test
	public void passwordBytesAndPBEParameters() throws Exception {
		// Worked example: "pw" as a BMPString is two big-endian bytes per char plus a two-byte
		// zero terminator, giving 00 70 00 77 00 00.
		byte[] bmp = {0, 'p', 0, 'w', 0, 0};
		// A plain PBEKeySpec through the PKCS5 factory yields the password's getBytes() form, with
		// no terminator.
		assertArrayEquals("pw".getBytes(), password("pw").getEncoded());
		assertArrayEquals(bmp, SecretKeyFactory.getInstance("PKCS5")
				.generateSecret(new PBEKeySpec16("pw".toCharArray())).getEncoded());
		// A PKCS#12 algorithm name selects the BMP form even from a plain PBEKeySpec.
		assertArrayEquals(bmp, SecretKeyFactory.getInstance("PBEWithSHAAnd40BitRC2")
				.generateSecret(new PBEKeySpec("pw".toCharArray())).getEncoded());

		AlgorithmParameters params = AlgorithmParameters.getInstance("PBE", LordaraProvider.NAME);
		params.init(new PBEParameterSpec(SALT, 2048));
		AlgorithmParameters back = AlgorithmParameters.getInstance("PBE", LordaraProvider.NAME);
		// back sees only the DER from getEncoded, so salt and count must survive encoding.
		back.init(params.getEncoded());
		PBEParameterSpec spec = back.getParameterSpec(PBEParameterSpec.class);
		assertArrayEquals(SALT, spec.getSalt());
		assertEquals(2048, spec.getIterationCount());
		// Asking for the JDK spec class must still return the library's own PBEParameterSpec type.
		assertTrue(back.getParameterSpec(javax.crypto.spec.PBEParameterSpec.class) instanceof PBEParameterSpec);
	}
}
