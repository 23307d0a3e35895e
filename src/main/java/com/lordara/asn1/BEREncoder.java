package com.lordara.asn1;

import java.io.OutputStream;

/**
 * Writes BER straight to a stream: elements opened with the flag set get indefinite length,
 * the rest definite length. All bytes are in the stream once the outermost element is closed.
 */
public class BEREncoder extends ASN1Encoder {

	public BEREncoder(OutputStream out) {
		super(out, true);
	}
}
