package com.lordara.cryptox.spec;

/**
 * Salt and iteration count; the project's copy of javax.crypto.spec.PBEParameterSpec.
 */
public class PBEParameterSpec extends javax.crypto.spec.PBEParameterSpec
{
	/**
	 * @param salt the salt
	 * @param iterationCount the iteration count
	 */
	public PBEParameterSpec(byte[] salt, int iterationCount)
	{
		super(salt, iterationCount);
	}
}
