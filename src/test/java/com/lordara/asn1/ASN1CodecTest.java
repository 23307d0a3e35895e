/*
 * Exercises the ASN.1 encoders and decoders through Sample, a structure that uses most of the
 * codec's features: DEFAULT and OPTIONAL fields, implicit and explicit context tags, SET OF,
 * strings and times. Each test builds or reads bytes and checks exact hex fragments, then decodes
 * again and compares fields. The tests cover DER and BER round trips, reading a stored DER file,
 * segmented OCTET STRINGs, malformed input that must raise ASN1Exception, and the OID name
 * dictionary.
 */
package com.lordara.asn1;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.lordara.pki.util.Hex;

public class ASN1CodecTest {

	/**
	 * SEQUENCE { version INTEGER DEFAULT 1, type OID, serial INTEGER,
	 *   SEQUENCE { OCTET STRING, BIT STRING, IA5String, BMPString, UTF8String, GeneralizedTime },
	 *   certs [0] IMPLICIT SET OF OCTET STRING OPTIONAL, crls [1] IMPLICIT SET OF OCTET STRING OPTIONAL,
	 *   ext [2] EXPLICIT INTEGER OPTIONAL, key [3] IMPLICIT OCTET STRING OPTIONAL, NULL }
	 */
	static class Sample implements ASN1Type {
		/**
		 * DEFAULT 1: encode leaves the INTEGER out whenever this is 1.
		 */
		int version = 1;
		BigInteger serial;
		ASN1OID type = new ASN1OID();
		byte[] data;
		ASN1BitString bits;
		String ia5, bmp, utf8;
		Date time;
		/**
		 * Null means the [0] SET OF is left out; an empty list still writes an empty set.
		 */
		List<byte[]> certs;
		List<byte[]> crls;
		Integer ext;
		byte[] key;

		public void encode(ASN1Encoder enc) throws ASN1Exception {
			// The true flag makes BEREncoder use indefinite length here (the BER test expects
			// 3080), while DEREncoder writes a definite length.
			int seq = enc.encodeSequence(true);
			if (version != 1)
				enc.encodeInteger(version);
			enc.encodeObjectIdentifier(type);
			enc.encodeInteger(serial);
			int body = enc.encodeSequence();
			enc.encodeOctetString(data);
			enc.encodeBitString(bits);
			enc.encodeIA5String(ia5);
			enc.encodeBMPString(bmp);
			enc.encodeUTF8String(utf8);
			enc.encodeGeneralizedTime(time);
			enc.endOf(body);
			encodeSet(enc, 0, certs);
			encodeSet(enc, 1, crls);
			if (ext != null) {
				// As with the outer sequence, the flag gives A280 under BER and A203 under DER.
				int x = enc.encodeExplicit(ASN1Tag.makeExplicitTag(2), true);
				enc.encodeInteger(ext);
				enc.endOf(x);
			}
			if (key != null) {
				// The OCTET STRING is written with tag 83 in place of 04.
				enc.nextIsImplicit(ASN1Tag.makeContextTag(3));
				enc.encodeOctetString(key);
			}
			enc.encodeNull();
			enc.endOf(seq);
		}

		private static void encodeSet(ASN1Encoder enc, int n, List<byte[]> items) throws ASN1Exception {
			if (items == null)
				return;
			enc.nextIsImplicit(ASN1Tag.makeContextTag(n));
			int set = enc.encodeSetOf(true);
			for (byte[] b : items)
				enc.encodeOctetString(b);
			enc.endOf(set);
		}

		public void decode(ASN1Decoder dec) throws ASN1Exception {
			int seq = dec.decodeSequence();
			// Tag 2 is INTEGER; when the next element is not one, the version was omitted and
			// reads back as 1.
			version = dec.nextIsDefault(2) ? 1 : dec.decodeIntegerAsInt();
			type = dec.decodeObjectIdentifier();
			serial = dec.decodeInteger();
			int body = dec.decodeSequence();
			data = dec.decodeOctetString();
			bits = dec.decodeBitString();
			ia5 = dec.decodeIA5String();
			bmp = dec.decodeBMPString();
			utf8 = dec.decodeUTF8String();
			time = dec.decodeGeneralizedTime();
			assertTrue(dec.endOf(body));
			certs = decodeSet(dec, 0);
			crls = decodeSet(dec, 1);
			// True means the [2] element is absent, so ext stays null.
			if (!dec.nextIsOptional(ASN1Tag.makeExplicitTag(2))) {
				int x = dec.decodeExplicit(ASN1Tag.makeExplicitTag(2));
				ext = dec.decodeIntegerAsInt();
				dec.endOf(x);
			}
			if (!dec.nextIsOptional(ASN1Tag.makeContextTag(3))) {
				dec.nextIsImplicit(ASN1Tag.makeContextTag(3));
				key = dec.decodeOctetString();
			}
			// The trailing NULL is still unread, so the sequence must not yet report its end.
			assertFalse(dec.endOf(seq));
			dec.decodeAnyAsByteArray();
			// At the end of the sequence, any optional tag reads as absent.
			assertTrue(dec.nextIsOptional(ASN1Tag.makeContextTag(4)));
			assertTrue(dec.endOf(seq));
		}

