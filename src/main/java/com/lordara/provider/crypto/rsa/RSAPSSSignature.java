/*
 * A Signature that feeds data straight into a BouncyCastle PSSSigner over a blinded RSA engine,
 * with the named digest used both for hashing and in MGF1. The constructor validates the digest
 * name once. engineSetParameter may store a fixed salt, which takes effect at the next init
 * because the signer is built there. Without a salt, the signer uses a random one of digest
 * length.
 */
package com.lordara.provider.crypto.rsa;

import com.lordara.provider.crypto.spec.RSAPSSParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.jcajce.provider.util.DigestFactory;

/**
 * RSA-PSS with MGF1 over the given digest. With an {@link RSAPSSParameterSpec} the salt is the
 * one given, so a signature is repeatable; without it a random salt of the digest's length is
 * used.
 */
public class RSAPSSSignature extends Signature
{
	private final String digestName;
	private byte[] salt;
	private PSSSigner signer;

	/**
	 * @param digestName the digest, e.g. "SHA256"
	 * @throws IllegalArgumentException for an unknown digest
	 */
	public RSAPSSSignature(String digestName)
	{
		// Registers the algorithm name, for example "SHA256withRSAandMGF1".
		super(digestName + "withRSAandMGF1");
		// Validated here so newSigner can use getDigest's result without a null check.
		if(DigestFactory.getDigest(digestName) == null)
			throw new IllegalArgumentException("Unknown digest " + digestName);
		this.digestName = digestName;
	}

	protected void engineSetParameter(AlgorithmParameterSpec params)
		throws InvalidAlgorithmParameterException
	{
		if(!(params instanceof RSAPSSParameterSpec))
			throw new InvalidAlgorithmParameterException("RSAPSSParameterSpec needed");
		// getSalt hands back a copy; a salt set after init does not reach the current signer.
		salt = ((RSAPSSParameterSpec)params).getSalt();
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		signer = newSigner();
		signer.init(true, RSAKeys.toParameters(privateKey));
	}

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		signer = newSigner();
		signer.init(false, RSAKeys.toParameters(publicKey));
	}

	private PSSSigner newSigner()
	{
		Digest digest = DigestFactory.getDigest(digestName);
		// A fixed salt sets the salt length to salt.length, so the same key, data and salt give
		// the same signature; verification also expects that salt length.
		if(salt != null)
			return new PSSSigner(new RSABlindedEngine(), digest, salt);
		// A random salt as long as the digest, e.g. 32 bytes for SHA256.
		return new PSSSigner(new RSABlindedEngine(), digest, digest.getDigestSize());
	}

	protected void engineUpdate(byte b)
	{
		signer.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len)
	{
		signer.update(b, off, len);
	}

	protected byte[] engineSign() throws SignatureException
	{
		try
		{
			return signer.generateSignature();
		}
		catch(CryptoException e)
		{
			throw new SignatureException(e.getMessage(), e);
		}
	}

	protected boolean engineVerify(byte[] sigBytes)
	{
		// A mismatched signature gives false rather than an exception.
		return signer.verifySignature(sigBytes);
	}

	@Deprecated
	protected void engineSetParameter(String param, Object value)
	{
		throw new InvalidParameterException("Use RSAPSSParameterSpec");
	}

	@Deprecated
	protected Object engineGetParameter(String param)
	{
		throw new InvalidParameterException("No parameters");
	}
}
