/*
 * Models a token private key as typed attributes layered on Key. Each field holds one attribute
 * that can be set locally, read from a token object, or both. The handle constructor creates every
 * attribute and queries the token for each one, while the no-argument constructor only creates
 * them for building templates. getCkAttributes collects the attributes marked present. The static
 * getInstance methods pick an RSA, DSA or DH subclass, either from the token's CKA_KEY_TYPE or
 * from a JCA key's interface.
 */
package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.security.InvalidKeyException;
import java.util.Vector;

public class PrivateKey extends Key {

    /**
     * Each field wraps one attribute type. The boolean ones say what the key may be used for
     * (decrypt, sign, sign_recover, unwrap) or how its secret value is guarded (sensitive,
     * extractable, always_sensitive, never_extractable).
     */
    protected ByteArrayAttribute subject;
    protected BooleanAttribute sensitive;
    protected BooleanAttribute secondary_auth;
    protected LongAttribute auth_pin_flags;
    protected BooleanAttribute decrypt;
    protected BooleanAttribute sign;
    protected BooleanAttribute sign_recover;
    protected BooleanAttribute unwrap;
    protected BooleanAttribute extractable;
    protected BooleanAttribute always_sensitive;
    protected BooleanAttribute never_extractable;

    /**
     * Builds a private key object for use as a template. The attributes are created but no value
     * is set on them here, so the caller sets only the ones it wants.
     */
    public PrivateKey() {
        setObjectClass(PKCS11Constants.CKO_PRIVATE_KEY);
        subject = new ByteArrayAttribute(PKCS11Constants.CKA_SUBJECT);
        sensitive = new BooleanAttribute(PKCS11Constants.CKA_SENSITIVE);
        secondary_auth = new BooleanAttribute(PKCS11Constants.CKA_SECONDARY_AUTH);
        auth_pin_flags = new LongAttribute(PKCS11Constants.CKA_AUTH_PIN_FLAGS);
        decrypt = new BooleanAttribute(PKCS11Constants.CKA_DECRYPT);
        sign = new BooleanAttribute(PKCS11Constants.CKA_SIGN);
        sign_recover = new BooleanAttribute(PKCS11Constants.CKA_SIGN_RECOVER);
        unwrap = new BooleanAttribute(PKCS11Constants.CKA_UNWRAP);
        extractable = new BooleanAttribute(PKCS11Constants.CKA_EXTRACTABLE);
        always_sensitive = new BooleanAttribute(PKCS11Constants.CKA_ALWAYS_SENSITIVE);
        never_extractable = new BooleanAttribute(PKCS11Constants.CKA_NEVER_EXTRACTABLE);
    }

    /**
     * Loads an existing token object. Key's constructor runs first with the same handle, then this
     * class creates its own attributes and reads each one from the object.
     */
    protected PrivateKey(PKCS11 pkcs, long session, long objectHandle)
            throws PKCS11Exception {
        super(pkcs, session, objectHandle);

        // The attributes must exist before the reads below, because each read is handed one of
        // these instances.
        setObjectClass(PKCS11Constants.CKO_PRIVATE_KEY);
        subject = new ByteArrayAttribute(PKCS11Constants.CKA_SUBJECT);
        sensitive = new BooleanAttribute(PKCS11Constants.CKA_SENSITIVE);
        secondary_auth = new BooleanAttribute(PKCS11Constants.CKA_SECONDARY_AUTH);
        auth_pin_flags = new LongAttribute(PKCS11Constants.CKA_AUTH_PIN_FLAGS);
        decrypt = new BooleanAttribute(PKCS11Constants.CKA_DECRYPT);
        sign = new BooleanAttribute(PKCS11Constants.CKA_SIGN);
        sign_recover = new BooleanAttribute(PKCS11Constants.CKA_SIGN_RECOVER);
        unwrap = new BooleanAttribute(PKCS11Constants.CKA_UNWRAP);
        extractable = new BooleanAttribute(PKCS11Constants.CKA_EXTRACTABLE);
        always_sensitive = new BooleanAttribute(PKCS11Constants.CKA_ALWAYS_SENSITIVE);
        never_extractable = new BooleanAttribute(PKCS11Constants.CKA_NEVER_EXTRACTABLE);

        // There is one token query per attribute, in field order. A PKCS11Exception thrown by any
        // read aborts construction, so no half-read key is returned.
        getAttributeValue(pkcs, session, objectHandle, subject);
        getAttributeValue(pkcs, session, objectHandle, sensitive);
        getAttributeValue(pkcs, session, objectHandle, secondary_auth);
        getAttributeValue(pkcs, session, objectHandle, auth_pin_flags);
        getAttributeValue(pkcs, session, objectHandle, decrypt);
        getAttributeValue(pkcs, session, objectHandle, sign);
        getAttributeValue(pkcs, session, objectHandle, sign_recover);
        getAttributeValue(pkcs, session, objectHandle, unwrap);
        getAttributeValue(pkcs, session, objectHandle, extractable);
        getAttributeValue(pkcs, session, objectHandle, always_sensitive);
        getAttributeValue(pkcs, session, objectHandle, never_extractable);
    }

    /**
     * Getters hand back the attribute object itself rather than its value, so a caller can test
     * isPresent() or change the same instance that getCkAttributes later reads.
     */
    public ByteArrayAttribute getSubject() {
        return subject;
    }

    public BooleanAttribute isSensitive() {
        return sensitive;
    }

    public BooleanAttribute requireSecondaryAuth() {
        return secondary_auth;
    }

    public LongAttribute getAuthPINFlags() {
        return auth_pin_flags;
    }

