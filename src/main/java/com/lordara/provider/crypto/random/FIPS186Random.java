package com.lordara.provider.crypto.random;

import com.lordara.cryptox.SecureRandom;

import java.security.SecureRandomSpi;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * "FIPS186-2Appendix3": the FIPS 186-2 Appendix 3.1 generator (change notice 1, general purpose,
 * b = 160, no XSEED). Per 20-byte block: w = G(t, XKEY), XKEY = (1 + XKEY + w) mod 2^160, where G
 * is the SHA-1 compression function over XKEY padded with zeros. XKEY comes from SHA-256 of the
 * seed. Seeded before first use, the stream depends on the seed alone; otherwise it seeds itself
 * from the JDK's DRBG.
 */
public class FIPS186Random extends SecureRandomSpi implements SecureRandom.Zeroizable
{
	private static final long serialVersionUID = 1L;

	private byte[] xkey;
	private final byte[] buf = new byte[20];
	private int bufPos = 20;

	protected synchronized void engineSetSeed(byte[] seed)
	{
		SHA256Digest sha = new SHA256Digest();
		if(xkey != null)
			sha.update(xkey, 0, 20);
		sha.update(seed, 0, seed.length);
		byte[] m = new byte[32];
		sha.doFinal(m, 0);
		xkey = Arrays.copyOf(m, 20);
		Arrays.fill(m, (byte)0);
		bufPos = 20;
	}

	protected synchronized void engineNextBytes(byte[] bytes)
	{
		if(xkey == null)
			engineSetSeed(Entropy.get(32));
		for(int i = 0; i < bytes.length; i++)
		{
			if(bufPos == 20)
			{
				next();
				bufPos = 0;
			}
			bytes[i] = buf[bufPos++];
		}
	}

	private void next()
	{
		int[] w = g(xkey);
		for(int i = 0; i < 5; i++)
		{
			buf[4 * i] = (byte)(w[i] >>> 24);
			buf[4 * i + 1] = (byte)(w[i] >>> 16);
			buf[4 * i + 2] = (byte)(w[i] >>> 8);
			buf[4 * i + 3] = (byte)w[i];
		}
		int carry = 1;
		for(int i = 19; i >= 0; i--)
		{
			int s = (xkey[i] & 0xff) + (buf[i] & 0xff) + carry;
			xkey[i] = (byte)s;
			carry = s >>> 8;
		}
	}

	/** SHA-1 compression of one zero-padded block from the standard initial value t. */
	private static int[] g(byte[] c)
	{
		int[] x = new int[80];
		for(int i = 0; i < c.length; i++)
			x[i / 4] |= (c[i] & 0xff) << (24 - 8 * (i % 4));
		for(int i = 16; i < 80; i++)
			x[i] = Integer.rotateLeft(x[i - 3] ^ x[i - 8] ^ x[i - 14] ^ x[i - 16], 1);
		int[] h = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
		int a = h[0], b = h[1], cc = h[2], d = h[3], e = h[4];
		for(int i = 0; i < 80; i++)
		{
			int f, k;
			if(i < 20)
			{
				f = (b & cc) | (~b & d);
				k = 0x5A827999;
			}
			else if(i < 40)
			{
				f = b ^ cc ^ d;
				k = 0x6ED9EBA1;
			}
			else if(i < 60)
			{
				f = (b & cc) | (b & d) | (cc & d);
				k = 0x8F1BBCDC;
			}
			else
			{
				f = b ^ cc ^ d;
				k = 0xCA62C1D6;
			}
			int t = Integer.rotateLeft(a, 5) + f + e + k + x[i];
			e = d;
			d = cc;
			cc = Integer.rotateLeft(b, 30);
			b = a;
			a = t;
		}
		return new int[] {h[0] + a, h[1] + b, h[2] + cc, h[3] + d, h[4] + e};
	}

	protected byte[] engineGenerateSeed(int numBytes)
	{
		return Entropy.get(numBytes);
	}

	/**
	 * Wipes XKEY and the pending output; the next bytes come from a fresh seed.
	 */
	public synchronized void zeroize()
	{
		if(xkey != null)
			Arrays.fill(xkey, (byte)0);
		xkey = null;
		Arrays.fill(buf, (byte)0);
		bufPos = 20;
	}
}
