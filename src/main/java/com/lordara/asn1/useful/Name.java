package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * An X.501 distinguished name. The JDK's X500Principal parses the string form and compares
 * names; the DER is kept as received.
 */
public class Name implements Principal, ASN1Type {
	private X500Principal principal;
	private byte[] der;

	/** An empty name. */
	public Name() {
		this(new X500Principal(""));
	}

	/** A name from its DER encoding. */
	public Name(byte[] der) {
		this(new X500Principal(der));
		this.der = der.clone();
	}

	private Name(X500Principal p) {
		principal = p;
		der = p.getEncoded();
	}

	/**
	 * Sets the name from a string such as "CN=Hong, O=Org, C=KR" (RFC 1779/2253 forms).
	 *
	 * @throws IllegalArgumentException when the string is not a DN
	 */
	public void set(String dn) {
		principal = new X500Principal(dn);
		der = principal.getEncoded();
	}

	/** The DER encoding. */
	public byte[] getEncoded() {
		return der.clone();
	}

	public String getName() {
		return principal.getName();
	}

	/** The DN in the same form as the JDK's getIssuerDN().toString(). */
	public String toString() {
		return principal.toString();
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		enc.encodeAny(der);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		byte[] b = dec.decodeAnyAsByteArray();
		try {
			principal = new X500Principal(b);
		} catch (IllegalArgumentException e) {
			throw new ASN1Exception("bad Name: " + e.getMessage());
		}
		der = b;
	}

	/** Names compare as the JDK compares X500Principals (canonical form). */
	public boolean equals(Object o) {
		return o instanceof Name && principal.equals(((Name) o).principal);
	}

	public int hashCode() {
		return principal.hashCode();
	}
}
