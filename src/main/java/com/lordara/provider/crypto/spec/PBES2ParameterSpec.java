package com.lordara.provider.crypto.spec;

import com.lordara.cryptox.spec.PBEParameterSpec;

import java.security.AlgorithmParameters;
import java.security.spec.AlgorithmParameterSpec;

/**
 * PKCS#5 PBES2 parameters: PBKDF2 salt and iteration count, the encryption scheme's name, its
 * key length in bytes and its parameters (IV).
 */
public class PBES2ParameterSpec implements AlgorithmParameterSpec
{
	private final PBEParameterSpec pbeParameterSpec;
	private final String encAlgName;
	private final int keyLength;
	private final AlgorithmParameters encParams;

	/**
	 * @param pbeParameterSpec PBKDF2 salt and iteration count
	 * @param encAlgName encryption scheme, e.g. "seedCBC"
	 * @param keyLength key length in bytes
	 * @param encParams parameters of the encryption scheme
	 */
	public PBES2ParameterSpec(PBEParameterSpec pbeParameterSpec, String encAlgName,
		int keyLength, AlgorithmParameters encParams)
	{
		this.pbeParameterSpec = pbeParameterSpec;
		this.encAlgName = encAlgName;
		this.keyLength = keyLength;
		this.encParams = encParams;
	}

	/** @return PBKDF2 salt and iteration count */
	public PBEParameterSpec getPBEParameterSpec()
	{
		return pbeParameterSpec;
	}

	/** @return the encryption scheme's name */
	public String getEncAlgName()
	{
		return encAlgName;
	}

	/** @return the key length in bytes */
	public int getKeyLength()
	{
		return keyLength;
	}

	/** @return the encryption scheme's parameters */
	public AlgorithmParameters getEncParams()
	{
		return encParams;
	}
}
