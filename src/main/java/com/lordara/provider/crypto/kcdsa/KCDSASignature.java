/*
 * Implements KCDSA as a JCA SignatureSpi over DSA-shaped keys, with the SHA-1 and SHA-256
 * subclasses choosing the hash. Each init sets up or takes y and calls start, which opens a digest
 * primed with the 64 low-order bytes of y; the update calls then feed the message into that
 * digest. Sign and verify both finish the digest and call start again, so one object can handle
 * message after message with the same key. The private x is kept only after sign init, and
 * engineSign refuses to run without it.
 */
package com.lordara.provider.crypto.kcdsa;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;

/**
 * KCDSA (TTAK.KO-12.0001) signatures. Keys are DSA-style keys over (p, q, g): the private key x,
 * the public key y = g^(x^-1 mod q) mod p. With z the low 512 bits of y:
 * r = H(g^k mod p), e = (r xor H(z || M)) mod q, s = x(k - e) mod q; verification checks
 * H(y^s g^e mod p) == r. The signature is the DER SEQUENCE { r BIT STRING, s INTEGER }.
 */
public abstract class KCDSASignature extends SignatureSpi
{
	private final String digestName;
	/**
	 * The running H(z || M); start replaces it after every sign or verify.
	 */
	private MessageDigest md;
	private DSAParams params;
	/**
	 * Null after verify init, which is how engineSign detects an object set up only for verifying.
	 */
	private BigInteger x;
	private BigInteger y;
	private SecureRandom random;

	/**
	 * @param digestName the hash H, e.g. "SHA-256"
	 */
	protected KCDSASignature(String digestName)
	{
		this.digestName = digestName;
	}

	/** SHA1withKCDSA. */
	public static class SHA1 extends KCDSASignature
	{
		/** Creates the signature. */
		public SHA1()
		{
			super("SHA-1");
		}
	}

	/** SHA256withKCDSA. */
	public static class SHA256 extends KCDSASignature
	{
		/** Creates the signature. */
		public SHA256()
		{
			super("SHA-256");
		}
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		engineInitSign(privateKey, null);
	}

