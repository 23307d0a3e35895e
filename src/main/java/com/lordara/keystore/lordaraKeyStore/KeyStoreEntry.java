/*
 * Holds one named key store record: a password-protected private key with its certificate chain, a
 * trusted certificate, or a password-protected secret key. It reads and writes the record as the
 * ASN.1 sequence shown on encode. The type field selects which one of publicKeyEntry, certificate
 * or secretKeyEntry is filled; the other two stay null, and their getters then return null. The
 * building constructors stamp the current time as the creation date. The no-argument constructor
 * leaves the fields for decode to fill from stored data. Key material is encoded and decoded by
 * PublicKeyEntry and SecretKeyEntry.
 */
package com.lordara.keystore.lordaraKeyStore;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Extensions;
import com.lordara.cryptox.SecretKey;
import com.lordara.keystore.EnhancedKeyStoreException;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.x509.X509CertImpl;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;

public class KeyStoreEntry  implements ASN1Type {
    private String              alias;
    /**
     * Compared in encode against the LordaraKeyStore entry constants. It stays at 0 after the
     * no-argument constructor, and decode sets it only for the three known OIDs.
     */
    private int                 type;
		/**
		 * Null until a building constructor, setCreationDate or decode sets it; encode writes
		 * whatever it holds as GeneralizedTime.
		 */
		private Date createDate = null; 

    private PublicKeyEntry      publicKeyEntry;
    private Certificate         certificate;
    private SecretKeyEntry      secretKeyEntry;


    /**
     * Optional; when null, encode leaves out the [0] element entirely.
     */
    private Extensions          extensions = null;

    /**
     * Meant for decode to fill; the chaining constructors call it first and then overwrite the
     * empty alias.
     */
    public KeyStoreEntry () {
        this.alias = "";
    }

    public KeyStoreEntry (PrivateKey privateKey, 
        Certificate[] certChain, AlgorithmID algorithmID,
        char[] password, String alias, Extensions extensions) 
        throws EnhancedKeyStoreException 
    {
        this ();
        this.type = LordaraKeyStore.PUBLIC_KEY_ENTRY;

        // The private key is encrypted here with the password and algorithmID, so a bad key, chain
        // or algorithm fails this constructor with EnhancedKeyStoreException.
        publicKeyEntry = new PublicKeyEntry (privateKey, certChain, algorithmID, password);
        this.alias = alias;
        this.extensions = extensions;		

        initCreationDate();
    }



    /**
     * Takes a private key that is already encrypted, so no password is needed and no checked
     * exception is declared.
     */
    public KeyStoreEntry (EncryptedPrivateKeyInfo encryptedPK, 
        Certificate[] certChain, String alias, Extensions extensions) 
    {
        this();
        this.type = LordaraKeyStore.PUBLIC_KEY_ENTRY;

        publicKeyEntry = new PublicKeyEntry (encryptedPK, certChain);
        this.alias = alias;
        this.extensions = extensions;

        initCreationDate();
    }

    public KeyStoreEntry (Certificate cert, String alias, Extensions extensions) {
        this();
        this.type = LordaraKeyStore.TRUSTED_CERT;

        certificate = cert;
        this.alias = alias;
        this.extensions = extensions;
        initCreationDate();
    }


    public KeyStoreEntry (SecretKey secretKey, byte[] secretKeyId,
        AlgorithmID algorithm, char[] password, String alias,
        Extensions extensions) 
        throws EnhancedKeyStoreException
    {
        this();
        this.type = LordaraKeyStore.SECRET_KEY_ENTRY;
        
        secretKeyEntry = new SecretKeyEntry (secretKey, secretKeyId, 
            algorithm, password);
        this.alias = alias;
        this.extensions = extensions;
        initCreationDate();
    }

    /**
     * Stores ciphertext exactly as given; getSecretKey later decrypts it with the password that
     * matches algorithm.
     */
    public KeyStoreEntry (byte[] encryptedKey, byte[] secretKeyId,
        AlgorithmID algorithm,  String alias,
        Extensions extensions) 
    {
        this();
        this.type = LordaraKeyStore.SECRET_KEY_ENTRY;
        
        secretKeyEntry = new SecretKeyEntry (encryptedKey, secretKeyId, 
            algorithm);
        this.alias = alias;
        this.extensions = extensions;
        initCreationDate();
    }    

    public String       getAlias () {
        return this.alias;
    }

		public Date 			getCreationDate () {
    	return createDate;
		}

    /**
     * Decrypts again on every call with the supplied password; returns null for
     * trusted-certificate and secret-key entries.
     */
    public PrivateKey   getPrivateKey (char[] password) 
        throws EnhancedKeyStoreException 
    {
        if (publicKeyEntry == null) {
            return null;
        }

        return publicKeyEntry.getPrivateKey (password);
    }

    /**
     * The chain is in sorted order (leaf first) when the entry was built by a constructor, or in
     * stored order after decode.
     */
    public Certificate[]    getCertChain () {
        if (publicKeyEntry == null) {
            return null;
        }

        return publicKeyEntry.getCertChain ();
    }

