/*
 * Stretches a password and salt into key bytes with an iterated message digest. The head of the
 * final digest becomes the key, and a digest of its tail extends the output up to dkLen.
 * PEOBEWithSHA1AndSeedcbc uses the constructor without dkLen, with SHA-1 and keyLength 16, and
 * keeps only the first 16 bytes.
 */
package com.lordara.vendor.lordara;

import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.provider.pkcs.pkcs5.PBEKey;
import com.lordara.provider.pkcs.pkcs5.PBKDF1;

import java.security.InvalidParameterException;
import java.security.MessageDigest;

public class PBKDF extends PBKDF1
{
	/**
	 * This is the count of leading iterated-digest bytes copied straight into the output; it must
	 * not exceed the digest length.
	 */
	protected int keyLength = 0;

	public PBKDF(PBEKey key,PBEParameterSpec param,MessageDigest md,int dkLen, int keyLength) throws java.security.InvalidParameterException
	{
		super(key,param,md,dkLen);
		this.keyLength = keyLength;
	}

	public PBKDF(PBEKey key,PBEParameterSpec param,MessageDigest md, int keyLength) throws java.security.InvalidParameterException
	{
		super(key,param,md);
		this.keyLength = keyLength;
	}

	protected void setMD(MessageDigest md) throws java.security.InvalidParameterException
	{
		// A dkLen of 0 becomes the digest length, for example 20 with SHA-1, and any value above
		// twice that length is rejected.
		messageDigest = md;
		if ( dkLen == 0 )
			dkLen = md.getDigestLength();
		else if (dkLen > 2 * md.getDigestLength() )
			throw new java.security.InvalidParameterException(
				"Derived Key length must be shorter than message digest algorithm output plus cipher keyLength");

	}

	public byte[] process()
	{
		messageDigest.update(password);
		messageDigest.update(salt);
		byte[] t1 = messageDigest.digest();
		for(int i=1; i<iterationCount; i++) t1=messageDigest.digest(t1);

		// t2 -> Derived Key
		byte [] t2 = new byte[dkLen];

		// Copy encryptionkeylen octets of t1 to t2
		System.arraycopy(t1, 0, t2, 0, keyLength);

		int t3len = messageDigest.getDigestLength()-keyLength;
		byte[] t3 = new byte[t3len];

		// Copy t3len octets of t1 to t3
		System.arraycopy(t1, keyLength, t3, 0, t3len);

		// Bytes after keyLength come from hashing t3, so at most one digest length of extra bytes
		// can be filled.
		System.arraycopy(messageDigest.digest(t3), 0, t2, keyLength,
			dkLen-keyLength);


		for (int i = 0; i < t1.length; i++) t1[i] = 0;
		// Wiping the password here means a later process call on this object would hash zeros.
		for (int i = 0; i < password.length; i++) password[i]=0;

		return t2;
	}
}
