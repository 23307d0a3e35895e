package com.lordara.x509.extensions;

import java.security.cert.X509Certificate;

/**
 * An extension whose value can be set from a string, e.g. from a configuration file.
 */
public interface SettableExtension {
	/**
	 * Sets the criticality and the value given as a string.
	 *
	 * @param critical criticality flag
	 * @param value    value in the extension's own string form
	 * @param parent   certificate the extension is made for (may be unused)
	 * @return true when the value was taken
	 */
	boolean loadExtension(boolean critical, String value, X509Certificate parent);
}
