/*
 * Signs and verifies with RSA PKCS#1 v1.5 where the bytes fed through update are already a digest.
 * They are buffered, wrapped in a DER DigestInfo under the OID of the digest named by a
 * NonHashedSignatureSpec, and passed to a PKCS1Encoding over a blinded RSA engine. Either init
 * picks the direction and empties the buffer. The spec must have been set before sign or verify,
 * or digestInfo throws. Once the digest name resolves, digestInfo empties the buffer, so the
 * object can go on to the next value under the same key.
 */
package com.lordara.provider.crypto.rsa;

import com.lordara.provider.crypto.spec.NonHashedSignatureSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.jcajce.provider.util.DigestFactory;

/**
 * "NonHashedRSASignature": RSA PKCS#1 v1.5 over a digest that the caller computed. The digest's
 * name comes from a {@link NonHashedSignatureSpec}; the input is wrapped in a DigestInfo and
 * signed as it is.
 */
public class NonHashedRSASignature extends SignatureSpi
{
	/**
	 * Holds the caller's digest bytes between init and sign or verify; their length is not checked
	 * against the named digest's size.
	 */
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	/**
	 * Rebuilt on every init: encryption direction with the private key for signing, decryption
	 * direction with the public key for verifying.
	 */
	private AsymmetricBlockCipher rsa;
	private String digestName;

	protected void engineSetParameter(AlgorithmParameterSpec params)
		throws InvalidAlgorithmParameterException
	{
		if(!(params instanceof NonHashedSignatureSpec))
			throw new InvalidAlgorithmParameterException("NonHashedSignatureSpec needed");
		// The spec may come before or after init, since only digestInfo reads the name.
		digestName = ((NonHashedSignatureSpec)params).getDigestName();
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		// With a private key in encryption mode, PKCS1Encoding pads with block type 1, the
		// signature padding.
		rsa = new PKCS1Encoding(new RSABlindedEngine());
		rsa.init(true, RSAKeys.toParameters(privateKey));
		// Drops bytes buffered under a previous key or direction.
		data.reset();
	}

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		rsa = new PKCS1Encoding(new RSABlindedEngine());
		rsa.init(false, RSAKeys.toParameters(publicKey));
		data.reset();
	}

	protected void engineUpdate(byte b)
	{
		data.write(b);
	}

	protected void engineUpdate(byte[] b, int off, int len)
	{
		data.write(b, off, len);
	}

	protected byte[] engineSign() throws SignatureException
	{
		byte[] digestInfo = digestInfo();
		try
		{
			return rsa.processBlock(digestInfo, 0, digestInfo.length);
		}
		catch(InvalidCipherTextException e)
		{
			throw new SignatureException(e.getMessage(), e);
		}
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		byte[] expected = digestInfo();
		try
		{
			// Public-key decryption strips the padding and yields the signed DigestInfo; comparing
			// whole DER encodings checks the OID as well as the digest, and MessageDigest.isEqual
			// does not stop at the first differing byte.
			return MessageDigest.isEqual(expected, rsa.processBlock(sigBytes, 0, sigBytes.length));
		}
		catch(InvalidCipherTextException e)
		{
			// Bad padding makes verification return false instead of throwing.
			return false;
		}
	}

	private byte[] digestInfo() throws SignatureException
	{
		if(digestName == null)
			throw new SignatureException("NonHashedSignatureSpec needed");
		// DigestFactory.getOID maps a name such as "SHA256" to its OID and returns null for names
		// it does not know.
		ASN1ObjectIdentifier oid = DigestFactory.getOID(digestName);
		if(oid == null)
			throw new SignatureException("Unknown digest " + digestName);
		byte[] digest = data.toByteArray();
		// Cleared before encoding, so the next value starts empty even if encoding then fails.
		data.reset();
		try
		{
			// The AlgorithmIdentifier carries NULL parameters; for a 32-byte SHA256 value the DER
			// result is 19 bytes of prefix plus 32, i.e. 51 bytes.
			return new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), digest)
				.getEncoded(ASN1Encoding.DER);
		}
		catch(IOException e)
		{
			throw new SignatureException(e.getMessage(), e);
		}
	}

	@Deprecated
	protected void engineSetParameter(String param, Object value)
	{
		// String-keyed parameters are never accepted; only the spec route exists.
		throw new InvalidParameterException("Use NonHashedSignatureSpec");
	}

	@Deprecated
	protected Object engineGetParameter(String param)
	{
		throw new InvalidParameterException("No parameters");
	}
}