    public BooleanAttribute usageDecrypt() {
        return decrypt;
    }

    public BooleanAttribute usageSign() {
        return sign;
    }

    public BooleanAttribute usageSignRecover() {
        return sign_recover;
    }

    public BooleanAttribute usageUnwrap() {
        return unwrap;
    }

    public BooleanAttribute isExtractable() {
        return extractable;
    }

    public BooleanAttribute isAlwaysSensitive() {
        return always_sensitive;
    }

    public BooleanAttribute isNeverExtractable() {
        return never_extractable;
    }

    /**
     * Setters write into the same attribute objects the getters return.
     */
    public void setSubject(byte[] newValue) {
        subject.setBytes(newValue);
    }

    public void setSensitive(boolean newValue) {
        sensitive.setBooleanValue(newValue);
    }

    public void setSecondaryAuth(boolean newValue) {
        secondary_auth.setBooleanValue(newValue);
    }

    public void setAuthPINFlags(long newValue) {
        auth_pin_flags.setLongValue(newValue);
    }

    public void setDecrypt(boolean newValue) {
        decrypt.setBooleanValue(newValue);
    }

    public void setSign(boolean newValue) {
        sign.setBooleanValue(newValue);
    }

    public void setSignRecover(boolean newValue) {
        sign_recover.setBooleanValue(newValue);
    }

    public void setUnwrap(boolean newValue) {
        unwrap.setBooleanValue(newValue);
    }

    public void setExtractable(boolean newValue) {
        extractable.setBooleanValue(newValue);
    }

    public void setAlwaysSensitive(boolean newValue) {
        always_sensitive.setBooleanValue(newValue);
    }

    public void setNeverExtractable(boolean newValue) {
        never_extractable.setBooleanValue(newValue);
    }

    @Override
    public Vector getCkAttributes() {
        // Starts from Key's list and appends each attribute that reports itself present, in field
        // order. For example, if only sign is present here, CKA_SIGN is the single entry added
        // after the inherited ones.
        Vector attributes = super.getCkAttributes();

        if (subject.isPresent()) {
            attributes.addElement(subject.getCkAttribute());
        }
        if (sensitive.isPresent()) {
            attributes.addElement(sensitive.getCkAttribute());
        }
        if (secondary_auth.isPresent()) {
            attributes.addElement(secondary_auth.getCkAttribute());
        }
        if (auth_pin_flags.isPresent()) {
            attributes.addElement(auth_pin_flags.getCkAttribute());
        }
        if (decrypt.isPresent()) {
            attributes.addElement(decrypt.getCkAttribute());
        }
        if (sign.isPresent()) {
            attributes.addElement(sign.getCkAttribute());
        }
        if (sign_recover.isPresent()) {
            attributes.addElement(sign_recover.getCkAttribute());
        }
        if (unwrap.isPresent()) {
            attributes.addElement(unwrap.getCkAttribute());
        }
        if (extractable.isPresent()) {
            attributes.addElement(extractable.getCkAttribute());
        }
        if (always_sensitive.isPresent()) {
            attributes.addElement(always_sensitive.getCkAttribute());
        }
        if (never_extractable.isPresent()) {
            attributes.addElement(never_extractable.getCkAttribute());
        }

        return attributes;
    }

    /**
     * Reads only CKA_KEY_TYPE from the object and hands the handle to the matching subclass
     * factory. Any key type other than RSA, DSA or DH yields null rather than an exception, so
     * callers must check the result.
     */
    public static PKCS11Object getInstance(PKCS11 pkcs, long session, long objectHandle)
            throws PKCS11Exception {
        long[] attributeTypes = new long[1];
        attributeTypes[0] = PKCS11Constants.CKA_KEY_TYPE;

        // Only one type is requested, so the single returned entry at index 0 is the key type.
        long key_type = pkcs.C_GetAttributeValue(session, objectHandle, attributeTypes)[0].getLong();

        PKCS11Object obj = null;

        if (key_type == PKCS11Constants.CKK_RSA) {
            obj = RSAPrivateKey.getInstance(pkcs, session, objectHandle);
        } else if (key_type == PKCS11Constants.CKK_DSA) {
            obj = DSAPrivateKey.getInstance(pkcs, session, objectHandle);
        } else if (key_type == PKCS11Constants.CKK_DH) {
            obj = DHPrivateKey.getInstance(pkcs, session, objectHandle);
        }

        return obj;
    }

    /**
     * Converts a JCA private key into a template by testing its interface. An InvalidKeyException
     * from the RSA or DH constructor is rethrown as PKCS11Exception with the original message. Any
     * other key type fails with its class name.
     */
    public static PKCS11Object getInstance(java.security.PrivateKey privKey) throws PKCS11Exception {
        PrivateKey key;

        if (privKey instanceof java.security.interfaces.RSAPrivateKey) {
            try {
                key = new RSAPrivateKey(privKey);
            } catch (InvalidKeyException ike) {
                throw new PKCS11Exception("Invalid RSA Private Key : " + ike.getMessage());
            }
        } else if (privKey instanceof java.security.interfaces.DSAPrivateKey) {
            // The DSA constructor takes the cast interface type and needs no try block here.
            key = new DSAPrivateKey((java.security.interfaces.DSAPrivateKey) privKey);
        } else if (privKey instanceof javax.crypto.interfaces.DHPrivateKey) {
            try {
                key = new DHPrivateKey(privKey);
            } catch (InvalidKeyException ike) {
                throw new PKCS11Exception("Invalid DH Private Key : " + ike.getMessage());
            }
        } else {
            throw new PKCS11Exception("Unsupported Key Type : " + privKey.getClass());
        }

        return key;
    }
}
