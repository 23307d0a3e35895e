/*
 * Represents an RC4 secret key on top of SecretKey as its CKA_VALUE bytes and CKA_VALUE_LEN
 * length, with the key type set to RC4 in each constructor. A key can be built empty, read from a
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

public class RC4Key extends SecretKey {

    protected ByteArrayAttribute value;
    protected LongAttribute len;

    public RC4Key() {
        setKeyType(PKCS11Constants.CKK_RC4);
        value = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);
        len = new LongAttribute(PKCS11Constants.CKA_VALUE_LEN);
    }

    /**
     * Reads value and len from the token after SecretKey's constructor has run with the same
     * handle.
     */
    protected RC4Key(PKCS11 pkcs, long session, long objectHandle)
            throws PKCS11Exception {
        super(pkcs, session, objectHandle);

        setKeyType(PKCS11Constants.CKK_RC4);
        value = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);
        len = new LongAttribute(PKCS11Constants.CKA_VALUE_LEN);

        getAttributeValue(pkcs, session, objectHandle, value);
        getAttributeValue(pkcs, session, objectHandle, len);
    }

    /**
     * Copies the encoded bytes through setValue, so the length limit applies. It then marks len
     * absent, so the template holds CKA_VALUE without CKA_VALUE_LEN.
     */
    public RC4Key(javax.crypto.SecretKey secKey) throws InvalidKeyException {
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
        // Accepts 1 to 256 bytes. A 256-byte key passes, while an empty or 257-byte array throws
        // InvalidKeyException. A null array fails with NullPointerException at the length check.
        if (newValue.length > 0 && newValue.length <= 256) {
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
        return new RC4Key(pkcs, session, objectHandle);
    }

    /**
     * Fails when the value was never set or read, or is sensitive. Otherwise the bytes are
     * wrapped as an "RC4" SecretKeySpec.
     */
    public javax.crypto.SecretKey getAsSecretKey() throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException {
        if (!value.isPresent() || value.isSensitive()) {
            throw new InvalidKeyException("Can't convert to javax.crypto.SecretKey");
        }

        // SecretKeySpec copies these bytes, so later changes to the array do not affect the
        // returned key.
        byte[] keyBytes = value.getBytes();
        return new SecretKeySpec(keyBytes, "RC4");
    }

}
