package com.lordara.provider.crypto.random;

import com.lordara.cryptox.SecureRandom;

import java.security.SecureRandomSpi;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.prng.EntropySource;
import org.bouncycastle.crypto.prng.drbg.HashSP800DRBG;

/**
 * "HASHDRBGSHA256": NIST SP 800-90A Hash_DRBG with SHA-256, handed on to BouncyCastle. Seeded
 * before first use, SHA-256 of the seed is the entropy input and the seed the nonce, so the
 * stream depends on the seed alone; a later
 * seed reseeds with fresh entropy plus the seed; unseeded, it seeds itself from the JDK's DRBG.
 */
public class HashDRBGSHA256 extends SecureRandomSpi implements SecureRandom.Zeroizable
{
	private static final long serialVersionUID = 1L;

	private static final int MAX_REQUEST = 1 << 15;

	private transient HashSP800DRBG drbg;
	private transient byte[] seed;

	private final EntropySource source = new EntropySource()
	{
		public boolean isPredictionResistant()
		{
			return false;
		}

		public byte[] getEntropy()
		{
			byte[] s = seed != null ? seed : Entropy.get(32);
			seed = null;
			return s;
		}

		public int entropySize()
		{
			return 256;
		}
	};

	protected synchronized void engineSetSeed(byte[] seed)
	{
		if(drbg == null)
		{
			SHA256Digest sha = new SHA256Digest();
			sha.update(seed, 0, seed.length);
			this.seed = new byte[32];
			sha.doFinal(this.seed, 0);
			drbg = new HashSP800DRBG(new SHA256Digest(), 256, source, null, seed.clone());
		}
		else
		{
			drbg.reseed(seed);
		}
	}

	protected synchronized void engineNextBytes(byte[] bytes)
	{
		if(drbg == null)
			drbg = new HashSP800DRBG(new SHA256Digest(), 256, source, null, new byte[0]);
		for(int off = 0; off < bytes.length; off += MAX_REQUEST)
		{
			byte[] out = new byte[Math.min(MAX_REQUEST, bytes.length - off)];
			if(drbg.generate(out, null, false) < 0)
			{
				drbg.reseed(null);
				drbg.generate(out, null, false);
			}
			System.arraycopy(out, 0, bytes, off, out.length);
		}
	}

	protected byte[] engineGenerateSeed(int numBytes)
	{
		return Entropy.get(numBytes);
	}

	/**
	 * Drops the generator's state; the next bytes come from a fresh seed.
	 */
	public synchronized void zeroize()
	{
		drbg = null;
		seed = null;
	}
}