    public Certificate  getCertificate () {
        return certificate;
    }

    public SecretKey    getSecretKey (char[] password) 
        throws EnhancedKeyStoreException
    {
        if (secretKeyEntry == null) {
            return null;
        }
        return secretKeyEntry.getSecretKey (password);
    }

    public byte[]       getSecretKeyId () {
        if (secretKeyEntry == null) {
            return null;
        }
        return secretKeyEntry.getSecretKeyId ();        
    }

    public Extensions       getExtensions () {
        return this.extensions;
    }

    public int          getType () {
        return this.type;
    }

    /**
     *
     * <pre>
     * KeyStoreEntry ::= SEQUENCE {
     *      createDate GeneralizedTime,
     *      alias UTF8Sting,
     *      entryType KeyStoreEntryType,
     *      object ANY,
     *      extensions [0] EXPLICIT Extensions OPTIONAL
     * }
     *
     * KeyStoreEntryType ::= OBJECT IDENTIFIER
     * PrivateKeyEntry KeyStoreEntryType ::= { 1.2.410.200007.1.1.1 }
     * TrustedCertEntry KeyStoreEntryType ::= { 1.2.410.200007.1.1.2 }
     * SecretKeyEntry KeyStoreEntryType ::= { 1.2.410.200007.1.1.3 }
     * </pre>
     */
    public void encode (ASN1Encoder enc) throws ASN1Exception {
        // The field order here must match decode: time, alias, type OID, the type's own object,
        // then the optional [0] extensions.
        int seq = enc.encodeSequence ();

				enc.encodeGeneralizedTime (createDate);
        enc.encodeUTF8String (alias);

        switch (type) {
        case LordaraKeyStore.PUBLIC_KEY_ENTRY:
            enc.encodeObjectIdentifier (new ASN1OID ("1.2.410.200007.1.1.1"));
            
            publicKeyEntry.encode (enc);
            break;
        case LordaraKeyStore.TRUSTED_CERT:
            enc.encodeObjectIdentifier (new ASN1OID ("1.2.410.200007.1.1.2"));

            try {
                // The certificate goes out as its own encoded bytes; decode reads it back with
                // X509CertImpl, so only X.509 certificates come back as the same kind of object.
                enc.encodeAny (certificate.getEncoded ());
            }
            catch (Exception e) {
                // A failure from getEncoded becomes an ASN1Exception that carries only the
                // original message text.
                throw new ASN1Exception (e.toString ());
            }
            break;
        case LordaraKeyStore.SECRET_KEY_ENTRY:
            enc.encodeObjectIdentifier (new ASN1OID ("1.2.410.200007.1.1.3"));
            
            secretKeyEntry.encode (enc);
            break;
        default:
            // Any type value other than the three constants ends here.
            throw new ASN1Exception ("not supported type");
        }

        if (extensions != null) {
            int _exts = enc.encodeExplicit (ASN1Tag.makeExplicitTag(0));
            extensions.encode (enc);
            enc.endOf (_exts);
        }

        enc.endOf (seq);
    }

    public void decode (ASN1Decoder dec) throws ASN1Exception {
        int seq = dec.decodeSequence ();

        createDate = dec.decodeGeneralizedTime ();
        this.alias = dec.decodeUTF8String ();

        // The OID decides which object follows. An OID outside the three leaves type and all three
        // object fields as they were.
        String oid = dec.decodeObjectIdentifier().get();

        if (oid.equals("1.2.410.200007.1.1.1")) {
            type = LordaraKeyStore.PUBLIC_KEY_ENTRY;
            publicKeyEntry = new PublicKeyEntry ();
            publicKeyEntry.decode (dec);
        }
        else if (oid.equals("1.2.410.200007.1.1.2")) {
            type = LordaraKeyStore.TRUSTED_CERT;

            X509CertImpl cert = new X509CertImpl ();
            cert.decode (dec);
            certificate = cert;
        }
        else if (oid.equals("1.2.410.200007.1.1.3")) {
            type = LordaraKeyStore.SECRET_KEY_ENTRY;
            secretKeyEntry = new SecretKeyEntry ();
            secretKeyEntry.decode (dec);
        }

        // When the [0] block is absent, extensions keeps its previous value, which is null for a
        // freshly constructed entry.
        if (!dec.nextIsOptional (ASN1Tag.makeExplicitTag (0))) {
            
            int exts = dec.decodeExplicit (ASN1Tag.makeExplicitTag(0));

            extensions = new Extensions ();
            extensions.decode (dec);

            dec.endOf (exts);
        }

        dec.endOf (seq);
    }

    /**
     * Replaces the time stamped by the constructors; encode writes whatever is set here, including
     * null.
     */
    public void setCreationDate(Date d) {
				createDate = d;
    }

    /**
     * Uses the system clock at construction, with millisecond resolution.
     */
    private void initCreationDate() {
				setCreationDate(new Date(System.currentTimeMillis()));
    }



}
