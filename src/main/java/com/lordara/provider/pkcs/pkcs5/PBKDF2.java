package com.lordara.provider.pkcs.pkcs5;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;

import java.security.InvalidAlgorithmParameterException;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.util.DigestFactory;

/**
 * PKCS#5 PBKDF2 (computed by BouncyCastle) and its parameters
 * SEQUENCE { salt OCTET STRING, iterationCount INTEGER, keyLength INTEGER OPTIONAL,
 * prf AlgorithmIdentifier DEFAULT hmacWithSHA1 }.
 */
public final class PBKDF2 {
	/** OID of PBKDF2. */
	public static final String OID = "1.2.840.113549.1.5.12";
	/** OID of hmacWithSHA1, the default PRF. */
	public static final String HMAC_SHA1 = "1.2.840.113549.2.7";

	byte[] salt;
	int iterationCount;
	int keyLength = -1;
	String prf = HMAC_SHA1;

	PBKDF2() {
	}

	PBKDF2(byte[] salt, int iterationCount, int keyLength) {
		this.salt = salt.clone();
		this.iterationCount = iterationCount;
		this.keyLength = keyLength;
	}

	/** Derives keyLength bytes with HMAC over the digest named by the PRF OID. */
	public static byte[] derive(byte[] password, byte[] salt, int iterationCount, int keyLength, String prfOID)
			throws InvalidAlgorithmParameterException {
		Digest digest;
		switch (prfOID) {
		case HMAC_SHA1: digest = DigestFactory.createSHA1(); break;
		case "1.2.840.113549.2.8": digest = DigestFactory.createSHA224(); break;
		case "1.2.840.113549.2.9": digest = DigestFactory.createSHA256(); break;
		case "1.2.840.113549.2.10": digest = DigestFactory.createSHA384(); break;
		case "1.2.840.113549.2.11": digest = DigestFactory.createSHA512(); break;
		default: throw new InvalidAlgorithmParameterException("Unknown PBKDF2 PRF " + prfOID);
		}
		PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(digest);
		gen.init(password, salt, iterationCount);
		return ((KeyParameter) gen.generateDerivedParameters(keyLength * 8)).getKey();
	}

	/** Reads the AlgorithmIdentifier { PBKDF2, params }. */
	static PBKDF2 decode(ASN1Decoder dec) throws ASN1Exception {
		PBKDF2 p = new PBKDF2();
		int alg = dec.decodeSequence();
		String oid = dec.decodeObjectIdentifier().get();
		if (!OID.equals(oid))
			throw new ASN1Exception("PBKDF2 expected, not " + oid);
		int seq = dec.decodeSequence();
		p.salt = dec.decodeOctetString();
		p.iterationCount = dec.decodeIntegerAsInt();
		if (!dec.nextIsOptional(0x02))
			p.keyLength = dec.decodeIntegerAsInt();
		if (!dec.endOf(seq)) {
			int prf = dec.decodeSequence();
			p.prf = dec.decodeObjectIdentifier().get();
			while (!dec.endOf(prf))
				dec.decodeAnyAsByteArray();
			dec.endOf(seq);
		}
		dec.endOf(alg);
		return p;
	}

	/** Writes the AlgorithmIdentifier { PBKDF2, params }; the PRF is left at its default. */
	void encode(ASN1Encoder enc) throws ASN1Exception {
		int alg = enc.encodeSequence();
		enc.encodeObjectIdentifier(OID);
		int seq = enc.encodeSequence();
		enc.encodeOctetString(salt);
		enc.encodeInteger(iterationCount);
		if (keyLength >= 0)
			enc.encodeInteger(keyLength);
		enc.endOf(seq);
		enc.endOf(alg);
	}
}
