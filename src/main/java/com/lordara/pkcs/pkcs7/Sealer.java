package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;
import com.lordara.provider.crypto.spec.RSAOAEPParameterSpec;

import java.security.cert.X509Certificate;

/**
 * One recipient of enveloped data: encrypts the content encryption key with the recipient
 * certificate's public key into a RecipientInfo.
 */
public class Sealer
{
	private AlgorithmID keyEncryptionAlgorithm = new AlgorithmID("RSA", null);
	private X509Certificate certificate;
	private RecipientInfo recipientInfo;

	public Sealer()
	{
	}

	public void setKeyEncryptionAlgorithm(AlgorithmID algorithm)
	{
		keyEncryptionAlgorithm = algorithm;
	}

	public void setCertificate(X509Certificate cert)
	{
		certificate = cert;
	}

	/** Encrypts the key with PKCS#1 v1.5 padding. */
	public void encryptKey(byte[] key) throws PKCS7Exception
	{
		encryptKey(key, "/ECB/PKCS1Padding");
	}

	/** Encrypts the key with the cipher named by the key encryption algorithm plus keySuffix (may be null). */
	public void encryptKey(byte[] key, String keySuffix) throws PKCS7Exception
	{
		try
		{
			Cipher cipher = Cipher.getInstance(keyEncryptionAlgorithm.getAlgName() + ((keySuffix != null) ? keySuffix : ""), "Lordara");
			cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
			setRecipientInfo(cipher.doFinal(key));
		}
		catch (Exception e)
		{
			throw new PKCS7Exception(e.toString());
		}
	}

	/** Encrypts the key with OAEP ("AutoPadding" with an OAEP spec); a null digest name means PKCS#1 v1.5 padding. */
	public void encryptKey(byte[] key, String oaepDigestName, String oaepMGFDigestName) throws PKCS7Exception
	{
		if (oaepDigestName == null)
		{
			encryptKey(key);
			return;
		}
		try
		{
			Cipher cipher = Cipher.getInstance(keyEncryptionAlgorithm.getAlgName() + "/ECB/AutoPadding", "Lordara");
			cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey(), new RSAOAEPParameterSpec(oaepDigestName, oaepMGFDigestName));
			setRecipientInfo(cipher.doFinal(key));
		}
		catch (Exception e)
		{
			throw new PKCS7Exception(e.toString());
		}
	}

	private void setRecipientInfo(byte[] encryptedKey)
	{
		recipientInfo = new RecipientInfo();
		recipientInfo.setIssuerAndSerialNumber(certificate);
		recipientInfo.setKeyEncryptionAlgorithm(keyEncryptionAlgorithm);
		recipientInfo.setEncryptedKey(encryptedKey);
	}

	public RecipientInfo getRecipientInfo()
	{
		return recipientInfo;
	}
}
