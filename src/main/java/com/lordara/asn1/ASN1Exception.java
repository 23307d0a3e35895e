package com.lordara.asn1;

/**
 * Thrown when a value cannot be encoded or the input is not the expected ASN.1.
 */
public class ASN1Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public ASN1Exception(String message) {
		super(message);
	}
}
