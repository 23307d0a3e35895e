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
	 * Returns the KeyFactory registered under the OID of the privateKeyAlgorithm.
	 * @throws InvalidKeySpecException when the bytes are no PrivateKeyInfo
	 */
	public KeyFactory getKeyFactory() throws NoSuchAlgorithmException, InvalidKeySpecException {
		String oid;
		try {
			DERDecoder dec = new DERDecoder(getEncoded());
			dec.decodeSequence();
			dec.decodeInteger();
			dec.decodeSequence();
			oid = dec.decodeObjectIdentifier().get();
		} catch (ASN1Exception | RuntimeException e) {
			throw new InvalidKeySpecException("Not a PKCS#8 PrivateKeyInfo: " + e);
		}
		return KeyFactory.getInstance(oid);
	}
}
