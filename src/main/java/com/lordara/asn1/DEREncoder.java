package com.lordara.asn1;

import java.io.ByteArrayOutputStream;

/**
 * Writes DER (definite lengths only) into memory.
 */
public class DEREncoder extends ASN1Encoder {

	private final ByteArrayOutputStream out;

	public DEREncoder() {
		this(new ByteArrayOutputStream());
	}

	private DEREncoder(ByteArrayOutputStream out) {
		super(out, false);
		this.out = out;
	}

	/** Returns everything written so far, closing any element still open. */
	public byte[] toByteArray() throws ASN1Exception {
		finish();
		return out.toByteArray();
	}
}
