package com.lordara.asn1;

import java.io.InputStream;

/**
 * Reads BER, with definite or indefinite lengths, from a byte array or a stream.
 */
public class BERDecoder extends ASN1Decoder {

	public BERDecoder(byte[] data) {
		super(data);
	}

	/** Reads the stream only as far as the decoded elements reach. */
	public BERDecoder(InputStream in) {
		super(in);
	}
}
