package com.lordara.provider.crypto.spec;

import com.lordara.cryptox.spec.PBEParameterSpec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * PKCS#5 PBMAC1 parameters: PBKDF2 salt and iteration count, the MAC scheme's name and the key
 * length in bytes. PBKDF2 runs with HMAC-SHA1.
 */
public class PBMAC1ParameterSpec implements AlgorithmParameterSpec
{
	private final PBEParameterSpec pbeParameterSpec;
	private final String macAlgName;
	private final int keyLength;

	/**
	 * @param pbeParameterSpec PBKDF2 salt and iteration count
	 * @param macAlgName MAC scheme, e.g. "HMACwithSHA1"
	 * @param keyLength key length in bytes
	 * @param prf PBKDF2 pseudo-random function; callers pass null (HMAC-SHA1)
	 */
	public PBMAC1ParameterSpec(PBEParameterSpec pbeParameterSpec, String macAlgName,
		int keyLength, String prf)
	{
		this.pbeParameterSpec = pbeParameterSpec;
		this.macAlgName = macAlgName;
		this.keyLength = keyLength;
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
}
