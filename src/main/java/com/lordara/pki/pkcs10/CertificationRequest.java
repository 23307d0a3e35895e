/*
 * Builds, signs, encodes and parses a PKCS#10 certification request. Subject, public key and
 * attributes form the TBS part, which is DER-encoded, cached in tbsBytes, and then signed or
 * verified; the outer structure adds the signature algorithm and the signature bits. Setters of
 * TBS fields set tbsDirty so encodeTBSInfo rebuilds the cache, and setters of outer fields set
 * modified so getEncoded re-encodes. Parsing keeps the received TBS bytes, so verify checks
 * exactly the bytes that were signed. A private key can be attached and exported as a
 * password-encrypted PKCS#8 blob, optionally with VID attributes tied to a CA certificate; it
 * never enters the request encoding.
 */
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
import com.lordara.provider.pkcs.pkcs5.PBKDF2;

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

public class CertificationRequest extends ASN1Object {
    // fields for TBSCertificationRequest
    private int version = 0;
    private Name subject = new Name();
    private PublicKeyInfo publicKeyInfo = new PublicKeyInfo();
    /**
     * Only read by getEncPrivateKey; filled through setPrivateKeyInfo or setIDNInfo and never part
     * of encode or encodeTBSInfo.
     */
    private PrivateKeyInfo privKeyInfo;
    private Attributes attributes = new Attributes();
    /**
     * DER bytes of the TBS part, reused while tbsDirty is false, either as built by encodeTBSInfo
     * or as received by decode.
     */
    private byte[] tbsBytes;
    private boolean tbsDirty = true;

    // other fields for CertificationRequest
    private AlgorithmID signatureAlgorithm = new AlgorithmID();
    private ASN1BitString signature = new ASN1BitString();

    public CertificationRequest() {}

    public CertificationRequest(byte[] certRequest) throws ASN1Exception {
    	this();
    	DERDecoder dec = new DERDecoder(certRequest);
    	decode(dec);
    	// Keeps a copy of the input and clears modified, so getEncoded returns these exact bytes
    	// until a setter marks a change.
    	this.encoded = certRequest.clone();
    	modified = false;
    }

    public byte[] getEncoded() throws ASN1Exception {
    	// Goes through the superclass encoding when the TBS cache or an outer field changed or
    	// nothing is cached; the result is read from the encoded field either way.
    	if (tbsDirty || modified || encoded == null) {
    		super.getEncoded();
    	}
    	return encoded;
    }

    /**
     * Encoding failures are reported as null rather than thrown.
     */
    public byte[] getTBSInfo() {
		try {
			return this.encodeTBSInfo();
		} catch (ASN1Exception e) {
			return null;
		}
    }

    private byte[] encodeTBSInfo() throws ASN1Exception {
    	// A cached TBS part is returned unchanged, which after decode means the original received
    	// bytes.
    	if (!tbsDirty && tbsBytes != null)
            return tbsBytes;

        DEREncoder enc = new DEREncoder();
        int seq;

        seq = enc.encodeSequence();
        {
        	enc.encodeInteger(version);
        	subject.encode(enc);
        	enc.encodeAny(publicKeyInfo.getEncoded());
            // Attributes carry context tag [0] implicitly in place of the SET tag, as PKCS#10
            // defines.
            enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
			attributes.encode(enc);
        }
        enc.endOf(seq);

        tbsBytes = enc.toByteArray();
        enc.finish();
        tbsDirty = false;
        return tbsBytes;
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int seq;

        seq = enc.encodeSequence();
        {
	        // The TBS part is inserted as already-encoded bytes, so the output contains exactly
	        // what sign hashed.
	        enc.encodeAny(encodeTBSInfo());
        	signatureAlgorithm.encode(enc);
        	enc.encodeBitString(signature);
        }
        enc.endOf(seq);
    }

    private void decodeTBSInfo(byte[] bytes) throws ASN1Exception {
    	DERDecoder dec = new DERDecoder(bytes);
    	int seq;

    	seq = dec.decodeSequence();
    	{
    		version = dec.decodeIntegerAsInt();
    		subject.decode(dec);
    		publicKeyInfo.decode(dec);
    		// Cleared first so attributes from earlier content are not merged with the decoded
    		// ones.
    		attributes.clear();
    		dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
    		attributes.decode(dec);
    	}
    	dec.endOf(seq);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int seq;
        seq = dec.decodeSequence();
        {
	    	// Captured raw before parsing so verification hashes the bytes as they arrived rather
	    	// than a re-encoding; tbsDirty false makes encodeTBSInfo return them.
	    	tbsBytes = dec.decodeAnyAsByteArray();
	    	tbsDirty = false;
	    	decodeTBSInfo(tbsBytes);

        	signatureAlgorithm.decode(dec);
        	signature = dec.decodeBitString();
        }
        dec.endOf(seq);
    }

