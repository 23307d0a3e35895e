package com.lordara.provider.pkcs.pkcs5;

import com.lordara.provider.crypto.spec.PBEKeySpec16;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;

/**
 * The "PKCS5" SecretKeyFactory: turns a PBEKeySpec into a {@link PBEKey} holding the password
 * as UTF-8 bytes, or as a PKCS#12 BMPString when the spec is a PBEKeySpec16.
 */
public class PBEKeyFactory extends SecretKeyFactorySpi {
	private final boolean pkcs12;

	public PBEKeyFactory() {
		this(false);
	}

	PBEKeyFactory(boolean pkcs12) {
		this.pkcs12 = pkcs12;
	}

	/** The factory of the PKCS#12 PBE ciphers: the password is always a BMPString. */
	public static class PKCS12 extends PBEKeyFactory {
		public PKCS12() {
			super(true);
		}
	}

	protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
		if (!(spec instanceof PBEKeySpec))
			throw new InvalidKeySpecException("PBEKeySpec is needed");
		char[] password = ((PBEKeySpec) spec).getPassword();
		try {
			byte[] encoded = pkcs12 || spec instanceof PBEKeySpec16
					? PBEParametersGenerator.PKCS12PasswordToBytes(password)
					: PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password);
			return new PBEKey(password, encoded);
		} finally {
			Arrays.fill(password, '\0');
		}
	}

	protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
		if (key instanceof PBEKey && keySpec.isAssignableFrom(PBEKeySpec.class))
			return new PBEKeySpec(((PBEKey) key).getPassword());
		throw new InvalidKeySpecException("Only PBEKeySpec is given");
	}

	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
		if (key instanceof PBEKey)
			return key;
		throw new InvalidKeyException("PBEKey is needed");
	}
}
