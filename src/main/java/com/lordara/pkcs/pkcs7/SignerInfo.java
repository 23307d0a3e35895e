package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.Attributes;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.asn1.useful.Time;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.pki.util.Base64Util;

import java.security.MessageDigest;
import java.util.Date;

/**
 * Information about a signer for a PKCS #7 file.  
 */
public class SignerInfo implements ASN1Type {

	private int version;
	private IssuerAndSerialNumber issuerAndSerialNumber;
	private AlgorithmID digestAlgorithm;
	private Attributes authenticatedAttributes;
	private AlgorithmID digestEncryptionAlgorithm;
	private byte[] encryptedDigest;
	private Attributes unauthenticatedAttributes;

	/**
	 * Creates a SignerInfo and defaults the fields.  
	 */
	public SignerInfo() {

		version = 1;
		issuerAndSerialNumber = new IssuerAndSerialNumber();
		digestAlgorithm = new AlgorithmID("SHA1", null);
		authenticatedAttributes = null; // Optional
		digestEncryptionAlgorithm = new AlgorithmID("RSA", null);
		unauthenticatedAttributes = null; // Optional
	}
	
	/**
	 * Sets the version for this SignerInfo. 
	 * 
	 * @param version The version for the signer info. 
	 */
	public void setVersion(int version) {

		this.version = version;
	}
	
	/**
	 * Sets the issuer and serial number for this SignerInfo. 
	 * @param isn the issuer and serial number for this SignerInfo.
	 */
	public void setIssuerAndSerialNumber(IssuerAndSerialNumber isn) {

		issuerAndSerialNumber = isn;
	}
	
	/**
	 * Gets the issuer and serial number for this SignerInfo.
	 * @return The issuer and serial number for the signer 
	 * info.
	 */
	public IssuerAndSerialNumber getIssuerAndSerialNumber() {

		return issuerAndSerialNumber;
	}
	
	/**
	 * Sets the digest algorithm for this SignerInfo.
	 * 
	 * @param aid The digest algorithm identifier for this 
	 * signer info.
	 */
	public void setDigestAlgorithm(AlgorithmID aid) {

		digestAlgorithm = aid;
	}
	
	/**
	 * Gets the digest algorithm for this SignerInfo.
	 * @return The digest algorithm identifier for this 
	 * signer info.
	 */
	public AlgorithmID getDigestAlgorithm() {

		return digestAlgorithm;
	}
	
	/**
	 * Sets the digest encryption algorithm for this SignerInfo.
	 * 
	 * @param aid The digest encryption algorithm identifier 
	 * for this signer info.
	 */
	public void setDigestEncryptionAlgorithm(AlgorithmID aid) {

		digestEncryptionAlgorithm = aid;
	}
	
	/**
	 * Gets the digest encryption algorithm for this 
	 * SignerInfo.
	 * 
	 * @return The digest encryption algorithm identifier for 
	 * this signer info.
	 */
	public AlgorithmID getDigestEncryptionAlgorithm() {

		return digestEncryptionAlgorithm;
	}
	
	/**
	 * Sets an authenticated attribute for this SignerInfo.
	 * 
	 * @param attr The authenticated attribute.
	 */
	public void addAuthenticatedAttribute(Attribute attr) {

		if (authenticatedAttributes == null) {
			authenticatedAttributes = new Attributes();
		}
		authenticatedAttributes.add(attr);
	}

	/**
	 * Gets an authenticated attribute for this SignerInfo.
	 * 
	 * @param name The dot separated OID numbers of the 
	 * attribute or an alias.  
	 * @return The authenticated attribute.
	 */
	public Attribute getAuthenticatedAttribute(String name) {

		return authenticatedAttributes == null ? null : authenticatedAttributes.get(name);
	}

	/**
	 * <p>Returns whether or not there are authenticated 
	 * attributes.</p>
	 * @return the true or false value
	 */
	public boolean hasAuthenticatedAttributes() {

		return authenticatedAttributes != null;
	}
	
