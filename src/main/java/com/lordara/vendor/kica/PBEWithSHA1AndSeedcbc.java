/*
 * Turns a password-based key into a SEED CBC cipher. The spec-taking engineInit derives 16 key
 * bytes with PBKDF1 over SHA-1, forces PKCS5 padding, and passes a SeedKey and a constant IV to
 * the Seedcbc init. The other two init forms always throw, so callers must supply a
 * PBEParameterSpec.
 */
package com.lordara.vendor.kica;

import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.provider.crypto.cipher.SeedKey;
import com.lordara.provider.crypto.cipher.Seedcbc;
import com.lordara.provider.pkcs.pkcs5.PBEKey;
import com.lordara.provider.pkcs.pkcs5.PBKDF1;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.NoSuchPaddingException;

/*
 * This class provides an implementation of PBEWithSHA1AndSeedcbc.
 */

public class PBEWithSHA1AndSeedcbc extends Seedcbc {

    public PBEWithSHA1AndSeedcbc()
        throws NoSuchAlgorithmException, NoSuchPaddingException,
               NoSuchProviderException
    {

    }


    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
                           SecureRandom random)
        throws InvalidKeyException,
               InvalidAlgorithmParameterException
    {
        byte[] keyData = new byte[16];
        byte[] iv = "0123456789012345".getBytes();

        try
        {
            // The key must be a PBEKey and the params a PBEParameterSpec, or these casts throw
            // ClassCastException.
            PBKDF1 kdf = new PBKDF1((PBEKey)key, (PBEParameterSpec)params,
                    MessageDigest.getInstance("SHA1"),
                    16);

            byte[] deriveKey = kdf.process();

            // Only the first 16 bytes are kept, and they are copied before the wipe below, so
            // keyData survives while the derived buffer is zeroed.
            System.arraycopy(deriveKey, 0, keyData, 0, 16);

            // wipe the derived key material
            for (int i=0; i<deriveKey.length; i++) deriveKey[i] = 0;
        }
        catch (NoSuchAlgorithmException nsae)
        {
            // A missing SHA-1 digest is rethrown as one of this method's declared exceptions.
            throw new InvalidAlgorithmParameterException("No SHA1");
        }

        try
        {
            // Padding is set before the parent init, which replaces any padding the caller chose
            // earlier.
            engineSetPadding("PKCS5Padding");
        }
        catch (NoSuchPaddingException nspe)
        {
            throw new InvalidAlgorithmParameterException
                                                   ("PKCS5Padding needed");
        }

        super.engineInit(opmode, new SeedKey(keyData),
                 new IvParameterSpec(iv), random);
    }

    /**
     * Without parameters there is no salt or iteration count to derive a key from, so this form
     * always fails.
     */
    public void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        throw new InvalidKeyException("PBEParameterSpec is needed");
    }

    /**
     * AlgorithmParameters are never converted to a spec here, so only the spec-taking form can
     * initialize.
     */
    public void engineInit(int opmode, Key key, AlgorithmParameters params,
                           SecureRandom random)
        throws InvalidKeyException,
               InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException
                      ("PBEParameterSpec is needed");
    }
}
