/*
 * Represents an RC5 secret key on top of SecretKey as its CKA_VALUE bytes and CKA_VALUE_LEN
 * length, with the key type set to RC5 in each constructor. A key can be built empty, read from a
 * token handle, or copied from a JCA SecretKey. getAsSecretKey turns readable bytes back into a
 * JCA key.
 */
package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;

public class RC5Key extends SecretKey {

    protected ByteArrayAttribute value;
    protected LongAttribute len;

    public RC5Key() {
        setKeyType(PKCS11Constants.CKK_RC5);
        value = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);
        len = new LongAttribute(PKCS11Constants.CKA_VALUE_LEN);
    }

    /**
     * Reads value and len from the token after SecretKey's constructor has run with the same
     * handle.
     */
    protected RC5Key(PKCS11 pkcs, long session, long objectHandle)
            throws PKCS11Exception {
        super(pkcs, session, objectHandle);

        setKeyType(PKCS11Constants.CKK_RC5);
        value = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);
        len = new LongAttribute(PKCS11Constants.CKA_VALUE_LEN);

        getAttributeValue(pkcs, session, objectHandle, value);
        getAttributeValue(pkcs, session, objectHandle, len);
    }

    /**
     * Copies the encoded bytes through setValue, so the length limit applies. It then marks len
     * absent, so the template holds CKA_VALUE without CKA_VALUE_LEN.
     */
    public RC5Key(javax.crypto.SecretKey secKey) throws InvalidKeyException {
        this();
        setValue(secKey.getEncoded());
        len.setPresent(false);
    }

    public ByteArrayAttribute getValue() {
        return value;
    }

    public LongAttribute getLen() {
        return len;
    }

    public void setValue(byte[] newValue) throws InvalidKeyException {
        // An array length is never negative, so the first test always holds and any length from 0
        // to 255 is stored. A 256-byte array throws InvalidKeyException, and a null array fails
        // with NullPointerException.
        if (newValue.length >= 0 && newValue.length <= 255) {
            value.setBytes(newValue);
        } else {
            throw new InvalidKeyException();
        }
    }

    public void setLen(long newValue) {
        len.setLongValue(newValue);
    }

    @Override
    public Vector getCkAttributes() {
        // Appends value and then len after the inherited entries, each only when present.
        Vector attributes = super.getCkAttributes();

        if (value.isPresent()) {
            attributes.addElement(value.getCkAttribute());
        }
        if (len.isPresent()) {
            attributes.addElement(len.getCkAttribute());
        }

        return attributes;
    }

    public static PKCS11Object getInstance(PKCS11 pkcs, long session, long objectHandle)
            throws PKCS11Exception {
        return new RC5Key(pkcs, session, objectHandle);
    }

    /**
     * Fails when the value is absent or sensitive. SecretKeySpec throws IllegalArgumentException
     * for an empty array, so a zero-length value fails here.
     */
    public javax.crypto.SecretKey getAsSecretKey() throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException {
        if (!value.isPresent() || value.isSensitive()) {
            throw new InvalidKeyException("Can't convert to javax.crypto.SecretKey");
        }

        // SecretKeySpec copies these bytes, so later changes to the array do not affect the
        // returned key.
        byte[] keyBytes = value.getBytes();
        return new SecretKeySpec(keyBytes, "RC5");
    }

}
