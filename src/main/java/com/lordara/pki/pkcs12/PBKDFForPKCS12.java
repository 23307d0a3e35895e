package com.lordara.pki.pkcs12;

import com.lordara.provider.AutoJCE;
import com.lordara.provider.pkcs.pkcs5.PBEKey;
import com.lordara.provider.pkcs.pkcs5.PBKDF;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.spec.PBEParameterSpec;

/** Implements the PKCS#12 key derivation function. */
public class PBKDFForPKCS12 extends PBKDF {
	/**
	 * Diversifier values that fill the first block, keeping key, IV and MAC derivations apart.
	 */
	public static final byte KEY_MATERIAL = 1;
	public static final byte INITIAL_VECTOR = 2;
	public static final byte MAC_KEY_MATERIAL = 3;
	
	/** Block 수를 구한다. */
	private int blocksFor(int size, int blksize) {
		// Ceiling division: 20 bytes in 64-byte blocks gives 1, 64 gives 1, 65 gives 2, and 0
		// gives 0.
		int blocks = size / blksize;
		if (size % blksize != 0) {
			blocks++;
		}

		return blocks;
	}

	/** private routine to generate I component of intermediate block */
	public void genI(byte[] src, byte[] dst, int offset, int size) {
		int index = 0;
		// Repeats src cyclically over size bytes: a 3-byte salt filling 64 bytes appears 21 times
		// plus one byte; size 0 copies nothing.
		for (int i = offset; i < (size + offset); i++) {
			dst[i] = src[index++];
			if (index >= src.length)
				index = 0;
		}
	}
	
	/** 생성된 키를 반환한다. */
	public byte[] process(PBEKey pbeKey, PBEParameterSpec params, MessageDigest digest, int length, byte type) throws InvalidParameterException {		
		// Converts the javax spec to the cryptox one and delegates.
		return process(pbeKey, (com.lordara.cryptox.spec.PBEParameterSpec)AutoJCE.toJCEX(params), digest, length, type);
	}
	/** 생성된 키를 반환한다. */
	public byte[] process(PBEKey pbeKey, com.lordara.cryptox.spec.PBEParameterSpec params, MessageDigest digest, int length, byte diversifier)
			throws InvalidParameterException {		
		// These fill the inherited salt, iterationCount, dkLen and password fields read below.
		setSalt(params.getSalt());
		setIterationCount(params.getIterationCount());
		setDerivedKeyLength(length);
		setPassword(pbeKey);

		int rounds, saltSize, passwordSize, iSize;
		int v, u;
		saltSize = salt.length; // octets
		passwordSize = password.length; // octets

		// Names other than SHA1, MD5 and MD2 fall back to u = 20.
		if (digest.getAlgorithm().equals("SHA1")) {
			v = 64; // block size
			u = 20; // hash block size
		} else if (digest.getAlgorithm().equals("MD5")
				|| digest.getAlgorithm().equals("MD2")) {
			v = 64; // block size
			u = 16; // hash block size
		} else {
			v = 64; // block size
			u = 20; // hash block size
		}

		// Rounds up to whole blocks: an 8-byte salt takes 64 bytes, a 70-byte password 128.
		saltSize = v * blocksFor(saltSize, v);
		passwordSize = v * blocksFor(passwordSize, v);

		byte[] iSpace = new byte[v + saltSize + passwordSize];

		// fill D with diversifier.
		for (int i = 0; i < v; i++)
			iSpace[i] = diversifier;

		// Concatenate S(Salt) and P(Password) to generate I
		genI(salt, iSpace, v, saltSize);
		genI(password, iSpace, v + saltSize, passwordSize);

		// For example, a 24-byte key with SHA1 needs 2 rounds.
		rounds = blocksFor(dkLen, u);

		iSize = blocksFor(saltSize, v) + blocksFor(passwordSize, v);

		byte[] iStar = new byte[v];
		byte[] B = new byte[v];
		byte b[];
		BigInteger bPlusOne, eye;
		byte[] derivedKey = new byte[dkLen];
		int dkOffset = 0;
		for (int i = 0; i < rounds; i++) {
			// for the first iteration,
			// generate A by executing Iteration Block computation
			b = digest.digest(iSpace);
			for (int j = 1; j < this.iterationCount; j++) {
				b = digest.digest(b);
			}

			// The last round copies only what remains: with dkLen 24 and SHA1, round one copies 20
			// bytes and round two copies 4.
			if (b.length > dkLen - dkOffset) {
				System.arraycopy(b, 0, derivedKey, dkOffset, dkLen - dkOffset);
				dkOffset += dkLen - dkOffset;
			} else {
				System.arraycopy(b, 0, derivedKey, dkOffset, b.length);
				dkOffset += b.length;
			}

			// The block update is skipped once the key is full.
			if (dkLen - dkOffset == 0)
				break;

			genI(b, B, 0, v);
			bPlusOne = new BigInteger(1, B).add(BigInteger.ONE);
			for (int j = 0; j < iSize; j++) {
				System.arraycopy(iSpace, v + (j * v), iStar, 0, v);
				BigInteger BI = new BigInteger(1, iStar);
				eye = BI.add(bPlusOne);
				b = eye.toByteArray();
				// A carry or sign byte can make 65 bytes, so the first is dropped to keep the low
				// 64; shorter results are right-aligned with leading zeros.
				if (b.length > v) {
					System.arraycopy(b, 1, iSpace, v + (j * v), v);
				} else if (b.length < v) {
					System.arraycopy(b, 0, iSpace, v + (j * v)
							+ (v - b.length), b.length);
					for (int k = 0; k < v - b.length; k++) {
						iSpace[v + (j * v) + k] = 0;
					}
				} else {
					System.arraycopy(b, 0, iSpace, v + (j * v), v);
				}
			}
		}

		// Wipes intermediates and the password bytes; the next call sets the password again.
		Arrays.fill(iStar, (byte) 0);
		iStar = null;
		Arrays.fill(iSpace, (byte) 0);
		iSpace = null;
		Arrays.fill(password, (byte) 0);
		password = null;

		return derivedKey;
	}

	/**
	 * Returns null; derivation works only through the parameterized overloads.
	 */
	public byte[] process() {
		return null;
	}
}
