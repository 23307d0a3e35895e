package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;

/**
 * Base of the value types that keep their own DER encoding.
 */
public abstract class ASN1Object implements ASN1Type {
	/** DER of this object as last built or received. */
	protected byte[] encoded;
	/** Set by subclasses when a field changes after {@link #encoded} was built. */
	protected boolean modified = true;

	/**
	 * DER-encodes this object into {@link #encoded}, clears {@link #modified} and returns the
	 * bytes. It always re-encodes; subclasses that cache decide for themselves when to call it.
	 */
	public byte[] getEncoded() throws ASN1Exception {
		DEREncoder enc = new DEREncoder();
		encode(enc);
		encoded = enc.toByteArray();
		modified = false;
		return encoded;
	}
}
