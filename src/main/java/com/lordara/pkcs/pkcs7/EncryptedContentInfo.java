/*
 * Holds the content type, content encryption algorithm identifier and ciphertext of an
 * EncryptedContentInfo, and reads and writes them as an ASN.1 SEQUENCE through encode and decode.
 * Each key-based encrypt or decrypt overload builds a cipher from the algorithm identifier's name
 * and hands it to the Cipher overload, which does the actual doFinal. Decryption does not return
 * the bare plaintext: data-typed content comes back re-encoded as a Data structure, and any other
 * type comes back wrapped in an indefinite-length SEQUENCE. The algorithm identifier must be set
 * before any key-based call.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.BEREncoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.pki.util.Hex;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;

import javax.crypto.SecretKey;

public class EncryptedContentInfo implements ASN1Type
{
	/**
	 * Static, so it is shared by all instances; when true, plaintext and ciphertext are printed to
	 * standard output.
	 */
	public static boolean debug = false;

	private ASN1OID contentType;
	private AlgorithmID contentEncryptionAlgorithm;
	private byte[] encryptedContent;

	/**
	 * encryptedContent stays null until encrypt, decode or setEncryptedContent sets it, and encode
	 * leaves out the [0] field while it is null.
	 */
	public EncryptedContentInfo()
	{
		contentType = new ASN1OID();
		contentEncryptionAlgorithm = new AlgorithmID();
		encryptedContent = null;
	}

	/**
	 * A null content array throws before any cipher is built, since its length is read here.
	 */
	public void encrypt(SecretKey key, byte content[]) throws PKCS7Exception
	{
		encrypt(key, content, 0, content.length);
	}

	/**
	 * The caller's IV is used, but the algorithm identifier is not updated with it, so encode
	 * writes only whatever parameters the identifier already had.
	 */
	public void encrypt(SecretKey key, IvParameterSpec ivSpec, byte content[]) throws PKCS7Exception
	{
		Cipher cipher = null;

		try
		{
			cipher = Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
			cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

			encrypt(cipher, content, 0, content.length);
		}
		catch (Exception e)
		{ throw new PKCS7Exception(e.toString()); }
	}

	public void encrypt(SecretKey key, byte content[], int offset, int len) throws PKCS7Exception
	{
		Cipher cipher = null;

		try
		{
			// Stored parameters, from decode or an earlier encrypt, are turned into
			// AlgorithmParameters, so the same IV is used again.
			if (contentEncryptionAlgorithm.hasParameter())
			{
				AlgorithmParameters ap =
						AlgorithmParameters.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
				ap.init(contentEncryptionAlgorithm.getParameter());
				cipher = Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
				cipher.init(Cipher.ENCRYPT_MODE, key, ap);
			}
			else
			{
				cipher = Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
				cipher.init(Cipher.ENCRYPT_MODE, key);
				// The cipher's random IV goes into a copy of the identifier as an OCTET STRING.
				if (cipher.getIV() != null)
				{
					DEREncoder iv = new DEREncoder();
					iv.encodeOctetString(cipher.getIV());
					// Cloning first means the instance handed to setContentEncryptionAlgorithm
					// does not get the new parameter.
					contentEncryptionAlgorithm = (AlgorithmID) contentEncryptionAlgorithm.clone();
					contentEncryptionAlgorithm.setParameter(iv.toByteArray());
				}
			}

			encrypt(cipher, content, offset, len);
		}
		catch (Exception e)
		{
			// The stack trace goes to standard error, and only the exception's text is passed on
			// in the PKCS7Exception.
			e.printStackTrace();
			throw new PKCS7Exception(e.toString());
		}
	}

	public void encrypt(Cipher cipher, byte buf[]) throws PKCS7Exception
	{
		encrypt(cipher, buf, 0, buf.length);
	}

	/**
	 * Replaces any earlier ciphertext. The debug output prints the whole buffer, not just the
	 * encrypted range.
	 */
	public void encrypt(Cipher cipher, byte buf[], int offset, int len) throws PKCS7Exception
	{
		try
		{
			encryptedContent = cipher.doFinal(buf, offset, len);
			if (debug)
			{
				System.out.println("[EncryptedContentInfo] encrypt plain data :" + new String(buf));
				System.out.println("[EncryptedContentInfo] encrypt enc data :" + Hex.dumpHex(encryptedContent));
			}
		}
		catch (Exception e)
		{ throw new PKCS7Exception(e.toString()); }
	}

	/**
	 * Counterpart of the IV-spec encrypt: the IV comes from the caller and not from the
	 * identifier's parameters.
	 */
	public byte[] decrypt(SecretKey key, IvParameterSpec ivSpec) throws PKCS7Exception
	{
		Cipher cipher = null;

		try
		{
			cipher = Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

			return decrypt(cipher);
		}
		catch (Exception e)
		{ throw new PKCS7Exception(e.toString()); }
	}

	public byte[] decrypt(SecretKey key) throws PKCS7Exception
	{
		Cipher cipher = null;

		try
		{
			if (contentEncryptionAlgorithm.hasParameter())
			{
				if (debug)
				{
					System.out.println("[EncryptedContentInfo] decrypt contentEncryptionAlgorithm.hasParameter() : Yes");
					System.out.println("[EncryptedContentInfo] decrypt AlgorithID.getAlgName = "
							+ contentEncryptionAlgorithm.getAlgName());
					System.out.println("[EncryptedContentInfo] decrypt AlgorithID.getParameter = "
							+ Hex.dumpHex(contentEncryptionAlgorithm.getParameter()));
				}
				AlgorithmParameters ap =
						AlgorithmParameters.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
				ap.init(contentEncryptionAlgorithm.getParameter());
				cipher = Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
				cipher.init(Cipher.DECRYPT_MODE, key, ap);
			}
			else
			{
				// With no stored parameters, the cipher is initialised with the key alone.
				cipher = Cipher.getInstance(contentEncryptionAlgorithm.getAlgName(), "Lordara");
				cipher.init(Cipher.DECRYPT_MODE, key);
			}

			return decrypt(cipher);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new PKCS7Exception(e.toString());
		}
	}

	/**
	 * Requires encryptedContent to be set; the cipher must already be initialised for decryption.
	 */
	public byte[] decrypt(Cipher cipher) throws PKCS7Exception
	{
		try
		{
			byte[] plainContent = cipher.doFinal(encryptedContent);
			if (debug)
			{
				System.out.println("[EncryptedContentInfo] decrypt EncryptedContent :  " + Hex.dumpHex(encryptedContent));
				System.out.println("[EncryptedContentInfo] decrypt plainContent :  " + new String(plainContent));
				System.out.println("[EncryptedContentInfo] decrypt EncryptedContentLength : " + encryptedContent.length);
				System.out.println("[EncryptedContentInfo] decrypt PlainContentLength : " + plainContent.length);
				System.out.println("[EncryptedContentInfo] decrypt ContentType : " + contentType);
				System.out.println("[EncryptedContentInfo] decrypt Cipher IV : " + Hex.dumpHex(cipher.getIV()));
			}
			// data 타입이면 평문을 Data 구조로 다시 인코딩하여 반환한다.
			if (contentType.equals(PKCS7Factory.data))
			{
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				BEREncoder encoder = new BEREncoder(bout);

				Data data = new Data(plainContent);
				data.encode(encoder);

				// finish must run before the stream is read, or the output may be incomplete.
				encoder.finish();
				return bout.toByteArray();
			}
			else
			{
				// 그 외에는 평문을 부정길이 SEQUENCE 헤더(0x30 0x80)와 End-Of-Contents(0x00 0x00)로 감싼다.
				byte[] buf = new byte[plainContent.length + 4];

				// Example: a 3-byte plaintext p0 p1 p2 gives the 7 bytes 30 80 p0 p1 p2 00 00.
				buf[0] = 0x30;
				buf[1] = (byte) 0x80;
				System.arraycopy(plainContent, 0, buf, 2, plainContent.length);
				buf[buf.length - 2] = 0x00;
				buf[buf.length - 1] = 0x00;

				return buf;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new PKCS7Exception(e.toString());
		}
	}

	/**
	 * Set content encryption algorithm
	 */
	public void setContentEncryptionAlgorithm(AlgorithmID algo)
	{
		// The reference is stored as given, so later changes by the caller show through, until
		// encrypt without parameters replaces it with a copy that holds the IV.
		contentEncryptionAlgorithm = algo;
	}

	/**
	 * Get content encryption algorithm
	 */
	public AlgorithmID getContentEncryptionAlgorithm()
	{
		// After a parameterless encrypt, this returns the clone that holds the IV, not the object
		// that was set.
		return contentEncryptionAlgorithm;
	}

	/**
	 * Set content type
	 */
	public void setContentType(ASN1OID type)
	{
		contentType = type;
	}

	/**
	 * Get content type
	 */
	public ASN1OID getContentType()
	{
		return contentType;
	}

	/**
	 * Get encrypted content
	 */
	public byte[] getEncryptedContent()
	{
		return encryptedContent;
	}

	/**
	 * Set encrypted content
	 */
	public void setEncryptedContent(byte encrypted[])
	{
		encryptedContent = encrypted;
	}

	// **********************
	// ***** ASN1.Type
	// *****

	public void encode(ASN1Encoder encoder) throws ASN1Exception
	{
		// Writes SEQUENCE { OID, AlgorithmID, [0] IMPLICIT OCTET STRING }, with the last field
		// present only when ciphertext exists.
		int seq = encoder.encodeSequence(true);
		encoder.encodeObjectIdentifier(getContentType());
		contentEncryptionAlgorithm.encode(encoder);
		if (encryptedContent != null)
		{
			encoder.nextIsImplicit(ASN1Tag.makeContextTag(0));
			encoder.encodeOctetString(encryptedContent);
		}
		encoder.endOf(seq);
	}

	public void decode(ASN1Decoder decoder) throws ASN1Exception
	{
		int seq = decoder.decodeSequence();
		setContentType(decoder.decodeObjectIdentifier());
		contentEncryptionAlgorithm.decode(decoder);
		// In the true branch the ciphertext stays null; otherwise the [0]-tagged OCTET STRING is
		// read as the ciphertext.
		if (decoder.nextIsOptional(ASN1Tag.makeContextTag(0)))
		{
			encryptedContent = null;
		}
		else
		{
			decoder.nextIsImplicit(ASN1Tag.makeContextTag(0));
			encryptedContent = decoder.decodeOctetString();
		}

		decoder.endOf(seq);
	}
}
