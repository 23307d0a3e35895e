package com.lordara.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Turns javax.crypto parameter specs into their com.lordara.cryptox counterparts.
 */
public class AutoJCE
{
	private AutoJCE()
	{
	}

	/**
	 * @param spec a javax.crypto or cryptox spec
	 * @return the cryptox counterpart of a javax PBEParameterSpec or IvParameterSpec; any other
	 *	spec (a cryptox one included) as it is
	 */
	public static Object toJCEX(AlgorithmParameterSpec spec)
	{
		if(spec instanceof javax.crypto.spec.PBEParameterSpec
			&& !(spec instanceof com.lordara.cryptox.spec.PBEParameterSpec))
		{
			javax.crypto.spec.PBEParameterSpec pbe = (javax.crypto.spec.PBEParameterSpec)spec;
			return new com.lordara.cryptox.spec.PBEParameterSpec(pbe.getSalt(),
				pbe.getIterationCount());
		}
		if(spec instanceof javax.crypto.spec.IvParameterSpec
			&& !(spec instanceof com.lordara.cryptox.spec.IvParameterSpec))
		{
			return new com.lordara.cryptox.spec.IvParameterSpec(
				((javax.crypto.spec.IvParameterSpec)spec).getIV());
		}
		return spec;
	}
}