	protected void engineInitSign(PrivateKey privateKey, SecureRandom random)
		throws InvalidKeyException
	{
		if(!(privateKey instanceof DSAPrivateKey) || ((DSAPrivateKey)privateKey).getParams() == null)
			throw new InvalidKeyException("KCDSA private key (DSAPrivateKey) needed");
		DSAPrivateKey k = (DSAPrivateKey)privateKey;
		params = k.getParams();
		x = k.getX();
		// Only x is given, so y = g^(x^-1 mod q) mod p is recomputed because start needs it for z;
		// modInverse throws ArithmeticException when x has no inverse mod q.
		y = params.getG().modPow(x.modInverse(params.getQ()), params.getP());
		this.random = random != null ? random : new SecureRandom();
		start();
	}

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		if(!(publicKey instanceof DSAPublicKey) || ((DSAPublicKey)publicKey).getParams() == null)
			throw new InvalidKeyException("KCDSA public key (DSAPublicKey) needed");
		DSAPublicKey k = (DSAPublicKey)publicKey;
		params = k.getParams();
		x = null;
		y = k.getY();
		start();
	}

	/** Starts H(z || M): z is y's low 512 bits, 64 bytes big-endian. */
	private void start()
	{
		try
		{
			md = MessageDigest.getInstance(digestName);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new ProviderException(e);
		}
		// y mod 2^512 keeps its low 512 bits, and fixed turns that into exactly 64 bytes; for
		// example, a value that fits in 60 bytes gets four leading zero bytes.
		md.update(fixed(y.mod(BigInteger.ONE.shiftLeft(512)), 64));
	}

	protected void engineUpdate(byte b)
	{
		md.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len)
	{
		md.update(b, off, len);
	}

	protected byte[] engineSign() throws SignatureException
	{
		if(x == null)
			throw new SignatureException("Not initialized for signing");
		BigInteger p = params.getP();
		BigInteger q = params.getQ();
		byte[] h = md.digest();
		BigInteger s;
		byte[] r;
		// A zero s is retried with a fresh k, so a returned s always lies in 1..q-1.
		do
		{
			BigInteger k;
			// Rejection sampling draws bitLength(q) random bits until 0 < k < q.
			do
				k = new BigInteger(q.bitLength(), random);
			while(k.signum() == 0 || k.compareTo(q) >= 0);
			r = hash(params.getG().modPow(k, p));
			// r and h come from the same hash and so have equal lengths, which xor relies on
			// because it indexes b by a's length.
			BigInteger e = xor(r, h).mod(q);
			s = x.multiply(k.subtract(e)).mod(q);
		}
		while(s.signum() == 0);
		// Re-primes the digest with z so that the next update begins a new message.
		start();
		ASN1EncodableVector v = new ASN1EncodableVector();
		// r is written as a BIT STRING of the raw hash bytes, and s as an INTEGER.
		v.add(new DERBitString(r));
		v.add(new ASN1Integer(s));
		try
		{
			return new DERSequence(v).getEncoded(ASN1Encoding.DER);
		}
		catch(IOException e)
		{
			throw new SignatureException(e.getMessage(), e);
		}
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		// The digest is finished and restarted before parsing, so even a malformed signature
		// leaves the object ready for the next message.
		byte[] h = md.digest();
		start();
		byte[] r;
		BigInteger s;
		try
		{
			ASN1Sequence seq = ASN1Sequence.getInstance(sigBytes);
			r = DERBitString.getInstance(seq.getObjectAt(0)).getOctets();
			s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
		}
		catch(RuntimeException e)
		{
			throw new SignatureException("Bad KCDSA signature encoding", e);
		}
		BigInteger p = params.getP();
		BigInteger q = params.getQ();
		// An r of the wrong length or an s outside 1..q-1 fails without any exponentiation; the
		// length check also keeps xor within the bounds of h.
		if(r.length != h.length || s.signum() <= 0 || s.compareTo(q) >= 0)
			return false;
		BigInteger e = xor(r, h).mod(q);
		// With s = x(k - e), y^s = g^(x^-1 x (k - e)) = g^(k - e), so for a valid signature w =
		// g^k mod p and its hash equals r.
		BigInteger w = y.modPow(s, p).multiply(params.getG().modPow(e, p)).mod(p);
		return MessageDigest.isEqual(r, hash(w));
	}

	private byte[] hash(BigInteger w)
	{
		try
		{
			// The group element is hashed as exactly ceil(bitLength(p)/8) bytes, e.g. 256 bytes
			// for a 2048-bit p, so signer and verifier hash identical encodings.
			return MessageDigest.getInstance(digestName).digest(
				fixed(w, (params.getP().bitLength() + 7) / 8));
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new ProviderException(e);
		}
	}

	private static BigInteger xor(byte[] a, byte[] b)
	{
		byte[] c = new byte[a.length];
		for(int i = 0; i < c.length; i++)
			c[i] = (byte)(a[i] ^ b[i]);
		// Signum 1 makes the bytes an unsigned magnitude, so a leading 1 bit is not read as
		// negative.
		return new BigInteger(1, c);
	}

	/** n as len bytes, big-endian, left-padded with zeros. */
	private static byte[] fixed(BigInteger n, int len)
	{
		// toByteArray may add a leading 0x00 sign byte: 255 gives {0x00, 0xFF}. With len 1 the
		// truncation below keeps {0xFF}, and with len 4 the padding path yields {0, 0, 0, 0xFF}.
		byte[] b = n.toByteArray();
		if(b.length == len)
			return b;
		if(b.length > len)
			return Arrays.copyOfRange(b, b.length - len, b.length);
		byte[] out = new byte[len];
		System.arraycopy(b, 0, out, len - b.length, b.length);
		return out;
	}

	@Deprecated
	protected void engineSetParameter(String param, Object value)
	{
		// This signature accepts no parameters through the deprecated string interface.
		throw new InvalidParameterException("No parameters");
	}

	@Deprecated
	protected Object engineGetParameter(String param)
	{
		throw new InvalidParameterException("No parameters");
	}
}
