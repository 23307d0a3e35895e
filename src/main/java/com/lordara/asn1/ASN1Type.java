package com.lordara.asn1;

/**
 * A value that writes itself to an {@link ASN1Encoder} and reads itself from an {@link ASN1Decoder}.
 */
public interface ASN1Type {

	/** Writes this value. */
	void encode(ASN1Encoder enc) throws ASN1Exception;

	/** Reads this value. */
	void decode(ASN1Decoder dec) throws ASN1Exception;
}