    /**
     * <p>Returns the DER authenticated attributes.</p>
     * <p>The returned encode is SetOf type.</p>
     * 
     * @return the authenticated attributes
     * @throws ASN1Exception if there was an error 
     * encoding the attributes
     */
    public byte[] getDERAuthAttrs() throws ASN1Exception {

        // It's really a SET but its tagged as an implicit [0]
        DEREncoder encoder = new DEREncoder();
        authenticatedAttributes.encode(encoder);
        return encoder.toByteArray();
    }
	
	/**
	 * Sets an unauthenticated attribute for this SignerInfo.
	 * 
	 * @param attr The unauthenticated attribute.
	 */
	public void addUnauthenticatedAttribute(Attribute attr) {

		if (unauthenticatedAttributes == null) {
			unauthenticatedAttributes = new Attributes();
		}
		unauthenticatedAttributes.add(attr);
	}

	/**
	 * Gets an unauthenticated attribute for this SignerInfo.
	 * 
	 * @param name The dot separated OID numbers of the 
	 * attribute or an alias.  
	 * @return The unauthenticated attribute.
	 */
	public Attribute getUnauthenticatedAttribute(String name) {

		return unauthenticatedAttributes == null ? null : unauthenticatedAttributes.get(name);
	}

	/**
	 * Set authenticated attribute to empty attribute set.  This
	 * is to exclude attribute value from signature value. 
	 */
	public void setEmptyAuthenticatedAttributes() {

		if (authenticatedAttributes == null) {
			authenticatedAttributes = new Attributes();
		}
	}

	public void setSigningTime(Date date) throws PKCS7Exception {

		try {
			// Don't add a signing time if one exists.
			if (authenticatedAttributes != null &&
				authenticatedAttributes.get("signingTime") != null) {

				return;
			}
			DEREncoder enc = new DEREncoder();
			Time timeAttr = new Time(date);
			timeAttr.encode(enc);
			Attribute signingTime = new Attribute();
			signingTime.setAttrName("signingTime");
			signingTime.add(enc.toByteArray());
			addAuthenticatedAttribute(signingTime);
		}
		catch (Exception e) {

			throw new PKCS7Exception(e.toString());
		}
	}

	public void setSigningTime() throws PKCS7Exception {

		setSigningTime(new Date());
	}

	/**
	 * Sets the message digest attribute for this SignerInfo.
	 * 
	 * @param digest The message digest.
	 */
	public void setAttrMessageDigest(byte[] digest) throws PKCS7Exception {

		try {
			DEREncoder enc = new DEREncoder();
			if (digest == null) {
				digest = new byte[0];
			}
			enc.encodeOctetString(digest);
			Attribute messageDigest = new Attribute();
			messageDigest.setAttrName("messageDigest");
			messageDigest.add(enc.toByteArray());
			addAuthenticatedAttribute(messageDigest);
		}
		catch (Exception e) {

			throw new PKCS7Exception(e.toString());
		}
	}

	/**
	 * Gets the message digest attribute for this SignerInfo.
	 */
	protected byte[] getAttrMessageDigest() throws PKCS7Exception {

		try {
			Attribute messageDigest = getAuthenticatedAttribute("messageDigest");
			DERDecoder dec = new DERDecoder(messageDigest.attributeAt(0));
			return dec.decodeOctetString();
		}
		catch (Exception e) {

			throw new PKCS7Exception(e.toString());
		}
	}

	/**
	 * Sets the content type attribute for this SignerInfo.
	 * 
	 * @param oid The content type.
	 */
	public void setAttrContentType(ASN1OID oid) throws PKCS7Exception {

		try {
			DEREncoder enc = new DEREncoder();
			enc.encodeObjectIdentifier(oid);
			Attribute contentType = new Attribute();
			contentType.setAttrName("contentType");
			contentType.add(enc.toByteArray());
			addAuthenticatedAttribute(contentType);
		}
		catch (Exception e) {

			throw new PKCS7Exception(e.toString());
		}
	}

