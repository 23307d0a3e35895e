/*
 * Exercises Attribute, Attributes and Time the way a CMS signer uses them. Attributes are built by
 * name or by dotted OID, with their values added as ready DER bytes. The set is written under an
 * implicit context tag and decoded under the same tag. The decoded members must come back in DER
 * SET OF order and be reachable by name or OID. The second test pins which ASN.1 time type Time
 * chooses for an early and a late instant.
 */
package com.lordara.asn1.useful;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;

import org.junit.Test;

public class AttributesTest {
	/**
	 * Encodes any ASN1Type into standalone DER, used here to build attribute values and to inspect
	 * Time output.
	 */
	static byte[] der(com.lordara.asn1.ASN1Type t) throws Exception {
		DEREncoder enc = new DEREncoder();
		t.encode(enc);
		return enc.toByteArray();
	}

	@Test
	public void signedAttributesRoundTripInDerOrder() throws Exception {
		Date now = new Date(1767225600000L); // 2026-01-01T00:00:00Z
		Attribute time = new Attribute();
		time.setAttrName("signingTime");
		time.add(der(new Time(now)));
		Attribute digest = new Attribute("messageDigest");
		digest.add(new byte[] { 0x04, 0x01, 0x07 });
		Attribute type = new Attribute("1.2.840.113549.1.9.3");
		type.add(new byte[] { 0x06, 0x01, 0x2a });
		Attributes attrs = new Attributes();
		attrs.add(time);
		attrs.add(digest);
		attrs.add(type);

		// as SignerInfo writes them: implicit [0], members sorted as DER wants a SET OF
		DEREncoder enc = new DEREncoder();
		// The implicit tag is set just before encode, as it is again just before decode; otherwise
		// the reader would expect the universal SET tag.
		enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
		attrs.encode(enc);
		byte[] der = enc.toByteArray();
		// 0xA0 is context class, constructed, number 0: the SET tag 0x31 is replaced, but the
		// constructed bit stays.
		assertEquals(0xA0, der[0] & 0xff);
		DERDecoder dec = new DERDecoder(der);
		dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
		Attributes back = new Attributes();
		back.decode(dec);
		Enumeration e = back.elements();
		// The members come back sorted by their encodings, not in the order they were added
		// (signingTime, messageDigest, then the dotted OID), and that dotted OID is reported by
		// its name, contentType.
		assertEquals("contentType", ((Attribute) e.nextElement()).getAttrName());
		assertEquals("messageDigest", ((Attribute) e.nextElement()).getAttrName());
		assertEquals("signingTime", ((Attribute) e.nextElement()).getAttrName());
		assertEquals(3, back.size());

		assertArrayEquals(new byte[] { 0x04, 0x01, 0x07 }, back.get("messageDigest").attributeAt(0));
		assertArrayEquals(new byte[] { 0x06, 0x01, 0x2a }, back.get("contentType").attributeAt(0));
		Time t = new Time();
		// The signingTime value is itself a DER Time, so a fresh Time decodes it; looking it up by
		// dotted OID reaches the same member as its name.
		t.decode(new DERDecoder(back.get("1.2.840.113549.1.9.5").attributeAt(0)));
		assertEquals(now, t.getTime());
		// A name with no member gives null rather than an exception.
		assertNull(back.get("localKeyId"));
		back.clear();
		assertEquals(0, back.size());
	}

	@Test
	public void timeIsUtcTimeUntil2049() throws Exception {
		byte[] utc = der(new Time(new Date(1767225600000L)));
		assertEquals(0x17, utc[0]);
		// Bytes 2 to 14 are the 13 characters YYMMDDHHMMSSZ, which follow the tag and the one-byte
		// length.
		assertEquals("260101000000Z", new String(utc, 2, 13, StandardCharsets.US_ASCII));
		Date d2050 = new Date(2524608000000L); // 2050-01-01T00:00:00Z
		byte[] gen = der(new Time(d2050));
		// Past the range that UTCTime's two-digit year is used for, GeneralizedTime (tag 0x18) is
		// written, and it decodes back to the same instant.
		assertEquals(0x18, gen[0]);
		Time t = new Time();
		t.decode(new DERDecoder(gen));
		assertEquals(d2050, t.getTime());
	}
}
