/*
 * Keeps the content of an encrypted PKCS #7 type in one of four states and converts between them
 * on demand. setContent stores a PKCS7Type, setPlainContent stores raw octets, and
 * setEncryptedContent stores ciphertext in the shared EncryptedContentInfo. getContent decodes
 * cached plaintext into a PKCS7Type chosen by content type, while getPlainContent DER-encodes a
 * held PKCS7Type back to octets. Each of these caches its result and switches the status.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DEREncoder;

import java.io.ByteArrayInputStream;

/**
 This class provides enveloped-data and encrypted-data of PKCS7.
 */
public abstract class PKCS7EncryptedType implements PKCS7Type
{
	/**
	 * Subclasses must create this, because getContentType, getEncryptedContent,
	 * setEncryptedContent and setContent all dereference it.
	 */
	protected EncryptedContentInfo encryptedContentInfo;

	protected byte[] plainContent;

	protected PKCS7Type p7content;

	protected int status;

	public static final int STAT_NONE 				= 0x00;
	public static final int STAT_PKCS7_TYPE 		= 0x01;
	public static final int STAT_PLAIN_CONTENT 		= 0x02;
	public static final int STAT_ENCRYPTED_CONTENT 	= 0x03;

	public ASN1OID getContentType()
	{
		return encryptedContentInfo.getContentType();
	}

	/**
	 When open an encryptedData or closed envelopedData, getContent method can return
	 PKCS7Type object which it contains.
	*/
	public PKCS7Type getContent() throws PKCS7Exception
	{
		if(status==STAT_PKCS7_TYPE)
			return p7content;

		if(status == STAT_NONE)
			throw new PKCS7Exception();

		// From STAT_ENCRYPTED_CONTENT this throws, since getPlainContent serves only the plain and
		// PKCS7Type states.
		byte[] plainText	= getPlainContent();
		ASN1OID contentType	= getContentType();

		BERDecoder decoder	= new BERDecoder(new ByteArrayInputStream(plainText));

		// The factory supplies an instance for the recorded content type, which then reads the
		// plaintext.
		p7content 			= PKCS7Factory.getInstance(contentType);

		try {
			p7content.decode(decoder);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PKCS7Exception(e.toString());
		}

		status	= STAT_PKCS7_TYPE;

		return p7content;
	}

	public byte[] getPlainContent() throws PKCS7Exception
	{
		if(status == STAT_PLAIN_CONTENT)
			return plainContent;

		if(status == STAT_PKCS7_TYPE)
		{
			DEREncoder encoder = new DEREncoder();

			try {
				p7content.encode(encoder);
			} catch (Exception e) {
				e.printStackTrace();
				throw new PKCS7Exception(e.toString());
			}

			status = STAT_PLAIN_CONTENT;

			try {
				plainContent = encoder.toByteArray();
			} catch (Exception e) {
				throw new PKCS7Exception("encoding error");
			}

			return plainContent;
		}
		else
			throw new PKCS7Exception("not opened for encrypted content");
	}

	public byte[] getEncryptedContent() throws PKCS7Exception
	{
		if(status == STAT_ENCRYPTED_CONTENT)
			return encryptedContentInfo.getEncryptedContent();
		else
			throw new PKCS7Exception("not enveloped for plain content");
	}

	/**
	 The method is used if want to use other initiated PKCS7 classes.
	*/
	public void setPlainContent(byte[] plainText)
	{
		this.p7content		= null;
		this.plainContent	= plainText;
		status				= STAT_PLAIN_CONTENT;
	}

	public void setEncryptedContent(byte[] encrypted)
	{
		// Drops both the cached PKCS7Type and the plaintext before the ciphertext is stored.
		setPlainContent(null);
		encryptedContentInfo.setEncryptedContent(encrypted);
		status = STAT_ENCRYPTED_CONTENT;
	}

	public void setContent(PKCS7Type p7content)
	{
		// The content type is recorded as well, so getContent can later rebuild the matching class
		// from plaintext.
		encryptedContentInfo.setContentType(p7content.getType());
		this.p7content	= p7content;
		status			= STAT_PKCS7_TYPE;
	}
}
