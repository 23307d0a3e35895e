package com.lordara.pkcs.pkcs8;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.cryptox.spec.PEOBEParameterSpec;
import com.lordara.provider.crypto.LordaraProvider;

import java.security.AlgorithmParameters;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A SEQUENCE OF EncryptedPrivateKeyInfo encrypted with PEOBE, each kept under its ID: the
 * signHistory of its PEOBE parameters. The keyFactorIDs of those parameters are listed by ID.
 */
public class EncryptedPrivateKeyInfos implements ASN1Type {
	private final LinkedHashMap<String, EncryptedPrivateKeyInfo> infos = new LinkedHashMap<>();
	private final HashMap<String, String[]> keyFactorIDs = new HashMap<>();

	public EncryptedPrivateKeyInfos() {
	}

	/** Decodes the DER SEQUENCE OF EncryptedPrivateKeyInfo. */
	public EncryptedPrivateKeyInfos(byte[] der) throws Exception {
		decode(new DERDecoder(der));
	}

	/** Adds the key under the signHistory of its PEOBE parameters, replacing one with that ID. */
	public void addEncryptedPrivateKeyInfo(EncryptedPrivateKeyInfo info) throws Exception {
		AlgorithmParameters params = AlgorithmParameters.getInstance("PEOBE", LordaraProvider.NAME);
		params.init(info.getAlgorithmID().getParameter());
		PEOBEParameterSpec spec = params.getParameterSpec(PEOBEParameterSpec.class);
		infos.put(spec.getSignHistory(), info);
		keyFactorIDs.put(spec.getSignHistory(), spec.getKeyFactorIDs());
	}

	public void removeEncryptedPrivateKeyInfo(String id) {
		infos.remove(id);
		keyFactorIDs.remove(id);
	}

	/** Returns each ID with its keyFactorIDs. */
	public HashMap getObjectNames() {
		return new HashMap<>(keyFactorIDs);
	}

	/** Returns the key kept under the ID, or null. */
	public EncryptedPrivateKeyInfo getEncryptedPrivateKeyInfo(String id) {
		return infos.get(id);
	}

	/** Returns the keyFactorIDs of the key kept under the ID, or null. */
	public String[] getKeyFactorIDs(String signHistoryHash) {
		return keyFactorIDs.get(signHistoryHash);
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int seq = enc.encodeSequenceOf();
		for (EncryptedPrivateKeyInfo info : infos.values())
			info.encode(enc);
		enc.endOf(seq);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		infos.clear();
		keyFactorIDs.clear();
		int seq = dec.decodeSequenceOf();
		while (!dec.endOf(seq)) {
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo();
			info.decode(dec);
			try {
				addEncryptedPrivateKeyInfo(info);
			} catch (Exception e) {
				throw new ASN1Exception("No PEOBE parameters: " + e);
			}
		}
	}

	/** Returns the DER SEQUENCE OF EncryptedPrivateKeyInfo. */
	public byte[] getEncoded() throws ASN1Exception {
		DEREncoder enc = new DEREncoder();
		encode(enc);
		return enc.toByteArray();
	}
}
