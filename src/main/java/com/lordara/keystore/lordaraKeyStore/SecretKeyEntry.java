/*
 * Keeps a secret key encrypted under a password-based scheme, together with a caller-supplied key
 * identifier and the AlgorithmID that names the scheme and holds its parameters. encrypt and
 * decrypt derive a key from the password through the PKCS5 SecretKeyFactory, then set up a Cipher
 * named after the algorithm. They either unpack PBES2 parameters or read generic PBE parameters,
 * and both must see the same algorithm for the stored bytes to come back. getSecretKey wraps the
 * decrypted bytes as a SecretKeySpec. encode and decode carry the identifier, the algorithm and
 * the ciphertext, but never the password or the plain key.
 */
package com.lordara.keystore.lordaraKeyStore;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.keystore.EnhancedKeyStoreException;
import com.lordara.provider.crypto.spec.PBES2ParameterSpec;
import com.lordara.provider.pkcs.pkcs5.PBES2Data;

import java.security.AlgorithmParameters;

import javax.crypto.Cipher;

public class SecretKeyEntry implements ASN1Type {
    /**
     * Identifier supplied by the caller; it is written and read unchanged.
     */
    byte[]          secretKeyId;
    /**
     * Names the cipher and carries its parameters; decrypt depends on it being the same as what
     * encrypt used.
     */
    AlgorithmID     algorithm;
    /**
     * Ciphertext only; the plain key is never kept in this object.
     */
    byte[]          encryptedKey;


    /**
     * Creates an empty AlgorithmID so that decode can fill it in place.
     */
    public SecretKeyEntry () {
        algorithm = new AlgorithmID ();
    }
    
    public SecretKeyEntry (SecretKey key, byte[] secretKeyId, 
        AlgorithmID algorithm, char[] password)        
        throws EnhancedKeyStoreException
    {
        // encrypt reads the algorithm argument, not the field, so assigning the fields afterwards
        // is fine; if encryption throws, no entry is created.
        encrypt (key, algorithm, password);       
        this.secretKeyId = secretKeyId;
        this.algorithm = algorithm;
    }

    public SecretKeyEntry (byte[] encryptedKey, byte[] secretKeyId, 
        AlgorithmID algorithm)        
    {
        // The bytes are taken as they are, with no check that they decrypt under algorithm.
        this.encryptedKey = encryptedKey;
        this.secretKeyId = secretKeyId;
        this.algorithm = algorithm;
    }

    public SecretKey getSecretKey (char[] password) 
        throws EnhancedKeyStoreException
    {
        byte[] secretKey = null;
        try {
            // A wrong password or mismatched parameters fail inside decrypt; the failure is
            // printed and rethrown here.
            secretKey = decrypt (password);

            // The file keeps no algorithm of the key itself, so the raw key comes back under the
            // protecting algorithm's name; no SecretKeyFactory takes a raw key under that name.
            return new SecretKeySpec (secretKey, algorithm.getAlgName ());
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new EnhancedKeyStoreException (e.toString ());
        }

    }

    public byte[] getSecretKeyId () {
        return secretKeyId;
    }

    /**
     * <pre>
     *
     * SecreteKeyEntry ::= SEQUENE {
     *      secretKeyId OCTET STRING,
     *      algorithm   AlgorithmIdentifier ,
     *      encryptedKey OCTET STRING
     * }
     *
     * </pre>
     */
    public void encode (ASN1Encoder enc) throws ASN1Exception {
        int seq = enc.encodeSequence ();

        enc.encodeOctetString (secretKeyId);
        algorithm.encode (enc);

        // Ciphertext must come from encrypt or from the raw-bytes constructor before the entry can
        // be written.
        if (encryptedKey == null) {
            throw new ASN1Exception ("encrypted key is null");
        }
        
        enc.encodeOctetString (encryptedKey);
        
        enc.endOf (seq);
    }


    public void decode (ASN1Decoder dec) throws ASN1Exception {
        int seq = dec.decodeSequence();
        
        secretKeyId = dec.decodeOctetString();
        algorithm.decode (dec);
        encryptedKey = dec.decodeOctetString ();

        dec.endOf (seq);
    }

