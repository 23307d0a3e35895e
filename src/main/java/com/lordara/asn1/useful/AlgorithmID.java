package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;

import java.util.Arrays;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 * Names and dotted OIDs are resolved through the {@link ASN1OID} table; {@link #getAlgName()}
 * gives the name that is passed on to the JCA getInstance calls.
 */
public class AlgorithmID implements ASN1Type, Cloneable {
	/** SHA-1 digest. */
	public static final AlgorithmID SHA1 = new AlgorithmID("SHA1");
	/** SHA-256 digest. */
	public static final AlgorithmID SHA256 = new AlgorithmID("SHA256");
	/** RSA encryption. */
	public static final AlgorithmID rsaEncryption = new AlgorithmID("RSA");

	private static final byte[] NULL = { 0x05, 0x00 };

	/** Dotted OID, null while unset. */
	private String oid;
	/** DER of the parameters, null when none are set. */
	private byte[] parameter;
	/** The parameters field was absent in the decoded DER, so it stays absent. */
	private boolean omitParameter;

	public AlgorithmID() {
	}

	public AlgorithmID(String nameOrOid) {
		this(nameOrOid, null);
	}

	/**
	 * @param nameOrOid algorithm name or dotted OID
	 * @param parameter DER of the parameters, or null
	 */
	public AlgorithmID(String nameOrOid, byte[] parameter) {
		this.oid = toOid(nameOrOid);
		this.parameter = parameter == null ? null : parameter.clone();
	}

	private static String toOid(String nameOrOid) {
		String s = new ASN1OID(nameOrOid).get();
		return s == null ? nameOrOid : s;
	}

	public void setAlgorithm(String nameOrOid) {
		oid = toOid(nameOrOid);
	}

	/** The dotted OID. */
	public String getAlg() {
		return oid;
	}

	/** The table name of the algorithm, or the dotted OID when the table has none. */
	public String getAlgName() {
		if (oid == null)
			return null;
		return new ASN1OID(oid).getName();
	}

	/** DER of the parameters or null; a NULL parameter comes back as 05 00. */
	public byte[] getParameter() {
		return parameter == null ? null : parameter.clone();
	}

	public void setParameter(byte[] parameter) {
		this.parameter = parameter == null ? null : parameter.clone();
		omitParameter = false;
	}

	/** True when parameters other than NULL are present. */
	public boolean hasParameter() {
		return parameter != null && !Arrays.equals(parameter, NULL);
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		if (oid == null)
			throw new ASN1Exception("AlgorithmID: no algorithm set");
		int seq = enc.encodeSequence();
		enc.encodeObjectIdentifier(oid);
		if (parameter != null)
			enc.encodeAny(parameter);
		else if (!omitParameter)
			enc.encodeNull();
		enc.endOf(seq);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int seq = dec.decodeSequence();
		oid = dec.decodeObjectIdentifier().get();
		if (dec.endOf(seq)) {
			parameter = null;
			omitParameter = true;
		} else {
			parameter = dec.decodeAnyAsByteArray();
			omitParameter = false;
			dec.endOf(seq);
		}
	}

	/** A deep copy that may be changed. */
	public Object clone() {
		AlgorithmID c = new AlgorithmID();
		c.oid = oid;
		c.parameter = parameter == null ? null : parameter.clone();
		c.omitParameter = omitParameter;
		return c;
	}

	/** Equal when the OIDs and the parameters match; NULL and absent parameters count as equal. */
	public boolean equals(Object o) {
		if (!(o instanceof AlgorithmID))
			return false;
		AlgorithmID a = (AlgorithmID) o;
		return (oid == null ? a.oid == null : oid.equals(a.oid))
				&& Arrays.equals(hasParameter() ? parameter : null, a.hasParameter() ? a.parameter : null);
	}

	public int hashCode() {
		return (oid == null ? 0 : oid.hashCode()) ^ Arrays.hashCode(hasParameter() ? parameter : null);
	}
}
