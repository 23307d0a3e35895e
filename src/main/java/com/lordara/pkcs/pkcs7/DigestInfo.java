/*
 * Holds a digest and its algorithm identifier, encoded and decoded as a SEQUENCE of the algorithm
 * then an OCTET STRING; the algorithm starts as SHA1.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.AlgorithmID;

public class DigestInfo implements ASN1Type {

	private AlgorithmID algorithm = new AlgorithmID("SHA1");
	private byte[] digest;

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int seqTag = enc.encodeSequence();
		algorithm.encode(enc);
		enc.encodeOctetString(digest);
		enc.endOf(seqTag);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int seqTag = dec.decodeSequence();
		algorithm.decode(dec);
		digest = dec.decodeOctetString();
		dec.endOf(seqTag);
	}

	public void setDigestAlgorithm(AlgorithmID anAlgorithm) {
		algorithm = anAlgorithm;
	}

	/**
	 * Renames the algorithm object already held, so an AlgorithmID passed earlier to the other
	 * setter is altered too.
	 */
	public void setDigestAlgorithm(String anAlgorithm) {
		algorithm.setAlgorithm(anAlgorithm);
	}

	public void setDigest(byte[] aDigest) {
		digest = aDigest;
	}

	public byte[] getDigest() {
		return digest;
	}
}
