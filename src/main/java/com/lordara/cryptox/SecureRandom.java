package com.lordara.cryptox;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * A java.security.SecureRandom whose state can be wiped with {@link #zeroize()}.
 */
public class SecureRandom extends java.security.SecureRandom
{
	private static final long serialVersionUID = 1L;

	private final transient SecureRandomSpi spi;

	private SecureRandom(SecureRandomSpi spi, Provider provider)
	{
		super(spi, provider);
		this.spi = spi;
	}

	/**
	 * @param algorithm e.g. "HASHDRBGSHA256"
	 * @param provider provider name
	 * @return a generator from that provider
	 */
	public static SecureRandom getInstance(String algorithm, String provider)
		throws NoSuchAlgorithmException, NoSuchProviderException
	{
		Provider p = Security.getProvider(provider);
		if(p == null)
			throw new NoSuchProviderException("No such provider: " + provider);
		Provider.Service s = p.getService("SecureRandom", algorithm);
		if(s == null)
			throw new NoSuchAlgorithmException(algorithm + " SecureRandom not available");
		return new SecureRandom((SecureRandomSpi)s.newInstance(null), p);
	}

	/**
	 * Wipes the generator's state; it reseeds itself from fresh entropy before the next bytes.
	 */
	public void zeroize()
	{
		if(spi instanceof Zeroizable)
			((Zeroizable)spi).zeroize();
	}

	/**
	 * A SecureRandomSpi whose state can be wiped.
	 */
	public interface Zeroizable
	{
		/** Wipes the state. */
		void zeroize();
	}
}
