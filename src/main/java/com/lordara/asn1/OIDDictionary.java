package com.lordara.asn1;

import java.io.InputStream;
import java.util.Properties;

/**
 * Adds names to the name/OID table shared by {@link ASN1OID} and the classes built on it.
 */
public class OIDDictionary {

	/**
	 * Reads the properties resource (relative to the class) whose entries have the form
	 * {@code <dotted OID>=<name>} and adds them to the table.
	 */
	public static void loadDictionary(Class callingClass, String resource) throws Exception {
		Properties props = new Properties();
		try (InputStream in = callingClass.getResourceAsStream(resource)) {
			if (in == null)
				throw new java.io.FileNotFoundException(resource);
			props.load(in);
		}
		for (String oid : props.stringPropertyNames())
			ASN1OID.register(props.getProperty(oid).trim(), oid.trim());
	}
}
