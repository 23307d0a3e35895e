package com.lordara.provider.crypto.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * RSA-PSS parameters: the salt itself, so that a signature is repeatable.
 */
public class RSAPSSParameterSpec implements AlgorithmParameterSpec
{
	private final byte[] salt;

	/**
	 * @param salt the PSS salt
	 */
	public RSAPSSParameterSpec(byte[] salt)
	{
		this.salt = salt.clone();
	}

	/** @return a copy of the salt */
	public byte[] getSalt()
	{
		return salt.clone();
	}
}
