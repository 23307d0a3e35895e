/*
 * Models a token public key as typed attributes on top of Key: subject plus the encrypt, verify,
 * verify-recover and wrap usage flags. Objects come from a token handle, a JCA public key, or an
 * X.509 certificate. The JCA and certificate factories choose a subclass by key interface, set a
 * key ID, and switch on usage flags. getCkAttributes emits only the attributes marked present,
 * after Key's own entries.
 */
package com.lordara.pkcs.pkcs11.objects;

import com.lordara.asn1.ASN1Exception;
import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.x509.extensions.SubjectKeyIdentifier;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

public class PublicKey extends Key {

    protected ByteArrayAttribute subject;
    protected BooleanAttribute encrypt;
    protected BooleanAttribute verify;
    protected BooleanAttribute verify_recover;
    protected BooleanAttribute wrap;

    public PublicKey() {
        setObjectClass(PKCS11Constants.CKO_PUBLIC_KEY);
        subject = new ByteArrayAttribute(PKCS11Constants.CKA_SUBJECT);
        encrypt = new BooleanAttribute(PKCS11Constants.CKA_ENCRYPT);
        verify = new BooleanAttribute(PKCS11Constants.CKA_VERIFY);
        verify_recover = new BooleanAttribute(PKCS11Constants.CKA_VERIFY_RECOVER);
        wrap = new BooleanAttribute(PKCS11Constants.CKA_WRAP);
    }

    /**
     * Key's constructor runs first; then the five attributes are created and each is read from the
     * token object in field order.
     */
    protected PublicKey(PKCS11 pkcs, long session, long objectHandle)
            throws PKCS11Exception {
        super(pkcs, session, objectHandle);

        setObjectClass(PKCS11Constants.CKO_PUBLIC_KEY);
        subject = new ByteArrayAttribute(PKCS11Constants.CKA_SUBJECT);
        encrypt = new BooleanAttribute(PKCS11Constants.CKA_ENCRYPT);
        verify = new BooleanAttribute(PKCS11Constants.CKA_VERIFY);
        verify_recover = new BooleanAttribute(PKCS11Constants.CKA_VERIFY_RECOVER);
        wrap = new BooleanAttribute(PKCS11Constants.CKA_WRAP);

        getAttributeValue(pkcs, session, objectHandle, subject);
        getAttributeValue(pkcs, session, objectHandle, encrypt);
        getAttributeValue(pkcs, session, objectHandle, verify);
        getAttributeValue(pkcs, session, objectHandle, verify_recover);
        getAttributeValue(pkcs, session, objectHandle, wrap);
    }

    public ByteArrayAttribute getSubject() {
        return subject;
    }

    public BooleanAttribute usageEncrypt() {
        return encrypt;
    }

    public BooleanAttribute usageVerify() {
        return verify;
    }

    public BooleanAttribute usageVerifyRecover() {
        return verify_recover;
    }

    public BooleanAttribute usageWrap() {
        return wrap;
    }

    public void setSubject(byte[] newValue) {
        subject.setBytes(newValue);
    }

    public void setEncrypt(boolean newValue) {
        encrypt.setBooleanValue(newValue);
    }

    public void setVerify(boolean newValue) {
        verify.setBooleanValue(newValue);
    }

    public void setVerifyRecover(boolean newValue) {
        verify_recover.setBooleanValue(newValue);
    }

    public void setWrap(boolean newValue) {
        wrap.setBooleanValue(newValue);
    }

    @Override
    public Vector getCkAttributes() {
        Vector attributes = super.getCkAttributes();

        if (subject.isPresent()) {
            attributes.addElement(subject.getCkAttribute());
        }
        if (encrypt.isPresent()) {
            attributes.addElement(encrypt.getCkAttribute());
        }
        if (verify.isPresent()) {
            attributes.addElement(verify.getCkAttribute());
        }
        if (verify_recover.isPresent()) {
            attributes.addElement(verify_recover.getCkAttribute());
        }
        if (wrap.isPresent()) {
            attributes.addElement(wrap.getCkAttribute());
        }

        return attributes;
    }

    /**
     * Builds a template from a JCA key. Unlike the certificate path it accepts DH keys, and it
     * enables every usage flag plus derive whatever the algorithm.
     */
    public static PKCS11Object getInstance(java.security.PublicKey pubKey) throws PKCS11Exception {
        PublicKey key;

        if (pubKey instanceof java.security.interfaces.RSAPublicKey) {
            try {
                key = new RSAPublicKey(pubKey);
            } catch (InvalidKeyException ike) {
                throw new PKCS11Exception("Invalid RSA Public Key : " + ike.getMessage());
            }
        } else if (pubKey instanceof java.security.interfaces.DSAPublicKey) {
            try {
                key = new DSAPublicKey(pubKey);
            } catch (InvalidKeyException ike) {
                throw new PKCS11Exception("Invalid DSA Public Key : " + ike.getMessage());
            }
        } else if (pubKey instanceof javax.crypto.interfaces.DHPublicKey) {
            try {
                key = new DHPublicKey(pubKey);
            } catch (InvalidKeyException ike) {
                throw new PKCS11Exception("Invalid DH Public Key : " + ike.getMessage());
            }
        } else {
            throw new PKCS11Exception("Unsupported Key Type : " + pubKey.getClass());
        }

        SubjectKeyIdentifier kid;

        try {
            // The key ID is computed from the public key itself. Any failure, checked or
            // unchecked, becomes a PKCS11Exception whose message is the exception's toString().
            kid = new SubjectKeyIdentifier(pubKey);
        } catch (Exception e) {
            throw new PKCS11Exception(e.toString());
        }

        key.setKeyID(kid.getKID());

        key.setVerify(true);
        key.setVerifyRecover(true);
        key.setWrap(true);
        key.setEncrypt(true);
        key.setCanDerive(true);

        return key;
    }

