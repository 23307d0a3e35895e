package com.lordara.pki.pkcs10;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.BEREncoder;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.Attributes;
import com.lordara.asn1.useful.EVID;
import com.lordara.asn1.useful.HashContent;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.asn1.useful.Name;
import com.lordara.asn1.useful.PublicKeyInfo;
import com.lordara.cryptox.SecureRandom;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.crypto.spec.PBES2ParameterSpec;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * A PKCS#10 request. The DER of the to-be-signed part is cached in tbsEncoded, and tbsModified
 * marks when that cache must be rebuilt.
 */
public class CertificationRequest extends ASN1Object {

	private int version = 0;

	private Name subject = new Name();

	private PublicKeyInfo pubKeyInfo = new PublicKeyInfo();

	private PrivateKeyInfo privKeyInfo;

	private Attributes attrs = new Attributes();

	private byte[] tbsEncoded;

	/**
	 * Starts true so the first encode builds the TBS part instead of returning a null cache.
	 */
	private boolean tbsModified = true; // value should be true for the first

	private AlgorithmID algorithm = new AlgorithmID();

	private ASN1BitString signature = new ASN1BitString();

	public CertificationRequest() {
	}

	public CertificationRequest(byte data[]) throws ASN1Exception {
		this();

		DERDecoder dec = new DERDecoder(data);
		decode(dec);

		// The caller's bytes are kept, so getEncoded returns exactly the input until something is
		// modified.
		encoded = (byte[]) data.clone();
		modified = false;
	}

	public byte[] getEncoded() throws ASN1Exception {
		// A change to the TBS part alone must also trigger re-encoding of the outer SEQUENCE.
		if (tbsModified || modified || encoded == null) {
			super.getEncoded();
		}

		return encoded;
	}

	/**
	 * Returns null rather than throwing when encoding fails.
	 */
	public byte[] getTBSInfo() {
		try {
			return encodeTBSInfo();
		} catch (ASN1Exception ignore) {
		}

		return null;
	}

	private byte[] encodeTBSInfo() throws ASN1Exception {
		if (tbsModified == false && tbsEncoded != null) {
			return tbsEncoded;
		}

		DEREncoder enc = new DEREncoder();

		int id = enc.encodeSequence();
		{
			enc.encodeInteger(version);
			subject.encode(enc);
			enc.encodeAny(pubKeyInfo.getEncoded());

			enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
			// Attributes are written under implicit context tag [0], and only when at least one
			// exists.
			if (attrs.size() > 0) {
				attrs.encode(enc);
			}
		}
		enc.endOf(id);

		tbsEncoded = enc.toByteArray();
		enc.finish();
		tbsModified = false;

		return tbsEncoded;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		{
			enc.encodeAny(encodeTBSInfo());
			algorithm.encode(enc);
			enc.encodeBitString(signature);
		}
		enc.endOf(id);
	}

	private void decodeTBSInfo(byte b[]) throws ASN1Exception {
		DERDecoder dec = new DERDecoder(b);

		int seq = dec.decodeSequence();
		{
			version = dec.decodeIntegerAsInt();
			subject.decode(dec);
			pubKeyInfo.decode(dec);
			attrs.clear();

			dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
			attrs.decode(dec);
		}
		dec.endOf(seq);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		{
			// The TBS bytes are kept as received, so verify checks exactly what was signed, not a
			// re-encoding.
			tbsEncoded = dec.decodeAnyAsByteArray();
			tbsModified = false;
			decodeTBSInfo(tbsEncoded);

			algorithm.decode(dec);
			signature = dec.decodeBitString();
		}
		dec.endOf(id);
	}

	public void setSignatureAlgorithm(AlgorithmID ai) {
		modified = true;
		algorithm = (AlgorithmID) ai.clone();
	}

	public void setSignature(byte sig[]) {
		modified = true;
		signature.setByteArray(sig);
	}

	public AlgorithmID getSignatureAlgorithm() {
		return algorithm;
	}

	public byte[] getSignature() {
		return signature.getAsByteArray();
	}

	public void setPublicKey(PublicKey pkey) throws InvalidKeyException {
		tbsModified = true;
		pubKeyInfo.setPublicKey(pkey);
	}

