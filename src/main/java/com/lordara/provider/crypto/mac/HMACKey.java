package com.lordara.provider.crypto.mac;

import javax.crypto.SecretKey;

/**
 * A raw HMAC key.
 */
public class HMACKey implements SecretKey
{
	private static final long serialVersionUID = 1L;

	private final byte[] key;

	/**
	 * @param key the key bytes
	 */
	public HMACKey(byte[] key)
	{
		this.key = key.clone();
	}

	public String getAlgorithm()
	{
		return "HMAC";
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
