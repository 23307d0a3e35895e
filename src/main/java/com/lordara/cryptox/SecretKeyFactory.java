package com.lordara.cryptox;

import com.lordara.cryptox.spec.SecretKeySpec;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * The project's copy of javax.crypto.SecretKeyFactory: hands on to a javax.crypto.SecretKeyFactory
 * and returns its keys as cryptox SecretKeys.
 */
public class SecretKeyFactory
{
	private final javax.crypto.SecretKeyFactory factory;

	private SecretKeyFactory(javax.crypto.SecretKeyFactory factory)
	{
		this.factory = factory;
	}

	/**
	 * @param algorithm e.g. "SEED" or "PKCS5"
	 * @return a factory from the first provider that has it
	 */
	public static SecretKeyFactory getInstance(String algorithm) throws NoSuchAlgorithmException
	{
		return new SecretKeyFactory(javax.crypto.SecretKeyFactory.getInstance(algorithm));
	}

	/**
	 * @param algorithm e.g. "SEEDcbc"
	 * @param provider provider name
	 * @return a factory from that provider
	 */
	public static SecretKeyFactory getInstance(String algorithm, String provider)
		throws NoSuchAlgorithmException, NoSuchProviderException
	{
		return new SecretKeyFactory(javax.crypto.SecretKeyFactory.getInstance(algorithm, provider));
	}

	/**
	 * @param keySpec key material
	 * @return the key; one that is not a cryptox SecretKey comes back as a cryptox SecretKeySpec
	 */
	public SecretKey generateSecret(KeySpec keySpec) throws InvalidKeySpecException
	{
		javax.crypto.SecretKey key = factory.generateSecret(keySpec);
		if(key instanceof SecretKey)
			return (SecretKey)key;
		return new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
	}
}
