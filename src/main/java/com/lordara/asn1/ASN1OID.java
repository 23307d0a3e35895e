package com.lordara.asn1;

import java.util.HashMap;
import java.util.Map;

/**
 * OBJECT IDENTIFIER value, made from a symbolic name ("keyBag", "SHA1") or a dotted OID.
 * One name/OID table serves this class and the algorithm and attribute classes; it is filled
 * here and extended by {@link OIDDictionary#loadDictionary(Class, String)}.
 */
public class ASN1OID {

	/** Lower-case name to dotted OID. */
	private static final Map<String, String> oidByName = new HashMap<>();
	/** Dotted OID to the first name registered for it. */
	private static final Map<String, String> nameByOid = new HashMap<>();

	static {
		String[] table = {
			// PKCS#7 content types
			"data", "1.2.840.113549.1.7.1",
			"signedData", "1.2.840.113549.1.7.2",
			"envelopedData", "1.2.840.113549.1.7.3",
			"signedAndEnvelopedData", "1.2.840.113549.1.7.4",
			"digestedData", "1.2.840.113549.1.7.5",
			"encryptedData", "1.2.840.113549.1.7.6",
			// PKCS#9 attributes and certificate/CRL types
			"contentType", "1.2.840.113549.1.9.3",
			"messageDigest", "1.2.840.113549.1.9.4",
			"signingTime", "1.2.840.113549.1.9.5",
			"localKeyId", "1.2.840.113549.1.9.21",
			"x509Certificate", "1.2.840.113549.1.9.22.1",
			"x509CRL", "1.2.840.113549.1.9.23.1",
			// PKCS#12 bags and PBE
			"keyBag", "1.2.840.113549.1.12.10.1.1",
			"pkcs8ShroudedKeyBag", "1.2.840.113549.1.12.10.1.2",
			"certBag", "1.2.840.113549.1.12.10.1.3",
			"crlBag", "1.2.840.113549.1.12.10.1.4",
			"safeContentsBag", "1.2.840.113549.1.12.10.1.6",
			"PBEWithSHAAnd40BitRC2", "1.2.840.113549.1.12.1.6",
			// digests
			"SHA1", "1.3.14.3.2.26",
			"SHA256", "2.16.840.1.101.3.4.2.1",
			"SHA384", "2.16.840.1.101.3.4.2.2",
			"SHA512", "2.16.840.1.101.3.4.2.3",
			"SHA224", "2.16.840.1.101.3.4.2.4",
			// keys and signatures
			"RSA", "1.2.840.113549.1.1.1",
			"rsaEncryption", "1.2.840.113549.1.1.1",
			"SHA1withRSA", "1.2.840.113549.1.1.5",
			"SHA256withRSA", "1.2.840.113549.1.1.11",
			"SHA384withRSA", "1.2.840.113549.1.1.12",
			"SHA512withRSA", "1.2.840.113549.1.1.13",
			"KCDSA", "1.2.410.200004.1.1",
			"EC", "1.2.840.10045.2.1",
			"SHA256withECDSA", "1.2.840.10045.4.3.2",
			// ciphers, PKCS#5 and MACs
			"SEEDcbc", "1.2.410.200004.1.4",
			"DEScbc", "1.3.14.3.2.7",
			"DESedecbc", "1.2.840.113549.3.7",
			"PBKDF2", "1.2.840.113549.1.5.12",
			"PBES2", "1.2.840.113549.1.5.13",
			"PBMAC1", "1.2.840.113549.1.5.14",
			"HMACwithSHA1", "1.2.840.113549.2.7",
			"HMACwithSHA256", "1.2.840.113549.2.9",
		};
		for (int i = 0; i < table.length; i += 2)
			register(table[i], table[i + 1]);
	}

	private String name;
	private String oid;

	/** An unset OID: {@link #get()} returns null. */
	public ASN1OID() {
	}

	/** Takes a symbolic name from the table or a dotted OID. */
	public ASN1OID(String nameOrDotted) {
		if (isDotted(nameOrDotted))
			oid = nameOrDotted;
		else
			name = nameOrDotted;
	}

	/** Returns the dotted form, or null when unset or the name is unknown. */
	public String get() {
		return oid != null ? oid : nameToOid(name);
	}

	/** Returns the symbolic name, or the dotted form when the table has no name for it. */
	public String getName() {
		if (name != null)
			return name;
		String n = oidToName(oid);
		return n != null ? n : oid;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ASN1OID))
			return false;
		return toString().equals(o.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	/** Returns the dotted form (the name when it has no OID). */
	public String toString() {
		String dotted = get();
		return dotted != null ? dotted : String.valueOf(name);
	}

	/** Returns the dotted OID for a name (case-insensitive), or null when the table lacks it. */
	public static String nameToOid(String name) {
		if (name == null)
			return null;
		synchronized (oidByName) {
			return oidByName.get(name.toLowerCase());
		}
	}

	/** Returns the first name registered for a dotted OID, or null when the table lacks it. */
	public static String oidToName(String oid) {
		if (oid == null)
			return null;
		synchronized (oidByName) {
			return nameByOid.get(oid);
		}
	}

	/** Adds a name; an OID keeps the first name given for it. */
	static void register(String name, String oid) {
		synchronized (oidByName) {
			oidByName.put(name.toLowerCase(), oid);
			nameByOid.putIfAbsent(oid, name);
		}
	}

	static boolean isDotted(String s) {
		return s != null && s.matches("[0-9]+(\\.[0-9]+)+");
	}
}
