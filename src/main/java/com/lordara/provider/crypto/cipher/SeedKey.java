package com.lordara.provider.crypto.cipher;

import javax.crypto.SecretKey;

/**
 * A raw 16-byte SEED key.
 */
public class SeedKey implements SecretKey
{
	private static final long serialVersionUID = 1L;

	private final byte[] key;

	/**
	 * @param key the 16 key bytes
	 */
	public SeedKey(byte[] key)
	{
		this.key = key.clone();
	}

	public String getAlgorithm()
	{
		return "SEED";
	}

	public String getFormat()
	{
		return "RAW";
	}

	public byte[] getEncoded()
	{
		return key.clone();
	}
}