    public void encrypt (SecretKey secretKey, AlgorithmID algorithm, char[] password) 
        throws EnhancedKeyStoreException 
    {
        byte[]          key = null;
        PBEKeySpec      ks = null;
        String          algName = null;
        Cipher          cipher = null;
        SecretKey       pbeKey = null;

        try {
            // Only the key's encoded bytes are encrypted.
            key = secretKey.getEncoded ();
            ks = new PBEKeySpec (password);

            algName = algorithm.getAlgName ();

            cipher = Cipher.getInstance (algName);

            // Both branches use the same password-derived key; the salt and iteration count reach
            // the cipher through the parameter spec.
            pbeKey = SecretKeyFactory.getInstance ("PKCS5").generateSecret (ks);

            // For PBES2 the parameters are nested: salt, iteration count, an optional key length,
            // and an inner encryption scheme with its own parameters.
            if (algName.equals ("PBES2")) {
                // get salt, itreration, encryption and keyLength from algorithm parameter
                PBES2Data pbes2 = null;
                try {
                    pbes2 = new PBES2Data (algorithm.getParameter ());
                }
                catch (ASN1Exception e) {
                    throw new EnhancedKeyStoreException (e.toString ());
                }
                
                PBEParameterSpec algParam = new PBEParameterSpec (
                    pbes2.getSalt (),
                    pbes2.getIterationCount ());

                AlgorithmID encryptionScheme = pbes2.getEncryptionScheme ();
                String encryptionAlgName = encryptionScheme.getAlgName ();
                // The inner scheme's own parameters are loaded into an AlgorithmParameters of that
                // scheme's name.
                AlgorithmParameters param = AlgorithmParameters.getInstance (encryptionAlgName);
                param.init (encryptionScheme.getParameter ());

                int keyLength = pbes2.getKeyLength ();

                // keyLength not exist in parameter
                if (keyLength == -1) {
                    if (encryptionAlgName.equals ("DEScbc")) {
                        keyLength = 8;
                    }
                    else if (encryptionAlgName.equals ("DESedecbc")) {
                        keyLength = 24;
                    }
                    else {
                        throw new EnhancedKeyStoreException ("Key Length needed");
                    }
                }

                cipher.init (Cipher.ENCRYPT_MODE, pbeKey,
                    new PBES2ParameterSpec (algParam, encryptionAlgName, keyLength, param));
            }
            else {
                // Any other algorithm name is treated as a single PBE scheme whose encoded
                // parameters give the salt and iteration count.
                byte[] params = algorithm.getParameter ();

                AlgorithmParameters param = AlgorithmParameters.getInstance ("PBE");
                param.init(params);
                cipher.init (Cipher.ENCRYPT_MODE, pbeKey, 
                    param.getParameterSpec(PBEParameterSpec.class));
            }

            // doFinal encrypts the whole key in one call and replaces any earlier ciphertext.
            encryptedKey = cipher.doFinal (key);
        }
        catch (Exception e) {
            e.printStackTrace ();
            throw new EnhancedKeyStoreException (e.toString ());
        }
    }

    /**
     * Mirrors encrypt step by step in DECRYPT_MODE; any change to parameter handling must be made
     * in both methods, or stored keys can no longer be read.
     */
    public byte[] decrypt (char[] password) throws EnhancedKeyStoreException {
        PBEKeySpec      ks = null;
        String          algName = null;
        Cipher          cipher = null;
        SecretKey       pbeKey = null;

        try {
            ks = new PBEKeySpec (password);

            algName = algorithm.getAlgName ();

            cipher = Cipher.getInstance (algName);

            pbeKey = SecretKeyFactory.getInstance ("PKCS5").generateSecret (ks);

            if (algName.equals ("PBES2")) {
                // get salt, itreration, encryption and keyLength from algorithm parameter
                PBES2Data pbes2 = null;
                try {
                    pbes2 = new PBES2Data (algorithm.getParameter ());
                }
                catch (ASN1Exception e) {
                    throw new EnhancedKeyStoreException (e.toString ());
                }
                
                PBEParameterSpec algParam = new PBEParameterSpec (
                    pbes2.getSalt (),
                    pbes2.getIterationCount ());

                AlgorithmID encryptionScheme = pbes2.getEncryptionScheme ();
                String encryptionAlgName = encryptionScheme.getAlgName ();
                AlgorithmParameters param = AlgorithmParameters.getInstance (encryptionAlgName);
                param.init (encryptionScheme.getParameter ());

                int keyLength = pbes2.getKeyLength ();

                // Uses the same defaults as encrypt (8 bytes for DEScbc, 24 for DESedecbc), so
                // both sides derive the same key length.
                if (keyLength == -1) {
                    if (encryptionAlgName.equals ("DEScbc")) {
                        keyLength = 8;
                    }
                    else if (encryptionAlgName.equals ("DESedecbc")) {
                        keyLength = 24;
                    }
                    else {
                        throw new EnhancedKeyStoreException ("Key Length needed");
                    }
                }

                cipher.init (Cipher.DECRYPT_MODE, pbeKey,
                    new PBES2ParameterSpec (algParam, encryptionAlgName, keyLength, param));
            }
            else {
                byte[] params = algorithm.getParameter ();

                AlgorithmParameters param = AlgorithmParameters.getInstance ("PBE");
                param.init(params);
                cipher.init (Cipher.DECRYPT_MODE, pbeKey, 
                    param.getParameterSpec(PBEParameterSpec.class));
            }

            // Returns the plain key bytes; unlike in encrypt, failures are rethrown without
            // printing a stack trace.
            return cipher.doFinal (encryptedKey);
        }
        catch (Exception e) {
            throw new EnhancedKeyStoreException (e.toString ());
        }
    }
}
