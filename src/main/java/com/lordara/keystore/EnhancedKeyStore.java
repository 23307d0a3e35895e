package com.lordara.keystore;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.BEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.cryptox.SecretKey;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.provider.crypto.LordaraProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * EnhancedKeyStore(EKS) is the core class of the <I>LORDARA KEY STORE</I> API.<p>
 * This class provides standard interface to the key store files.
 */
public class EnhancedKeyStore
{
	/**
	 * Alias type of an entry holding a private key and its certificate chain.
	 */
	public static final int PUBLIC_KEY_ENTRY = 0;

	/**
	 * Alias type of an entry holding a trusted certificate.
	 */
	public static final int TRUSTED_CERT = 1;

	/**
	 * Alias type of an entry holding a secret key.
	 */
	public static final int SECRET_KEY_ENTRY = 2;

	// The implementation all calls are delegated to.
	private EnhancedKeyStoreSpi spi;


	/**
	 * Only the getInstance factories create instances. Every public method below forwards to spi
	 * unchanged, so behaviour on null, unknown or duplicate keys and aliases is whatever the
	 * implementation does.
	 */
	private EnhancedKeyStore(EnhancedKeyStoreSpi spi)
	{
		this.spi = spi;
	}

	/**
	 * Returns a keystore object of the specified type.
	 * @param type  the type of EnhancedKeyStore.
	 * @return EnhancedKeyStore the EnhancedKeyStore object.
	 */
	public static EnhancedKeyStore getInstance(String type)
		throws NoSuchAlgorithmException
	{
		Provider[] providers = Security.getProviders();

		try
		{
			// The first installed provider that registers the type gives the implementation.
			for(int i=0; i < providers.length; i++)
			{
				if(providers[i].getService("EnhancedKeyStore", type) == null)
					continue;
				return new EnhancedKeyStore((EnhancedKeyStoreSpi)LordaraProvider.getImplementation(
					type, "EnhancedKeyStore", providers[i]));
			}
		}
		catch (Exception e)
		{
		}

		// Reached when no provider registers the type or when constructing it throws. The cause
		// is not kept.
		throw new NoSuchAlgorithmException("No Such EnhancedKeyStore algorithm");
	}

	/**
	 * Returns a keystore object of the specified type.
	 * @param type  the type of EnhancedKeyStore.
	 * @param provider the provider name
	 * @return EnhancedKeyStore the EnhancedKeyStore object.
	 */
	public static EnhancedKeyStore getInstance(String type, String provider)
		throws NoSuchAlgorithmException, NoSuchProviderException
	{
		// An unknown provider name fails here with NoSuchProviderException, before any
		// implementation lookup is tried.
		Provider prv = Security.getProvider(provider);
		if(prv == null)
			throw new NoSuchProviderException("No Such Provider");

		EnhancedKeyStoreSpi keyStoreSpi = null;
		try
		{
			// Any failure here becomes NoSuchAlgorithmException and the original exception is
			// dropped. That includes a ClassCastException from an implementation that is not an
			// EnhancedKeyStoreSpi.
			keyStoreSpi = (EnhancedKeyStoreSpi)LordaraProvider.getImplementation(
				type, "EnhancedKeyStore", prv);
		}
		catch(Exception e)
		{
			throw new NoSuchAlgorithmException("No Such EnhancedKeyStore algorithm");
		}

		return new EnhancedKeyStore(keyStoreSpi);
	}



	/**
	 * Returns the type of EnhancedKeyStore
	 * @return type of EnhancedKeyStore.
	 */
	public final String getType()
	{
		return spi.getType();
	}

	/**
	 * Checks if a given alias is contained into EnhancedKeyStore.
	 * @param alias check this alias.
	 * @return true if the EnhancedKeyStore contains the alias
	 * and false if not.
	 */
	public boolean containsAlias(String alias)
	{
		return spi.containsAlias(alias);
	}

	/**
	 * Get the alias of the given certificate.
	 * @param cert a X.509 certificate object
	 * @return alias alias for the given certificate
	 */
	public String getCertificateAlias(Certificate cert)
	{
		return spi.getCertificateAlias(cert);
	}

	/**
	 * Returns the number of entries in EnhancedKeyStore.
	 * @return the number of entries in EnhancedKeyStore.
	 */
	public int getSize()
	{
		return spi.getSize();
	}

	/**
	 * Returns the number of PrivateKeyEntry's in EnhancedKeyStore.
	 * @return the number of PrivateKeyEntry's in EnhancedKeyStore.
	 */
	public int getPrivateKeySize()
	{
		return spi.getPrivateKeySize();
	}

	/**
	 * Returns the number of TrustedCertEntry's in EnhancedKeyStore.
	 * @return the number of TrustedCertEntry's in EnhancedKeyStore.
	 */
	public int getCertificateSize()
	{
		return spi.getCertificateSize();
	}

