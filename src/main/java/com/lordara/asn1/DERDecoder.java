package com.lordara.asn1;

/**
 * Reads DER from a byte array (BER lengths are accepted too).
 */
public class DERDecoder extends ASN1Decoder {

	public DERDecoder(byte[] data) throws ASN1Exception {
		super(checked(data));
	}

	private static byte[] checked(byte[] data) throws ASN1Exception {
		if (data == null)
			throw new ASN1Exception("no input");
		return data;
	}
}
