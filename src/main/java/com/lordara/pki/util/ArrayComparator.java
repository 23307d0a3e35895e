package com.lordara.pki.util;

import java.util.Arrays;

/**
 * Byte array order used for DER SET OF sorting and for equality checks.
 */
public class ArrayComparator {

	/** Unsigned lexicographic order, a prefix before the longer array; 0 when equal. */
	public static int compare(byte[] a, byte[] b) {
		return Arrays.compareUnsigned(a, b);
	}
}