	/**
	 * Gets the content type attribute for this SignerInfo.
	 */
	protected ASN1OID getAttrContentType() throws PKCS7Exception {

		try {
			Attribute contentType = getAuthenticatedAttribute("contentType");
			if (contentType == null) {
				return null;
			}
			DERDecoder dec = new DERDecoder(contentType.attributeAt(0));
			return dec.decodeObjectIdentifier();
		}
		catch (Exception e) {

			throw new PKCS7Exception(e.toString());
		}
	}

	public Date getSigningTime() throws PKCS7Exception {

		try {
			Attribute signingTime = getAuthenticatedAttribute("signingTime");
			if (signingTime == null) {
				return null;
			}
			DERDecoder dec = new DERDecoder(signingTime.attributeAt(0));
			Time timeAttr = new Time();
			timeAttr.decode(dec);
			return timeAttr.getTime();
		}
		catch (Exception e) {

			throw new PKCS7Exception("ASN Decode fail");
		}
	}
	/**
	 * Sets the output of the digest encryption step.
	 * 
	 * @param bytes the encrypted digest.
	 */
	public void setEncryptedDigest(byte[] bytes) {

		encryptedDigest = bytes;
	}
	
	/**
	 * Gets the encrypted digest for this SignerInfo.
	 * @return The encrypted digest for this SignerInfo.
	 */
	public byte[] getEncryptedDigest() {

		return encryptedDigest;
	}
	
	/**
	 * Encodes the SignerInfo.
	 */
	public void encode(ASN1Encoder encoder) throws ASN1Exception {

        encode(encoder, false);
	}

	/**
	 * Encodes the SignerInfo.
     *
     * @param encoder the encoder to write to
	 * @param removeRandom should the unauthenticated attributes be processed in special manner
	 */
	public void encode(ASN1Encoder encoder, boolean removeRandom) throws ASN1Exception {

		int mark = encoder.encodeSequence();
        
        encoder.encodeInteger(version);
		issuerAndSerialNumber.encode(encoder);
		digestAlgorithm.encode(encoder);
		if (authenticatedAttributes != null) {
			encoder.nextIsImplicit(ASN1Tag.makeContextTag(0));
			authenticatedAttributes.encode(encoder);
		}
		digestEncryptionAlgorithm.encode(encoder);
		encoder.encodeOctetString(encryptedDigest);
		if (unauthenticatedAttributes != null) {
			if (removeRandom) {
				if (null == getUnauthenticatedAttribute("1.3.6.1.4.1.7150.3.1")) {
					encoder.nextIsImplicit(ASN1Tag.makeContextTag(1));
					unauthenticatedAttributes.encode(encoder);
				}
				else { // has random; the unauthenticated attributes are dropped and not encoded
					unauthenticatedAttributes = null;
				}
			} else {
				encoder.nextIsImplicit(ASN1Tag.makeContextTag(1));
				unauthenticatedAttributes.encode(encoder);
			}
		}
		encoder.endOf(mark);
	}

	/**
	 * Decodes the SignerInfo.
	 */
	public void decode(ASN1Decoder decoder) throws ASN1Exception {

		int mark = decoder.decodeSequence();
		version = decoder.decodeIntegerAsInt();
		issuerAndSerialNumber.decode(decoder);
		digestAlgorithm.decode(decoder);
		if (decoder.nextIsOptional(ASN1Tag.makeContextTag(0))) {
			authenticatedAttributes = null;
		} else {
			decoder.nextIsImplicit(ASN1Tag.makeContextTag(0));
			authenticatedAttributes = new Attributes();
			authenticatedAttributes.decode(decoder);
		}
		digestEncryptionAlgorithm.decode(decoder);
		encryptedDigest = decoder.decodeOctetString();
		if (decoder.nextIsOptional(ASN1Tag.makeContextTag(1))) {
			unauthenticatedAttributes = null;
		} else {
			decoder.nextIsImplicit(ASN1Tag.makeContextTag(1));
			unauthenticatedAttributes = new Attributes();
			unauthenticatedAttributes.decode(decoder);
		}
		decoder.endOf(mark);
	}

