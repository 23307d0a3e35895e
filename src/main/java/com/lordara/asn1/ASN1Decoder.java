package com.lordara.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Streaming ASN.1 reader for definite and indefinite lengths. Constructed elements return a
 * handle; {@link #endOf(int)} tells whether the element is used up and then closes it.
 * A stream is read only as far as the decoded elements reach.
 */
public abstract class ASN1Decoder {

	/** An open constructed element. */
	private static final class Frame {
		int handle;
		/** End offset of the content, or -1 for indefinite length. */
		int end;
	}

	/** Header of the next element. */
	private static final class Header {
		int tag;
		int start;
		int contentStart;
		/** Content length, or -1 for indefinite length. */
		int length;
	}

	private byte[] buf;
	private int count;
	private int pos;
	private final InputStream in;
	private IOException readError;
	private final List<Frame> open = new ArrayList<>();
	private int nextHandle = 1;
	private int implicitTag = -1;

	ASN1Decoder(byte[] data) {
		this.buf = data;
		this.count = data.length;
		this.in = null;
	}

	ASN1Decoder(InputStream in) {
		this.buf = new byte[512];
		this.in = in;
	}

	/** Makes the next decode call accept {@code tag} in place of its own tag. */
	public void nextIsImplicit(int tag) {
		implicitTag = tag;
	}

	/** Returns the identifier octet of the next element without consuming it. */
	public int peekNextTag() throws ASN1Exception {
		if (atEnd())
			throw new ASN1Exception("no more elements");
		return byteAt(pos);
	}

	/** True when the next element is not {@code tag} (constructed bit ignored) or none is left. */
	public boolean nextIsOptional(int tag) throws ASN1Exception {
		return atEnd() || !sameTag(byteAt(pos), tag);
	}

	/** True when the next element is not of the universal type, so its DEFAULT applies. */
	public boolean nextIsDefault(int universalTag) throws ASN1Exception {
		return nextIsOptional(universalTag);
	}

	public int decodeSequence() throws ASN1Exception {
		return begin(0x30);
	}

	public int decodeSequenceOf() throws ASN1Exception {
		return begin(0x30);
	}

	public int decodeSetOf() throws ASN1Exception {
		return begin(0x31);
	}

	/** Enters an explicit tag such as {@link ASN1Tag#makeExplicitTag(int)}. */
	public int decodeExplicit(int tag) throws ASN1Exception {
		return begin(tag);
	}

	/**
	 * True once the element's content is used up; it is then closed (with its end-of-contents
	 * octets). False, consuming nothing, while content remains. Elements left open inside it
	 * are skipped; a handle already closed gives true.
	 */
	public boolean endOf(int handle) throws ASN1Exception {
		int i = open.size() - 1;
		while (i >= 0 && open.get(i).handle != handle)
			i--;
		if (i < 0)
			return true;
		while (open.size() > i + 1) {
			while (!atEnd())
				skipElement();
			closeTop();
		}
		if (!atEnd())
			return false;
		closeTop();
		return true;
	}

	public int decodeIntegerAsInt() throws ASN1Exception {
		BigInteger v = decodeInteger();
		if (v.bitLength() > 31)
			throw new ASN1Exception("INTEGER too large: " + v);
		return v.intValue();
	}

	public BigInteger decodeInteger() throws ASN1Exception {
		byte[] c = primitive(0x02);
		if (c.length == 0)
			throw new ASN1Exception("empty INTEGER");
		return new BigInteger(c);
	}

	/** Reads a primitive or constructed (segmented) OCTET STRING. */
	public byte[] decodeOctetString() throws ASN1Exception {
		return string(0x04);
	}

	public ASN1BitString decodeBitString() throws ASN1Exception {
		byte[] c = primitive(0x03);
		if (c.length == 0 || c[0] < 0 || c[0] > 7)
			throw new ASN1Exception("bad BIT STRING");
		return new ASN1BitString(c[0], Arrays.copyOfRange(c, 1, c.length));
	}

	public ASN1OID decodeObjectIdentifier() throws ASN1Exception {
		byte[] tlv = tlv(0x06, primitive(0x06));
		try {
			return new ASN1OID(ASN1ObjectIdentifier.getInstance(tlv).getId());
		} catch (IllegalArgumentException e) {
			throw new ASN1Exception("bad OBJECT IDENTIFIER: " + e.getMessage());
		}
	}

	public String decodeIA5String() throws ASN1Exception {
		return new String(string(0x16), StandardCharsets.US_ASCII);
	}

	public String decodeBMPString() throws ASN1Exception {
		return new String(string(0x1E), StandardCharsets.UTF_16BE);
	}

	public String decodeUTF8String() throws ASN1Exception {
		return new String(string(0x0C), StandardCharsets.UTF_8);
	}

	public Date decodeGeneralizedTime() throws ASN1Exception {
		byte[] tlv = tlv(0x18, string(0x18));
		try {
			return ASN1GeneralizedTime.getInstance(tlv).getDate();
		} catch (IllegalArgumentException | ParseException e) {
			throw new ASN1Exception("bad GeneralizedTime: " + e.getMessage());
		}
	}

	/** Returns the next whole element (tag, length, content) exactly as received. */
	public byte[] decodeAnyAsByteArray() throws ASN1Exception {
		if (atEnd())
			throw new ASN1Exception("no more elements");
		int start = pos;
		skipElement();
		return Arrays.copyOfRange(buf, start, pos);
	}

	private int begin(int universalTag) throws ASN1Exception {
		Header h = header(takeTag(universalTag));
		Frame f = new Frame();
		f.handle = nextHandle++;
		f.end = h.length < 0 ? -1 : h.contentStart + h.length;
		pos = h.contentStart;
		open.add(f);
		return f.handle;
	}

	private void closeTop() throws ASN1Exception {
		Frame f = open.remove(open.size() - 1);
		if (f.end < 0)
			pos += 2;
		else
			pos = f.end;
	}

	/** Reads a primitive element's content. */
	private byte[] primitive(int universalTag) throws ASN1Exception {
		Header h = header(takeTag(universalTag));
		if (h.length < 0 || (h.tag & ASN1Tag.CONSTRUCTED) != 0)
			throw new ASN1Exception("constructed encoding not allowed for tag " + universalTag);
		return content(h);
	}

	/** Reads a string type's content, joining the segments of a constructed encoding. */
	private byte[] string(int universalTag) throws ASN1Exception {
		Header h = header(takeTag(universalTag));
		if ((h.tag & ASN1Tag.CONSTRUCTED) == 0)
			return content(h);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pos = h.contentStart;
		while (h.length < 0 ? !isEOC() : pos < h.contentStart + h.length) {
			out.writeBytes(string(universalTag));
		}
		if (h.length < 0)
			pos += 2;
		else if (pos != h.contentStart + h.length)
			throw new ASN1Exception("segment exceeds its string");
		return out.toByteArray();
	}

	private byte[] content(Header h) throws ASN1Exception {
		ensure(h.contentStart + h.length);
		pos = h.contentStart + h.length;
		return Arrays.copyOfRange(buf, h.contentStart, pos);
	}

	/** Skips the next element, nested indefinite lengths included. */
	private void skipElement() throws ASN1Exception {
		Header h = header(-1);
		if (h.length >= 0) {
			ensure(h.contentStart + h.length);
			pos = h.contentStart + h.length;
			return;
		}
		pos = h.contentStart;
		while (!isEOC())
			skipElement();
		pos += 2;
	}

	/**
	 * Reads the header at pos and checks its tag ({@code expected} &lt; 0 accepts any) and that it
	 * fits its enclosing element. Leaves pos unchanged.
	 */
	private Header header(int expected) throws ASN1Exception {
		if (atEnd())
			throw new ASN1Exception("no more elements" + (expected >= 0 ? ", expected tag 0x" + Integer.toHexString(expected) : ""));
		Header h = new Header();
		h.start = pos;
		int p = pos;
		h.tag = byteAt(p++);
		if (expected >= 0 && !sameTag(h.tag, expected))
			throw new ASN1Exception("expected tag 0x" + Integer.toHexString(expected) + ", found 0x" + Integer.toHexString(h.tag));
		if ((h.tag & 0x1F) == 0x1F) {
			while ((byteAt(p++) & 0x80) != 0)
				;
		}
		int l = byteAt(p++);
		if (l == 0x80) {
			if ((h.tag & ASN1Tag.CONSTRUCTED) == 0)
				throw new ASN1Exception("indefinite length on a primitive element");
			l = -1;
		} else if (l > 0x80) {
			int n = l & 0x7F;
			if (n > 4)
				throw new ASN1Exception("length too long");
			l = 0;
			for (int i = 0; i < n; i++)
				l = (l << 8) | byteAt(p++);
			if (l < 0)
				throw new ASN1Exception("length too long");
		}
		h.contentStart = p;
		h.length = l;
		int limit = limit();
		if (l >= 0 && limit >= 0 && (long) p + l > limit)
			throw new ASN1Exception("element exceeds its enclosing element");
		return h;
	}

	/** End of the innermost definite-length element, or -1. */
	private int limit() {
		for (int i = open.size() - 1; i >= 0; i--)
			if (open.get(i).end >= 0)
				return open.get(i).end;
		return -1;
	}

	/** True when the innermost element (or the input) has no more content. */
	private boolean atEnd() throws ASN1Exception {
		if (open.isEmpty())
			return !available(pos + 1);
		Frame f = open.get(open.size() - 1);
		return f.end < 0 ? isEOC() : pos >= f.end;
	}

	private boolean isEOC() throws ASN1Exception {
		return byteAt(pos) == 0 && byteAt(pos + 1) == 0;
	}

	private int takeTag(int universalTag) {
		int tag = implicitTag >= 0 ? implicitTag : universalTag;
		implicitTag = -1;
		return tag;
	}

	private static boolean sameTag(int a, int b) {
		return (a & ~ASN1Tag.CONSTRUCTED) == (b & ~ASN1Tag.CONSTRUCTED);
	}

	private static byte[] tlv(int tag, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = content.length;
		if (len < 0x80) {
			out.write(len);
		} else {
			out.write(0x84);
			for (int s = 24; s >= 0; s -= 8)
				out.write(len >>> s);
		}
		out.writeBytes(content);
		return out.toByteArray();
	}

	private int byteAt(int p) throws ASN1Exception {
		ensure(p + 1);
		return buf[p] & 0xFF;
	}

	private void ensure(int n) throws ASN1Exception {
		if (!available(n))
			throw new ASN1Exception(readError != null ? readError.toString() : "truncated input");
	}

	/** True when the first n bytes are (or can be read) in the buffer. */
	private boolean available(int n) {
		if (n <= count)
			return true;
		if (in == null || readError != null)
			return false;
		if (n > buf.length)
			buf = Arrays.copyOf(buf, Math.max(n, buf.length * 2));
		try {
			while (count < n) {
				int r = in.read(buf, count, n - count);
				if (r < 0)
					return false;
				count += r;
			}
		} catch (IOException e) {
			readError = e;
			return false;
		}
		return true;
	}
}
