package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;

/**
 * A PKCS#7 content type: encodes and decodes itself and knows its own and its inner content's
 * type OID.
 */
public interface PKCS7Type extends ASN1Type
{
	/** Returns this type's PKCS#7 OID. */
	ASN1OID getType();

	/** Returns the OID of the inner content. */
	ASN1OID getContentType();

	/** Returns the inner content. */
	PKCS7Type getContent() throws PKCS7Exception;

	/** Sets the inner content. */
	void setContent(PKCS7Type content);
}
