/*
 * The "PBE" AlgorithmParameters SPI. It fills salt and iteration count from a javax
 * PBEParameterSpec or from DER bytes, and gives them back as a cryptox PBEParameterSpec or as DER.
 * decodeRest and encodeRest run between the iteration count and the end of the SEQUENCE, so a
 * subclass can add trailing fields by overriding both. The fields are protected for such
 * subclasses.
 */
package com.lordara.provider.pkcs.pkcs5;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.cryptox.spec.PBEParameterSpec;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * The "PBE" AlgorithmParameters: SEQUENCE { salt OCTET STRING, iterationCount INTEGER }
 * to and from a cryptox {@link PBEParameterSpec} (also given when the javax class is asked).
 */
public class PBEParameters extends AlgorithmParametersSpi {
	protected byte[] salt;
	protected int iterationCount;

	protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
		// Any javax PBEParameterSpec is accepted, including subclasses.
		if (!(spec instanceof javax.crypto.spec.PBEParameterSpec))
			throw new InvalidParameterSpecException("PBEParameterSpec is needed");
		salt = ((javax.crypto.spec.PBEParameterSpec) spec).getSalt();
		iterationCount = ((javax.crypto.spec.PBEParameterSpec) spec).getIterationCount();
	}

	protected void engineInit(byte[] params) throws IOException {
		try {
			DERDecoder dec = new DERDecoder(params);
			// The returned token is handed to endOf to close this SEQUENCE.
			int seq = dec.decodeSequence();
			salt = dec.decodeOctetString();
			iterationCount = dec.decodeIntegerAsInt();
			decodeRest(dec);
			dec.endOf(seq);
		} catch (ASN1Exception e) {
			// ASN.1 errors become the IOException the SPI declares; only the error's text is kept.
			throw new IOException(e.toString());
		}
	}

	protected void engineInit(byte[] params, String format) throws IOException {
		// The format is ignored; DER is always used.
		engineInit(params);
	}

	/** Reads the fields that follow the iteration count; none here. */
	protected void decodeRest(ASN1Decoder dec) throws ASN1Exception {
	}

	/** Writes the fields that follow the iteration count; none here. */
	protected void encodeRest(ASN1Encoder enc) throws ASN1Exception {
	}

	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
			throws InvalidParameterSpecException {
		// The cryptox class is returned for any requested class it can be assigned to, e.g.
		// AlgorithmParameterSpec.
		if (!paramSpec.isAssignableFrom(PBEParameterSpec.class))
			throw new InvalidParameterSpecException("Only PBEParameterSpec is given");
		return paramSpec.cast(new PBEParameterSpec(salt, iterationCount));
	}

	protected byte[] engineGetEncoded() throws IOException {
		try {
			DEREncoder enc = new DEREncoder();
			int seq = enc.encodeSequence();
			enc.encodeOctetString(salt);
			enc.encodeInteger(iterationCount);
			encodeRest(enc);
			enc.endOf(seq);
			return enc.toByteArray();
		} catch (ASN1Exception e) {
			throw new IOException(e.toString());
		}
	}

	protected byte[] engineGetEncoded(String format) throws IOException {
		return engineGetEncoded();
	}

	protected String engineToString() {
		// The salt is left out of the text.
		return "PBE parameters, iteration count " + iterationCount;
	}
}
