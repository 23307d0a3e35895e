/*
 * A front Cipher. engineInit derives a key with PBKDF2-HMAC-SHA1 from the password key's encoded
 * bytes and the salt, iteration count and key length in a PBES2ParameterSpec. It then gets a
 * Cipher for the spec's scheme name via Cipher.getInstance and initialises it with that key and
 * the scheme's AlgorithmParameters. All later update, doFinal and query calls are forwarded to
 * that inner cipher. Only the AlgorithmParameterSpec init form is accepted, and mode and padding
 * cannot be set because the scheme name fixes them.
 */
package com.lordara.provider.pkcs.pkcs5;

import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.provider.crypto.spec.PBES2ParameterSpec;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * The "PBES2" Cipher: PBKDF2 with HMAC-SHA1 turns the password key and a
 * {@link PBES2ParameterSpec} into a key for the named cipher, which then does the work.
 */
public class PBES2Cipher extends CipherSpi {
	/**
	 * Null until a successful init; block size, IV and parameters return 0 or null before then.
	 */
	private Cipher cipher;

	/** Key algorithm of a cipher name: "SEEDcbc" gives "SEED", "DESedecbc" gives "DESede". */
	public static String keyAlgorithm(String cipherName) {
		// n is where a three-letter suffix would start. For "SEEDcbc", n = 4, the region matches
		// "cbc" ignoring case, and "SEED" is returned. For plain "cbc", n = 0 fails the n > 0
		// test, so the name comes back unchanged, as do names shorter than three letters.
		int n = cipherName.length() - 3;
		return n > 0 && cipherName.regionMatches(true, n, "cbc", 0, 3) ? cipherName.substring(0, n) : cipherName;
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (!(params instanceof PBES2ParameterSpec))
			throw new InvalidAlgorithmParameterException("PBES2ParameterSpec is needed");
		PBES2ParameterSpec spec = (PBES2ParameterSpec) params;
		PBEParameterSpec pbe = spec.getPBEParameterSpec();
		String name = spec.getEncAlgName();
		// getEncoded gives the password bytes, e.g. UTF-8 or BMPString from PBEKey; the derived
		// key is spec.getKeyLength() bytes long.
		byte[] dk = PBKDF2.derive(key.getEncoded(), pbe.getSalt(), pbe.getIterationCount(), spec.getKeyLength(),
				PBKDF2.HMAC_SHA1);
		try {
			// The JCA lookup picks whichever installed provider offers this scheme name.
			cipher = Cipher.getInstance(name);
			// SecretKeySpec keeps its own copy of dk, so wiping dk afterwards does not affect the
			// initialised cipher.
			cipher.init(opmode, new SecretKeySpec(dk, keyAlgorithm(name)), spec.getEncParams(), random);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			// An unavailable scheme is reported as a parameter problem, because the name comes
			// from the spec.
			throw new InvalidAlgorithmParameterException(e.toString());
		} finally {
			// The derived key is wiped whether init succeeds or throws.
			Arrays.fill(dk, (byte) 0);
		}
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		// Without a PBES2ParameterSpec there is no salt or scheme to work from.
		throw new InvalidKeyException("PBES2ParameterSpec is needed");
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException("PBES2ParameterSpec is needed");
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		throw new NoSuchAlgorithmException("The encryption scheme sets the mode");
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		throw new NoSuchPaddingException("The encryption scheme sets the padding");
	}

	protected int engineGetBlockSize() {
		return cipher == null ? 0 : cipher.getBlockSize();
	}

	protected int engineGetOutputSize(int inputLen) {
		return cipher.getOutputSize(inputLen);
	}

	protected byte[] engineGetIV() {
		return cipher == null ? null : cipher.getIV();
	}

	protected AlgorithmParameters engineGetParameters() {
		return cipher == null ? null : cipher.getParameters();
	}

	protected byte[] engineUpdate(byte[] input, int offset, int len) {
		// The inner cipher decides buffering and padding; this class adds nothing.
		return cipher.update(input, offset, len);
	}

	protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
			throws ShortBufferException {
		return cipher.update(input, offset, len, output, outOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int offset, int len)
			throws IllegalBlockSizeException, BadPaddingException {
		return cipher.doFinal(input, offset, len);
	}

	protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return cipher.doFinal(input, offset, len, output, outOffset);
	}
}
