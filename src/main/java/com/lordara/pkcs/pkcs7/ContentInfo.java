package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;

public class ContentInfo {

	private ASN1OID contentType = new ASN1OID();
	/**
	 * Default content is a no-op whose getType and getContentType return null.
	 */
	private PKCS7Type content = new PKCS7Type() {
		public void encode(ASN1Encoder enc) throws ASN1Exception {}
		public void decode(ASN1Decoder dec) throws ASN1Exception {}
		public void setContent(PKCS7Type inner) {}
		public ASN1OID getContentType() { return null; }
		public ASN1OID getType() { return null; }
		public PKCS7Type getContent() throws PKCS7Exception { return null; }
	};

	/** Constructor */
	public ContentInfo() {
	}

	/** Sets the data to be encoded */
	public void setContent(PKCS7Type aContent) {
		// Passing null clears the content but keeps the previous contentType.
		content = aContent;
		if (aContent != null) contentType = aContent.getType();
	}

	/** Returns data once decoded. */
	public PKCS7Type getContent() {
		return content;
	}

	public void setContentType(ASN1OID type) {
		contentType = type;
	}

	public ASN1OID getContentType() {
		return contentType;
	}

	/** Encodes the ContentInfo structure */
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		// When content is set, its getType decides the OID written and contentType is ignored. The
		// explicit [0] wrapper is written only when there is content: null and the default
		// placeholder (whose getType is null) count as none.
		boolean none = content == null || content.getType() == null;
		int seqTag = enc.encodeSequence(true);
		if (none) {
			enc.encodeObjectIdentifier(contentType);
		}
		else {
			enc.encodeObjectIdentifier(content.getType());
		}
		if (!none) {
			int conTag = enc.encodeExplicit(ASN1Tag.makeExplicitTag(0), true);
			content.encode(enc);
			enc.endOf(conTag);
		}
		enc.endOf(seqTag);
	}

	/** Decodes data into Java objects */
	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int seqTag = dec.decodeSequence();
		contentType = dec.decodeObjectIdentifier();
		// When nextIsOptional reports true for [0], nothing is decoded and content becomes null.
		// Otherwise the factory picks the content class from the OID just read.
		if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(0))) {
			content = null;
		}
		else {
		    int conTag = dec.decodeExplicit(ASN1Tag.makeExplicitTag(0));
			content = PKCS7Factory.getInstance(contentType);
		    content.decode(dec);
		    dec.endOf(conTag);
		}
		dec.endOf(seqTag);
	}
}
