package com.lordara.pki.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ArrayComparatorTest {

	/** DER SET OF order: unsigned bytes, a prefix before the longer array; 0 when equal. */
	@Test
	public void derSetOrder() {
		assertTrue(ArrayComparator.compare(new byte[] { 0x7F }, new byte[] { (byte) 0x80 }) < 0);
		assertTrue(ArrayComparator.compare(new byte[] { 1, 2 }, new byte[] { 1 }) > 0);
		assertEquals(0, ArrayComparator.compare(new byte[] { 1, (byte) 0xFF }, new byte[] { 1, (byte) 0xFF }));
		assertEquals("0500FF", Hex.dumpHex(new byte[] { 5, 0, (byte) 0xFF }));
		assertEquals("BQD/", new String(Base64Util.encode(new byte[] { 5, 0, (byte) 0xFF })));
	}
}
