package com.lordara.pki.pkcs12;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.Attributes;

/**
 * SafeBag ::= SEQUENCE { bagId OID, bagValue [0] EXPLICIT ANY, bagAttributes SET OF Attribute OPTIONAL }.
 * The value is turned to and from its object form by BagFactory.
 */
public class SafeBag implements ASN1Type {
    private ASN1OID bagId;
    private Object bagValue;
    private Attributes bagAttr;

    public SafeBag() {
    }

    /** A bag of the given type holding the value; attrs may be null. */
    public SafeBag(ASN1OID bagId, Object bagValue, Attributes attrs) {
        this.bagId = bagId;
        this.bagValue = bagValue;
        this.bagAttr = attrs;
    }

    public ASN1OID getBagId() {
        return bagId;
    }

    /** The decoded value, or null for a bag type BagFactory does not know. */
    public Object getBagValue() {
        return bagValue;
    }

    /** The bag attributes, or null when there are none. */
    public Attributes getBagAttr() {
        return bagAttr;
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        try {
            int seq = enc.encodeSequence();
            enc.encodeObjectIdentifier(bagId);
            int tag0 = enc.encodeExplicit(ASN1Tag.makeExplicitTag(0));
            enc.encodeAny(BagFactory.encodeBag(bagId, bagValue));
            enc.endOf(tag0);
            if (bagAttr != null && bagAttr.size() > 0)
                bagAttr.encode(enc);
            enc.endOf(seq);
        } catch (PKCS12Exception e) {
            throw new ASN1Exception(e.toString());
        }
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        try {
            int seq = dec.decodeSequence();
            bagId = dec.decodeObjectIdentifier();
            int tag0 = dec.decodeExplicit(ASN1Tag.makeExplicitTag(0));
            bagValue = BagFactory.decodeBag(bagId, dec.decodeAnyAsByteArray());
            dec.endOf(tag0);
            bagAttr = null;
            if (!dec.endOf(seq)) {
                bagAttr = new Attributes();
                bagAttr.decode(dec);
                dec.endOf(seq);
            }
        } catch (PKCS12Exception e) {
            throw new ASN1Exception(e.toString());
        }
    }
}
