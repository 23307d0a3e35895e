package com.lordara.cryptox.spec;

/**
 * An initialization vector; the project's copy of javax.crypto.spec.IvParameterSpec.
 */
public class IvParameterSpec extends javax.crypto.spec.IvParameterSpec
{
	/**
	 * @param iv the IV bytes
	 */
	public IvParameterSpec(byte[] iv)
	{
		super(iv);
	}
}
