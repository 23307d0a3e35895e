package com.lordara.provider.crypto.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * RSA-OAEP parameters: the digest and the MGF1 digest (null: the same digest).
 */
public class RSAOAEPParameterSpec implements AlgorithmParameterSpec
{
	private final String digestName;
	private final String mgfDigestName;

	/**
	 * @param digestName OAEP digest, e.g. "SHA1"
	 * @param mgfDigestName MGF1 digest, or null for digestName
	 */
	public RSAOAEPParameterSpec(String digestName, String mgfDigestName)
	{
		this.digestName = digestName;
		this.mgfDigestName = mgfDigestName;
	}

	/** @return the OAEP digest */
	public String getDigestName()
	{
		return digestName;
	}

	/** @return the MGF1 digest */
	public String getMGFDigestName()
	{
		return mgfDigestName != null ? mgfDigestName : digestName;
	}
}
