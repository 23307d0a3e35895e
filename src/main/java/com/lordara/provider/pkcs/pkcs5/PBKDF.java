package com.lordara.provider.pkcs.pkcs5;

/**
 * Base of the password-based key derivation functions: the inputs are kept in protected
 * fields and process() computes the derived key.
 */
public abstract class PBKDF {
	protected byte[] salt;
	protected byte[] password;
	protected int iterationCount;
	protected int dkLen;

	public void setSalt(byte[] salt) {
		this.salt = salt.clone();
	}

	public void setIterationCount(int iterationCount) {
		this.iterationCount = iterationCount;
	}

	public void setDerivedKeyLength(int dkLen) {
		this.dkLen = dkLen;
	}

	/** Takes a copy of the password bytes; process() may wipe it. */
	public void setPassword(PBEKey key) {
		this.password = key.getEncoded();
	}

	/** Returns the derived key of dkLen bytes. */
	public abstract byte[] process();
}
