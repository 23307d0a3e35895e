package com.lordara.cryptox;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The project's copy of javax.crypto.Cipher: hands every call on to a javax.crypto.Cipher.
 */
public class Cipher
{
	/** Encryption mode. */
	public static final int ENCRYPT_MODE = javax.crypto.Cipher.ENCRYPT_MODE;
	/** Decryption mode. */
	public static final int DECRYPT_MODE = javax.crypto.Cipher.DECRYPT_MODE;

	private final javax.crypto.Cipher cipher;

	private Cipher(javax.crypto.Cipher cipher)
	{
		this.cipher = cipher;
	}

	/**
	 * @param transformation e.g. "SEEDcbc" or "RSA/ECB/PKCS1Padding"
	 * @return a cipher from the first provider that has it
	 */
	public static Cipher getInstance(String transformation)
		throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		return new Cipher(javax.crypto.Cipher.getInstance(transformation));
	}

	/**
	 * @param transformation e.g. "SEEDcbc" or "RSA/ECB/PKCS1Padding"
	 * @param provider provider name
	 * @return a cipher from that provider
	 */
	public static Cipher getInstance(String transformation, String provider)
		throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
	{
		return new Cipher(javax.crypto.Cipher.getInstance(transformation, provider));
	}

	/** Initializes with a key. */
	public void init(int opmode, Key key) throws InvalidKeyException
	{
		cipher.init(opmode, key);
	}

	/** Initializes with a key and parameters. */
	public void init(int opmode, Key key, AlgorithmParameterSpec params)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		cipher.init(opmode, key, params);
	}

	/** Initializes with a key and parameters. */
	public void init(int opmode, Key key, AlgorithmParameters params)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		cipher.init(opmode, key, params);
	}

	/** @return the encrypted or decrypted input */
	public byte[] doFinal(byte[] input) throws IllegalBlockSizeException, BadPaddingException
	{
		return cipher.doFinal(input);
	}

	/** @return the encrypted or decrypted part of the input */
	public byte[] doFinal(byte[] input, int offset, int len)
		throws IllegalBlockSizeException, BadPaddingException
	{
		return cipher.doFinal(input, offset, len);
	}

	/** @return the IV, or null */
	public byte[] getIV()
	{
		return cipher.getIV();
	}
}
