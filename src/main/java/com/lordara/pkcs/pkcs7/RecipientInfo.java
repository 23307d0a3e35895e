/*
 * RecipientInfo is an ASN.1 SEQUENCE of version, issuer and serial number, key-encryption
 * algorithm, and encrypted key as an OCTET STRING. encode and decode handle the fields in the same
 * order. Defaults are version 0 and RSA with no parameter. rawKey is held only in memory and is
 * never encoded.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.IssuerAndSerialNumber;

import java.security.cert.X509Certificate;

public class RecipientInfo implements ASN1Type{

	private int version = 0;
	/**
	 * Decoding and the certificate setter fill this object in place. If it was supplied by the
	 * other setter, that caller's object is changed too.
	 */
	private IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber();
	private AlgorithmID keyEncryptionAlgorithm = new AlgorithmID( "RSA", null );
	private byte[] encryptedKey;
	
	/**
	 * Not part of encode or decode, so it is lost when the structure is serialized and read back.
	 */
	private byte[] rawKey;
	
	public void encode(ASN1Encoder encoder) throws ASN1Exception {
		
		int seq = encoder.encodeSequence();
		
		encoder.encodeInteger( version );
		issuerAndSerialNumber.encode( encoder );
		keyEncryptionAlgorithm.encode( encoder );
		encoder.encodeOctetString( encryptedKey );
		
		encoder.endOf( seq );
	}

	public void decode(ASN1Decoder decoder) throws ASN1Exception {
		
		int seq = decoder.decodeSequence();
		
		version = decoder.decodeIntegerAsInt();
		issuerAndSerialNumber.decode( decoder );
		keyEncryptionAlgorithm.decode( decoder );
		// The version and encrypted key are replaced, while the issuer and algorithm are decoded
		// into the existing objects.
		encryptedKey = decoder.decodeOctetString();
		
		decoder.endOf( seq );
	}
	
	public void setKeyEncryptionAlgorithm( AlgorithmID id ) {
		keyEncryptionAlgorithm = id;
	}
	
	public AlgorithmID getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}
	
	public void setIssuerAndSerialNumber( IssuerAndSerialNumber issuerAndSerialNumber ) {
		this.issuerAndSerialNumber = issuerAndSerialNumber;
	}
	
	public void setIssuerAndSerialNumber( X509Certificate cert ) {
		this.issuerAndSerialNumber.set( cert );
	}
	
	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return issuerAndSerialNumber;
	}
	
	public void setEncryptedKey( byte[] encryptedKey ) {
		this.encryptedKey = encryptedKey;
	}
	
	public byte[] getEncryptedKey() {
		return encryptedKey;
	}
	
	public void setRawKey( byte[] rawKey ) {
		this.rawKey = rawKey;
	}
	
	public byte[] getRawKey() {
		return rawKey;
	}
}
