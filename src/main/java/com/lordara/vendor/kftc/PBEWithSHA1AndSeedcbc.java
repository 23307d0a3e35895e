package com.lordara.vendor.kftc;

import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.provider.AutoJCE;
import com.lordara.provider.crypto.cipher.SeedKey;
import com.lordara.provider.crypto.cipher.Seedcbc;
import com.lordara.provider.pkcs.pkcs5.PBEKey;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.NoSuchPaddingException;

/**
 * Seed CBC Algorithm with PBKDF
 */
public class PBEWithSHA1AndSeedcbc extends Seedcbc
{
	/**
	 * Constructor
	 * @throws NoSuchAlgorithmException if no appropriate algorithm is found
	 * @throws NoSuchPaddingException if not found padding algorithm
	 * @throws NoSuchProviderException if not found provider
	 */
	public PBEWithSHA1AndSeedcbc() throws NoSuchAlgorithmException, 
		NoSuchPaddingException, NoSuchProviderException
	{
	}

	/**
	 * Generate Cipher Object
	 * @param opmode Cipher operation mode
	 * @param key A PBE Password
	 * @param param PBEParameterSpec datas
	 * @param random Random Number Generator
	 * @throws InvalidKeyException When <code>key</code> is not password
	 * @throws InvalidAlgorithmParameterException When <code>param</code> is 
	 *	not Parameter algorithm
	 */
	public void engineInit(int opmode, Key key, AlgorithmParameterSpec param,
		SecureRandom random) throws InvalidKeyException, 
		InvalidAlgorithmParameterException
	{
		if(param == null)
		{
			throw new InvalidAlgorithmParameterException("param is Null");
		}
		
		byte[] derivedKey = new byte[16]; // Seed Key
		byte[] ivBytes = new byte[16]; // IV

		PBEParameterSpec pbeParam = (PBEParameterSpec)AutoJCE.toJCEX(param);
		try
		{
			PBKDF pbkdf = new PBKDF((PBEKey)key, pbeParam, 
				MessageDigest.getInstance("SHA1"), 32, 16);
			byte[] tmpKey = pbkdf.process();
			System.arraycopy(tmpKey, 0, derivedKey, 0, 16);
			System.arraycopy(tmpKey, 16, ivBytes, 0, 16);
			for(int i = 0;i < tmpKey.length;i++)
				tmpKey[i] = 0;
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new InvalidAlgorithmParameterException("No SHA1");
		}

		try
		{
			this.engineSetPadding("PKCS5Padding");
		}
		catch(NoSuchPaddingException e)
		{
			throw new InvalidAlgorithmParameterException(
				"PKCS5Padding needed");
		}

		super.engineInit(opmode, new SeedKey(derivedKey),
			new IvParameterSpec(ivBytes), random);
	}

	public void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException
	{
		throw new InvalidKeyException("PBEParameterSpec is needed");
	}

	public void engineInit(int opmode, Key key, AlgorithmParameters param,
		SecureRandom random) throws InvalidKeyException, 
		InvalidAlgorithmParameterException
	{
		throw new InvalidAlgorithmParameterException
			("PBEParameterSpec is needed");
	}
}
