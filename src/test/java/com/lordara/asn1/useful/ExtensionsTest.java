/*
 * Checks that extensions carry their critical flag the DER way: TRUE is written and the FALSE
 * default is omitted. Two Netscape extensions serve as samples, one critical and one not. Both are
 * then put in a SEQUENCE OF that Extensions must decode and re-encode byte for byte.
 */
package com.lordara.asn1.useful;

import static org.junit.Assert.assertArrayEquals;

import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.DERDecoder;
import com.lordara.vendor.netscape.NetscapeComment;
import com.lordara.vendor.netscape.NetscapeSSLServerName;

import org.junit.Test;

public class ExtensionsTest {
	@Test
	public void extensionsRoundTripWithAndWithoutCriticalFlag() throws Exception {
		NetscapeComment critical = new NetscapeComment(true, "hi");
		// critical TRUE is written; FALSE is the DEFAULT and left out
		assertArrayEquals(new byte[] { 0x30, 0x14, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
				(byte) 0x86, (byte) 0xf8, 0x42, 0x01, 0x0d, 0x01, 0x01, (byte) 0xff, 0x04, 0x04,
				0x16, 0x02, 'h', 'i' }, critical.getEncoded());
		// 0x13 = 19 bytes: an 11-byte OID plus an 8-byte OCTET STRING wrapping the IA5String
		// "host", with no BOOLEAN; the critical one above is 0x14 = 20 bytes (11 + 3 + 6), the
		// extra three being BOOLEAN TRUE.
		assertArrayEquals(new byte[] { 0x30, 0x13, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
				(byte) 0x86, (byte) 0xf8, 0x42, 0x01, 0x0c, 0x04, 0x06, 0x16, 0x04, 'h', 'o', 's',
				't' }, new NetscapeSSLServerName(false, "host").getEncoded());

		DEREncoder enc = new DEREncoder();
		// encodeSequenceOf returns a marker that endOf needs in order to close the outer SEQUENCE
		// once both members are written.
		int seq = enc.encodeSequenceOf();
		critical.encode(enc);
		new NetscapeSSLServerName(false, "host").encode(enc);
		enc.endOf(seq);
		byte[] der = enc.toByteArray();

		Extensions exts = new Extensions();
		exts.decode(new DERDecoder(der));
		DEREncoder again = new DEREncoder();
		exts.encode(again);
		// The output must match exactly, so decoding keeps the absent critical flag absent and the
		// TRUE one TRUE.
		assertArrayEquals(der, again.toByteArray());
	}
}
