package com.lordara.cryptox.spec;

/**
 * A password; the project's copy of javax.crypto.spec.PBEKeySpec.
 */
public class PBEKeySpec extends javax.crypto.spec.PBEKeySpec
{
	/**
	 * @param password the password
	 */
	public PBEKeySpec(char[] password)
	{
		super(password);
	}
}