		private static List<byte[]> decodeSet(ASN1Decoder dec, int n) throws ASN1Exception {
			// An absent set returns null, which is how the sample's crls comes back null.
			if (dec.nextIsOptional(ASN1Tag.makeContextTag(n)))
				return null;
			List<byte[]> items = new ArrayList<>();
			dec.nextIsImplicit(ASN1Tag.makeContextTag(n));
			int set = dec.decodeSetOf();
			while (!dec.endOf(set))
				items.add(dec.decodeOctetString());
			return items;
		}
	}

	private static Sample sample() {
		Sample s = new Sample();
		s.version = 3;
		// Negative and wider than a long, so the INTEGER needs several bytes in two's complement.
		s.serial = new BigInteger("-123456789012345678901234567890");
		s.type = new ASN1OID("signedData");
		// Three hundred bytes push the outer length past 255, forcing a two-byte long-form length
		// (8201).
		s.data = new byte[300];
		Arrays.fill(s.data, (byte) 0xA5);
		// Four unused bits in the last byte; derRoundTrip checks that this count survives.
		s.bits = new ASN1BitString(4, new byte[] { 0x12, 0x30 });
		s.ia5 = "a@b.kr";
		s.bmp = "\ud55c\uae00";
		s.utf8 = "Gr\u00fc\u00dfe \ud55c";
		s.time = new Date(1767323045000L);
		// One certificate holding a single byte and one empty one give the A0050401010400
		// fragment: [0] of length 5, then 04 01 01 and 04 00.
		s.certs = Arrays.asList(new byte[] { 1 }, new byte[0]);
		s.ext = 7;
		s.key = new byte[] { 9, 8 };
		return s;
	}

	private static byte[] der(ASN1Type t) throws ASN1Exception {
		DEREncoder enc = new DEREncoder();
		t.encode(enc);
		return enc.toByteArray();
	}

	private static void assertSame(Sample a, Sample b) {
		assertEquals(a.version, b.version);
		assertEquals(a.serial, b.serial);
		assertEquals(a.type, b.type);
		assertArrayEquals(a.data, b.data);
		assertArrayEquals(a.bits.getAsByteArray(), b.bits.getAsByteArray());
		assertEquals(a.ia5 + a.bmp + a.utf8, b.ia5 + b.bmp + b.utf8);
		assertEquals(a.time, b.time);
		assertEquals(a.certs.size(), b.certs.size());
		assertArrayEquals(a.certs.get(0), b.certs.get(0));
		assertNull(b.crls);
		assertEquals(a.ext, b.ext);
		assertArrayEquals(a.key, b.key);
	}

	@Test
	public void derRoundTrip() throws Exception {
		Sample s = sample();
		byte[] der = der(s);
		// definite long-form length, [0] SET OF as A0, [3] OCTET STRING as 83, GeneralizedTime text
		assertEquals("308201", Hex.dumpHex(Arrays.copyOf(der, 3)));
		String hex = Hex.dumpHex(der);
		// This fragment only matches if the [0] tag replaced the SET tag and both items kept their
		// order.
		assertTrue(hex.contains("A0050401010400"));
		// A203020107 is [2] wrapping INTEGER 7, 83020908 is [3] holding 09 08, and 0500 is the
		// closing NULL.
		assertTrue(hex.contains("A203020107" + "83020908" + "0500"));
		assertTrue(hex.contains(Hex.dumpHex("20260102030405Z".getBytes())));

		Sample back = new Sample();
		back.decode(new DERDecoder(der));
		assertSame(s, back);
		assertEquals(4, back.bits.getUnusedBits());
		// Decoding then encoding again must give the same bytes.
		assertArrayEquals(der, der(back));

		// DEFAULT left out and read back as its default
		back.version = 1;
		Sample dflt = new Sample();
		dflt.decode(new DERDecoder(der(back)));
		assertEquals(1, dflt.version);
	}