	/**
	 * Returns the number of SecretKeyEntry's in EnhancedKeyStore.
	 * @return the number of SecretKeyEntry's in EnhancedKeyStore.
	 */
	public int getSecretKeySize()
	{
		return spi.getSecretKeySize();
	}

	/**
	 * Returns the creation date of a given alias's entry.
	 * @param alias retrun the creation date of this alias.
	 * @return the creation date of this entry.
	 */
	public Date getCreationDate(String alias)
	{
		return spi.getCreationDate(alias);
	}

	/**
	 * Returns the creation date of the private key entry by a given key identifier.
	 * @param keyID retrun the creation date of this key identifier.
	 * @return the creation date of this entry.
	 */
	public Date getPrivateKeyCreationDate(byte[] keyID)
	{
		return spi.getPrivateKeyCreationDate(keyID);
	}

	/**
	 * Returns the creation date of the private key entry by a given IssuerAndSerialNumber.
	 * @param issuerAndSN retrun the creation date of this IssuerAndSerialNumber.
	 * @return the creation date of this entry.
	 */
	public Date getPrivateKeyCreationDate(IssuerAndSerialNumber issuerAndSN)
	{
		return spi.getPrivateKeyCreationDate(issuerAndSN);
	}

	/**
	 * Returns the creation date of the certificate entry by a given key identifier.
	 * @param keyID retrun the creation date of this key identifier.
	 * @return the creation date of this entry.
	 */
	public Date getCertificateCreationDate(byte[] keyID)
	{
		return spi.getCertificateCreationDate(keyID);
	}

	/**
	 * Returns the creation date of the certificate entry by a given IssuerAndSerialNumber.
	 * @param issuerAndSN retrun the creation date of this IssuerAndSerialNumber.
	 * @return the creation date of this entry.
	 */
	public Date getCertificateCreationDate(IssuerAndSerialNumber issuerAndSN)
	{
		return spi.getCertificateCreationDate(issuerAndSN);
	}

	/**
	 * Returns the creation date of the secret key entry by a given key identifier.
	 * @param keyID retrun the creation date of this key identifier.
	 * @return the creation date of this entry.
	 */
	public Date getSecretKeyCreationDate(byte[] keyID)
	{
		return spi.getSecretKeyCreationDate(keyID);
	}

	/**
	 * Set the algorithmID of 'macValue'.
	 * @param macAlgorithm mac algorithm for key store.
	 */
	public void setMacAlgorithm(AlgorithmID macAlgorithm)
	{
		// The algorithm is used when store() computes the MAC. A later load() decodes the
		// algorithm held in the stream over it.
		spi.setMacAlgorithm(macAlgorithm);
	}

	/**
	 * Returns the algorithmID of 'macValue'.
	 * @return the algorithmID of 'macValue'.
	 */
	public AlgorithmID getMacAlgorithm()
	{
		return spi.getMacAlgorithm();
	}

	/**
	 * Returns a aliases list of EnhancedKeyStore.
	 * @return a aliases list of EnhancedKeyStore.
	 */
	public String[] getAliasList()
	{
		return spi.getAliasList();
	}

	/**
	 * Returns aliases list of EnhancedKeyStore by alias type.
	 * @param type the alias type.
	 * @return a aliases list of EnhancedKeyStore by alias type.
	 * @see
	 * EnhancedKeyStore.PUBLIC_KEY_ENTRY
	 * EnhancedKeyStore.TRUSTED_CERT
	 * EnhancedKeyStore.SECRET_KEY_ENTRY
	 */
	public String[] getAliasList(int type)
	{
		return spi.getAliasList(type);
	}

	/**
	 * Returns alias type of a given alias.
	 * @param  alias
	 * @return the alias type of a given alias.
	 * @see EnhancedKeyStore.PUBLIC_KEY_ENTRY
	 * EnhancedKeyStore.TRUSTED_CERT
	 * EnhancedKeyStore.SECRET_KEY_ENTRY
	 */
	public int getAliasType(String alias)
	{
		return spi.getAliasType(alias);
	}

	/**
	 * Returns the PrivateKey of a given alias entry.
	 * @param alias  get private key entry by this alias.
	 * @param password  the password for decrypting key.
	 * @return the PrivateKey of a given alias entry.
	 */
	public PrivateKey getPrivateKey(String alias, char[] password)
		throws EnhancedKeyStoreException
	{
		return spi.getPrivateKey(alias, password);
	}

