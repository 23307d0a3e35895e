package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Attributes ::= SET OF Attribute, written in DER order. A caller that wants an implicit tag
 * calls nextIsImplicit before encode/decode.
 */
public class Attributes implements ASN1Type {
	private final Vector<Attribute> attrs = new Vector<Attribute>();

	public Attributes() {
	}

	public void add(Attribute attr) {
		attrs.addElement(attr);
	}

	/** The first attribute of that name or dotted OID, or null. */
	public Attribute get(String nameOrOid) {
		String s = new ASN1OID(nameOrOid).get();
		String oid = s == null ? nameOrOid : s;
		for (Attribute a : attrs)
			if (oid.equals(a.getOid()))
				return a;
		return null;
	}

	/** The attributes in the order added or decoded. */
	public Enumeration elements() {
		return attrs.elements();
	}

	public void clear() {
		attrs.clear();
	}

	public int size() {
		return attrs.size();
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		byte[][] ders = new byte[attrs.size()][];
		for (int i = 0; i < ders.length; i++) {
			DEREncoder d = new DEREncoder();
			attrs.elementAt(i).encode(d);
			ders[i] = d.toByteArray();
		}
		Arrays.sort(ders, Arrays::compareUnsigned);
		int set = enc.encodeSetOf();
		for (byte[] der : ders)
			enc.encodeAny(der);
		enc.endOf(set);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		attrs.clear();
		int set = dec.decodeSetOf();
		while (!dec.endOf(set)) {
			Attribute a = new Attribute();
			a.decode(dec);
			attrs.addElement(a);
		}
	}
}