	@Test
	public void berIndefiniteWrittenThroughAndRead() throws Exception {
		Sample s = sample();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		s.encode(new BEREncoder(out));
		byte[] ber = out.toByteArray();
		String hex = Hex.dumpHex(ber);
		assertTrue(hex.startsWith("3080"));
		// The NULL is followed by the outer end-of-contents octets 0000.
		assertTrue(hex.endsWith("05000000"));
		// The indefinite [0] set ends with its own 0000 before the next element.
		assertTrue(hex.contains("A080040101040000" + "00"));
		assertTrue(hex.contains("A2800201070000"));

		// read from a stream that holds more after the element
		byte[] more = Arrays.copyOf(ber, ber.length + 2);
		// The extra bytes after the element check that the decoder reads no further than the
		// element's end.
		more[ber.length] = 0x42;
		InputStream in = new ByteArrayInputStream(more);
		Sample back = new Sample();
		back.decode(new BERDecoder(in));
		assertSame(s, back);
		// The next byte in the stream must still be the marker, so nothing past the element was
		// consumed.
		assertEquals(0x42, in.read());
		// BER input read into fields must give the same DER as the original sample.
		assertArrayEquals(der(s), der(back));
	}

	@Test
	public void foreignDerDecoded() throws Exception {
		byte[] der;
		try (InputStream in = getClass().getResourceAsStream("foreign.der")) {
			der = in.readAllBytes();
		}
		DERDecoder dec = new DERDecoder(der);
		int seq = dec.decodeSequence();
		assertEquals(2, dec.decodeIntegerAsInt());
		assertEquals(new BigInteger("0102030405060708090A0B0C0D0E0F1011", 16), dec.decodeInteger());
		ASN1OID type = dec.decodeObjectIdentifier();
		assertEquals("1.2.840.113549.1.7.2", type.get());
		assertEquals("signedData", type.getName());
		assertEquals("hello", new String(dec.decodeOctetString()));
		assertEquals("0A0B", Hex.dumpHex(dec.decodeBitString().getAsByteArray()));
		assertEquals("Gr\u00fc\u00dfe", dec.decodeUTF8String());
		assertEquals("a@b.kr", dec.decodeIA5String());
		assertEquals(1767323045000L, dec.decodeGeneralizedTime().getTime());
		// [1] is absent here, because the next element carries [0].
		assertTrue(dec.nextIsOptional(ASN1Tag.makeExplicitTag(1)));
		int ext = dec.decodeExplicit(ASN1Tag.makeExplicitTag(0));
		assertEquals(7, dec.decodeIntegerAsInt());
		assertTrue(dec.endOf(ext));
		dec.nextIsImplicit(ASN1Tag.makeContextTag(1));
		assertEquals("key", new String(dec.decodeOctetString()));
		// The SET is taken whole, with its tag, so it can be parsed separately below and written
		// back unchanged.
		byte[] set = dec.decodeAnyAsByteArray();
		assertEquals(0x05, dec.peekNextTag());
		dec.decodeAnyAsByteArray();
		assertTrue(dec.endOf(seq));

		DERDecoder inSet = new DERDecoder(set);
		int s = inSet.decodeSetOf();
		assertEquals("localKeyId", inSet.decodeObjectIdentifier().getName());
		assertEquals("Hi", inSet.decodeBMPString());
		assertTrue(inSet.endOf(s));

		// the same structure written again is byte-identical
		DEREncoder enc = new DEREncoder();
		seq = enc.encodeSequence();
		enc.encodeInteger(2);
		enc.encodeInteger(new BigInteger("0102030405060708090A0B0C0D0E0F1011", 16));
		enc.encodeObjectIdentifier("signedData");
		enc.encodeOctetString("hello".getBytes());
		enc.encodeBitString(new ASN1BitString(0, new byte[] { 0x0A, 0x0B }));
		enc.encodeUTF8String("Gr\u00fc\u00dfe");
		enc.encodeIA5String("a@b.kr");
		enc.encodeGeneralizedTime(new Date(1767323045000L));
		ext = enc.encodeExplicit(ASN1Tag.makeExplicitTag(0));
		enc.encodeInteger(7);
		enc.endOf(ext);
		enc.nextIsImplicit(ASN1Tag.makeContextTag(1));
		enc.encodeOctetString("key".getBytes());
		enc.encodeAny(set);
		enc.encodeNull();
		enc.endOf(seq);
		assertArrayEquals(der, enc.toByteArray());
		// Called after toByteArray, so the bytes are already taken when the encoder is finished.
		enc.finish();
	}

