package com.lordara.provider.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * The "Lordara" JCA provider. Install it as any provider:
 * <code>Security.addProvider(new LordaraProvider())</code>.
 * Where the JDK or BouncyCastle implements an algorithm, the entry names their class; the rest
 * are the provider's own classes under com.lordara.provider.
 */
public class LordaraProvider extends Provider
{
	private static final long serialVersionUID = 1L;

	/** The provider's name. */
	public static final String NAME = "Lordara";

	private static final String BC = "org.bouncycastle.jcajce.provider.";
	private static final String OWN = "com.lordara.provider.crypto.";

	/**
	 * Creates the provider with all its entries.
	 */
	public LordaraProvider()
	{
		super(NAME, "1.0", "Lordara provider (digests, RSA, KCDSA, SEED, DES, HMAC, random)");

		putDigests();
		putSignatures();
		putCiphers();
		putMacs();
		putRandoms();
		putKeyFactories();
		putPasswordBased();

		put("EnhancedKeyStore.LordaraKeyStore",
			"com.lordara.keystore.lordaraKeyStore.LordaraKeyStore");
	}

	private void putDigests()
	{
		String d = BC + "digest.";
		put("MessageDigest.SHA1", d + "SHA1$Digest");
		put("MessageDigest.SHA224", d + "SHA224$Digest");
		put("MessageDigest.SHA256", d + "SHA256$Digest");
		put("MessageDigest.SHA384", d + "SHA384$Digest");
		put("MessageDigest.SHA512", d + "SHA512$Digest");
	}

	private void putSignatures()
	{
		String rsa = BC + "asymmetric.rsa.DigestSignatureSpi$";
		put("Signature.SHA1withRSA", rsa + "SHA1");
		put("Signature.SHA224withRSA", rsa + "SHA224");
		put("Signature.SHA256withRSA", rsa + "SHA256");
		put("Signature.SHA384withRSA", rsa + "SHA384");
		put("Signature.SHA512withRSA", rsa + "SHA512");
		put("Signature.NonHashedRSASignature", OWN + "rsa.NonHashedRSASignature");
		put("Signature.SHA1withKCDSA", OWN + "kcdsa.KCDSASignature$SHA1");
		put("Signature.SHA256withKCDSA", OWN + "kcdsa.KCDSASignature$SHA256");
		put("Signature.SHA256withECDSA", BC + "asymmetric.ec.SignatureSpi$ecDSA256");
	}

	private void putCiphers()
	{
		String s = BC + "symmetric.";
		put("Cipher.RSA", BC + "asymmetric.rsa.CipherSpi$PKCS1v1_5Padding");
		put("Cipher.RSA/ECB/AutoPadding", OWN + "rsa.RSAAutoPaddingCipher");

		put("Cipher.SEEDcbc", OWN + "cipher.Seedcbc");
		put("Cipher.SEED", s + "SEED$ECB");
		put("Cipher.DEScbc", s + "DES$CBC");
		put("Cipher.DESedecbc", s + "DESede$CBC");

		put("KeyGenerator.SEEDcbc", s + "SEED$KeyGen");
		put("KeyGenerator.DEScbc", s + "DES$KeyGenerator");
		put("KeyGenerator.DESedecbc", s + "DESede$KeyGenerator");

		put("SecretKeyFactory.SEEDcbc", s + "SEED$KeyFactory");
		put("SecretKeyFactory.SEED", s + "SEED$KeyFactory");
		put("SecretKeyFactory.DEScbc", s + "DES$KeyFactory");
		put("SecretKeyFactory.DESedecbc", s + "DESede$KeyFactory");

		put("AlgorithmParameters.SEEDcbc", s + "SEED$AlgParams");
		put("AlgorithmParameters.DEScbc", s + "util.IvAlgorithmParameters");
		put("AlgorithmParameters.DESedecbc", s + "util.IvAlgorithmParameters");

		String[] types = {"Cipher", "KeyGenerator", "SecretKeyFactory", "AlgorithmParameters"};
		for(String t : types)
		{
			put("Alg.Alias." + t + ".1.2.410.200004.1.4", "SEEDcbc");
			put("Alg.Alias." + t + ".1.3.14.3.2.7", "DEScbc");
			put("Alg.Alias." + t + ".1.2.840.113549.3.7", "DESedecbc");
		}
	}

	private void putMacs()
	{
		String d = BC + "digest.";
		put("Mac.HMACwithSHA1", d + "SHA1$HashMac");
		put("Mac.HMACwithSHA256", d + "SHA256$HashMac");
		put("Mac.HMACwithSHA384", d + "SHA384$HashMac");
		put("Mac.HMACwithSHA512", d + "SHA512$HashMac");
	}

