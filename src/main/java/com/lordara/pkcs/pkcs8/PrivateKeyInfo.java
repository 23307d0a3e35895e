package com.lordara.pkcs.pkcs8;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.Attributes;

import java.security.PrivateKey;

/**
 * PKCS#8 PrivateKeyInfo: SEQUENCE { version, privateKeyAlgorithm, privateKey OCTET STRING,
 * attributes [0] IMPLICIT Attributes OPTIONAL }.
 */
public class PrivateKeyInfo implements ASN1Type {
	private int version;
	private AlgorithmID algorithm;
	private byte[] privateKey;
	private Attributes attributes;

	public PrivateKeyInfo() {
		algorithm = new AlgorithmID();
	}

	/** Decodes the DER PrivateKeyInfo. */
	public PrivateKeyInfo(byte[] pkcs8) throws ASN1Exception {
		decode(new DERDecoder(pkcs8));
	}

	/** Takes the key's PKCS#8 encoding. */
	public PrivateKeyInfo(PrivateKey key) throws ASN1Exception {
		this(key.getEncoded());
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int seq = enc.encodeSequence();
		enc.encodeInteger(version);
		algorithm.encode(enc);
		enc.encodeOctetString(privateKey);
		if (attributes != null) {
			enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
			attributes.encode(enc);
		}
		enc.endOf(seq);
	}

	/** Reads a PrivateKeyInfo; a trailing [1] public key (PKCS#8 v2) is skipped. */
	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int seq = dec.decodeSequence();
		version = dec.decodeIntegerAsInt();
		algorithm = new AlgorithmID();
		algorithm.decode(dec);
		privateKey = dec.decodeOctetString();
		attributes = null;
		if (!dec.nextIsOptional(ASN1Tag.makeContextTag(0))) {
			attributes = new Attributes();
			dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
			attributes.decode(dec);
		}
		while (!dec.endOf(seq))
			dec.decodeAnyAsByteArray();
	}

	/** Returns the DER PrivateKeyInfo. */
	public byte[] getEncoded() throws ASN1Exception {
		DEREncoder enc = new DEREncoder();
		encode(enc);
		return enc.toByteArray();
	}

	/** Returns the name of the key algorithm, e.g. "RSA". */
	public String getAlgorithm() {
		return algorithm.getAlgName();
	}

	public void addAttribute(Attribute attribute) {
		if (attributes == null)
			attributes = new Attributes();
		attributes.add(attribute);
	}
}
