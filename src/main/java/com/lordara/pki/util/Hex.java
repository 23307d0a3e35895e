package com.lordara.pki.util;

import java.util.HexFormat;

/**
 * Hexadecimal dumps.
 */
public class Hex {

	/** Returns the bytes as upper-case hex digits without separators ("" for null). */
	public static String dumpHex(byte[] data) {
		return data == null ? "" : HexFormat.of().withUpperCase().formatHex(data);
	}
}
