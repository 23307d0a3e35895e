package com.lordara.vendor.kica;

import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.provider.pkcs.pkcs5.PBEKey;
import com.lordara.provider.pkcs.pkcs5.PBKDF1;

import java.security.InvalidParameterException;
import java.security.MessageDigest;

/*
 * This class provides a variant of PBKDF1 (Password Based Key Derivation).
 *
 * In addition to the basic requirement of PBKDF1, the PBKDF has an extra
 * parameter for key length: the first keyLength bytes of the hash become
 * the key, and the hash of the remaining bytes fills the rest of the
 * derived key.
 */

public class PBKDF extends PBKDF1 {

    protected int keyLength = 0;

    public PBKDF(PBEKey key, PBEParameterSpec params,
                 MessageDigest digestAlg, int dkLen,
                 int keyLength)
        throws InvalidParameterException
    {
        super(key, params, digestAlg, dkLen);

        this.keyLength = keyLength;
    }

    public PBKDF(PBEKey key, PBEParameterSpec params,
                 MessageDigest digestAlg, int keyLength)
           throws InvalidParameterException
    {
        super (key, params, digestAlg);
        this.keyLength = keyLength;
    }

    protected void setMD(MessageDigest md)
            throws InvalidParameterException
    {
        this.messageDigest = md;

        if (dkLen == 0)
            dkLen = md.getDigestLength();

        else {
            if (dkLen > (2 * md.getDigestLength()))
                throw new InvalidParameterException
                    ("Derived Key length must be shorter than message " +
                     "digest algorithm output plus cipher keyLength");
        }
    }

    @Override
    public byte[] process()
    {
        messageDigest.update(password);
        messageDigest.update(salt);

        byte[] hashData = messageDigest.digest();
        for (int i=1; i<iterationCount; i++) {
            hashData = messageDigest.digest(hashData);
        }

        byte[] deriveKey = new byte[dkLen];

        System.arraycopy(hashData, 0, deriveKey, 0, keyLength);

        byte[] remainData = new byte[messageDigest.getDigestLength() -
                                     keyLength];

        System.arraycopy(hashData, keyLength, remainData, 0, remainData.length);

        remainData = messageDigest.digest(remainData);
        System.arraycopy(remainData, 0, deriveKey, keyLength,
                         dkLen - keyLength);

        for (int i=0; i<hashData.length; i++) hashData[i] = 0;

        for (int i=0; i<password.length; i++) {
            password[i] = 0;
        }

        return deriveKey;
    }
}
