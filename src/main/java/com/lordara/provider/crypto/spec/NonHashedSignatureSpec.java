package com.lordara.provider.crypto.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Names the digest whose value a "NonHashedRSASignature" signs as it is.
 */
public class NonHashedSignatureSpec implements AlgorithmParameterSpec
{
	private final String digestName;

	/**
	 * @param digestName digest that computed the signed value, e.g. "SHA256"
	 */
	public NonHashedSignatureSpec(String digestName)
	{
		this.digestName = digestName;
	}

	/** @return the digest name */
	public String getDigestName()
	{
		return digestName;
	}
}
