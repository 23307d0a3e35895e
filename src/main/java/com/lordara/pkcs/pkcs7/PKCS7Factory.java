package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1OID;

/**
 * The PKCS#7 content type OIDs and a factory for an empty content of each type.
 */
public class PKCS7Factory
{
	public static final ASN1OID data = new ASN1OID("1.2.840.113549.1.7.1");
	public static final ASN1OID signedData = new ASN1OID("1.2.840.113549.1.7.2");
	public static final ASN1OID envelopedData = new ASN1OID("1.2.840.113549.1.7.3");
	public static final ASN1OID signedAndEnvelopedData = new ASN1OID("1.2.840.113549.1.7.4");
	public static final ASN1OID digestedData = new ASN1OID("1.2.840.113549.1.7.5");
	public static final ASN1OID encryptedData = new ASN1OID("1.2.840.113549.1.7.6");

	private PKCS7Factory() {}

	/**
	 * Returns a new, empty content object for the given type OID.
	 * @throws IllegalArgumentException if the OID is not a PKCS#7 content type
	 */
	public static PKCS7Type getInstance(ASN1OID type)
	{
		if (data.equals(type)) return new Data();
		if (signedData.equals(type)) return new SignedData();
		if (envelopedData.equals(type)) return new EnvelopedData();
		if (signedAndEnvelopedData.equals(type)) return new SignedAndEnvelopedData();
		if (digestedData.equals(type)) return new DigestedData();
		if (encryptedData.equals(type)) return new EncryptedData();
		throw new IllegalArgumentException("unknown PKCS#7 content type: " + type);
	}
}
