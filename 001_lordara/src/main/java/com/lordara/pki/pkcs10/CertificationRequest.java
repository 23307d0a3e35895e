package com.lordara.pki.pkcs10;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.Attributes;
import com.lordara.asn1.useful.Name;
import com.lordara.asn1.useful.PublicKeyInfo;
import com.lordara.provider.crypto.LordaraProvider;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Enumeration;

/**
 * PKCS#10 request. tbsBytes caches the DER of the to-be-signed part and tbsDirty marks it stale;
 * the inherited modified/encoded pair tracks the outer encoding separately.
 */
public class CertificationRequest extends ASN1Object {
    // fields for TBSCertificationRequest
    private int version = 0;
    private Name subject = new Name();
    private PublicKeyInfo publicKeyInfo = new PublicKeyInfo();
    private Attributes attributes = new Attributes();
    /**
     * sign() and verify() both work over these exact bytes, so a decoded request is verified
     * against the bytes it arrived with rather than a re-encoding.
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
    	// Cloned so later changes to the caller's array cannot alter the cached encoding.
    	this.encoded = (byte[])certRequest.clone();
    	modified = false;
    }

    public byte[] getEncoded() throws ASN1Exception {
    	// TBS setters only raise tbsDirty, so that flag must also force the outer encoding to be
    	// rebuilt.
    	if (tbsDirty || modified || encoded == null) {
    		super.getEncoded();
    	}
    	return encoded;
    }

    /**
     * Yields null instead of throwing when encoding fails.
     */
    public byte[] getTBSInfo() {
		try {
			return this.encodeTBSInfo();
		} catch (ASN1Exception e) {
			return null;
		}
    }

    private byte[] encodeTBSInfo() throws ASN1Exception {
    	// Reuses the cached bytes until a TBS setter marks them dirty.
    	if (tbsDirty == false && tbsBytes != null)
            return tbsBytes;

        DEREncoder enc = new DEREncoder();
        int seq;

        seq = enc.encodeSequence();
        {
        	enc.encodeInteger(version);
        	subject.encode(enc);
        	enc.encodeAny(publicKeyInfo.getEncoded());
            // Attributes are [0] IMPLICIT; the tag must be set immediately before
            // attributes.encode, and the field is written even when empty.
            enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
			attributes.encode(enc);
        }
        enc.endOf(seq);

        tbsBytes = enc.toByteArray();
        enc.finish();
        // Cleared only after a successful encode, so a failure leaves the cache marked dirty.
        tbsDirty = false;
        return tbsBytes;
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int seq;

        seq = enc.encodeSequence();
        {
	        // The TBS part goes in pre-encoded, so it is byte-identical to what was signed.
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
    		// Cleared first so a reused instance does not keep attributes from an earlier request.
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
	    	// Raw TBS bytes are kept before parsing; this marks the cache clean so verify() hashes
	    	// the received bytes.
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
    	// Cloned so the caller's AlgorithmID can change later without affecting this request.
    	signatureAlgorithm = (AlgorithmID)aid.clone();
    }

    public void setSignature(byte[] sig) {
    	// Only the outer encoding becomes stale; the TBS cache is untouched.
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

    /**
     * Any failure yields null, which verify() turns into InvalidKeyException.
     */
    public PublicKey getPublicKey() {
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

    /**
     * This is the live Name. Changes made through it do not raise tbsDirty, so the cached TBS
     * bytes can go stale.
     */
    public Name getSubject() {
    	return subject;
    }

    public void setSubject(Name subject) {
    	tbsDirty = true;
    	// Keeps the caller's object by reference and makes no copy.
    	this.subject = subject;
    }

    public void setSubject(String subject) {
    	tbsDirty = true;
    	this.subject.set(subject);
    }

    /**
     * Uses LordaraProvider.NAME as the provider.
     */
    public void sign(PrivateKey pk, String sigAlgName) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    	this.sign(pk, sigAlgName, LordaraProvider.NAME);
    }

    public void sign(PrivateKey pk, String sigAlgName, String provider) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    	this.sign(pk, new AlgorithmID(sigAlgName), provider);
    }

    public void sign(PrivateKey pk, AlgorithmID aid) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    	this.sign(pk, aid, LordaraProvider.NAME);
    }

    public void sign(PrivateKey pk, AlgorithmID aid, String provider) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    	Signature sig = null;
    	try {
    		sig = Signature.getInstance(aid.getAlgName(), provider);
    	} catch (NoSuchProviderException e) {
    		throw new SignatureException(e.toString());
    	}
    	sig.initSign(pk);
    	try {
			// Subject, key and attributes must be final before this call; changing them later
			// makes the stored signature cover different bytes.
			sig.update(this.encodeTBSInfo());
		} catch (ASN1Exception e) {
			throw new SignatureException(e.toString());
		}
    	signature.setByteArray(sig.sign());
    	// Also raises modified, so getEncoded() rebuilds with the new signature.
    	setSignatureAlgorithm(aid);
    }

    public boolean verify() throws SignatureException, InvalidKeyException {
    	return this.verify(LordaraProvider.NAME);
    }

    public boolean verify(String provider) throws SignatureException, InvalidKeyException {
    	PublicKey pk = getPublicKey();
    	// A request without a usable key fails before any algorithm lookup.
    	if (pk == null) {
    		throw new InvalidKeyException();
    	}

    	Signature sig = null;
    	try {
    		sig = Signature.getInstance(signatureAlgorithm.getAlgName(), provider);
    		sig.initVerify(pk);
    		sig.update(encodeTBSInfo());
			return sig.verify(signature.getAsByteArray());
		} catch (Exception e) {
    		throw new SignatureException(e.toString());
		}
    }

    public void clearAttributes() {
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