	/**
	 * Returns the PrivateKey of a given IssuerAndSerialNumber.
	 * @param issuerSN  get private key entry by this IssuerAndSerialNumber.
	 * @param password  the password for decrypting key.
	 * @return the PrivateKey of a given IssuerAndSerialNumber.
	 */
	public PrivateKey getPrivateKey(IssuerAndSerialNumber issuerSN, char[] password)
		throws EnhancedKeyStoreException
	{
		return spi.getPrivateKey(issuerSN, password);
	}

	/**
	 * Returns the PrivateKey of a given key identifier.
	 * @param kid  get private key entry by this key identifier.
	 * @param password  the password for decrypting key.
	 * @return the PrivateKey of a given key identifier.
	 */
	public PrivateKey getPrivateKey(byte[] kid, char[] password)
		throws EnhancedKeyStoreException
	{
		return spi.getPrivateKey(kid, password);
	}

	/**
	 * Returns the cert chain of a given alias entry.
	 * @param alias return certificate chain accroding to this alias.
	 * @return the cert chain of a given alias entry.
	 */
	public Certificate[] getCertChain(String alias)
	{
		return spi.getCertChain(alias);
	}

	/**
	 * Returns the cert chain of a given IssuerAndSerialNumber.
	 * @param issuerAndSN return certificate chain accroding to this IssuerAndSerialNumber.
	 * @return the cert chain of a given IssuerAndSerialNumber.
	 */
	public Certificate[] getCertChain(IssuerAndSerialNumber issuerAndSN)
	{
		return spi.getCertChain(issuerAndSN);
	}

	/**
	 * Returns the cert chain of a given key identifier.
	 * @param keyIdentifier return certificate chain accroding to this key identifier.
	 * @return the cert chain of a given key identifier.
	 */
	public Certificate[] getCertChain(byte[] keyIdentifier)
	{
		return spi.getCertChain(keyIdentifier);
	}

	/**
	 * Returns the Certificate of a given alias entry.
	 * @param alias return certificate accroding to this alias.
	 * @return the Certificate of a given alias entry.
	 */
	public Certificate getCertificate(String alias)
	{
		return spi.getCertificate(alias);
	}

	/**
	 * Returns the Certificate of a given IssuerAndSerialNumber.
	 * @param issuerAndSN return certificate accroding to this IssuerAndSerialNumber.
	 * @return the Certificate of a given IssuerAndSerialNumber.
	 */
	public Certificate getCertificate(IssuerAndSerialNumber issuerAndSN)
	{
		return spi.getCertificate(issuerAndSN);
	}

	/**
	 * Returns the Certificate of a given key identifier.
	 * @param kid return certificate accroding to this key identifier.
	 * @return the Certificate of a given key identifier.
	 */
	public Certificate getCertificate(byte[] kid)
	{
		return spi.getCertificate(kid);
	}

	/**
	 * Returns the SecretKey of a given alias entry.
	 * @param alias get secret key entry by this alias.
	 * @param password  the password for decrypting key.
	 * @return the SecretKey of a given alias entry.
	 */
	public SecretKey getSecretKey(String alias, char[] password)
		throws EnhancedKeyStoreException
	{
		return spi.getSecretKey(alias, password);
	}

	/**
	 * Returns the SecretKey of a given key identifier.
	 * @param kid get secret key entry by this key identifier.
	 * @param password  the password for decrypting key.
	 * @return the SecretKey of a given key identifier.
	 */
	public SecretKey getSecretKey(byte[] kid, char[] password)
		throws EnhancedKeyStoreException
	{
		return spi.getSecretKey(kid, password);
	}

	/**
	 * Remove a entry of a given alias.
	 * @param alias  remove entry by this alias
	 */
	public boolean remove(String alias)
	{
		return spi.remove(alias);
	}

	/**
	 * Remove a PrivateKey entry of a given issuerAndSN.
	 * @param issuerAndSN  remove entry by this issuer and serial number
	 */
	public boolean removePrivateKey(IssuerAndSerialNumber issuerAndSN)
	{
		return spi.removePrivateKey(issuerAndSN);
	}

	/**
	 * Remove a PrivateKey entry of a given key identifier.
	 * @param keyID  remove entry by this key identifer
	 */
	public boolean removePrivateKey(byte[] keyID)
	{
		return spi.removePrivateKey(keyID);
	}

	/**
	 * Remove a Certificate entry of a given issuerAndSN.
	 * @param issuerAndSN  remove entry by this issuer and serial number
	 */
	public boolean removeCertificate(IssuerAndSerialNumber issuerAndSN)
	{
		return spi.removeCertificate(issuerAndSN);
	}

	/**
	 * Remove a Certificate entry of a given key identifier.
	 * @param keyID  remove entry by this key identifer
	 */
	public boolean removeCertificate(byte[] keyID)
	{
		return spi.removeCertificate(keyID);
	}

