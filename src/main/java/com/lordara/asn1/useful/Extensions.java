package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.util.Vector;

/**
 * Extensions ::= SEQUENCE OF Extension. Decoded extensions keep their value bytes as received.
 */
public class Extensions implements ASN1Type {
	private final Vector<Extension> exts = new Vector<Extension>();

	public Extensions() {
	}

	/** Writes every extension except those that ask to be omitted. */
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int seq = enc.encodeSequenceOf();
		for (Extension e : exts)
			if (!e.shouldOmitted())
				e.encode(enc);
		enc.endOf(seq);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		exts.clear();
		int seq = dec.decodeSequenceOf();
		while (!dec.endOf(seq)) {
			Extension e = new Extension.Any();
			e.decode(dec);
			exts.addElement(e);
		}
	}
}
