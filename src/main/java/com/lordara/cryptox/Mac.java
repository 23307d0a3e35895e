package com.lordara.cryptox;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The project's copy of javax.crypto.Mac: hands every call on to a javax.crypto.Mac.
 */
public class Mac
{
	private final javax.crypto.Mac mac;

	private Mac(javax.crypto.Mac mac)
	{
		this.mac = mac;
	}

	/**
	 * @param algorithm e.g. "PBMAC1"
	 * @return a MAC from the first provider that has it
	 */
	public static Mac getInstance(String algorithm) throws NoSuchAlgorithmException
	{
		return new Mac(javax.crypto.Mac.getInstance(algorithm));
	}

	/** Initializes with a key and parameters. */
	public void init(Key key, AlgorithmParameterSpec params)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		mac.init(key, params);
	}

	/** @return the MAC of the input */
	public byte[] doFinal(byte[] input)
	{
		return mac.doFinal(input);
	}
}
