/*
 * Implements an RSA Cipher that buffers all input and treats it as one block in doFinal.
 * engineInit converts the key through RSAKeys and stores the direction and an optional OAEP spec.
 * Each doFinal builds a fresh BouncyCastle padding over a blinded engine. Encryption uses OAEP
 * when a spec was given and PKCS#1 v1.5 otherwise. Decryption first tries OAEP, with the spec's
 * digests or SHA1, and on any failure decodes the same bytes as PKCS#1 v1.5. Every padding or
 * engine error reaches callers as BadPaddingException.
 */
package com.lordara.provider.crypto.rsa;

import com.lordara.provider.crypto.spec.RSAOAEPParameterSpec;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.jcajce.provider.util.DigestFactory;

/**
 * "RSA/ECB/AutoPadding": decryption tells OAEP data from PKCS#1 v1.5 data (OAEP is tried first,
 * with the digest of an {@link RSAOAEPParameterSpec}, SHA1 without one). Encryption uses OAEP
 * when a spec is given, else PKCS#1 v1.5.
 */
public class RSAAutoPaddingCipher extends CipherSpi
{
	/**
	 * Filled by both update methods, which never produce output; emptied in doFinal and on init.
	 */
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private boolean encrypt;
	private RSAKeyParameters key;
	private RSAOAEPParameterSpec oaep;

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		if(!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE"))
			throw new NoSuchAlgorithmException("Mode " + mode + " not supported");
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		if(!padding.equalsIgnoreCase("AutoPadding"))
			throw new NoSuchPaddingException("Padding " + padding + " not supported");
	}

	protected int engineGetBlockSize()
	{
		// 0 tells the Cipher API this is not a block cipher.
		return 0;
	}

	protected int engineGetOutputSize(int inputLen)
	{
		// Modulus length in bytes, rounded up: a 2048-bit modulus gives (2048 + 7) / 8 = 256. This
		// is the size of an encryption result and an upper bound for a decryption result.
		return key == null ? 0 : (key.getModulus().bitLength() + 7) / 8;
	}

	protected byte[] engineGetIV()
	{
		return null;
	}

	protected AlgorithmParameters engineGetParameters()
	{
		return null;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		try
		{
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		}
		catch(InvalidAlgorithmParameterException e)
		{
			// With null params the spec check cannot fail, so this catch only maps the declared
			// exception type.
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
		SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if(params != null && !(params instanceof RSAOAEPParameterSpec))
			throw new InvalidAlgorithmParameterException("RSAOAEPParameterSpec needed");
		// Wrap and unwrap modes are rejected.
		if(opmode != javax.crypto.Cipher.ENCRYPT_MODE && opmode != javax.crypto.Cipher.DECRYPT_MODE)
			throw new InvalidKeyException("Only encryption and decryption are supported");
		// Converted first, so an unusable key throws before the direction or spec are changed.
		this.key = RSAKeys.toParameters(key);
		this.encrypt = opmode == javax.crypto.Cipher.ENCRYPT_MODE;
		// Null means no spec: PKCS#1 v1.5 for encryption, and SHA1 OAEP tried first for
		// decryption.
		this.oaep = (RSAOAEPParameterSpec)params;
		data.reset();
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
		SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Only null is accepted here; a spec must come through the AlgorithmParameterSpec
		// overload.
		if(params != null)
			throw new InvalidAlgorithmParameterException("RSAOAEPParameterSpec needed");
		engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		data.write(input, inputOffset, inputLen);
		// An empty array rather than null, since all output is held back until doFinal.
		return new byte[0];
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
		int outputOffset)
	{
		data.write(input, inputOffset, inputLen);
		return 0;
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
		throws BadPaddingException
	{
		// Input is null when doFinal is called without trailing data.
		if(input != null)
			data.write(input, inputOffset, inputLen);
		byte[] in = data.toByteArray();
		// Cleared before processing, so a failed doFinal leaves nothing behind for the next call.
		data.reset();
		if(encrypt)
			return process(oaep != null ? oaepCipher() : new PKCS1Encoding(new RSABlindedEngine()),
				in);
		try
		{
			// Any OAEP failure, including an unknown digest name, falls through to PKCS#1 v1.5;
			// only that second failure reaches the caller.
			return process(oaepCipher(), in);
		}
		catch(BadPaddingException e)
		{
			return process(new PKCS1Encoding(new RSABlindedEngine()), in);
		}
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
		int outputOffset) throws ShortBufferException, BadPaddingException
	{
		byte[] out = engineDoFinal(input, inputOffset, inputLen);
		// This runs after the result is computed, when the buffered input has already been
		// cleared.
		if(output.length - outputOffset < out.length)
			throw new ShortBufferException("Output buffer too short");
		System.arraycopy(out, 0, output, outputOffset, out.length);
		return out.length;
	}

	private AsymmetricBlockCipher oaepCipher() throws BadPaddingException
	{
		// Without a spec both digests are SHA1; with one, getMGFDigestName falls back to the OAEP
		// digest when no MGF1 digest was given.
		String digestName = oaep != null ? oaep.getDigestName() : "SHA1";
		String mgfName = oaep != null ? oaep.getMGFDigestName() : "SHA1";
		Digest digest = DigestFactory.getDigest(digestName);
		Digest mgfDigest = DigestFactory.getDigest(mgfName);
		if(digest == null || mgfDigest == null)
			throw new BadPaddingException("Unknown OAEP digest " + digestName + "/" + mgfName);
		// Null encoding parameters mean an empty OAEP label.
		return new OAEPEncoding(new RSABlindedEngine(), digest, mgfDigest, null);
	}

	private byte[] process(AsymmetricBlockCipher cipher, byte[] in) throws BadPaddingException
	{
		try
		{
			// Each padding object is new, so it is initialised here with the stored key and
			// direction.
			cipher.init(encrypt, key);
			return cipher.processBlock(in, 0, in.length);
		}
		catch(InvalidCipherTextException | RuntimeException e)
		{
			// RuntimeException is caught too, for example when the input is too long for the
			// modulus; only the message is carried over.
			throw new BadPaddingException(e.getMessage());
		}
	}
}
