package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.provider.crypto.rsa.RSAPSSSignature;
import com.lordara.provider.crypto.spec.RSAPSSParameterSpec;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Verifies one PKCS#7 SignerInfo: the verify-side twin of SigningSigner. A signature that does not
 * match sets the result to false; a missing certificate or a broken structure throws.
 */
public class VerifyingSigner
{
	private SignerInfo signerInfo;
	private X509Certificate certificate;
	private ASN1OID contentType;
	private boolean verifyResult = false;

	public VerifyingSigner(SignerInfo signerInfo)
	{
		this.signerInfo = signerInfo;
	}

	/**
	 * Picks the signer's certificate from certs, or else asks the key manager for it.
	 */
	public void setCertificate(PKCS7KeyManager km, Enumeration certs) throws PKCS7Exception
	{
		certificate = null;
		while (certs != null && certs.hasMoreElements())
		{
			X509Certificate cert = (X509Certificate) certs.nextElement();
			if (PKCS7RSAKey.matches(signerInfo.getIssuerAndSerialNumber(), cert))
			{
				certificate = cert;
				return;
			}
		}
		if (km != null)
			certificate = km.getCertificate(signerInfo.getIssuerAndSerialNumber());
		if (certificate == null)
			throw new PKCS7Exception("no certificate for the signer");
	}

	public void setContentType(ASN1OID oid)
	{
		contentType = oid;
	}

	public AlgorithmID getDigestAlgorithm()
	{
		return signerInfo.getDigestAlgorithm();
	}

	/** Whether the last verification succeeded. */
	public boolean getVerifyResult()
	{
		return verifyResult;
	}

	/**
	 * Verifies a signature made by SigningSigner.sign over the content octets: with authenticated
	 * attributes the messageDigest (and contentType) must match and the signature covers the DER
	 * attributes; without them the signature covers the content (PSS and KCDSA: its digest).
	 */
	public void verify(byte[] content) throws PKCS7Exception
	{
		try
		{
			byte[] digest = MessageDigest.getInstance(getDigestAlgorithm().getAlgName(), "Lordara").digest(content);
			if (signerInfo.hasAuthenticatedAttributes())
			{
				byte[] attrs = signerInfo.getDERAuthAttrs();
				verifyResult = attributesMatch(digest) && checkSignature(attrs, attrs);
			}
			else
				verifyResult = checkSignature(content, digest);
		}
		catch (PKCS7Exception e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new PKCS7Exception(e.toString());
		}
	}

	/** Verifies a signature made by SigningSigner.Simple_sign over the raw content. */
	public void Simple_verify(byte[] content) throws PKCS7Exception
	{
		try
		{
			verifyResult = checkSignature(content, content);
		}
		catch (Exception e)
		{
			throw new PKCS7Exception(e.toString());
		}
	}

	/**
	 * Reverse of SigningSigner.encryptAndSign: decrypts the encrypted digest with the content
	 * encryption key, then with the signer's public key, and compares it with the DigestInfo of
	 * digest or, with attributes, of the digest of the DER attributes.
	 */
	public void decryptAndVerify(byte[] digest, SecretKey cek, AlgorithmID contentEncAlg) throws PKCS7Exception
	{
		try
		{
			Cipher cipher = Cipher.getInstance(contentEncAlg.getAlgName(), "Lordara");
			if (contentEncAlg.getParameter() != null)
				cipher.init(Cipher.DECRYPT_MODE, cek, new IvParameterSpec(new DERDecoder(contentEncAlg.getParameter()).decodeOctetString()));
			else
				cipher.init(Cipher.DECRYPT_MODE, cek);
			byte[] block = cipher.doFinal(signerInfo.getEncryptedDigest());

			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Lordara");
			rsa.init(Cipher.DECRYPT_MODE, certificate.getPublicKey());
			byte[] signed = rsa.doFinal(block);

			byte[] expected;
			if (signerInfo.hasAuthenticatedAttributes())
			{
				if (!attributesMatch(digest))
				{
					verifyResult = false;
					return;
				}
				digest = MessageDigest.getInstance(getDigestAlgorithm().getAlgName(), "Lordara").digest(signerInfo.getDERAuthAttrs());
			}
			expected = SigningSigner.digestInfo(getDigestAlgorithm().getAlgName(), digest);
			verifyResult = MessageDigest.isEqual(signed, expected);
		}
		catch (Exception e)
		{
			throw new PKCS7Exception(e.toString());
		}
	}

	/** The messageDigest attribute equals digest and a contentType attribute, if any, matches. */
	private boolean attributesMatch(byte[] digest) throws PKCS7Exception
	{
		if (!MessageDigest.isEqual(signerInfo.getAttrMessageDigest(), digest))
			return false;
		ASN1OID type = signerInfo.getAttrContentType();
		return type == null || contentType == null || contentType.get() == null || type.equals(contentType);
	}

	/**
	 * KCDSA (DSA-style) keys check "&lt;digest&gt;withKCDSA" over kcdsaOrPssData; RSA keys check
	 * "&lt;digest&gt;withRSA" over data, then RSA-PSS over kcdsaOrPssData.
	 */
	private boolean checkSignature(byte[] data, byte[] kcdsaOrPssData) throws Exception
	{
		String digestName = getDigestAlgorithm().getAlgName();
		PublicKey key = certificate.getPublicKey();
		byte[] sig = signerInfo.getEncryptedDigest();
		if (isKCDSA(key))
			return check(Signature.getInstance(digestName + "withKCDSA", "Lordara"), key, kcdsaOrPssData, sig);
		if (check(Signature.getInstance(digestName + "withRSA", "Lordara"), key, data, sig))
			return true;
		Signature pss = new RSAPSSSignature(digestName);
		pss.setParameter(new RSAPSSParameterSpec(new byte[20]));
		return check(pss, key, kcdsaOrPssData, sig);
	}

	/** KCDSA keys are DSA-style keys; SigningSigner makes no other signature with them. */
	private boolean isKCDSA(PublicKey key)
	{
		String alg = signerInfo.getDigestEncryptionAlgorithm().getAlgName();
		return (alg != null && alg.toUpperCase().contains("DSA")) || key.getAlgorithm().toUpperCase().contains("DSA");
	}

	private static boolean check(Signature s, PublicKey key, byte[] data, byte[] sig) throws Exception
	{
		s.initVerify(key);
		s.update(data);
		try
		{
			return s.verify(sig);
		}
		catch (SignatureException e)
		{
			return false;
		}
	}
}
