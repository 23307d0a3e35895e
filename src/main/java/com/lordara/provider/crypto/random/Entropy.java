package com.lordara.provider.crypto.random;

import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;

/**
 * Fresh seed material from the JDK's DRBG, named explicitly so that a default SecureRandom never
 * comes back to this provider.
 */
final class Entropy
{
	private static SecureRandom source;

	private Entropy()
	{
	}

	static synchronized byte[] get(int n)
	{
		if(source == null)
		{
			try
			{
				source = SecureRandom.getInstance("DRBG");
			}
			catch(NoSuchAlgorithmException e)
			{
				throw new ProviderException("No DRBG for seeding", e);
			}
		}
		byte[] b = new byte[n];
		source.nextBytes(b);
		return b;
	}
}