	public PublicKey getPublicKey() {
		try {
			return pubKeyInfo.getPublicKey();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public byte[] getPublicKeyAsIdentifier() {
		return pubKeyInfo.getPublicKeyAsIdentifier();
	}

	/**
	 * Edits made through the returned Name do not set tbsModified. Call a setter afterwards so the
	 * cached TBS encoding is rebuilt.
	 */
	public Name getSubject() {
		return subject;
	}

	public void setSubject(Name name) {
		tbsModified = true;
		subject = name;
	}

	public void setSubject(String name) {
		tbsModified = true;
		subject.set(name);
	}

	/**
	 * Builds an EVID attribute from the CA certificate's issuer and serial and its public key.
	 */
	private void addEncryptedVIDAttribute(HashContent vid,
			X509Certificate caCert, AlgorithmID idnHashAlg,
			AlgorithmID vidHashAlg, AlgorithmID vidEncAlg) throws Exception {
		IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber();
		issuerAndSerial.set(caCert);
		EVID evid = new EVID();
		evid.set(0, // version
				idnHashAlg, // Hash Algorithm for IDN
				vidEncAlg, // Encrypt Algorithm for VID
				issuerAndSerial, // IssuerAndSerialNumber
				vid, // HashContent vid
				caCert.getPublicKey(), // PublicKey of CA
				vidHashAlg // Hash Algorithm for VID
		);

		Attribute attrEvid = new Attribute(EVID.OID.toString());
		attrEvid.add(evid);
		attrs.add(attrEvid);
	}

	/**
	 * The value is wrapped in a BER OCTET STRING before it is stored.
	 */
	public void addAttribute(String oid, byte[] value) throws Exception {
		tbsModified = true;
		this.modified = true;

		Attribute attrOid = new Attribute(oid);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BEREncoder enc = new BEREncoder(baos);
		enc.encodeOctetString(value);
		byte[] octetStringValue = baos.toByteArray();

		attrOid.add(octetStringValue);
		attrs.add(attrOid);
	}

	/**
	 * A null vidRandom stores the key without the extra attribute. Otherwise the random goes in as
	 * a BIT STRING with 0 unused bits.
	 */
	public void setPrivateKeyInfo(PrivateKey privKey, byte[] vidRandom)
			throws Exception {
		privKeyInfo = new PrivateKeyInfo(privKey.getEncoded());

		if (vidRandom != null) {
			DEREncoder enc = new DEREncoder();
			enc.encodeBitString(new ASN1BitString(0, vidRandom));

			Attribute attrVidRandom = new Attribute(
					"1.2.410.200004.10.1.1.3");

			attrVidRandom.add(enc.toByteArray());
			privKeyInfo.addAttribute(attrVidRandom);
		}
	}

	public void setIDNInfo(PrivateKey privKey, X509Certificate caCert)
			throws Exception {
		setIDNInfo(privKey, caCert, "1234561234567", AlgorithmID.SHA1,
				AlgorithmID.rsaEncryption);
	}

	public void setIDNInfo(PrivateKey privKey, X509Certificate caCert,
			String idn) throws Exception {
		setIDNInfo(privKey, caCert, idn, AlgorithmID.SHA1,
				AlgorithmID.rsaEncryption);
	}

	/**
	 * The random from one HashContent goes both into the private key attribute and into the EVID,
	 * which ties the two together. A null caCert stores only the key.
	 */
	public void setIDNInfo(PrivateKey privKey, X509Certificate caCert,
			String idn, AlgorithmID vidHashAlg, AlgorithmID vidEncAlg)
			throws Exception {
		if (caCert != null) {
			HashContent vid = new HashContent(idn);
			setPrivateKeyInfo(privKey, vid.getRandom());
			addEncryptedVIDAttribute(vid, caCert, AlgorithmID.SHA256,
					vidHashAlg, vidEncAlg);
		} else {
			setPrivateKeyInfo(privKey, null);
		}
	}

	/*
	 * Encrypts the stored PrivateKeyInfo with a key derived from the password
	 * (PBES2: PBKDF2 with HMAC-SHA256, SEED-CBC) and returns the encoded
	 * EncryptedPrivateKeyInfo.
	 */
	public byte[] getEncPrivateKey(char[] password) throws Exception {
		// setPrivateKeyInfo or setIDNInfo must have been called first, otherwise privKeyInfo is
		// null.
		PBES2ParameterSpec pbeAlgParam;		
		PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
		
		// Generate Salt for PBKDF2
		byte[] salt = new byte[8];
		SecureRandom secureRandom = SecureRandom.getInstance("HASHDRBGSHA256", LordaraProvider.NAME);
		secureRandom.nextBytes(salt);
		secureRandom.zeroize();
		
		// PBES2 AlgID 
		AlgorithmID pbeAlg = new AlgorithmID("1.2.840.113549.1.5.13");
		
		// PBES2 Parameter
		AlgorithmParameters encAlgParam = AlgorithmParameters
		.getInstance("seedCBC", LordaraProvider.NAME);
		
		// PBES2 ParameterSpec
		pbeAlgParam = new PBES2ParameterSpec(new PBEParameterSpec(salt, 2048),
				"seedCBC", 16, encAlgParam);
		
		// set Param
		pbeAlg.setParameter(toDEREncode(pbeAlgParam));
		
		// Encoding PrivateKeyInfo		
		EncryptedPrivateKeyInfo encKeyInfo = new EncryptedPrivateKeyInfo(
				privKeyInfo, pbeKeySpec, pbeAlg);
		
		// Encoded PrivateKey
		byte[] encKey = encKeyInfo.getEncoded();
		
		// Clear Password
		pbeKeySpec.clearPassword();
		return encKey;
	}

	/**
	 * Writes the PBES2 parameters: PBKDF2 with salt, iteration count and HMAC PRF, then the cipher
	 * OID with its IV. Only the salt and iteration count are read from the spec.
	 */
	public static byte[] toDEREncode(PBES2ParameterSpec pbe) throws Exception {
		DEREncoder enc = new DEREncoder();
		int total = enc.encodeSequenceOf();
		
		// PBKDF2 Param
		int pbk = enc.encodeSequenceOf();
		enc.encodeObjectIdentifier("1.2.840.113549.1.5.12");
		// salt
		int salt = enc.encodeSequenceOf();
		enc.encodeOctetString(pbe.getPBEParameterSpec().getSalt());
		// iteration
		enc.encodeInteger(pbe.getPBEParameterSpec().getIterationCount());
		int prf = enc.encodeSequence();
		enc.encodeObjectIdentifier("1.2.840.113549.2.9");
		enc.encodeNull();
		enc.endOf(prf);
		enc.endOf(salt);
		enc.endOf(pbk);

		// PBES2 Param
		// encryption oid, ivSpec
		int en = enc.encodeSequenceOf();
		enc.encodeObjectIdentifier("1.2.410.200004.1.4");
		// random 16 bytes iv
		byte[] iv = new byte[16];
		SecureRandom secureRandom = SecureRandom.getInstance("HASHDRBGSHA256", LordaraProvider.NAME);
		secureRandom.nextBytes(iv);
		secureRandom.zeroize();
		enc.encodeOctetString(iv);
		enc.endOf(en);
		
		enc.endOf(total);
		return enc.toByteArray();
	}

	public void sign(PrivateKey key, String algorithmName)
			throws SignatureException, InvalidKeyException,
			NoSuchAlgorithmException {
		sign(key, algorithmName, LordaraProvider.NAME);
	}

	public void sign(PrivateKey key, String algorithmName, String providerName)
			throws SignatureException, InvalidKeyException,
			NoSuchAlgorithmException {
		sign(key, new AlgorithmID(algorithmName), providerName);
	}

	public void sign(PrivateKey key, AlgorithmID ai)
			throws SignatureException, InvalidKeyException,
			NoSuchAlgorithmException {
		sign(key, ai, LordaraProvider.NAME);
	}

	/**
	 * A missing provider is rethrown as SignatureException.
	 */
	public void sign(PrivateKey key, AlgorithmID ai, String provider)
			throws SignatureException, InvalidKeyException,
			NoSuchAlgorithmException {
		Signature sig = null;
		try {
			sig = Signature.getInstance(ai.getAlgName(), provider);
		} catch (NoSuchProviderException ex) {
			throw new SignatureException(ex.toString());
		}

		sig.initSign(key);

		try {
			sig.update(encodeTBSInfo());
		} catch (ASN1Exception ex) {
			throw new SignatureException(ex.toString());
		}

		// The algorithm is recorded only after signing succeeds. setSignatureAlgorithm also sets
		// modified, so getEncoded re-encodes.
		signature.setByteArray(sig.sign());
		setSignatureAlgorithm(ai);
	}

	public boolean verify() throws SignatureException, InvalidKeyException {
		return verify(LordaraProvider.NAME);
	}

	/**
	 * Checks the signature against the request's own public key. Any failure, including an unknown
	 * algorithm or provider, is rethrown as SignatureException.
	 */
	public boolean verify(String provider) throws SignatureException,
			InvalidKeyException {
		PublicKey pkey = getPublicKey();
		if (pkey == null)
			throw new InvalidKeyException();

		Signature sig = null;
		try {
			sig = Signature.getInstance(algorithm.getAlgName(), provider);
			sig.initVerify(pkey);
			sig.update(encodeTBSInfo());

			return sig.verify(signature.getAsByteArray());

		} catch (Exception ex) {
			throw new SignatureException(ex.toString());
		}
	}

	public void clearAttributes() {
		tbsModified = true;
		attrs.clear();
	}

	public void add(Attribute attr) {
		tbsModified = true;
		attrs.add(attr);
	}

	public Attribute getAttribute(String id) {
		return attrs.get(id);
	}

	public Enumeration getAttributes() {
		return attrs.elements();
	}

}