	private void putRandoms()
	{
		put("SecureRandom.X9.17", OWN + "random.X917Random");
		put("SecureRandom.FIPS186-2Appendix3", OWN + "random.FIPS186Random");
		put("SecureRandom.HASHDRBGSHA256", OWN + "random.HashDRBGSHA256");
	}

	private void putKeyFactories()
	{
		put("KeyFactory.DH", BC + "asymmetric.dh.KeyFactorySpi");
		put("KeyFactory.DSA", BC + "asymmetric.dsa.KeyFactorySpi");
	}

	/**
	 * Password-based algorithms (PBES2, PBMAC1, PKCS5, PKCS#12 PBE, PEOBE and the vendor SEED PBE
	 * ciphers): their entries go here.
	 */
	private void putPasswordBased()
	{
		String p5 = "com.lordara.provider.pkcs.pkcs5.";
		put("Cipher.PBES2", p5 + "PBES2Cipher");
		put("Mac.PBMAC1", p5 + "PBMAC1Mac");
		put("SecretKeyFactory.PKCS5", p5 + "PBEKeyFactory");
		put("AlgorithmParameters.PBE", p5 + "PBEParameters");
		put("AlgorithmParameters.PEOBE", p5 + "PEOBEParameters");
		put("Alg.Alias.Cipher.1.2.840.113549.1.5.13", "PBES2");
		put("Alg.Alias.Mac.1.2.840.113549.1.5.14", "PBMAC1");

		// PKCS#12 PBE (1.2.840.113549.1.12.1.n): BouncyCastle's ciphers, PBEKey keys
		String[][] pkcs12 = {
			{"PBEWithSHAAnd128BitRC4", "1", "ARC4$PBEWithSHAAnd128Bit"},
			{"PBEWithSHAAnd40BitRC4", "2", "ARC4$PBEWithSHAAnd40Bit"},
			{"PBEWithSHAAnd3-KeyTripleDES-CBC", "3", "DESede$PBEWithSHAAndDES3Key"},
			{"PBEWithSHAAnd2-KeyTripleDES-CBC", "4", "DESede$PBEWithSHAAndDES2Key"},
			{"PBEWithSHAAnd128BitRC2", "5", "RC2$PBEWithSHAAnd128BitRC2"},
			{"PBEWithSHAAnd40BitRC2", "6", "RC2$PBEWithSHAAnd40BitRC2"},
		};
		for(String[] e : pkcs12)
		{
			put("Cipher." + e[0], BC + "symmetric." + e[2]);
			put("SecretKeyFactory." + e[0], p5 + "PBEKeyFactory$PKCS12");
			putAliases(e[0], "1.2.840.113549.1.12.1." + e[1]);
		}

		// vendor SEED PBE ciphers; kftc's is KISA's pbeWithSHA1AndSEED-CBC
		put("Cipher.PBEWithSHA1AndSeedcbc", "com.lordara.vendor.kftc.PBEWithSHA1AndSeedcbc");
		put("Cipher.kica.PBEWithSHA1AndSeedcbc", "com.lordara.vendor.kica.PBEWithSHA1AndSeedcbc");
		put("Cipher.PEOBEWithSHA1AndSeedcbc", "com.lordara.vendor.lordara.PEOBEWithSHA1AndSeedcbc");
		put("SecretKeyFactory.PBEWithSHA1AndSeedcbc", p5 + "PBEKeyFactory");
		put("SecretKeyFactory.kica.PBEWithSHA1AndSeedcbc", p5 + "PBEKeyFactory");
		put("SecretKeyFactory.PEOBEWithSHA1AndSeedcbc", p5 + "PBEKeyFactory");
		putAliases("PBEWithSHA1AndSeedcbc", "kftc.PBEWithSHA1AndSeedcbc");
		putAliases("PBEWithSHA1AndSeedcbc", "1.2.410.200004.1.15");
		putAliases("PEOBEWithSHA1AndSeedcbc", "lordara.PEOBEWithSHA1AndSeedcbc");
	}

	/** Another name for a PBE cipher and its key factory. */
	private void putAliases(String name, String alias)
	{
		for(String t : new String[] {"Cipher", "SecretKeyFactory"})
			put("Alg.Alias." + t + "." + alias, name);
	}

	/**
	 * Creates the class that provider registers as <code>engineType.algorithm</code>.
	 * @param algorithm e.g. "LordaraKeyStore"
	 * @param engineType e.g. "EnhancedKeyStore"
	 * @param provider the provider to ask
	 * @return a new instance of the registered class
	 * @throws Exception NoSuchAlgorithmException when nothing is registered, or the failure of
	 *	creating the class
	 */
	public static Object getImplementation(String algorithm, String engineType, Provider provider)
		throws Exception
	{
		Provider.Service s = provider.getService(engineType, algorithm);
		if(s == null)
			throw new NoSuchAlgorithmException(engineType + "." + algorithm + " not found in "
				+ provider.getName());
		return s.newInstance(null);
	}
}