    /**
     * Builds a template from a certificate's key. Only RSA and DSA are accepted; a DH or other key
     * raises InvalidKeyException. The usage flags follow the certificate's key usage bits instead
     * of all being set.
     */
    public static PublicKey getInstance(X509Certificate cert) throws InvalidKeyException {
        PublicKey key;
        java.security.PublicKey pubKey = cert.getPublicKey();

        if (pubKey instanceof java.security.interfaces.RSAPublicKey) {
            key = new RSAPublicKey(pubKey);
        } else if (pubKey instanceof java.security.interfaces.DSAPublicKey) {
            key = new DSAPublicKey(pubKey);
        } else {
            throw new InvalidKeyException("Unsupported Key Type : " + pubKey.getClass());
        }

        // First try to get the SubjectKeyIdentifier from the certificate extensions.
        byte[] ev = cert.getExtensionValue("2.5.29.14");
        SubjectKeyIdentifier skid;
        // With no extension the ID is computed from the key. A malformed extension that raises
        // ASN1Exception falls back to the same computation.
        if (ev == null) {
            skid = new SubjectKeyIdentifier(pubKey);
        } else {
            try {
                skid = new SubjectKeyIdentifier(ev);
            } catch (ASN1Exception ase) {
                skid = new SubjectKeyIdentifier(pubKey);
            }
        }

        key.setKeyID(skid.getKID());

        //
        // Get additional info from the certificate's key usage.
        //
        boolean[] keyUsage = cert.getKeyUsage();
        // getKeyUsage returns null when the certificate lacks the key usage extension. The empty
        // array makes every check below false, leaving all usage flags untouched.
        if (keyUsage == null) {
            keyUsage = new boolean[0];
        }

        // Bits follow X.509 KeyUsage order. digitalSignature(0), nonRepudiation(1), keyCertSign(5)
        // and cRLSign(6) map to verify and verify-recover. keyEncipherment(2) maps to wrap,
        // dataEncipherment(3) to encrypt, and keyAgreement(4) to derive. The length checks guard
        // short arrays: {true, false, true} sets verify, verify-recover and wrap only.
        if (keyUsage.length >= 1 && keyUsage[0]) {
            key.setVerify(true);
            key.setVerifyRecover(true);
        }

        if (keyUsage.length >= 2 && keyUsage[1]) {
            key.setVerify(true);
            key.setVerifyRecover(true);
        }

        if (keyUsage.length >= 3 && keyUsage[2]) {
            key.setWrap(true);
        }

        if (keyUsage.length >= 4 && keyUsage[3]) {
            key.setEncrypt(true);
        }

        if (keyUsage.length >= 5 && keyUsage[4]) {
            key.setCanDerive(true);
        }

        if (keyUsage.length >= 6 && keyUsage[5]) {
            key.setVerify(true);
            key.setVerifyRecover(true);
        }

        if (keyUsage.length >= 7 && keyUsage[6]) {
            key.setVerify(true);
            key.setVerifyRecover(true);
        }

        return key;
    }

    /**
     * Dispatches on CKA_KEY_TYPE like the private key factory, returning null for any type other
     * than RSA, DSA or DH.
     */
    public static PKCS11Object getInstance(PKCS11 pkcs, long session, long objectHandle)
            throws PKCS11Exception {
        long[] attributeTypes = new long[1];
        attributeTypes[0] = PKCS11Constants.CKA_KEY_TYPE;

        long key_type = pkcs.C_GetAttributeValue(session, objectHandle, attributeTypes)[0].getLong();

        PKCS11Object obj = null;

        if (key_type == PKCS11Constants.CKK_RSA) {
            obj = RSAPublicKey.getInstance(pkcs, session, objectHandle);
        } else if (key_type == PKCS11Constants.CKK_DSA) {
            obj = DSAPublicKey.getInstance(pkcs, session, objectHandle);
        } else if (key_type == PKCS11Constants.CKK_DH) {
            obj = DHPublicKey.getInstance(pkcs, session, objectHandle);
        }

        return obj;
    }

    public java.security.PublicKey getAsPublicKey() throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException {
        return null;
    }

}
