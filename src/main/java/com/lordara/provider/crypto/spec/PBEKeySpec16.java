package com.lordara.provider.crypto.spec;

import javax.crypto.spec.PBEKeySpec;

/**
 * A password whose bytes are the PKCS#12 BMPString (UTF-16BE with two closing zero bytes).
 */
public class PBEKeySpec16 extends PBEKeySpec
{
	/**
	 * @param password the password
	 */
	public PBEKeySpec16(char[] password)
	{
		super(password);
	}
}
