package com.lordara.provider.crypto.cipher;

import org.bouncycastle.jcajce.provider.symmetric.SEED;

/**
 * SEED in CBC mode (PKCS#5 padding by default), handed on to BouncyCastle. The vendor SEED PBE
 * ciphers extend it.
 */
public class Seedcbc extends SEED.CBC
{
	/**
	 * Creates a SEED-CBC cipher.
	 */
	public Seedcbc()
	{
	}
}
