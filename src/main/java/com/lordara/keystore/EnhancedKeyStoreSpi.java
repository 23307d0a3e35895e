/*
 * Declares the storage contract behind EnhancedKeyStore. It covers counts, creation dates,
 * lookups, removals and additions for private keys, certificates and secret keys, plus ASN.1
 * encode and decode and a password MAC over the content. Many entries can be reached three ways:
 * by alias string, by IssuerAndSerialNumber, or by a byte[] key identifier. An implementation
 * therefore has to keep those indexes consistent whenever entries are added or removed.
 */
package com.lordara.keystore;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.cryptox.SecretKey;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * Service provider interface of EnhancedKeyStore. EnhancedKeyStore forwards each of its calls to
 * the method of the same name here.
 */
public abstract class EnhancedKeyStoreSpi
{
	public abstract String getType();

	public abstract boolean containsAlias(String alias);

	public abstract String getCertificateAlias(Certificate cert);

	public abstract int getSize();

	public abstract int getPrivateKeySize();

	public abstract int getCertificateSize();

	public abstract int getSecretKeySize();

	public abstract Date getCreationDate(String alias);

	/**
	 * A byte[] key identifier has only reference equality in Java. An implementation that looks
	 * entries up by it must compare array contents, for example with Arrays.equals or a wrapper
	 * key, rather than use the array itself as a map key.
	 */
	public abstract Date getPrivateKeyCreationDate(byte[] kid);

	/**
	 * IssuerAndSerialNumber defines equals and hashCode over the issuer, compared as X500Principal
	 * compares it, and over the serial. Two instances decoded separately from the same certificate
	 * therefore match as map keys.
	 */
	public abstract Date getPrivateKeyCreationDate(IssuerAndSerialNumber issuerAndSN);

	public abstract Date getCertificateCreationDate(byte[] kid);

	public abstract Date getCertificateCreationDate(IssuerAndSerialNumber issuerAndSN);

	public abstract Date getSecretKeyCreationDate(byte[] kid);

	public abstract void setMacAlgorithm(AlgorithmID macAlgorithm);

	public abstract AlgorithmID getMacAlgorithm();

	public abstract String[] getAliasList();

	public abstract String[] getAliasList(int type);

	public abstract int getAliasType(String alias);

	public abstract PrivateKey getPrivateKey(String alias, char[] password)
		throws EnhancedKeyStoreException;

	public abstract PrivateKey getPrivateKey(IssuerAndSerialNumber issuerAndSN, char[] password)
		throws EnhancedKeyStoreException;

	public abstract PrivateKey getPrivateKey(byte[] keyIdentifier, char[] password)
		throws EnhancedKeyStoreException;

	public abstract Certificate[] getCertChain(String alias);

	public abstract Certificate[] getCertChain(IssuerAndSerialNumber issuerAndSN);

	public abstract Certificate[] getCertChain(byte[] keyIdentifier);

	public abstract Certificate getCertificate(String alias);

	public abstract Certificate getCertificate(IssuerAndSerialNumber issuerAndSN);

	public abstract Certificate getCertificate(byte[] keyIdentifier);

	public abstract SecretKey getSecretKey(String alias, char[] password)
		throws EnhancedKeyStoreException;

	public abstract SecretKey getSecretKey(byte[] keyIdentifier, char[] password)
		throws EnhancedKeyStoreException;

	public abstract boolean remove(String alias);

	public abstract boolean removePrivateKey(IssuerAndSerialNumber issuerAndSN);

	public abstract boolean removePrivateKey(byte[] keyIdentifier);

	public abstract boolean removeCertificate(IssuerAndSerialNumber issuerAndSN);

	public abstract boolean removeCertificate(byte[] keyIdentifier);

	public abstract boolean removeSecretKey(byte[] keyIdentifier);

	/**
	 * This overload takes a plain private key together with a MAC algorithm and password, so
	 * protecting the entry happens inside the implementation. This form and the plain secret-key
	 * form are the only add overloads that declare EnhancedKeyStoreException.
	 */
	public abstract boolean add(PrivateKey aPrivateKey, Certificate[] certChain,
		AlgorithmID macAlgorithm, char[] macPass, String alias)
		throws EnhancedKeyStoreException;

	/**
	 * The already-encrypted form takes no password or MAC algorithm, so it cannot fail with
	 * EnhancedKeyStoreException.
	 */
	public abstract boolean add(EncryptedPrivateKeyInfo anEncryptedPrivateKeyInfo,
		Certificate[] certChain, String alias);

	public abstract boolean add(Certificate aCertificate, String alias);

	public abstract boolean add(SecretKey aSecretKey, byte[] kid, AlgorithmID macAlgorithm,
		char[] macPass, String alias)
		throws EnhancedKeyStoreException;

	public abstract boolean add(byte[] anEncryptedSecretKey, byte[] kid, AlgorithmID macAlgorithm,
		String alias);

	/** Returns the implementation object itself. */
	public abstract Object getImplimentation();

	public abstract void encode(ASN1Encoder encoder)
		throws ASN1Exception;

	public abstract void decode(ASN1Decoder decoder)
		throws ASN1Exception;

	/** Checks the stored MAC against one computed over the content with this password. */
	public abstract boolean verify(char[] password)
		throws ASN1Exception, EnhancedKeyStoreException;

	/** Computes the MAC over the content with this password and keeps it for encode. */
	public abstract void mac(char[] password)
		throws ASN1Exception, EnhancedKeyStoreException;
}
