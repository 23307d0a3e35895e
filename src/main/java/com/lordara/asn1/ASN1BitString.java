package com.lordara.asn1;

/**
 * BIT STRING value: its bytes and the number of unused bits in the last byte.
 */
public class ASN1BitString {

	private int unusedBits;
	private byte[] bytes = new byte[0];

	public ASN1BitString() {
	}

	public ASN1BitString(int unusedBits, byte[] bytes) {
		this.unusedBits = unusedBits;
		this.bytes = bytes;
	}

	/** Sets the bits to the whole bytes given (no unused bits). */
	public void setByteArray(byte[] bytes) {
		this.bytes = bytes;
		this.unusedBits = 0;
	}

	/** Returns the bytes holding the bits. */
	public byte[] getAsByteArray() {
		return bytes;
	}

	int getUnusedBits() {
		return unusedBits;
	}
}
