/*
 * Assembles one signer's entry of a PKCS#7 signed-data structure. It wraps a SignerInfo and holds
 * the signing private key, the certificate and the content type. Its signing methods turn a
 * supplied digest or data into the signature value, which they store through
 * SignerInfo.setEncryptedDigest. Most setters and getters delegate straight to the wrapped
 * SignerInfo, so setSignerInfo changes where every later call lands. Each signing method reads
 * signerInfo.getDigestAlgorithm() and privateKey, so the digest algorithm and key must be set
 * first. With authenticated attributes, the content-type and message-digest attributes are written
 * before the DER attribute set is signed in place of the content digest.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.provider.crypto.rsa.RSAPSSSignature;
import com.lordara.provider.crypto.spec.NonHashedSignatureSpec;
import com.lordara.provider.crypto.spec.RSAPSSParameterSpec;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.SecretKey;

public class SigningSigner {
   /**
    * Target of all attribute, algorithm and signature setters; setSignerInfo replaces it, so
    * anything set before that call stays on the old instance.
    */
   private SignerInfo      signerInfo;
   private PrivateKey      privateKey;
   private X509Certificate certificate;
   /**
    * Starts as a fresh ASN1OID; the signing methods add a content-type attribute only when its
    * get() is non-null.
    */
   private ASN1OID         contentType;
   
   /**
    * DER DigestInfo of digest under the named digest algorithm, with NULL parameters.
    */
   static byte[] digestInfo(String digestName, byte[] digest) throws ASN1Exception {
       DigestInfo info = new DigestInfo();
       info.setDigestAlgorithm(digestName);
       info.setDigest(digest);
       DEREncoder enc = new DEREncoder();
       info.encode(enc);
       return enc.toByteArray();
   }

   public SigningSigner()
    {
        signerInfo = new SignerInfo();
        contentType   = new ASN1OID();
        // privateKey stays null until setSigningKey runs, so that call has to come before any
        // signing method.
        privateKey    = null;
    }

    public void setVersion(int version){
        signerInfo.setVersion(version);
    }

    public void setEncryptedDigest(byte[] encryptedDigest){
        signerInfo.setEncryptedDigest(encryptedDigest);
    }

    public void setSignerInfo(SignerInfo signerInfo){
        this.signerInfo = signerInfo;
    }

    public byte[] getEncryptedDigest(){
        return signerInfo.getEncryptedDigest();
    }

    public SignerInfo getSignerInfo(){
        return signerInfo;
    }

    public void setSigningKey(PrivateKey privateKey,X509Certificate certificate){
        this.privateKey = privateKey;
        // Three things come from the arguments: issuer and serial from the certificate, the
        // digest-encryption algorithm from the algorithm in the key's PKCS#8 encoding (with null
        // parameters), and the stored certificate.
        signerInfo.getIssuerAndSerialNumber().set(certificate);
	
	PrivateKeyInfo pki = null;
	try {
		pki = new PrivateKeyInfo(privateKey.getEncoded());
	} catch (ASN1Exception e) {
		// A parse error is printed, not rethrown, and pki is still null when it is read on the
		// next statement.
		e.printStackTrace();
	}
        signerInfo.setDigestEncryptionAlgorithm( new AlgorithmID(pki.getAlgorithm(),null) );

        this.certificate = certificate;
    }

    protected X509Certificate getCertificate() {
    	return this.certificate;
    }
    
    public void setCertificate(X509Certificate certificate) {

    	this.certificate = certificate;
    	
    	// Keeps issuer and serial number in step with the new certificate, but leaves the key and
    	// the digest-encryption algorithm as they were.
    	signerInfo.getIssuerAndSerialNumber().set(this.certificate);
    }    

    protected PrivateKey getPrivateKey() {
    	return this.privateKey;
    }
    
    
    public void setContentType(ASN1OID oid){
        this.contentType = oid;
    }

    public ASN1OID getContentType(){
        return contentType;
    }

    public void setIssuerAndSerialNumber(IssuerAndSerialNumber issuerAndSerialNumber){
        signerInfo.setIssuerAndSerialNumber(issuerAndSerialNumber);
    }

    protected IssuerAndSerialNumber getIssuerAndSerialNumber() {
    	return signerInfo.getIssuerAndSerialNumber();
    }
    
    public void setDigestAlgorithm(AlgorithmID digestAlgorithm){
        signerInfo.setDigestAlgorithm(digestAlgorithm);
    }
    
    protected AlgorithmID getDigestAlgorithm() {
    	return signerInfo.getDigestAlgorithm();
    }
    
    public void setDigestEncryptionAlgorithm(AlgorithmID digestEncryptionAlgorithm){
        signerInfo.setDigestEncryptionAlgorithm(digestEncryptionAlgorithm);
    }

    protected AlgorithmID getDigestEncryptionAlgorithm() {
    	return signerInfo.getDigestEncryptionAlgorithm();
    }
    
    public void addAuthenticatedAttribute(Attribute attribute){
        signerInfo.addAuthenticatedAttribute(attribute);
    }

    protected Attribute getAuthenticatedAttribute(String oidString){
        return signerInfo.getAuthenticatedAttribute(oidString);
    }

    public void addUnauthenticatedAttribute(Attribute attribute){
        signerInfo.addUnauthenticatedAttribute(attribute);
    }

    protected Attribute getUnauthenticatedAttribute(String oidString){
        return signerInfo.getUnauthenticatedAttribute(oidString);
    }
    
    public void setEmptyAuthenticatedAttributes(){
        signerInfo.setEmptyAuthenticatedAttributes();
    }

    public void setSigningTime(Date date) throws PKCS7Exception {
        signerInfo.setSigningTime(date);
    }

    public void setSigningTime() throws PKCS7Exception
    {
        // Defers to SignerInfo's no-argument form, so the caller supplies no date.
        signerInfo.setSigningTime();
    }

    /**
     * Builds a two-stage value: the RSA private-key operation with PKCS1Padding, then symmetric
     * encryption of that result under secretKey with the cipher named by
     * digestEncryptionAlgorithm. That argument only selects the cipher and IV; it is not written
     * into signerInfo.
     */
    public void encryptAndSign(byte[] digest,SecretKey secretKey,AlgorithmID digestEncryptionAlgorithm) throws PKCS7Exception {
        try {
        		/*
        		 * DigestInfo ::= SEQUENCE {
                         digestAlgorithm DigestAlgorithmIdentifier,
                         digest Digest }
        		 */
        		String digestName = signerInfo.getDigestAlgorithm().getAlgName();
        		// Built up front from the caller's digest; only the branch without authenticated
        		// attributes passes it to the RSA step.
        		byte[] digestInfo = digestInfo(digestName, digest);
        		
            byte[] camEncryptedDigest = null;
            // The branch depends on whether signerInfo already holds authenticated attributes, so
            // those must be added before this call.
            if (!signerInfo.hasAuthenticatedAttributes()) {


                Cipher pkCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Lordara");
                pkCipher.init(Cipher.ENCRYPT_MODE, privateKey);
                // The RSA output is kept in the same variable and becomes the plaintext of the
                // symmetric step below.
                camEncryptedDigest = pkCipher.doFinal(digestInfo);
                Cipher cipher = Cipher.getInstance(digestEncryptionAlgorithm.getAlgName(),"Lordara");


                // A non-null parameter is decoded as a DER OCTET STRING and used as the IV;
                // without one the cipher is initialized with the key alone.
                if (digestEncryptionAlgorithm.getParameter() != null) {
                		DERDecoder decoder = new DERDecoder(digestEncryptionAlgorithm.getParameter());
                		byte[] iv = decoder.decodeOctetString();
                		
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
                } else {
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                }
                //get the cipher text after encryption with symmetric key.
                camEncryptedDigest = cipher.doFinal(camEncryptedDigest);


            } else {
                if (contentType.get() != null) {
                    signerInfo.setAttrContentType(contentType);
                }

                // The message-digest attribute holds the caller's content digest, and it has to be
                // set before getDERAuthAttrs encodes the set below.
                signerInfo.setAttrMessageDigest(digest);


                Cipher pkCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Lordara");
                pkCipher.init(Cipher.ENCRYPT_MODE, privateKey);

                // With attributes, the RSA step takes the DigestInfo of a digest of the DER
                // authenticated attributes; no signing time is added on this path.
                MessageDigest md = MessageDigest.getInstance(digestName, "Lordara");
                camEncryptedDigest = pkCipher.doFinal(digestInfo(digestName, md.digest(signerInfo.getDERAuthAttrs())));

                Cipher cipher = Cipher.getInstance(digestEncryptionAlgorithm.getAlgName(),"Lordara");

                if (digestEncryptionAlgorithm.getParameter() != null) {
                    // As in the branch without attributes, the IV is the OCTET STRING in the parameter.
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new DERDecoder(digestEncryptionAlgorithm.getParameter()).decodeOctetString()));
                } else {

                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                }

                //get the cipher text after encryption with symmetric key.
                camEncryptedDigest = cipher.doFinal(camEncryptedDigest);

            }
            // Both branches end here, and the stored value is the symmetric ciphertext, not the
            // bare RSA output.
            signerInfo.setEncryptedDigest(camEncryptedDigest);
        } catch (Exception e) {
       	 e.printStackTrace();
       
            // Any failure, from provider lookup to IV decoding, is rethrown as a PKCS7Exception
            // that carries only the cause's toString text.
            throw new PKCS7Exception(e.toString());
        }

    }

    /**
     * Signs a digest the caller computed over the content; the digest algorithm name from
     * signerInfo is what NonHashedSignatureSpec is given.
     */
    public void sign(byte[] digest) throws PKCS7Exception {

    	try {
    		
            byte[] camEncryptedDigest = null;
            if (!signerInfo.hasAuthenticatedAttributes()) {
              

                Signature sig = null;
                
                sig = Signature.getInstance("NonHashedRSASignature", "Lordara");
	            sig.setParameter(new NonHashedSignatureSpec(signerInfo.getDigestAlgorithm().getAlgName()));
	            sig.initSign(privateKey);
	            // The digest bytes go in as they are, and no MessageDigest runs on this path.
	            sig.update(digest);
	            camEncryptedDigest = sig.sign();
                
            } else {

               
            		if (contentType.get() != null) {
    				signerInfo.setAttrContentType(contentType);
	            }

	            signerInfo.setAttrMessageDigest(digest);
	            // Unlike encryptAndSign, this path adds a signing time, and it does so before the
	            // attributes are encoded, so the time is part of what gets hashed.
	            setSigningTime();

	            // digest over the DER-encoded authenticated attributes
 	            MessageDigest md = MessageDigest.getInstance(signerInfo.getDigestAlgorithm().getAlgName(),"Lordara");
	            // The hash reflects the attribute set as it stands at this moment: content type,
	            // message digest and signing time.
	            md.update(signerInfo.getDERAuthAttrs());
	            byte[] digestOfAuthAttrs = md.digest();
	            Signature sig = null;
	            // The hash of the attributes, not the content digest, is what this signature
	            // object signs.
	            sig = Signature.getInstance("NonHashedRSASignature", "Lordara");
	            sig.setParameter(new NonHashedSignatureSpec(signerInfo.getDigestAlgorithm().getAlgName()));
	            
	            sig.initSign(privateKey);
	            sig.update(digestOfAuthAttrs);
	            camEncryptedDigest = sig.sign();

                
            }
            signerInfo.setEncryptedDigest(camEncryptedDigest);
        } catch (Exception e) {
                e.printStackTrace();
                throw new PKCS7Exception(e.toString());
        }
    }

    /**
     * Ignores authenticated attributes and hands the raw data to a hashing signature named from
     * the digest algorithm; for example, a digest name "SHA256" gives "SHA256withRSA".
     */
    public void Simple_sign(byte[] data) throws PKCS7Exception {
        try {
            byte[] camEncryptedDigest = null;

            Signature sig = null;
            sig = Signature.getInstance(signerInfo.getDigestAlgorithm().getAlgName()+"withRSA", "Lordara");
            sig.initSign(privateKey);
            sig.update(data);
            camEncryptedDigest = sig.sign();

            signerInfo.setEncryptedDigest(camEncryptedDigest);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PKCS7Exception(e.toString());
        }
    }

    
    /**
     * Only version 1 with authenticated attributes hashes data and has the adapter sign the DER
     * attributes; every other case has the adapter sign data as given.
     */
    public void sign(int version, byte[] data, PKCS7SignAdapter adapter) throws PKCS7Exception {
         	// Read before the try, so any exception thrown while resolving the name escapes
         	// without being wrapped in PKCS7Exception.
         	String digestName = signerInfo.getDigestAlgorithm().getAlgName();

         	byte[] signValue = null;
    		try {
    			if (version == 1) {
    				if (signerInfo.hasAuthenticatedAttributes()) {
	    				if (contentType.get() != null) {
	    					signerInfo.setAttrContentType(contentType);
		            	}

    					// Here the input is the content itself, so it is hashed locally to fill
    					// the message-digest attribute.
    					MessageDigest md = MessageDigest.getInstance(digestName,"Lordara");
	    				md.update(data);
	    				byte[] digestdata = md.digest();
	    				signerInfo.setAttrMessageDigest(digestdata);

	    				setSigningTime();
	    				signValue = adapter.getSignature(signerInfo.getDERAuthAttrs());
    				} else {
	    				signValue = adapter.getSignature(data);
    				}
    			} else {
    				// Versions other than 1 skip attribute handling even when authenticated
    				// attributes are present.
    				signValue = adapter.getSignature(data);
    			}
	            signerInfo.setEncryptedDigest(signValue);
    		} catch (Exception e) {
				// Unlike the other signing methods, this one prints no stack trace before
				// wrapping.
				throw new PKCS7Exception(e.toString());
    		}
    }
    
    
    /**
     * Follows the flow of sign(byte[]) with the scheme chosen by padding, compared
     * case-insensitively. A value other than RSA15, PSS or KCDSA takes the RSA15 route, and a null
     * padding throws inside the try and comes out as PKCS7Exception.
     */
    public void sign(byte[] digest, String padding) throws PKCS7Exception {

    	try {
    		
            byte[] camEncryptedDigest = null;
            if (!signerInfo.hasAuthenticatedAttributes()) {
              

                Signature sig = null;
                
                if (padding.equalsIgnoreCase("RSA15")) { //RSA15
                	 sig = Signature.getInstance("NonHashedRSASignature", "Lordara");
		             sig.setParameter(new NonHashedSignatureSpec(signerInfo.getDigestAlgorithm().getAlgName()));
		             sig.initSign(privateKey);
		             sig.update(digest);
		             camEncryptedDigest = sig.sign();
                }
                else if (padding.equalsIgnoreCase("PSS")) { //PSS
                	byte[] salt = new byte[20];
            		// Unlike the other branches, the PSS signature object is constructed directly
            		// from the digest name instead of being looked up by name from the provider.
            		sig = new RSAPSSSignature(signerInfo.getDigestAlgorithm().getAlgName());
            		sig.setParameter(new RSAPSSParameterSpec(salt));
            		sig.initSign(privateKey);
                    sig.update(digest);
                    camEncryptedDigest = sig.sign();
                    
                }
                else if (padding.equalsIgnoreCase("KCDSA")) { //KCDSA
                	// The signature name is the digest name plus "withKCDSA", and this object
                	// receives the caller's digest as its input data.
                	sig = Signature.getInstance(signerInfo.getDigestAlgorithm().getAlgName()+"withKCDSA", "Lordara");
     	            sig.initSign(privateKey);
                    sig.update(digest);
                    camEncryptedDigest = sig.sign();
                    
                }
	            else //RSA15
	    		{
	                sig = Signature.getInstance("NonHashedRSASignature", "Lordara");
		            sig.setParameter(new NonHashedSignatureSpec(signerInfo.getDigestAlgorithm().getAlgName()));
		            sig.initSign(privateKey);
		            sig.update(digest);
		            camEncryptedDigest = sig.sign();
	    		}
            } else {

               
            		if (contentType.get() != null) {
    				signerInfo.setAttrContentType(contentType);
	            }

	            signerInfo.setAttrMessageDigest(digest);
	            setSigningTime();

	            // digest over the DER-encoded authenticated attributes
 	            MessageDigest md = MessageDigest.getInstance(signerInfo.getDigestAlgorithm().getAlgName(),"Lordara");
	            md.update(signerInfo.getDERAuthAttrs());
	            byte[] digestOfAuthAttrs = md.digest();
	            Signature sig = null;

	           
	            // Only the RSA15 and default branches sign digestOfAuthAttrs; the PSS and KCDSA
	            // branches are fed the DER attribute bytes themselves.
	            if (padding.equalsIgnoreCase("RSA15")) { //RSA15
	           		sig = Signature.getInstance("NonHashedRSASignature", "Lordara");
		            sig.setParameter(new NonHashedSignatureSpec(signerInfo.getDigestAlgorithm().getAlgName()));
		            sig.initSign(privateKey);
		            sig.update(digestOfAuthAttrs);
		            camEncryptedDigest = sig.sign();
	            }
	            else if (padding.equalsIgnoreCase("PSS")) { //PSS
	            	byte[] salt = new byte[20];
	        		sig = new RSAPSSSignature(signerInfo.getDigestAlgorithm().getAlgName());
	        		sig.setParameter(new RSAPSSParameterSpec(salt));
	        		sig.initSign(privateKey);
	                sig.update(signerInfo.getDERAuthAttrs());
	                camEncryptedDigest = sig.sign();
                    
	            }		            
	            else if (padding.equalsIgnoreCase("KCDSA")) { //KCDSA
		            sig = Signature.getInstance(signerInfo.getDigestAlgorithm().getAlgName()+"withKCDSA", "Lordara");
		            sig.initSign(privateKey);
		            sig.update(signerInfo.getDERAuthAttrs());
		            camEncryptedDigest = sig.sign();
	            }
	            else //RSA15
		    		{
			            sig = Signature.getInstance("NonHashedRSASignature", "Lordara");
		                sig.setParameter(new NonHashedSignatureSpec(signerInfo.getDigestAlgorithm().getAlgName()));
		                sig.initSign(privateKey);
		                sig.update(digestOfAuthAttrs);
		                camEncryptedDigest = sig.sign();
			
		    		}

                
            }
            signerInfo.setEncryptedDigest(camEncryptedDigest);
        } catch (Exception e) {
             	e.printStackTrace();
             
                 throw new PKCS7Exception(e.toString());
        }
    	

    }

    /**
     * Padding-selected counterpart of Simple_sign(byte[]): every branch receives the raw data, and
     * authenticated attributes are neither read nor set. Unknown names fall back to the digest
     * name plus "withRSA".
     */
    public void Simple_sign(byte[] data, String padding) throws PKCS7Exception {
    	
        try {
            byte[] camEncryptedDigest = null;

            Signature sig = null;
            
            if (padding.equalsIgnoreCase("RSA15")) { //RSA15
	        	sig = Signature.getInstance(signerInfo.getDigestAlgorithm().getAlgName()+"withRSA", "Lordara");
	            sig.initSign(privateKey);
	            sig.update(data);
	            camEncryptedDigest = sig.sign();
            }
            else if (padding.equalsIgnoreCase("PSS")) { //PSS
            	byte[] salt = new byte[20];
        		sig = new RSAPSSSignature(signerInfo.getDigestAlgorithm().getAlgName());
        		sig.setParameter(new RSAPSSParameterSpec(salt));
        		sig.initSign(privateKey);
                sig.update(data);
                camEncryptedDigest = sig.sign();
            }
            else if (padding.equalsIgnoreCase("KCDSA")) { //KCDSA
	        	sig = Signature.getInstance(signerInfo.getDigestAlgorithm().getAlgName()+"withKCDSA", "Lordara");
	            sig.initSign(privateKey);
	            sig.update(data);
	            camEncryptedDigest = sig.sign();
            }
            else //RSA15
	    		{
	                sig = Signature.getInstance(signerInfo.getDigestAlgorithm().getAlgName()+"withRSA", "Lordara");
		            sig.initSign(privateKey);
		            sig.update(data);
		            camEncryptedDigest = sig.sign();
	
	    		}
            
            signerInfo.setEncryptedDigest(camEncryptedDigest);
        } catch (Exception e) {
             	e.printStackTrace();
                 throw new PKCS7Exception(e.toString());
        }
    }

    public void setEncrytpedRandom(byte[] random, Date date) {
		// Stores random as an encrypted unauthenticated attribute under a fixed OID, and passes
		// the Date through to SignerInfo's cipher routine.
		setEncrytedUnauthenticatedAttribute("1.3.6.1.4.1.7150.3.1", random, date);
	}
	public void setEncryptedDeviceInfo(byte[] info, Date date) {
		// Same route as setEncrytpedRandom, under a different fixed OID.
		setEncrytedUnauthenticatedAttribute("1.3.6.1.4.1.7150.3.2", info, date);
	}
	
	public void setEncrytedUnauthenticatedAttribute(String oidStr, byte[] value, Date date) {
		// SignerInfo does the encryption, called with ENCRYPT_MODE and false as the last flag; a
		// null result leaves the attributes unchanged and reports no error.
		byte[] data = signerInfo.doCipherPrivatekeyRandom(date, value, Cipher.ENCRYPT_MODE, false);
		if (data != null) {
			signerInfo.setUnauthenticatedAttributeValue(oidStr, data);
		}
	}
}
