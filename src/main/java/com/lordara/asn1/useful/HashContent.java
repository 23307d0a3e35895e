package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The input of the KISA identity-check VID: HashContent ::= SEQUENCE { idn PrintableString,
 * randomNum BIT STRING }, with a fresh 20-byte random.
 */
public class HashContent implements ASN1Type {
	private String idn;
	private byte[] random;

	/** Takes the identification number and draws the random. */
	public HashContent(String idn) {
		this.idn = idn;
		random = new byte[20];
		new SecureRandom().nextBytes(random);
	}

	/** The random that ties the VID to the private key. */
	public byte[] getRandom() {
		return random.clone();
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		byte[] s = idn.getBytes(StandardCharsets.US_ASCII);
		if (s.length > 127)
			throw new ASN1Exception("HashContent: idn too long");
		byte[] tlv = new byte[s.length + 2];
		tlv[0] = 0x13; // PrintableString
		tlv[1] = (byte) s.length;
		System.arraycopy(s, 0, tlv, 2, s.length);
		int seq = enc.encodeSequence();
		enc.encodeAny(tlv);
		enc.encodeBitString(new ASN1BitString(0, random));
		enc.endOf(seq);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int seq = dec.decodeSequence();
		byte[] tlv = dec.decodeAnyAsByteArray();
		idn = new String(tlv, 2, tlv.length - 2, StandardCharsets.US_ASCII);
		random = dec.decodeBitString().getAsByteArray();
		dec.endOf(seq);
	}
}