    // Public methods.
    public void setSignatureAlgorithm(AlgorithmID aid) {
    	modified = true;
    	signatureAlgorithm = (AlgorithmID)aid.clone();
    }

    public void setSignature(byte[] sig) {
    	modified = true;
    	signature.setByteArray(sig);
    }

    public AlgorithmID getSignatureAlgorithm() {
    	return signatureAlgorithm;
    }

    public byte[] getSignature() {
    	return signature.getAsByteArray();
    }

    public void setPublicKey(PublicKey pk) throws InvalidKeyException {
    	tbsDirty = true;
        publicKeyInfo.setPublicKey(pk);
    }

    public PublicKey getPublicKey() {
    	// Any failure to rebuild the key is printed and reported as null, which verify turns into
    	// InvalidKeyException.
    	try {
			return publicKeyInfo.getPublicKey();
		} catch (Exception e) {
    		e.printStackTrace();
    		return null;
		}
    }

    public byte[] getPublicKeyAsIdentifier() {
    	return publicKeyInfo.getPublicKeyAsIdentifier();
    }

    public Name getSubject() {
    	// Returns the live Name; editing it does not set tbsDirty, so cached tbsBytes stay in use
    	// until a setter marks them dirty.
    	return subject;
    }

    public void setSubject(Name subject) {
    	tbsDirty = true;
    	this.subject = subject;
    }

    public void setSubject(String subject) {
    	tbsDirty = true;
    	// Changes the existing Name in place, so a Name object passed earlier to setSubject(Name)
    	// is changed too.
    	this.subject.set(subject);
    }

	private void addEncryptedVIDAttribute(HashContent vid,
			X509Certificate caCert, AlgorithmID idnHashAlg,
			AlgorithmID vidHashAlg, AlgorithmID vidEncAlg) throws Exception {
		// Builds the EVID from the CA certificate's issuer, serial and public key plus the VID
		// content and three algorithms, then adds it as a single-value attribute under EVID.OID.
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
		tbsDirty = true;
		attributes.add(attrEvid);
	}

	public void addAttribute(String oid, byte[] value) throws Exception {
		tbsDirty = true;
		this.modified = true;

		Attribute attrOid = new Attribute(oid);

		// The value is wrapped in an OCTET STRING before being stored as the attribute's single
		// value.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BEREncoder enc = new BEREncoder(baos);
		enc.encodeOctetString(value);
		attrOid.add(baos.toByteArray());
		attributes.add(attrOid);
	}

	public void setPrivateKeyInfo(PrivateKey privKey, byte[] vidRandom)
			throws Exception {
		privKeyInfo = new PrivateKeyInfo(privKey.getEncoded());

		if (vidRandom != null) {
			DEREncoder enc = new DEREncoder();
			// The random value goes in as a BIT STRING with zero unused bits, in an attribute of
			// the private key, not of the request.
			enc.encodeBitString(new ASN1BitString(0, vidRandom));

			Attribute attrVidRandom = new Attribute(
					"1.2.410.200004.10.1.1.3");

			attrVidRandom.add(enc.toByteArray());
			privKeyInfo.addAttribute(attrVidRandom);
		}
	}

	public void setIDNInfo(PrivateKey privKey, X509Certificate caCert)
			throws Exception {
		// Uses a fixed IDN string with SHA1 and rsaEncryption for the VID.
		setIDNInfo(privKey, caCert, "1234561234567", AlgorithmID.SHA1,
				AlgorithmID.rsaEncryption);
	}

	public void setIDNInfo(PrivateKey privKey, X509Certificate caCert,
			String idn) throws Exception {
		setIDNInfo(privKey, caCert, idn, AlgorithmID.SHA1,
				AlgorithmID.rsaEncryption);
	}

