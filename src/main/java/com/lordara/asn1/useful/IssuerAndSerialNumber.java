package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

/**
 * IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber INTEGER }. Compares by value
 * (issuer DN as the JDK compares X500Principals, and serial), so it can be a map key.
 */
public class IssuerAndSerialNumber implements ASN1Type {
	private Name issuer = new Name();
	private BigInteger serial;

	public IssuerAndSerialNumber() {
	}

	/** Takes the issuer and serial number of a certificate. */
	public void set(X509Certificate cert) {
		issuer = new Name(cert.getIssuerX500Principal().getEncoded());
		serial = cert.getSerialNumber();
	}

	/** @throws IllegalArgumentException when dn is not a DN */
	public void set(String dn, BigInteger serialNumber) {
		issuer = new Name();
		issuer.set(dn);
		serial = serialNumber;
	}

	public Name getName() {
		return issuer;
	}

	public BigInteger getSerialNumber() {
		return serial;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int seq = enc.encodeSequence();
		issuer.encode(enc);
		enc.encodeInteger(serial);
		enc.endOf(seq);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int seq = dec.decodeSequence();
		Name n = new Name();
		n.decode(dec);
		issuer = n;
		serial = dec.decodeInteger();
		dec.endOf(seq);
	}

	public boolean equals(Object o) {
		if (!(o instanceof IssuerAndSerialNumber))
			return false;
		IssuerAndSerialNumber x = (IssuerAndSerialNumber) o;
		return issuer.equals(x.issuer) && (serial == null ? x.serial == null : serial.equals(x.serial));
	}

	public int hashCode() {
		return issuer.hashCode() ^ (serial == null ? 0 : serial.hashCode());
	}
}
