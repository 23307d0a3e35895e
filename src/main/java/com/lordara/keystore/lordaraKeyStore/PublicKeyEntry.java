/*
 * Stores a private key in encrypted PKCS#8 form together with its certificate chain. The key is
 * identified by the issuer name, serial number and subject key identifier of the first certificate
 * in the sorted chain. The constructors either encrypt a plain key under a password or take one
 * already encrypted, and both reorder the chain with sortCertificate so that index 0 is the
 * end-entity certificate. encode and decode handle the same sequence: encrypted key, issuer name,
 * serial, key identifier, then the certificates. The private key is decrypted only on request in
 * getPrivateKey.
 */
package com.lordara.keystore.lordaraKeyStore;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.asn1.useful.Name;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.keystore.EnhancedKeyStoreException;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.x509.X509CertImpl;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class PublicKeyEntry implements ASN1Type {
    EncryptedPrivateKeyInfo privateKeyInfo;
    Name                    issuerName;
    BigInteger              serialNumber;
    byte[]                  subjectKeyId;
    Certificate[]           certChain;

    /**
     * Creates the objects that decode fills in place; serialNumber, subjectKeyId and certChain
     * stay null until decode sets them.
     */
    public PublicKeyEntry () {
        privateKeyInfo = new EncryptedPrivateKeyInfo ();
        issuerName = new Name ();
    }

    /**
     * The certChain is the certificate chain.
     */
    public PublicKeyEntry (PrivateKey pk, Certificate[] certChain, 
        AlgorithmID algorithmID, char[] password) 
        throws EnhancedKeyStoreException 
    {
        try {
            // The password becomes a PBE key spec; algorithmID names the PBE scheme and carries
            // its parameters for the encryption.
            PBEKeySpec ks = new PBEKeySpec (password);

            this.privateKeyInfo = new EncryptedPrivateKeyInfo (new PrivateKeyInfo (pk), ks, algorithmID);

            this.certChain  = sortCertificate (certChain);

            // Identification comes from the certificate sorted to index 0.
            IssuerAndSerialNumber isn = TBMKeyStore.getIssuerAndSerialNumber (this.certChain[0]);
            if (isn == null) {
                throw new EnhancedKeyStoreException ("IssuerAndSerialNumber가 없습니다.");
            }
            
            this.issuerName = isn.getName();
            this.serialNumber = isn.getSerialNumber();

            this.subjectKeyId = TBMKeyStore.getSubjectKeyIdentifier (this.certChain[0]);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new EnhancedKeyStoreException (e.toString ());
        }
    }

    /**
     * Unlike the encrypting constructor, this one accepts a missing IssuerAndSerialNumber and
     * leaves issuerName, serialNumber and subjectKeyId null. Nothing is caught here, so a
     * certificate that is not an X509Certificate propagates as ClassCastException.
     */
    public PublicKeyEntry (EncryptedPrivateKeyInfo encryptedPK, Certificate[] certChain) 
    {
        privateKeyInfo = encryptedPK;

        this.certChain  = sortCertificate (certChain);

        IssuerAndSerialNumber isn = TBMKeyStore.getIssuerAndSerialNumber (this.certChain[0]);
        if (isn != null) {
            this.issuerName = isn.getName();
            this.serialNumber = isn.getSerialNumber();

            this.subjectKeyId = TBMKeyStore.getSubjectKeyIdentifier (this.certChain[0]);
        }
    }

    public PrivateKey getPrivateKey (char[] password) 
        throws EnhancedKeyStoreException 
    {
        try {
            // Decrypts on every call; a wrong password or damaged data comes out as
            // EnhancedKeyStoreException.
            return privateKeyInfo.decrypt (new PBEKeySpec (password));
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new EnhancedKeyStoreException (e.toString ());
        }
    }

    public Certificate[]    getCertChain () {
        return certChain;
    }


    public void encode (ASN1Encoder enc) throws ASN1Exception {
        int _me = enc.encodeSequence ();

        privateKeyInfo.encode (enc);
        issuerName.encode (enc);
        enc.encodeInteger (serialNumber);
        enc.encodeOctetString (subjectKeyId);

        int _chain = enc.encodeSequenceOf ();
        try {
            for (int i=0; i<certChain.length; i++) {
                // Certificates that are not already X509CertImpl are re-parsed from their encoded
                // bytes, so every certificate is written the same way.
                if (certChain[i] instanceof X509CertImpl) {
                    ((X509CertImpl)certChain[i]).encode (enc);
                }
                else {
                    new X509CertImpl (certChain[i].getEncoded ()).encode (enc);
                }
            }
        }
        catch (Exception e) {
            throw new ASN1Exception (e.toString ());
        }

        enc.endOf (_chain);
        enc.endOf (_me);
    }

    public void decode (ASN1Decoder dec) throws ASN1Exception {
        int _me = dec.decodeSequence ();

        privateKeyInfo.decode (dec);
        issuerName.decode (dec);
        serialNumber = dec.decodeInteger ();
        subjectKeyId = dec.decodeOctetString ();

        // Certificates are read until the decoder reports the end of the SEQUENCE OF; an empty
        // sequence gives a zero-length array.
        int _chain = dec.decodeSequenceOf ();
        Vector vec = new Vector ();
        while (!dec.endOf (_chain)) {
            X509CertImpl x509Cert = new X509CertImpl ();
            x509Cert.decode (dec);
            vec.addElement (x509Cert);
        }

        certChain = new Certificate [vec.size ()];
        for (int i=0; i<vec.size (); i++) {
            certChain[i] = (Certificate)vec.elementAt (i);
        }

        dec.endOf (_me);
    }

    /**
     * Reorders an X.509 chain to run from the end-entity certificate toward the root, matching
     * subject and issuer DNs by their string form. The first pass picks as leaf the last
     * certificate that issued none of the others. The second pass repeatedly appends a certificate
     * whose subject equals the previous certificate's issuer. For [root, leaf, inter] the result
     * is [leaf, inter, root]. The array must hold at least one element, and every element must be
     * an X509Certificate.
     */
    public static Certificate[] sortCertificate (Certificate[] certChain) {
        Certificate[] sortedChain = new Certificate[certChain.length];
        int index = 0;

        sortedChain[0] = null;

        for(int i = 0 ; i < certChain.length; i++){
            X509Certificate cert = (X509Certificate) certChain[i];
            boolean flag = true;
            for(int j = 0; j < certChain.length; j++){
                X509Certificate _cert = (X509Certificate)certChain[j];
                if( cert.getSubjectDN().toString().equals(_cert.getIssuerDN().toString())){
                    flag = false;
                    // index records a self-issued certificate only when its own position is the
                    // first match found. It is the fallback starting point when every certificate
                    // issued another one.
                    if( i == j) index = i;
                    break;
                } else {
                    flag = true;
                }
            }
            if( flag ){
                sortedChain[0] = certChain[i];
            }
        }

        if( sortedChain[0] == null ){
            sortedChain[0] = certChain[index];
        }

        // A self-signed root matches itself, so any slots left after it are filled with the root
        // again.
        for(int i = 0 ; i < certChain.length - 1; i++){
            X509Certificate cert = (X509Certificate)sortedChain[i];
            boolean flag = true;
            for(int j = 0; j < certChain.length; j++){
                X509Certificate _cert = (X509Certificate)certChain[j];
                if( cert.getIssuerDN().toString().equals(_cert.getSubjectDN().toString())){
                    sortedChain[i+1] = certChain[j];
                    flag = false;
                    break;
                }else{
                    flag = true;
                }
            }
            // When no certificate's subject matches this issuer, the chain stops here and the
            // unfilled trailing slots stay null.
            if( flag ){
                return sortedChain;
            }
        }

        return sortedChain;
    }
}