	/**
	 * Remove a secret key entry of a given key identifier.
	 * @param keyID  remove entry by this key identifer
	 */
	public boolean removeSecretKey(byte[] keyID)
	{
		return spi.removeSecretKey(keyID);
	}

	/**
	 * Add a entry of a private key's.
	 * @param aPrivateKey  store this private key.
	 * @param certChain  store this cert chain.
	 * @param macAlgorithm  use mac algorithm for register private key.
	 * @param macPass  use this password for register private key.
	 * @param alias  add this key by a given alias.
	 */
	public boolean add(PrivateKey aPrivateKey,
	                      Certificate[] certChain,
	                      AlgorithmID macAlgorithm,
	                      char[] macPass,
	                      String alias)
		throws EnhancedKeyStoreException
	{
		// macAlgorithm and macPass apply to this entry only. They are separate from the
		// store-level MAC algorithm and from the password given to store().
		return spi.add(aPrivateKey, certChain, macAlgorithm, macPass, alias);
	}

	/**
	 * Add a entry of a private key's.
	 * @param anEncryptedPrivateKeyInfo  store this encrypted private key.
	 * @param certChain  store this cert chain.
	 * @param alias  add this key by a given alias.
	 */
	public boolean add(EncryptedPrivateKeyInfo anEncryptedPrivateKeyInfo,
	                      Certificate[] certChain,
	                      String alias)
	{
		// The key arrives already encrypted, so no password is taken here.
		return spi.add(anEncryptedPrivateKeyInfo, certChain, alias);
	}

	/**
	 * Add a TrustedCertEntry of a certificate's.
	 * @param aCertificate  store this certificate.
	 * @param alias  add this certificate by a given alias.
	 */
	public boolean add(Certificate aCertificate, String alias)
	{
		return spi.add(aCertificate, alias);
	}

	/**
	 * Add a entry of a secret key.
	 * @param aSecretKey  store this secret key.
	 * @param kid  key identifer of secret key.
	 * @param macAlgorithm  use mac algorithm for register secret key.
	 * @param macPass  use this password for register secret key.
	 * @param alias  add this key by a given alias.
	 */
	public boolean add(SecretKey aSecretKey,
						  byte[] kid,
				          AlgorithmID macAlgorithm,
				          char[] macPass,
				          String alias)
		throws EnhancedKeyStoreException
	{
		return spi.add(aSecretKey, kid, macAlgorithm, macPass, alias);
	}

	/**
	 * Add a entry of a encrypted secret key.
	 * @param anEncryptedSecretKey  store this secret key.
	 * @param kid  key identifer of secret key.
	 * @param macAlgorithm  algorithm of the encrypted secret key.
	 * @param alias  add this key by a given alias.
	 */
	public boolean add(byte[] anEncryptedSecretKey,
						  byte[] kid,
				          AlgorithmID macAlgorithm,
				          String alias)
	{
		return spi.add(anEncryptedSecretKey, kid, macAlgorithm, alias);
	}

	/**
	 * Returns a implementation of EnhancedKeyStore.
	 * @return a implementation of EnhancedKeyStore.
	 */
	public Object getImplimentation()
	{
		// Returns the live implementation object, not a copy. For LordaraKeyStore this exposes the
		// Extensions overloads and the owner and creator setters that this class does not forward.
		// Changes made through it are included in the next store().
		return spi.getImplimentation();
	}

	/**
	 * Writes the store with whatever MAC value it currently holds. No MAC is computed here;
	 * store() does that first.
	 */
	public void encode(ASN1Encoder encoder)
		throws ASN1Exception
	{
		spi.encode(encoder);
	}

	/**
	 * Reads the store, MAC value included, without checking it. load() adds the check.
	 */
	public void decode(ASN1Decoder decoder)
		throws ASN1Exception
	{
		spi.decode(decoder);
	}

	public boolean load(InputStream input, char[] password)
		throws IOException
	{
		try
		{
			// Decoding replaces the current contents before the MAC is checked. A false result
			// from verify still leaves the decoded entries in this object.
			decode(new BERDecoder(input));
			// A wrong password or content that does not match the stored MAC returns false rather
			// than throwing, so callers must check the result.
			return spi.verify(password);
		}
		catch(Exception e)
		{
			// Every failure, from decoding or from MAC setup, surfaces as IOException carrying
			// only the original exception's text.
			throw new IOException(e.toString());
		}
	}

	public void store(OutputStream output, char[] password)
		throws IOException
	{
		try
		{
			// The MAC has to be computed before encoding, because encode writes the current
			// macValue. In the reverse order the file would carry the value from the previous
			// mac() or load().
			spi.mac(password);
			encode(new BEREncoder(output));
		}
		catch(Exception e)
		{
			throw new IOException(e.toString());
		}
	}

}
