/*
 * Shared helpers for the SEED-based PBE ciphers. pbkdf1 and seedCbc build the expected ciphertext
 * without the library. check encrypts DATA with the provider's cipher under a given name, compares
 * the result with that expectation, then decrypts it back. The KFTC test derives key and IV from
 * the 20-byte PBKDF1 output and checks the cipher under two names.
 */
package com.lordara.vendor.kftc;

import static org.junit.Assert.assertArrayEquals;

import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.provider.crypto.LordaraProvider;

import java.security.MessageDigest;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

public class PBEWithSHA1AndSeedcbcTest {
	public static final byte[] SALT = {9, 8, 7, 6, 5, 4, 3, 2};
	public static final byte[] DATA = "vendor SEED PBE test data".getBytes();

	/** T = SHA1^iterations(password || salt), computed here without the library. */
	public static byte[] pbkdf1(String password, int iterations) throws Exception {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(password.getBytes());
		// The first round hashes the password then SALT; the password bytes come from the platform
		// default charset.
		byte[] t = sha1.digest(SALT);
		// Each further round hashes the previous digest, so iterations 5 means five SHA-1 calls in
		// all; a count of 1 or less gives just the first digest.
		for (int i = 1; i < iterations; i++)
			t = sha1.digest(t);
		return t;
	}

	/** SEED-CBC with PKCS#7 padding by BouncyCastle's engine. */
	public static byte[] seedCbc(byte[] key, byte[] iv, byte[] data) throws Exception {
		PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		c.init(true, new ParametersWithIV(new KeyParameter(key), iv));
		// getOutputSize is an upper bound, and copyOf trims to the count actually written; for
		// example the 25-byte DATA pads to two 16-byte SEED blocks, 32 bytes.
		byte[] out = new byte[c.getOutputSize(data.length)];
		int n = c.processBytes(data, 0, data.length, out, 0);
		n += c.doFinal(out, n);
		return Arrays.copyOf(out, n);
	}

	/** Encrypts with the cipher registered under the name, checks the result, decrypts it back. */
	public static void check(String name, String password, int iterations, byte[] expected) throws Exception {
		if (Security.getProvider(LordaraProvider.NAME) == null)
			Security.addProvider(new LordaraProvider());
		SecretKey key = SecretKeyFactory.getInstance("PKCS5", LordaraProvider.NAME)
				.generateSecret(new PBEKeySpec(password.toCharArray()));
		Cipher c = Cipher.getInstance(name, LordaraProvider.NAME);
		c.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(SALT, iterations));
		byte[] enc = c.doFinal(DATA);
		assertArrayEquals(expected, enc);
		// Re-init after doFinal switches to decryption with the same salt and count; the round
		// trip must restore DATA.
		c.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(SALT, iterations));
		assertArrayEquals(DATA, c.doFinal(enc));
	}

	/** KFTC: key = T[0..16), IV = SHA1(T[16..20))[0..16); also found by KISA's OID. */
	@Test
	public void kftcKeyAndIV() throws Exception {
		byte[] t = pbkdf1("kftc-password", 5);
		// T[16..20) is the last 4 bytes of the 20-byte PBKDF1 output; its 20-byte SHA-1 digest is
		// cut to 16 bytes for the IV.
		byte[] iv = MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(t, 16, 20));
		byte[] expected = seedCbc(Arrays.copyOf(t, 16), Arrays.copyOf(iv, 16), DATA);
		check("kftc.PBEWithSHA1AndSeedcbc", "kftc-password", 5, expected);
		// The same expectation under the dotted OID, so both names must reach a cipher giving
		// identical output.
		check("1.2.410.200004.1.15", "kftc-password", 5, expected);
	}
}
