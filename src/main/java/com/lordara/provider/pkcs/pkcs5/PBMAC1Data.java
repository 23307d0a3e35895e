package com.lordara.provider.pkcs.pkcs5;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.AlgorithmID;

/**
 * PKCS#5 PBMAC1-params: SEQUENCE { keyDerivationFunc (PBKDF2), messageAuthScheme }.
 */
public class PBMAC1Data implements ASN1Type {
	private PBKDF2 kdf;
	private AlgorithmID messageAuthScheme;

	/** @param keyLength MAC key length in bytes */
	public PBMAC1Data(byte[] salt, int iterationCount, AlgorithmID messageAuthScheme, int keyLength) {
		kdf = new PBKDF2(salt, iterationCount, keyLength);
		this.messageAuthScheme = messageAuthScheme;
	}

	/** Decodes the DER PBMAC1-params. */
	public PBMAC1Data(byte[] der) throws ASN1Exception {
		decode(new DERDecoder(der));
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int seq = enc.encodeSequence();
		kdf.encode(enc);
		messageAuthScheme.encode(enc);
		enc.endOf(seq);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int seq = dec.decodeSequence();
		kdf = PBKDF2.decode(dec);
		messageAuthScheme = new AlgorithmID();
		messageAuthScheme.decode(dec);
		dec.endOf(seq);
	}

	public byte[] getSalt() {
		return kdf.salt;
	}

	public int getIterationCount() {
		return kdf.iterationCount;
	}

	public AlgorithmID getmessageAuthScheme() {
		return messageAuthScheme;
	}

	/** Returns the key length in bytes, or -1 when the parameters leave it out. */
	public int getKeyLength() {
		return kdf.keyLength;
	}
}
