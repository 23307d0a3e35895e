/*
 * Encodes and decodes a SEQUENCE made of a version integer and an EncryptedContentInfo. It drives
 * the inherited plainContent, status and encryptedContentInfo fields. encrypt takes the plain
 * content from getPlainContent, skips its outer tag and length bytes, encrypts the rest and marks
 * the status as encrypted; decrypt stores the rewrapped plaintext and marks the status as plain.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;

import javax.crypto.SecretKey;

public class EncryptedData extends PKCS7EncryptedType
{
	//////////////////////////////////////////////////////////////////////
	//   ASN.1 Module Definition 
	//////////////////////////////////////////////////////////////////////
	/** 
	 * version,
	 * encryptedContentInfo EncryptedContentInfo
	 */
	private int version;

	/**
	 * Starts at version 0 with an empty EncryptedContentInfo, which decode or encrypt then fills
	 * in.
	 */
	public EncryptedData()
	{
		super();
		
		version = 0;
		encryptedContentInfo = new EncryptedContentInfo();
	}

	//**********************
	//***** ASN1.Type 
	//*****
	public void encode(ASN1Encoder encoder) throws ASN1Exception
	{
		int seq = encoder.encodeSequence(true);
		encoder.encodeInteger(version);
		encryptedContentInfo.encode(encoder);

		encoder.endOf(seq);
	}

	public void decode(ASN1Decoder decoder) throws ASN1Exception
	{
		int seq = decoder.decodeSequence();
		// The version is read as an int and written back unchanged by encode.
		version = decoder.decodeIntegerAsInt();
		encryptedContentInfo.decode(decoder);

		decoder.endOf(seq);
	}

	// tag 바이트와 길이 바이트들을 합한 헤더 길이
	private int getHeaderLength(byte data[])
	{
		// Counts one tag byte and one length byte. Examples: 0x80 (indefinite) gives 2, 0x82 gives
		// 2 + 2 = 4, and 0x05 (short form) gives 2. For indefinite length, the trailing 00 00
		// stays inside the encrypted range.
		int headerLength = 2;

		if (data[1] == (byte) 0x80)
		{}
		else if ((data[1] & 0x80) != 0)
		{
			headerLength += (data[1] & 0x7f);
		}

		return headerLength;
	}

	public void encrypt(AlgorithmID encAlg, SecretKey key) throws PKCS7Exception
	{
		// Set first, because EncryptedContentInfo builds the cipher from this identifier.
		encryptedContentInfo.setContentEncryptionAlgorithm(encAlg);

		try
		{
			byte[] bContent = getPlainContent();

			int headerLength = getHeaderLength(bContent);

			encryptedContentInfo.encrypt(key, bContent, headerLength,
					bContent.length - headerLength);

			// Reached only when encryption returned normally; on any exception the status keeps
			// its previous value.
			status = STAT_ENCRYPTED_CONTENT;
		}
		catch (PKCS7Exception pe)
		{ throw pe; }
		catch (Exception e)
		{ throw new PKCS7Exception(e.toString()); }
	}

	/**
	 * Like the key variant, this encrypts the plain content without its outer header.
	 */
	public void encrypt(AlgorithmID encAlg, Cipher cipher) throws PKCS7Exception
	{
		// The cipher must already be initialised; encAlg is only recorded for encoding and plays
		// no part in setting up the cipher.
		encryptedContentInfo.setContentEncryptionAlgorithm(encAlg);

		try
		{
			byte[] bContent = getPlainContent();
			int headerLength = getHeaderLength(bContent);
			encryptedContentInfo.encrypt(cipher, bContent, headerLength, bContent.length - headerLength);
			status = STAT_ENCRYPTED_CONTENT;
		}
		catch (PKCS7Exception pe)
		{ throw pe; }
		catch (Exception e)
		{ throw new PKCS7Exception(e.toString()); }
	}

	public void decrypt(SecretKey key) throws PKCS7Exception
	{
		try
		{
			// Receives the Data encoding or the SEQUENCE-wrapped bytes built by
			// EncryptedContentInfo.decrypt, not the raw plaintext.
			plainContent = encryptedContentInfo.decrypt(key);
			status = STAT_PLAIN_CONTENT;
		}
		catch (PKCS7Exception pe)
		{ throw pe; }
		catch (Exception e)
		{ throw new PKCS7Exception(e.toString()); }
	}

	public void decrypt(Cipher cipher) throws PKCS7Exception
	{
		try
		{
			plainContent = encryptedContentInfo.decrypt(cipher);
			status = STAT_PLAIN_CONTENT;
		}
		catch (PKCS7Exception pe)
		{ throw pe; }
		catch (Exception e)
		{ throw new PKCS7Exception(e.toString()); }
	}

	public AlgorithmID getContentEncryptionAlgorithm()
	{
		return encryptedContentInfo.getContentEncryptionAlgorithm();
	}

	/**
	 * A fixed OID, the same for every instance.
	 */
	public ASN1OID getType()
	{
		return PKCS7Factory.encryptedData;
	}
}
