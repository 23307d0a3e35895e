package com.lordara.provider.pkcs.pkcs5;

import java.util.Arrays;

/**
 * A password used as a key. getEncoded() gives the password bytes that a key derivation
 * function reads (UTF-8, or the PKCS#12 BMPString form); the JDK and BouncyCastle PBE ciphers
 * accept it as a javax.crypto.interfaces.PBEKey.
 */
public class PBEKey implements com.lordara.cryptox.SecretKey, javax.crypto.interfaces.PBEKey {
	private static final long serialVersionUID = 1L;

	private final char[] password;
	private final byte[] encoded;

	/** Keeps copies of the password characters and of their byte form. */
	public PBEKey(char[] password, byte[] encoded) {
		this.password = password.clone();
		this.encoded = encoded.clone();
	}

	/** Returns a copy of the password bytes. */
	public byte[] getEncoded() {
		return encoded.clone();
	}

	public String getAlgorithm() {
		return "PBE";
	}

	public String getFormat() {
		return "RAW";
	}

	public char[] getPassword() {
		return password.clone();
	}

	/** No salt is bound to the key; it comes with the cipher parameters. */
	public byte[] getSalt() {
		return null;
	}

	public int getIterationCount() {
		return 0;
	}

	/** Wipes the password. */
	public void zeroize() {
		Arrays.fill(password, '\0');
		Arrays.fill(encoded, (byte) 0);
	}
}
