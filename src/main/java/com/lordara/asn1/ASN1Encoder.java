package com.lordara.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Streaming ASN.1 writer. Constructed elements return a handle that {@link #endOf(int)} closes.
 * Definite-length elements are buffered until closed; elements opened with the flag set are
 * written straight through with indefinite length when the subclass allows it.
 */
public abstract class ASN1Encoder {

	/** An open constructed element. */
	private static final class Frame {
		int handle;
		int tag;
		boolean indefinite;
		/** Where this element's header and trailer go. */
		OutputStream parent;
		/** Where this element's content goes (a buffer when the length is definite). */
		OutputStream sink;
	}

	private final OutputStream root;
	private final boolean indefiniteAllowed;
	private final List<Frame> open = new ArrayList<>();
	private int nextHandle = 1;
	private int implicitTag = -1;

	ASN1Encoder(OutputStream root, boolean indefiniteAllowed) {
		this.root = root;
		this.indefiniteAllowed = indefiniteAllowed;
	}

	/** Makes the next element carry {@code tag} (class and number) in place of its own tag. */
	public void nextIsImplicit(int tag) {
		implicitTag = tag;
	}

	public int encodeSequence() throws ASN1Exception {
		return begin(0x30, false);
	}

	/** @param indefinite BER may write this element with indefinite length */
	public int encodeSequence(boolean indefinite) throws ASN1Exception {
		return begin(0x30, indefinite);
	}

	public int encodeSequenceOf() throws ASN1Exception {
		return begin(0x30, false);
	}

	public int encodeSetOf() throws ASN1Exception {
		return begin(0x31, false);
	}

	/** @param indefinite BER may write this element with indefinite length */
	public int encodeSetOf(boolean indefinite) throws ASN1Exception {
		return begin(0x31, indefinite);
	}

	/** Opens an explicit tag such as {@link ASN1Tag#makeExplicitTag(int)}. */
	public int encodeExplicit(int tag) throws ASN1Exception {
		return begin(tag | ASN1Tag.CONSTRUCTED, false);
	}

	/** @param indefinite BER may write this element with indefinite length */
	public int encodeExplicit(int tag, boolean indefinite) throws ASN1Exception {
		return begin(tag | ASN1Tag.CONSTRUCTED, indefinite);
	}

	/** Closes the element of the handle (and any element still open inside it). */
	public void endOf(int handle) throws ASN1Exception {
		int i = open.size() - 1;
		while (i >= 0 && open.get(i).handle != handle)
			i--;
		if (i < 0)
			return;
		try {
			while (open.size() > i)
				close(open.remove(open.size() - 1));
			if (open.isEmpty())
				root.flush();
		} catch (IOException e) {
			throw new ASN1Exception(e.toString());
		}
	}

	public void encodeInteger(int value) throws ASN1Exception {
		encodeInteger(BigInteger.valueOf(value));
	}

	public void encodeInteger(BigInteger value) throws ASN1Exception {
		primitive(0x02, value.toByteArray());
	}

	public void encodeOctetString(byte[] value) throws ASN1Exception {
		primitive(0x04, value);
	}

	public void encodeBitString(ASN1BitString value) throws ASN1Exception {
		byte[] bits = value.getAsByteArray();
		byte[] content = new byte[bits.length + 1];
		content[0] = (byte) value.getUnusedBits();
		System.arraycopy(bits, 0, content, 1, bits.length);
		primitive(0x03, content);
	}

	public void encodeNull() throws ASN1Exception {
		primitive(0x05, new byte[0]);
	}

	public void encodeObjectIdentifier(ASN1OID oid) throws ASN1Exception {
		String dotted = oid.get();
		if (dotted == null)
			throw new ASN1Exception("unknown object identifier: " + oid);
		byte[] tlv;
		try {
			tlv = new ASN1ObjectIdentifier(dotted).getEncoded();
		} catch (IOException | IllegalArgumentException e) {
			throw new ASN1Exception(e.toString());
		}
		byte[] content = new byte[tlv.length - 2];
		System.arraycopy(tlv, 2, content, 0, content.length);
		primitive(0x06, content);
	}

	/** Takes a name from the OID table or a dotted OID. */
	public void encodeObjectIdentifier(String nameOrDotted) throws ASN1Exception {
		encodeObjectIdentifier(new ASN1OID(nameOrDotted));
	}

	public void encodeIA5String(String value) throws ASN1Exception {
		primitive(0x16, value.getBytes(StandardCharsets.US_ASCII));
	}

	public void encodeBMPString(String value) throws ASN1Exception {
		primitive(0x1E, value.getBytes(StandardCharsets.UTF_16BE));
	}

	public void encodeUTF8String(String value) throws ASN1Exception {
		primitive(0x0C, value.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes {@code YYYYMMDDhhmmssZ} in UTC. */
	public void encodeGeneralizedTime(Date value) throws ASN1Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		primitive(0x18, f.format(value).getBytes(StandardCharsets.US_ASCII));
	}

	/** Writes an already encoded element (tag, length and content) unchanged. */
	public void encodeAny(byte[] tlv) throws ASN1Exception {
		write(tlv);
	}

	/** Closes every element still open and flushes the output; harmless when nothing is open. */
	public void finish() throws ASN1Exception {
		if (!open.isEmpty())
			endOf(open.get(0).handle);
		try {
			root.flush();
		} catch (IOException e) {
			throw new ASN1Exception(e.toString());
		}
	}

	private int begin(int universalTag, boolean indefinite) throws ASN1Exception {
		Frame f = new Frame();
		f.handle = nextHandle++;
		f.tag = takeTag(universalTag) | ASN1Tag.CONSTRUCTED;
		f.indefinite = indefinite && indefiniteAllowed;
		f.parent = sink();
		if (f.indefinite) {
			try {
				f.parent.write(f.tag);
				f.parent.write(0x80);
			} catch (IOException e) {
				throw new ASN1Exception(e.toString());
			}
			f.sink = f.parent;
		} else {
			f.sink = new ByteArrayOutputStream();
		}
		open.add(f);
		return f.handle;
	}

	private void close(Frame f) throws IOException {
		if (f.indefinite) {
			f.parent.write(0);
			f.parent.write(0);
		} else {
			writeTLV(f.parent, f.tag, ((ByteArrayOutputStream) f.sink).toByteArray());
		}
	}

	private void primitive(int universalTag, byte[] content) throws ASN1Exception {
		int tag = takeTag(universalTag) & ~ASN1Tag.CONSTRUCTED;
		try {
			writeTLV(sink(), tag, content);
		} catch (IOException e) {
			throw new ASN1Exception(e.toString());
		}
	}

	private void write(byte[] bytes) throws ASN1Exception {
		try {
			sink().write(bytes);
		} catch (IOException e) {
			throw new ASN1Exception(e.toString());
		}
	}

	private int takeTag(int universalTag) {
		int tag = implicitTag >= 0 ? implicitTag : universalTag;
		implicitTag = -1;
		return tag;
	}

	private OutputStream sink() {
		return open.isEmpty() ? root : open.get(open.size() - 1).sink;
	}

	private static void writeTLV(OutputStream out, int tag, byte[] content) throws IOException {
		out.write(tag);
		int len = content.length;
		if (len < 0x80) {
			out.write(len);
		} else {
			int n = 0;
			for (int l = len; l != 0; l >>>= 8)
				n++;
			out.write(0x80 | n);
			for (int s = (n - 1) * 8; s >= 0; s -= 8)
				out.write(len >>> s);
		}
		out.write(content);
	}
}
