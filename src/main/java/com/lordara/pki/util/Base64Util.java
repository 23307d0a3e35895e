package com.lordara.pki.util;

import java.util.Base64;

/**
 * Base64 encoding.
 */
public class Base64Util {

	/** Returns the standard Base64 encoding (no line breaks). */
	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}
}