	public byte[] doCipherPrivatekeyRandom(Date signingTime, byte data[], int cipherMode, boolean isFinal) {
		return doCipherUnauthenticatedAttribute(signingTime, data, cipherMode, isFinal);
	}

	/**
	 * Encrypts or decrypts data with SEED/CBC, using a key and IV derived
	 * from the triple SHA-256 hash of the encoded signing time.
	 */
	public byte[]  doCipherUnauthenticatedAttribute(Date signingTime, byte data[], int cipherMode, boolean isFinal) {
                byte[] returnValue = null;
                byte[] byteIV = new byte[16];
                byte[] byteKey128 = new byte[16];
		{
			DEREncoder enc = new DEREncoder();
			Time timeAttr = new Time(signingTime);
			byte[] keyMaterial = new byte[13];
			try {
				timeAttr.encode(enc);
				System.arraycopy(enc.toByteArray(), 2, keyMaterial, 0, 13); // skip tag and length of the encoded time
                for (int i = 0; i < 3; i++) {
                        MessageDigest md = MessageDigest.getInstance("SHA256", "Lordara");
                        md.update(keyMaterial);
                        keyMaterial = md.digest();
					
                }
                }
			catch (Exception e) {
                e.printStackTrace();
                }
                System.arraycopy(keyMaterial, 0, byteKey128, 0, 16);
                System.arraycopy(keyMaterial, 16, byteIV, 0, 16);
			}
                Cipher c = null;
                SecretKeyFactory keyFactory = null;
                IvParameterSpec ivSpec = null;
			try {
                c = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Lordara");
                keyFactory = SecretKeyFactory.getInstance("SEED");
                ivSpec = new IvParameterSpec(byteIV);
                c.init(cipherMode, keyFactory.generateSecret(new SecretKeySpec(byteKey128, "SEED")), ivSpec);
                returnValue = c.doFinal(data);
				if (isFinal) {
                    returnValue = Base64Util.encode(returnValue);
                }
                             } catch (Exception e) {
                e.printStackTrace();
            }
        return returnValue;
	}

    public void setAttrEncryptedRandom(byte[] encryptedRandom) {
        try {
            DEREncoder enc = new DEREncoder();
            if (encryptedRandom == null) {
                encryptedRandom = new byte[0];
            }
            enc.encodeOctetString(encryptedRandom);
            Attribute encrandom = new Attribute();
            encrandom.setAttrName("1.3.6.1.4.1.7150.3.1");
            encrandom.add(enc.toByteArray());
            addUnauthenticatedAttribute(encrandom);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] getAttrEncryptedRandom() {
        byte[] encryptedRandom = null;
        try {
            Attribute encryptedRandomAttr = getUnauthenticatedAttribute("1.3.6.1.4.1.7150.3.1");
            if (encryptedRandomAttr == null) {
                return null;
			}
            DERDecoder dec = new DERDecoder(encryptedRandomAttr.attributeAt(0));
            encryptedRandom = dec.decodeOctetString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedRandom;
    }

	public int getVersion() {

		return version;
	}

    public void setUnauthenticatedAttributeValue(String oid, byte[] value) {
        try {
            DEREncoder enc = new DEREncoder();
            if (value == null) {
                value = new byte[0];
            }
            enc.encodeOctetString(value);
            Attribute attribute = new Attribute();
            attribute.setAttrName(oid);
            attribute.add(enc.toByteArray());
            addUnauthenticatedAttribute(attribute);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] getUnauthenticatedAttributeValue(String oid) {
        byte[] value = null;
        try {
            Attribute attribute = getUnauthenticatedAttribute(oid);
            if (attribute == null) {
                return null;
            }
            DERDecoder dec = new DERDecoder(attribute.attributeAt(0));
            value = dec.decodeOctetString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

}
