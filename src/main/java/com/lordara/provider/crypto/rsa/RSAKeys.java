/*
 * Converts JCA RSA key interfaces into BouncyCastle RSAKeyParameters, keeping the CRT values when
 * a private key has them. Any other key, or null, gets InvalidKeyException naming what was passed.
 */
package com.lordara.provider.crypto.rsa;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * Turns JCA RSA keys into BouncyCastle key parameters.
 */
final class RSAKeys
{
	private RSAKeys()
	{
	}

	static RSAKeyParameters toParameters(Key key) throws InvalidKeyException
	{
		// Tested before RSAPrivateKey because a CRT key is also an RSAPrivateKey; in the other
		// order the CRT values would be dropped.
		if(key instanceof RSAPrivateCrtKey)
		{
			RSAPrivateCrtKey k = (RSAPrivateCrtKey)key;
			return new RSAPrivateCrtKeyParameters(k.getModulus(), k.getPublicExponent(),
				k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
				k.getPrimeExponentQ(), k.getCrtCoefficient());
		}
		if(key instanceof RSAPrivateKey)
		{
			RSAPrivateKey k = (RSAPrivateKey)key;
			// The true flag marks the parameters as private.
			return new RSAKeyParameters(true, k.getModulus(), k.getPrivateExponent());
		}
		if(key instanceof RSAPublicKey)
		{
			RSAPublicKey k = (RSAPublicKey)key;
			return new RSAKeyParameters(false, k.getModulus(), k.getPublicExponent());
		}
		throw new InvalidKeyException("RSA key needed, got "
			+ (key == null ? "null" : key.getClass().getName()));
	}
}