	public void setIDNInfo(PrivateKey privKey, X509Certificate caCert,
			String idn, AlgorithmID vidHashAlg, AlgorithmID vidEncAlg)
			throws Exception {
		// With a CA certificate, the random from the hashed IDN goes into the private key
		// attribute and the matching encrypted VID into the request, both from the same
		// HashContent; without one only the private key is stored.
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
		PBES2ParameterSpec pbeAlgParam;		
		PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
		
		// Generate Salt for PBKDF2
		byte[] salt = new byte[8];
		// Eight salt bytes come from the provider's DRBG, which is zeroized right after use.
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

	public static byte[] toDEREncode(PBES2ParameterSpec pbe) throws Exception {
		DEREncoder enc = new DEREncoder();
		// Writes SEQUENCE { SEQUENCE { PBKDF2 OID, SEQUENCE { salt, iterations, SEQUENCE { prf
		// OID, NULL } } }, SEQUENCE { cipher OID, IV } }.
		int total = enc.encodeSequenceOf();
		
		// PBKDF2 Param
		int pbk = enc.encodeSequenceOf();
		enc.encodeObjectIdentifier(PBKDF2.OID);
		int pbkdf2Params = enc.encodeSequenceOf();
		// salt
		enc.encodeOctetString(pbe.getPBEParameterSpec().getSalt());
		// iteration
		enc.encodeInteger(pbe.getPBEParameterSpec().getIterationCount());
		int prf = enc.encodeSequence();
		enc.encodeObjectIdentifier("1.2.840.113549.2.9");
		enc.encodeNull();
		enc.endOf(prf);
		enc.endOf(pbkdf2Params);
		enc.endOf(pbk);

		// PBES2 Param
		// encryption oid, ivSpec
		int encryptionScheme = enc.encodeSequenceOf();
		enc.encodeObjectIdentifier("1.2.410.200004.1.4");
		// random 16 bytes iv
		byte[] iv = new byte[16];
		SecureRandom secureRandom = SecureRandom.getInstance("HASHDRBGSHA256", LordaraProvider.NAME);
		secureRandom.nextBytes(iv);
		secureRandom.zeroize();
		enc.encodeOctetString(iv);
		enc.endOf(encryptionScheme);
		
		enc.endOf(total);
		return enc.toByteArray();
	}

    /**
     * Uses LordaraProvider.NAME as the provider.
     */
    public void sign(PrivateKey pk, String sigAlgName) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    	this.sign(pk, sigAlgName, LordaraProvider.NAME);
    }

    public void sign(PrivateKey pk, String sigAlgName, String provider) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    	// Resolves the name to an AlgorithmID and continues with the AlgorithmID overload.
    	this.sign(pk, new AlgorithmID(sigAlgName), provider);
    }

    public void sign(PrivateKey pk, AlgorithmID aid) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    	this.sign(pk, aid, LordaraProvider.NAME);
    }

    public void sign(PrivateKey pk, AlgorithmID aid, String provider) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    	Signature sig = null;
    	try {
    		// An unknown provider surfaces as SignatureException, an unknown algorithm as
    		// NoSuchAlgorithmException.
    		sig = Signature.getInstance(aid.getAlgName(), provider);
    	} catch (NoSuchProviderException e) {
    		throw new SignatureException(e.toString());
    	}
    	sig.initSign(pk);
    	try {
			// Signs the cached or freshly built TBS DER bytes.
			sig.update(this.encodeTBSInfo());
		} catch (ASN1Exception e) {
			throw new SignatureException(e.toString());
		}
    	signature.setByteArray(sig.sign());
    	// Set after signing so modified is raised and getEncoded rebuilds the outer structure with
    	// the new signature.
    	setSignatureAlgorithm(aid);
    }

    public boolean verify() throws SignatureException, InvalidKeyException {
    	return this.verify(LordaraProvider.NAME);
    }

    public boolean verify(String provider) throws SignatureException, InvalidKeyException {
    	PublicKey pk = getPublicKey();
    	if (pk == null) {
    		throw new InvalidKeyException();
    	}

    	Signature sig = null;
    	try {
    		// Every failure here, including an unknown algorithm or provider, is rethrown as
    		// SignatureException; a mismatched signature returns false.
    		sig = Signature.getInstance(signatureAlgorithm.getAlgName(), provider);
    		sig.initVerify(pk);
    		sig.update(encodeTBSInfo());
			return sig.verify(signature.getAsByteArray());
		} catch (Exception e) {
    		throw new SignatureException(e.toString());
		}
    }

    public void clearAttributes() {
		// Marks the TBS cache dirty so the next encoding leaves the attributes out.
		tbsDirty = true;
    	attributes.clear();
    }

	public void add(Attribute attribute) {
		tbsDirty = true;
		attributes.add(attribute);
	}

	public Attribute getAttribute(String type) {
		return attributes.get(type);
	}

	public Enumeration getAttributes() {
		return attributes.elements();
	}
}
