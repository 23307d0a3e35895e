package com.lordara.pkcs.pkcs8.spec;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * A PKCS8EncodedKeySpec that reads the key's algorithm OID and finds the KeyFactory for it.
 */
public class EnhancedPKCS8EncodedKeySpec extends PKCS8EncodedKeySpec {
	public EnhancedPKCS8EncodedKeySpec(byte[] encodedKey) {
		super(encodedKey);
	}

	/**
	 * Returns the KeyFactory for the privateKeyAlgorithm: its name in the ASN1OID table, else its OID.
	 * @throws InvalidKeySpecException when the bytes are no PrivateKeyInfo
	 */
	public KeyFactory getKeyFactory() throws NoSuchAlgorithmException, InvalidKeySpecException {
		String name;
		try {
			DERDecoder dec = new DERDecoder(getEncoded());
			dec.decodeSequence();
			dec.decodeInteger();
			dec.decodeSequence();
			name = dec.decodeObjectIdentifier().getName();
		} catch (ASN1Exception | RuntimeException e) {
			throw new InvalidKeySpecException("Not a PKCS#8 PrivateKeyInfo: " + e);
		}
		return KeyFactory.getInstance(name);
	}
}