	@Test
	public void constructedOctetStringFromOtherTools() throws Exception {
		// [0] { OCTET STRING (constructed, indefinite) { 0102, 03 } } twice
		String seg = "248004020102040103" + "0000";
		byte[] ber = org.bouncycastle.util.encoders.Hex.decode("A080" + seg + seg + "0000");

		BERDecoder dec = new BERDecoder(ber);
		int x = dec.decodeExplicit(ASN1Tag.makeExplicitTag(0));
		// The two segments 0102 and 03 are joined into one value.
		assertEquals("010203", Hex.dumpHex(dec.decodeOctetString()));
		// the way a caller walks the segments itself
		assertTrue((dec.peekNextTag() & ASN1Tag.CONSTRUCTED) != 0);
		dec.nextIsImplicit(4);
		// Reading the constructed OCTET STRING as a sequence lets the caller see each segment by
		// itself.
		int os = dec.decodeSequence();
		StringBuilder parts = new StringBuilder();
		while (!dec.endOf(os))
			parts.append(Hex.dumpHex(dec.decodeOctetString())).append(' ');
		assertEquals("0102 03 ", parts.toString());
		assertTrue(dec.endOf(x));
		// A second endOf call at the end still returns true.
		assertTrue(dec.endOf(x));
	}

	@Test
	public void badInputRaisesASN1Exception() throws Exception {
		byte[] der = der(sample());
		String[] cases = {
			"truncated", "wrong tag", "inner length past outer", "indefinite without end", "stream cut"
		};
		for (String c : cases) {
			try {
				switch (c) {
				case "truncated":
					// One byte short, so the last element runs past the input.
					new Sample().decode(new DERDecoder(Arrays.copyOf(der, der.length - 1)));
					break;
				case "wrong tag":
					// The outer element is a SEQUENCE, so asking for a SET OF must fail.
					new DERDecoder(der).decodeSetOf();
					break;
				case "inner length past outer":
					// The OCTET STRING claims 5 bytes but the enclosing SEQUENCE holds only 3.
					DERDecoder d = new DERDecoder(new byte[] { 0x30, 0x03, 0x04, 0x05, 0, 0, 0, 0, 0 });
					d.decodeSequence();
					d.decodeOctetString();
					break;
				case "indefinite without end":
					// An indefinite SEQUENCE with no 0000 end marker.
					BERDecoder b = new BERDecoder(new byte[] { 0x30, (byte) 0x80, 0x05, 0x00 });
					int seq = b.decodeSequence();
					b.decodeAnyAsByteArray();
					b.endOf(seq);
					break;
				default:
					// Only 200 of the 300-plus bytes reach the decoder.
					new Sample().decode(new BERDecoder(new ByteArrayInputStream(der, 0, 200)));
				}
				// fail raises an AssertionError, not an ASN1Exception, so the catch below does not
				// hide a case that threw nothing.
				fail(c + ": no exception");
			} catch (ASN1Exception expected) {
			}
		}
	}

	@Test
	public void oidNames() throws Exception {
		ASN1OID bag = new ASN1OID("keyBag");
		assertEquals("1.2.840.113549.1.12.10.1.1", bag.get());
		assertEquals(bag, new ASN1OID("1.2.840.113549.1.12.10.1.1"));
		assertEquals("x509Certificate", new ASN1OID("1.2.840.113549.1.9.22.1").getName());
		// Names do not always round-trip: the name looked up by OID differs from the one used to
		// find it.
		assertEquals("RSA", ASN1OID.oidToName(ASN1OID.nameToOid("rsaEncryption")));
		assertNull(new ASN1OID().get());

		// Must run before the dictionary load, which adds the test mapping for every later lookup.
		assertNull(ASN1OID.nameToOid("testName"));
		OIDDictionary.loadDictionary(ASN1CodecTest.class, "test-oids.properties");
		assertEquals("testName", new ASN1OID("1.2.3.4.5").getName());
		assertEquals("1.2.3.4.5", new ASN1OID("testName").get());
	}
}
