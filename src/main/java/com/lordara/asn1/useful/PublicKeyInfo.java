package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * SubjectPublicKeyInfo ::= SEQUENCE { algorithm AlgorithmIdentifier, subjectPublicKey BIT STRING },
 * kept as its DER; the key object is made by the JCA KeyFactory of the key's algorithm.
 */
public class PublicKeyInfo extends ASN1Object {
	private byte[] spki;

	public PublicKeyInfo() {
	}

	/** Takes the X.509 encoding of the key. */
	public void setPublicKey(PublicKey key) throws InvalidKeyException {
		byte[] b = key == null ? null : key.getEncoded();
		if (b == null || !"X.509".equals(key.getFormat()))
			throw new InvalidKeyException("public key has no X.509 encoding");
		spki = b;
		modified = true;
	}

	/** The key, through the KeyFactory for the algorithm's name or else its dotted OID. */
	public PublicKey getPublicKey() throws InvalidKeyException {
		if (spki == null)
			throw new InvalidKeyException("no public key");
		try {
			AlgorithmID alg = new AlgorithmID();
			DERDecoder dec = new DERDecoder(spki);
			dec.decodeSequence();
			alg.decode(dec);
			KeyFactory kf;
			try {
				kf = KeyFactory.getInstance(alg.getAlgName());
			} catch (NoSuchAlgorithmException e) {
				kf = KeyFactory.getInstance(alg.getAlg());
			}
			return kf.generatePublic(new X509EncodedKeySpec(spki));
		} catch (ASN1Exception | GeneralSecurityException e) {
			throw new InvalidKeyException(e.toString());
		}
	}

	/**
	 * The key identifier of RFC 5280 4.2.1.2 (1): SHA-1 of the subjectPublicKey bits; null when
	 * there is no key or it cannot be read.
	 */
	public byte[] getPublicKeyAsIdentifier() {
		if (spki == null)
			return null;
		try {
			DERDecoder dec = new DERDecoder(spki);
			dec.decodeSequence();
			new AlgorithmID().decode(dec);
			byte[] bits = dec.decodeBitString().getAsByteArray();
			return MessageDigest.getInstance("SHA-1").digest(bits);
		} catch (ASN1Exception | NoSuchAlgorithmException e) {
			return null;
		}
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		if (spki == null)
			throw new ASN1Exception("PublicKeyInfo: no public key");
		enc.encodeAny(spki);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		spki = dec.decodeAnyAsByteArray();
		encoded = spki;
		modified = false;
	}
}
