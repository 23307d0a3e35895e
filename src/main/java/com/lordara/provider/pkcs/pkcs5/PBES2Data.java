package com.lordara.provider.pkcs.pkcs5;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.AlgorithmID;

/**
 * PKCS#5 PBES2-params: SEQUENCE { keyDerivationFunc (PBKDF2), encryptionScheme }.
 */
public class PBES2Data {
	private final PBKDF2 kdf;
	private final AlgorithmID encryptionScheme;

	/** Decodes the DER PBES2-params. */
	public PBES2Data(byte[] der) throws ASN1Exception {
		DERDecoder dec = new DERDecoder(der);
		int seq = dec.decodeSequence();
		kdf = PBKDF2.decode(dec);
		encryptionScheme = new AlgorithmID();
		encryptionScheme.decode(dec);
		dec.endOf(seq);
	}

	public byte[] getSalt() {
		return kdf.salt;
	}

	public int getIterationCount() {
		return kdf.iterationCount;
	}

	/** Returns the key length in bytes, or -1 when the parameters leave it out. */
	public int getKeyLength() {
		return kdf.keyLength;
	}

	/** Returns the OID of the PBKDF2 pseudo-random function. */
	public String getPrf() {
		return kdf.prf;
	}

	public AlgorithmID getEncryptionScheme() {
		return encryptionScheme;
	}
}
