package com.lordara.provider.pkcs.pkcs5;

import com.lordara.cryptox.spec.PBEParameterSpec;

import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.util.Arrays;

/** PKCS#5 PBKDF1: T = H^c(P || S), the derived key is the first dkLen bytes of T. */
public class PBKDF1 extends PBKDF {
	protected MessageDigest messageDigest;

	/**
	 * @param dkLen derived key length; 0 means the digest length
	 */
	public PBKDF1(PBEKey key, PBEParameterSpec param, MessageDigest md, int dkLen)
			throws InvalidParameterException {
		setPassword(key);
		setSalt(param.getSalt());
		setIterationCount(param.getIterationCount());
		setDerivedKeyLength(dkLen);
		setMD(md);
	}

	public PBKDF1(PBEKey key, PBEParameterSpec param, MessageDigest md)
			throws InvalidParameterException {
		this(key, param, md, 0);
	}

	/** Sets the digest; dkLen 0 becomes its length, and dkLen may not exceed it. */
	protected void setMD(MessageDigest md) throws InvalidParameterException {
		messageDigest = md;
		if (dkLen == 0)
			dkLen = md.getDigestLength();
		else if (dkLen > md.getDigestLength())
			throw new InvalidParameterException("Derived key length must not exceed the digest length");
	}

	public byte[] process() {
		messageDigest.update(password);
		messageDigest.update(salt);
		byte[] t = messageDigest.digest();
		for (int i = 1; i < iterationCount; i++)
			t = messageDigest.digest(t);
		byte[] dk = Arrays.copyOf(t, dkLen);
		Arrays.fill(t, (byte) 0);
		Arrays.fill(password, (byte) 0);
		return dk;
	}
}
