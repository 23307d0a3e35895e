package com.lordara.x509.extensions;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.PublicKeyInfo;

import java.security.InvalidKeyException;
import java.security.PublicKey;

/**
 * The subject key identifier (2.5.29.14) of a certificate, or the one computed from a key.
 */
public class SubjectKeyIdentifier {
	private byte[] kid;

	/**
	 * From a certificate's getExtensionValue("2.5.29.14"): an OCTET STRING holding the
	 * extension's OCTET STRING KeyIdentifier.
	 */
	public SubjectKeyIdentifier(byte[] extValue) throws ASN1Exception {
		byte[] inner = new DERDecoder(extValue).decodeOctetString();
		kid = new DERDecoder(inner).decodeOctetString();
	}

	/** SHA-1 of the key's subjectPublicKey bits (RFC 5280 4.2.1.2, method 1). */
	public SubjectKeyIdentifier(PublicKey key) throws InvalidKeyException {
		PublicKeyInfo pki = new PublicKeyInfo();
		pki.setPublicKey(key);
		kid = pki.getPublicKeyAsIdentifier();
		if (kid == null)
			throw new InvalidKeyException("cannot read the public key");
	}

	/** The key identifier bytes. */
	public byte[] getKID() {
		return kid.clone();
	}
}
