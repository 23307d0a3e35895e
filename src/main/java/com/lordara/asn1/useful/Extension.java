package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;

/**
 * Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE,
 * extnValue OCTET STRING }. A subclass keeps its value in {@link #extVal}, turns its fields into
 * it in encodeExtValue() and back in decodeExtValue(), and sets {@link #modified} when a field
 * changes.
 */
public abstract class Extension extends ASN1Object {
	private static final byte[] TRUE = { 0x01, 0x01, (byte) 0xFF };

	/** The extnValue contents (the DER inside the OCTET STRING). */
	protected byte[] extVal;
	private String extnID;
	private boolean critical;

	public Extension() {
	}

	public void setExtensionID(String oid) {
		extnID = oid;
	}

	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	/** Turns the subclass's fields into {@link #extVal}. */
	protected abstract void encodeExtValue() throws ASN1Exception;

	/** Reads the subclass's fields from {@link #extVal}. */
	protected abstract void decodeExtValue() throws ASN1Exception;

	/** True when the extension has nothing to say and is left out of an Extensions. */
	protected abstract boolean shouldOmitted();

	/** Decodes {@link #extVal} and marks the value as up to date. */
	protected void decodeExtValue0() throws ASN1Exception {
		decodeExtValue();
		modified = false;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		if (modified || extVal == null) {
			encodeExtValue();
			modified = false;
		}
		int seq = enc.encodeSequence();
		enc.encodeObjectIdentifier(extnID);
		if (critical)
			enc.encodeAny(TRUE);
		enc.encodeOctetString(extVal);
		enc.endOf(seq);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int seq = dec.decodeSequence();
		extnID = dec.decodeObjectIdentifier().get();
		critical = false;
		if (!dec.nextIsDefault(0x01)) {
			byte[] b = dec.decodeAnyAsByteArray();
			critical = b.length == 3 && b[2] != 0;
		}
		extVal = dec.decodeOctetString();
		dec.endOf(seq);
		decodeExtValue0();
	}

	/** An extension of any type, carrying its value as is. */
	static class Any extends Extension {
		protected void encodeExtValue() {
		}

		protected void decodeExtValue() {
		}

		protected boolean shouldOmitted() {
			return false;
		}
	}
}
