package com.lordara.provider.crypto.random;

import com.lordara.cryptox.SecureRandom;

import java.security.SecureRandomSpi;
import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * "X9.17": the ANSI X9.17 generator with two-key triple DES. Per 8-byte block:
 * I = E(DT), R = E(I xor V), V = E(R xor I); DT is a 64-bit counter. Key, V and DT come from
 * SHA-256 of the seed. Seeded before first use, the stream depends on the seed alone; otherwise
 * it seeds itself from the JDK's DRBG.
 */
public class X917Random extends SecureRandomSpi implements SecureRandom.Zeroizable
{
	private static final long serialVersionUID = 1L;

	private transient BlockCipher des;
	private final byte[] v = new byte[8];
	private final byte[] dt = new byte[8];

	protected synchronized void engineSetSeed(byte[] seed)
	{
		SHA256Digest sha = new SHA256Digest();
		if(des != null)
		{
			byte[] state = next();
			sha.update(state, 0, state.length);
		}
		sha.update(seed, 0, seed.length);
		byte[] m = new byte[32];
		sha.doFinal(m, 0);
		des = new DESedeEngine();
		des.init(true, new KeyParameter(m, 0, 16));
		System.arraycopy(m, 16, v, 0, 8);
		System.arraycopy(m, 24, dt, 0, 8);
		Arrays.fill(m, (byte)0);
	}

	protected synchronized void engineNextBytes(byte[] bytes)
	{
		if(des == null)
			engineSetSeed(Entropy.get(32));
		for(int off = 0; off < bytes.length; off += 8)
		{
			byte[] r = next();
			System.arraycopy(r, 0, bytes, off, Math.min(8, bytes.length - off));
		}
	}

	private byte[] next()
	{
		byte[] i = new byte[8];
		byte[] r = new byte[8];
		des.processBlock(dt, 0, i, 0);
		for(int k = 0; k < 8; k++)
			r[k] = (byte)(i[k] ^ v[k]);
		des.processBlock(r, 0, r, 0);
		for(int k = 0; k < 8; k++)
			v[k] = (byte)(r[k] ^ i[k]);
		des.processBlock(v, 0, v, 0);
		for(int k = 7; k >= 0 && ++dt[k] == 0; k--)
			;
		return r;
	}

	protected byte[] engineGenerateSeed(int numBytes)
	{
		return Entropy.get(numBytes);
	}

	/**
	 * Wipes key, V and DT; the next bytes come from a fresh seed.
	 */
	public synchronized void zeroize()
	{
		des = null;
		Arrays.fill(v, (byte)0);
		Arrays.fill(dt, (byte)0);
	}
}
