/*
 * Adds a sign history string and a list of key factor IDs to the salt and iteration count of the
 * PBEParameters base, carrying them between their ASN.1 form and PEOBEParameterSpec. engineInit
 * fills the two extra fields from a spec, and decodeRest and encodeRest read and write them as the
 * trailing fields of the parameters. engineGetParameterSpec rebuilds a spec from all four values.
 */
package com.lordara.provider.pkcs.pkcs5;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.cryptox.spec.PEOBEParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

/**
 * The "PEOBE" AlgorithmParameters: SEQUENCE { salt OCTET STRING, iterationCount INTEGER,
 * signHistory UTF8String, keyFactorIDs SEQUENCE OF UTF8String } to and from a
 * {@link PEOBEParameterSpec}.
 */
public class PEOBEParameters extends PBEParameters {
	private String signHistory;
	private String[] keyFactorIDs;

	protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
		// Checked before the superclass call, so a spec of another type is refused before any
		// field here changes.
		if (!(spec instanceof PEOBEParameterSpec))
			throw new InvalidParameterSpecException("PEOBEParameterSpec is needed");
		super.engineInit(spec);
		signHistory = ((PEOBEParameterSpec) spec).getSignHistory();
		keyFactorIDs = ((PEOBEParameterSpec) spec).getKeyFactorIDs();
	}

	protected void decodeRest(ASN1Decoder dec) throws ASN1Exception {
		signHistory = dec.decodeUTF8String();
		List<String> ids = new ArrayList<>();
		// An empty SEQUENCE OF ends at once and yields a zero-length array, not null.
		int seq = dec.decodeSequenceOf();
		while (!dec.endOf(seq))
			ids.add(dec.decodeUTF8String());
		keyFactorIDs = ids.toArray(new String[0]);
	}

	protected void encodeRest(ASN1Encoder enc) throws ASN1Exception {
		// A null sign history is written as an empty string and null IDs as an empty SEQUENCE OF,
		// so decoding that output gives "" and an empty array rather than nulls.
		enc.encodeUTF8String(signHistory == null ? "" : signHistory);
		int seq = enc.encodeSequenceOf();
		for (int i = 0; keyFactorIDs != null && i < keyFactorIDs.length; i++)
			enc.encodeUTF8String(keyFactorIDs[i]);
		enc.endOf(seq);
	}

	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
			throws InvalidParameterSpecException {
		// Accepts PEOBEParameterSpec and any type it can be assigned to, such as
		// AlgorithmParameterSpec itself.
		if (!paramSpec.isAssignableFrom(PEOBEParameterSpec.class))
			throw new InvalidParameterSpecException("Only PEOBEParameterSpec is given");
		return paramSpec.cast(new PEOBEParameterSpec(salt, iterationCount, signHistory, keyFactorIDs));
	}

	protected String engineToString() {
		return "PEOBE parameters, iteration count " + iterationCount + ", sign history " + signHistory;
	}
}
