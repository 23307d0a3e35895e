package com.lordara.provider.crypto.spec;

import com.lordara.cryptox.spec.PBEParameterSpec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * PKCS#5 PBMAC1 parameters: PBKDF2 salt and iteration count, the MAC scheme's name, the key
 * length in bytes and the PBKDF2 pseudo-random function (null for HMAC-SHA1).
 */
public class PBMAC1ParameterSpec implements AlgorithmParameterSpec
{
	private final PBEParameterSpec pbeParameterSpec;
	private final String macAlgName;
	private final int keyLength;
	private final String prf;

	/**
	 * @param pbeParameterSpec PBKDF2 salt and iteration count
	 * @param macAlgName MAC scheme, e.g. "HMACwithSHA1"
	 * @param keyLength key length in bytes
	 * @param prf PBKDF2 pseudo-random function name, or null for the default
	 */
	public PBMAC1ParameterSpec(PBEParameterSpec pbeParameterSpec, String macAlgName,
		int keyLength, String prf)
	{
		this.pbeParameterSpec = pbeParameterSpec;
		this.macAlgName = macAlgName;
		this.keyLength = keyLength;
		this.prf = prf;
	}

	/** @return PBKDF2 salt and iteration count */
	public PBEParameterSpec getPBEParameterSpec()
	{
		return pbeParameterSpec;
	}

	/** @return the MAC scheme's name */
	public String getMacAlgName()
	{
		return macAlgName;
	}

	/** @return the key length in bytes */
	public int getKeyLength()
	{
		return keyLength;
	}

	/** @return the PBKDF2 pseudo-random function name, or null */
	public String getPrf()
	{
		return prf;
	}
}
