/*
 * Builds a digested-data structure from a version, a digest algorithm, an inner ContentInfo and
 * the digest bytes, encoded and decoded in that order inside one SEQUENCE. digest() DER-encodes
 * the inner content, skips its tag and length octets and hashes the rest with the Lordara
 * provider. checkDigest repeats that on a given content and compares the result with the stored
 * digest. Content must be set before digest() is called.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestedData implements PKCS7Type {

	private int               version = 0;
	private AlgorithmID       digestAlgorithm = new AlgorithmID("SHA1");
	private ContentInfo       contentInfo = new ContentInfo();
	private byte[]            digest;


	/** Constructor */
	public DigestedData() {
	}


	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int seqTag = enc.encodeSequence(true);
		enc.encodeInteger(version);
		digestAlgorithm.encode(enc);
		contentInfo.encode(enc);
		enc.encodeOctetString(digest);
		enc.endOf(seqTag);
	}


	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int seqTag = dec.decodeSequence();
		version = dec.decodeIntegerAsInt();
		digestAlgorithm.decode(dec);
		contentInfo.decode(dec);
		digest = dec.decodeOctetString();
		dec.endOf(seqTag);
	}


	public PKCS7Type getContent() {
		return contentInfo.getContent();
	}


	/**
	 * Returns the type of data.
	 */
	public ASN1OID getType() {
		return PKCS7Factory.digestedData;
	}

	public ASN1OID getContentType() {
		return contentInfo.getContentType();
	}

	public void setContent(PKCS7Type data) {
		contentInfo.setContent(data);
	}


	public void setDigestAlgorithm(AlgorithmID anAlgorithm) {
		digestAlgorithm = anAlgorithm;
	}

	public void setDigestAlgorithm(String anAlgorithm) {
		digestAlgorithm.setAlgorithm(anAlgorithm);
	}


	/**
	 * Sets the message digest.
	 */
	public void setDigest(byte[] data)
	{
		digest = data;
	}


	/** Returns the decoded message digest. */
	public byte[] getDigest()
	{
		return digest;
	}


	/**
	 * Counts the tag and length octets at the start of a DER encoding, assuming a one-byte tag: a
	 * short-form length byte such as 0x05 gives 2, while a long-form byte 0x82 adds 2 length
	 * octets, giving 4.
	 */
	private int headerLength(byte[] contentBytes)
	{
		int headerLen = 2;	// tag and length octets
		if( contentBytes[ 1 ] != 0x80 )
		{
			if( (contentBytes[ 1 ] & 0x80) != 0 )
			{
				headerLen+= contentBytes[ 1 ] & 0x7f;
			}
		}
		return headerLen;
	}


	public void digest() throws PKCS7Exception {
		try {
			DEREncoder enc = new DEREncoder();
			contentInfo.getContent().encode(enc);
			byte[] contentBytes = enc.toByteArray();

			int headerLen = headerLength(contentBytes);

			// Hashing only the bytes after the header makes the digest cover the content's value
			// octets, not its outer tag and length.
			MessageDigest hash = MessageDigest.getInstance(digestAlgorithm.getAlgName(), "Lordara");
			hash.update(contentBytes, headerLen, contentBytes.length-headerLen);
			digest = hash.digest();
		}
		catch (NoSuchAlgorithmException e) {
			throw new PKCS7Exception(e.toString());
		}
		catch (Exception e) {
			// Any other failure, such as an unknown provider, is rethrown as a PKCS7Exception
			// carrying the original message.
			throw new PKCS7Exception(e.toString());
		}
	}


	public boolean checkDigest(PKCS7Type content) throws PKCS7Exception {
		byte[] contentBytes = null;
		try {
			DEREncoder enc = new DEREncoder();
			content.encode(enc);
			contentBytes = enc.toByteArray();

			int headerLen = headerLength(contentBytes);

			MessageDigest hash = MessageDigest.getInstance(digestAlgorithm.getAlgName(), "Lordara");
			hash.update(contentBytes, headerLen, contentBytes.length-headerLen);
			// isEqual compares the two arrays byte by byte, so a stored digest of a different
			// length gives false.
			return MessageDigest.isEqual(hash.digest(), digest);
		}
		catch (NoSuchAlgorithmException e) {
			throw new PKCS7Exception(e.toString());
		}
		catch (Exception e) {
			throw new PKCS7Exception(e.toString());
		}
	}
}
