package com.lordara.cryptox.spec;

import com.lordara.cryptox.SecretKey;

/**
 * A raw secret key; the project's copy of javax.crypto.spec.SecretKeySpec.
 */
public class SecretKeySpec extends javax.crypto.spec.SecretKeySpec implements SecretKey
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param key the key bytes
	 * @param algorithm the key's algorithm
	 */
	public SecretKeySpec(byte[] key, String algorithm)
	{
		super(key, algorithm);
	}
}
