package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;

import java.util.Arrays;
import java.util.Vector;

/**
 * Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }. The values are kept as
 * DER byte arrays; the type is given by name (e.g. "localKeyId") or dotted OID.
 */
public class Attribute implements ASN1Type {
	private String oid;
	private final Vector<byte[]> values = new Vector<byte[]>();

	public Attribute() {
	}

	public Attribute(String nameOrOid) {
		setAttrName(nameOrOid);
	}

	public void setAttrName(String nameOrOid) {
		String s = new ASN1OID(nameOrOid).get();
		oid = s == null ? nameOrOid : s;
	}

	/** The table name of the type, or its dotted OID when the table has none. */
	public String getAttrName() {
		return new ASN1OID(oid).getName();
	}

	/** The dotted OID of the type. */
	String getOid() {
		return oid;
	}

	/** Adds a value given as its DER encoding. */
	public void add(byte[] der) {
		values.addElement(der.clone());
	}

	/** Adds a value, DER-encoding it now. */
	public void add(ASN1Type value) throws ASN1Exception {
		DEREncoder enc = new DEREncoder();
		value.encode(enc);
		values.addElement(enc.toByteArray());
	}

	/** The DER of the i-th value. */
	public byte[] attributeAt(int i) {
		return values.elementAt(i).clone();
	}

	/** Writes the values sorted as DER wants a SET OF. */
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int seq = enc.encodeSequence();
		enc.encodeObjectIdentifier(oid);
		int set = enc.encodeSetOf();
		byte[][] sorted = values.toArray(new byte[0][]);
		Arrays.sort(sorted, Arrays::compareUnsigned);
		for (byte[] v : sorted)
			enc.encodeAny(v);
		enc.endOf(set);
		enc.endOf(seq);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int seq = dec.decodeSequence();
		oid = dec.decodeObjectIdentifier().get();
		values.clear();
		int set = dec.decodeSetOf();
		while (!dec.endOf(set))
			values.addElement(dec.decodeAnyAsByteArray());
		dec.endOf(seq);
	}
}
