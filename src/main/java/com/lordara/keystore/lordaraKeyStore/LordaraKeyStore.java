/*
 * Implements the keystore type "LordaraKeyStore". A TBMKeyStore holds every entry, and its
 * encoding is protected by a password-based MAC. Lookups, counts, removals, adds and extension
 * access are all forwarded to the TBMKeyStore. The MAC algorithm and MAC value sit beside it, and
 * encode writes all three as one SEQUENCE. Both mac and verify work over the TBMKeyStore encoding
 * as it is at the time of the call. So callers must run mac(password) after the last change and
 * before encode, and run verify(password) after decode.
 */
package com.lordara.keystore.lordaraKeyStore;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Extensions;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.cryptox.Mac;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.keystore.EnhancedKeyStoreException;
import com.lordara.keystore.EnhancedKeyStoreSpi;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pki.util.ArrayComparator;
import com.lordara.provider.crypto.spec.PBMAC1ParameterSpec;
import com.lordara.provider.pkcs.pkcs5.PBMAC1Data;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Date;

public class LordaraKeyStore
	extends EnhancedKeyStoreSpi
	implements ASN1Type
{
	/**
	 * The values 0, 1 and 2 match EnhancedKeyStore's constants of the same names, and
	 * getAliasList(int) and getAliasType pass them straight to the TBMKeyStore.
	 */
	public static final int PUBLIC_KEY_ENTRY = 0;

	public static final int TRUSTED_CERT = 1;

	public static final int SECRET_KEY_ENTRY = 2;

	/**
	 * Holds the entries and the owner, creator and extensions. It is the only data the MAC covers,
	 * and decode replaces it with a new instance.
	 */
	private TBMKeyStore tbmKeyStore;

	/**
	 * Its parameter holds DER-encoded PBMAC1Data, and mac and verify read the salt, iteration
	 * count, scheme and key length from it. Without a parameter, both of them throw.
	 */
	private AlgorithmID macAlgorithm;

	/**
	 * MAC over the TBMKeyStore encoding. It stays empty until mac runs or decode reads one.
	 */
	private ASN1BitString macValue;

	public LordaraKeyStore()
	{
		tbmKeyStore = new TBMKeyStore();

		macAlgorithm = new AlgorithmID();

		try
		{
			// The default MAC is PBMAC1 over HMACwithSHA1. The salt is random for each new
			// instance, so two new stores with the same password and entries produce different
			// MACs.
			macAlgorithm.setAlgorithm("PBMAC1");

			AlgorithmID messageAuthScheme = new AlgorithmID();
			messageAuthScheme.setAlgorithm("HMACwithSHA1");

			byte[] salt = new byte[24];
			new SecureRandom().nextBytes(salt);

			// The defaults are a 24-byte salt, 2048 iterations and a key length of 20, which
			// equals the 20-byte SHA-1 output.
			PBMAC1Data macData = new PBMAC1Data(salt, 2048, messageAuthScheme, 20);

			DEREncoder encoder = new DEREncoder();
			macData.encode(encoder);

			// The parameters are kept in DER form and parsed back by PBMAC1Data(byte[]) in mac and
			// verify.
			macAlgorithm.setParameter(encoder.toByteArray());
		}
		catch(Exception e)
		{
			// A failure here is only printed. macAlgorithm may then have no parameter, and mac or
			// verify throw ASN1Exception when called.
			e.printStackTrace();
		}

		macValue = new ASN1BitString();
	}

	public String getType()
	{
		return "LordaraKeyStore";
	}

	public boolean containsAlias(String alias)
	{
		return tbmKeyStore.containsAlias(alias);
	}

	public String getCertificateAlias(Certificate cert)
	{
		return tbmKeyStore.getCertificateAlias(cert);
	}

	public int getSize()
	{
		return tbmKeyStore.getSize();
	}

	public int getPrivateKeySize()
	{
		return tbmKeyStore.getPrivateKeySize();
	}

	public int getCertificateSize()
	{
		return tbmKeyStore.getCertificateSize();
	}

	public int getSecretKeySize()
	{
		return tbmKeyStore.getSecretKeySize();
	}

	public Date getCreationDate(String alias)
	{
		return tbmKeyStore.getCreationDate(alias);
	}

	public Date getPrivateKeyCreationDate(byte[] kid)
	{
		return tbmKeyStore.getPrivateKeyCreationDate(kid);
	}

	public Date getPrivateKeyCreationDate(IssuerAndSerialNumber issuerAndSN)
	{
		return tbmKeyStore.getPrivateKeyCreationDate(issuerAndSN);
	}

	public Date getCertificateCreationDate(byte[] kid)
	{
		return tbmKeyStore.getCertificateCreationDate(kid);
	}

	public Date getCertificateCreationDate(IssuerAndSerialNumber issuerAndSN)
	{
		return tbmKeyStore.getCertificateCreationDate(issuerAndSN);
	}

	public Date getSecretKeyCreationDate(byte[] kid)
	{
		return tbmKeyStore.getSecretKeyCreationDate(kid);
	}

	public void setMacAlgorithm(AlgorithmID macAlgorithm)
	{
		// Keeps the given object itself, not a copy. It must carry PBMAC1Data parameters, or the
		// next mac or verify throws. A later decode overwrites its contents in place.
		this.macAlgorithm = macAlgorithm;
	}

	public AlgorithmID getMacAlgorithm()
	{
		return macAlgorithm;
	}

	/**
	 * Recomputes the MAC from the password and the macAlgorithm parameters, then compares it with
	 * the stored macValue. Both the parameters and the value come from decode when a file has been
	 * loaded.
	 */
	public boolean verify(char[] password)
		throws ASN1Exception, EnhancedKeyStoreException
	{
		// getting encoded bytes of tbmKeyStore exactly for calculating mac value.
		byte[] tbmKeyStoreEncodedBytes = tbmKeyStore.getEncoded();

		// get the parameter of mac algorithm
		byte[] macAlgParam = macAlgorithm.getParameter();
		// The parameter is fetched before this check but only parsed after it passes.
		if(!macAlgorithm.hasParameter())
			throw new ASN1Exception("Mac algorithm parameter is not found");

		// get the PBMAC1 parameters
		PBMAC1Data pbmac1Params = new PBMAC1Data(macAlgParam);
		// Salt and iteration count go into the PBE spec, and the scheme name and key length are
		// added next. With the defaults that is HMACwithSHA1, 2048 iterations and a 20-byte key.
		PBEParameterSpec pbeParamSpec = new PBEParameterSpec(pbmac1Params.getSalt(), pbmac1Params.getIterationCount());

		AlgorithmID messageAuthScheme = pbmac1Params.getmessageAuthScheme();
		byte[] calculated;

		try
		{
			int keyLength = pbmac1Params.getKeyLength();
			PBMAC1ParameterSpec pbmac1ParamSpec = new PBMAC1ParameterSpec(pbeParamSpec, messageAuthScheme.getAlgName(), keyLength, null);

			PBEKeySpec keySpec = new PBEKeySpec(password);
			// The factory turns only the password into a key. The salt and iterations reach the
			// Mac through the PBMAC1 spec.
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PKCS5");

			SecretKey macKey = secretKeyFactory.generateSecret(keySpec);

			Mac mac = Mac.getInstance("PBMAC1");
			mac.init(macKey, pbmac1ParamSpec);
			calculated = mac.doFinal(tbmKeyStoreEncodedBytes);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any provider, key or Mac failure becomes an EnhancedKeyStoreException that keeps
			// only the message text.
			throw new EnhancedKeyStoreException(e.toString());
		}

		// the stored mac must match the calculated one.
		if(ArrayComparator.compare(calculated, macValue.getAsByteArray()) == 0)
			return true;

		// Reached when the password is wrong or the entries changed after the MAC was computed.
		// The caller gets false rather than an exception.
		return false;
	}

	/**
	 * Derives the key exactly as verify does and must stay in step with it. Changing one of the
	 * two alone makes saved stores fail verification.
	 */
	public void mac(char[] password)
		throws ASN1Exception, EnhancedKeyStoreException
	{
		// getting encoded bytes of tbmKeyStore exactly for calculating mac value.
		byte[] tbmKeyStoreEncodedBytes = tbmKeyStore.getEncoded();

		// get the parameter of mac algorithm
		byte[] macAlgParam = macAlgorithm.getParameter();
		if(!macAlgorithm.hasParameter())
			throw new ASN1Exception("Mac algorithm parameter is not found");

		// get the PBMAC1 parameters
		PBMAC1Data pbmac1Params = new PBMAC1Data(macAlgParam);
		PBEParameterSpec pbeParamSpec = new PBEParameterSpec(pbmac1Params.getSalt(), pbmac1Params.getIterationCount());

		AlgorithmID messageAuthScheme = pbmac1Params.getmessageAuthScheme();

		try
		{
			int keyLength = pbmac1Params.getKeyLength();
			PBMAC1ParameterSpec pbmac1ParamSpec = new PBMAC1ParameterSpec(pbeParamSpec, messageAuthScheme.getAlgName(), keyLength, null);

			PBEKeySpec keySpec = new PBEKeySpec(password);
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PKCS5");

			SecretKey macKey = secretKeyFactory.generateSecret(keySpec);

			Mac mac = Mac.getInstance("PBMAC1");
			mac.init(macKey, pbmac1ParamSpec);
			// Overwrites macValue. Any later add or remove leaves it stale until mac runs again.
			byte[] calculated = mac.doFinal(tbmKeyStoreEncodedBytes);

			// set the byte[] value from mac to macValue
			macValue.setByteArray(calculated);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new EnhancedKeyStoreException(e.toString());
		}
	}

	public void setOwner(String owner)
	{
		tbmKeyStore.setOwner(owner);
	}

	public String getOwner()
	{
		return tbmKeyStore.getOwner();
	}

	public void setCreator(String creator)
	{
		tbmKeyStore.setCreator(creator);
	}

	public String getCreator()
	{
		return tbmKeyStore.getCreator();
	}

	public Extensions getTBMKeyStoreExts()
	{
		return tbmKeyStore.getExtensions();
	}

	public void setTBMKeyStoreExts(Extensions exts)
	{
		tbmKeyStore.setExtensions(exts);
	}

	public String[] getAliasList()
	{
		return tbmKeyStore.getAliasList();
	}

	public String[] getAliasList(int type)
	{
		return tbmKeyStore.getAliasList(type);
	}

	public int getAliasType(String alias)
	{
		return tbmKeyStore.getAliasType(alias);
	}

	public PrivateKey getPrivateKey(String alias, char[] password)
		throws EnhancedKeyStoreException
	{
		return tbmKeyStore.getPrivateKey(alias, password);
	}

	public PrivateKey getPrivateKey(IssuerAndSerialNumber issuerAndSN, char[] password)
		throws EnhancedKeyStoreException
	{
		return tbmKeyStore.getPrivateKey(issuerAndSN, password);
	}

	public PrivateKey getPrivateKey(byte[] keyIdentifier, char[] password)
		throws EnhancedKeyStoreException
	{
		return tbmKeyStore.getPrivateKey(keyIdentifier, password);
	}

	public Certificate[] getCertChain(String alias)
	{
		return tbmKeyStore.getCertChain(alias);
	}

	public Certificate[] getCertChain(IssuerAndSerialNumber issuerAndSN)
	{
		return tbmKeyStore.getCertChain(issuerAndSN);
	}

	public Certificate[] getCertChain(byte[] keyIdentifier)
	{
		return tbmKeyStore.getCertChain(keyIdentifier);
	}

	public Certificate getCertificate(String alias)
	{
		return tbmKeyStore.getCertificate(alias);
	}

	public Certificate getCertificate(IssuerAndSerialNumber issuerAndSN)
	{
		return tbmKeyStore.getCertificate(issuerAndSN);
	}

	public Certificate getCertificate(byte[] keyIdentifier)
	{
		return tbmKeyStore.getCertificate(keyIdentifier);
	}

	public SecretKey getSecretKey(String alias, char[] password)
		throws EnhancedKeyStoreException
	{
		return tbmKeyStore.getSecretKey(alias, password);
	}

	public SecretKey getSecretKey(byte[] keyIdentifier, char[] password)
		throws EnhancedKeyStoreException
	{
		return tbmKeyStore.getSecretKey(keyIdentifier, password);
	}

	public boolean remove(String alias)
	{
		return tbmKeyStore.remove(alias);
	}

	public boolean removePrivateKey(IssuerAndSerialNumber issuerAndSN)
	{
		return tbmKeyStore.removePrivateKey(issuerAndSN);
	}

	public boolean removePrivateKey(byte[] keyIdentifier)
	{
		return tbmKeyStore.removePrivateKey(keyIdentifier);
	}

	public boolean removeCertificate(IssuerAndSerialNumber issuerAndSN)
	{
		return tbmKeyStore.removeCertificate(issuerAndSN);
	}

	public boolean removeCertificate(byte[] keyIdentifier)
	{
		return tbmKeyStore.removeCertificate(keyIdentifier);
	}

	public boolean removeSecretKey(byte[] keyIdentifier)
	{
		return tbmKeyStore.removeSecretKey(keyIdentifier);
	}

	public Extensions getKeyStoreEntryExts(String alias)
	{
		return tbmKeyStore.getKeyStoreEntryExts(alias);
	}

	public Extensions getPrivateKeyExts(IssuerAndSerialNumber issuerAndSN)
	{
		return tbmKeyStore.getPrivateKeyExts(issuerAndSN);
	}

	public Extensions getPrivateKeyExts(byte[] keyIdentifier)
	{
		return tbmKeyStore.getPrivateKeyExts(keyIdentifier);
	}

	public Extensions getCertificateExts(IssuerAndSerialNumber issuerAndSN)
	{
		return tbmKeyStore.getCertificateExts(issuerAndSN);
	}

	public Extensions getCertificateExts(byte[] keyIdentifier)
	{
		return tbmKeyStore.getCertificateExts(keyIdentifier);
	}

	public Extensions getSecretKeyExts(byte[] keyIdentifier)
	{
		return tbmKeyStore.getSecretKeyExts(keyIdentifier);
	}

	public boolean add(PrivateKey aPrivateKey, Certificate[] certChain, AlgorithmID macAlgorithm, char[] macPass, String alias, Extensions exts)
		throws EnhancedKeyStoreException
	{
		return tbmKeyStore.add(aPrivateKey, certChain, macAlgorithm, macPass, alias, exts);
	}

	public boolean add(PrivateKey aPrivateKey, Certificate[] certChain, AlgorithmID macAlgorithm, char[] macPass, String alias)
		throws EnhancedKeyStoreException
	{
		// The short overloads pass null extensions, and every add form below follows the same
		// pattern.
		return tbmKeyStore.add(aPrivateKey, certChain, macAlgorithm, macPass, alias, null);
	}

	public boolean add(EncryptedPrivateKeyInfo anEncryptedPrivateKeyInfo, Certificate[] certChain, String alias, Extensions exts)
	{
		return tbmKeyStore.add(anEncryptedPrivateKeyInfo, certChain, alias, exts);
	}

	public boolean add(EncryptedPrivateKeyInfo anEncryptedPrivateKeyInfo, Certificate[] certChain, String alias)
	{
		return tbmKeyStore.add(anEncryptedPrivateKeyInfo, certChain, alias, null);
	}

	public boolean add(Certificate aCertificate, String alias, Extensions exts)
	{
		return tbmKeyStore.add(aCertificate, alias, exts);
	}

	public boolean add(Certificate aCertificate, String alias)
	{
		return tbmKeyStore.add(aCertificate, alias, null);
	}

	public boolean add(SecretKey aSecretKey, byte[] kid, AlgorithmID macAlgorithm, char[] macPass, String alias, Extensions exts)
		throws EnhancedKeyStoreException
	{
		return tbmKeyStore.add(aSecretKey, kid, macAlgorithm, macPass, alias, exts);
	}

	public boolean add(SecretKey aSecretKey, byte[] kid, AlgorithmID macAlgorithm, char[] macPass, String alias)
		throws EnhancedKeyStoreException
	{
		return tbmKeyStore.add(aSecretKey, kid, macAlgorithm, macPass, alias, null);
	}

	public boolean add(byte[] anEncryptedSecretKey, byte[] kid, AlgorithmID macAlgorithm, String alias, Extensions exts)
	{
		return tbmKeyStore.add(anEncryptedSecretKey, kid, macAlgorithm, alias, exts);
	}

	public boolean add(byte[] anEncryptedSecretKey, byte[] kid, AlgorithmID macAlgorithm, String alias)
	{
		return tbmKeyStore.add(anEncryptedSecretKey, kid, macAlgorithm, alias, null);
	}

	public void encode(ASN1Encoder encoder)
		throws ASN1Exception
	{
		// The field order here and in decode must match: entry store, then MAC algorithm, then MAC
		// bit string.
		int seq = encoder.encodeSequence();
		tbmKeyStore.encode(encoder);
		macAlgorithm.encode(encoder);
		encoder.encodeBitString(macValue);
		encoder.endOf(seq);
	}

	public void decode(ASN1Decoder decoder)
		throws ASN1Exception
	{
		int seq = decoder.decodeSequence();
		// A new TBMKeyStore drops the entries held before the load instead of merging with them.
		tbmKeyStore = new TBMKeyStore();
		tbmKeyStore.decode(decoder);
		// Decodes into the existing object, replacing the constructor's random salt. A later mac
		// therefore reuses the loaded salt and iteration count.
		macAlgorithm.decode(decoder);
		macValue = decoder.decodeBitString();
		decoder.endOf(seq);
	}

	public Object getImplimentation()
	{
		// Returns this object, so callers can reach the Extensions, owner and creator methods that
		// EnhancedKeyStore does not forward.
		return this;
	}
}
