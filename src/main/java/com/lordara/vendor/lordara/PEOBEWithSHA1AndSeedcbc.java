package com.lordara.vendor.lordara;

import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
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
public class PEOBEWithSHA1AndSeedcbc extends Seedcbc
{
	/**
	 * Constructor
	 * @throws NoSuchAlgorithmException if no appropriate algorithm is found
	 * @throws NoSuchPaddingException if not found padding algorithm
	 * @throws NoSuchProviderException if not found provider
	 */
	public PEOBEWithSHA1AndSeedcbc() throws NoSuchAlgorithmException,
		NoSuchPaddingException, NoSuchProviderException
	{
	}

	/**
	 * Generate Cipher Object
	 * @param opmode Cipher operation mode
	 * @param key A PBE Password
	 * @param param PBEParameterSpec datas
	 * @param sr Random Number Generator
	 * @throws InvalidKeyException When <code>key</code> is not password
	 * @throws InvalidAlgorithmParameterException When <code>param</code> is not
	 *	Parameter algorithm
	 */
	public void engineInit(int opmode, Key key, AlgorithmParameterSpec param,
		SecureRandom sr) throws InvalidKeyException,
		InvalidAlgorithmParameterException
	{
		byte[] derivedKey = new byte[16]; // Seed Key
		byte[] ivBytes= "0123456789012345".getBytes(); 

		try
		{
			System.out.println(param.toString());
			PBKDF pbkdf = new PBKDF((PBEKey)key,(PBEParameterSpec)param,
				MessageDigest.getInstance("SHA1"),16);
			byte[] tmpKey = pbkdf.process();
			System.arraycopy(tmpKey, 0, derivedKey, 0, 16);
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
			new IvParameterSpec(ivBytes), sr);
	}

	public void engineInit(int opmode, Key key, SecureRandom sr)
		throws InvalidKeyException
	{
		throw new InvalidKeyException("PEOBEParameterSpec is needed");
	}

	public void engineInit(int opmode, Key key, AlgorithmParameters param,
		SecureRandom sr) throws InvalidKeyException,
		InvalidAlgorithmParameterException
	{
		throw new
			InvalidAlgorithmParameterException("PEOBEParameterSpec is needed");
	}
}
