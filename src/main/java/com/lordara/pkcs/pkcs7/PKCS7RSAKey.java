package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.IssuerAndSerialNumber;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * A key manager over parallel arrays of private keys and their certificates.
 */
public class PKCS7RSAKey implements PKCS7KeyManager
{
	private PrivateKey[] keys;
	private X509Certificate[] certs;

	/** A key manager that holds no keys. */
	public PKCS7RSAKey()
	{
		this(new PrivateKey[0], new X509Certificate[0]);
	}

	/** keys[i] is the private key of certs[i]. */
	public PKCS7RSAKey(PrivateKey[] keys, X509Certificate[] certs)
	{
		this.keys = keys;
		this.certs = certs;
	}

	public PrivateKey getPrivateKey(IssuerAndSerialNumber isn)
	{
		int i = indexOf(isn);
		return (i < 0 || i >= keys.length) ? null : keys[i];
	}

	public X509Certificate getCertificate(IssuerAndSerialNumber isn)
	{
		int i = indexOf(isn);
		return i < 0 ? null : certs[i];
	}

	private int indexOf(IssuerAndSerialNumber isn)
	{
		for (int i = 0; i < certs.length; i++)
		{
			if (matches(isn, certs[i]))
				return i;
		}
		return -1;
	}

	/** Whether isn names cert (compared by DER encoding). */
	static boolean matches(IssuerAndSerialNumber isn, X509Certificate cert)
	{
		try
		{
			IssuerAndSerialNumber other = new IssuerAndSerialNumber();
			other.set(cert);
			DEREncoder a = new DEREncoder();
			isn.encode(a);
			DEREncoder b = new DEREncoder();
			other.encode(b);
			return Arrays.equals(a.toByteArray(), b.toByteArray());
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
