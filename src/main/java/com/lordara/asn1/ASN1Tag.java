package com.lordara.asn1;

/**
 * Tags are identifier octets: universal tags are their plain numbers (4 = OCTET STRING),
 * context tags carry the class bits.
 */
public class ASN1Tag {

	/** Constructed bit of an identifier octet. */
	static final int CONSTRUCTED = 0x20;

	/** Implicit context tag [n] (primitive form; the element's own type sets the constructed bit). */
	public static int makeContextTag(int n) {
		return 0x80 | n;
	}

	/** Explicit context tag [n], constructed. */
	public static int makeExplicitTag(int n) {
		return 0xA0 | n;
	}
}
