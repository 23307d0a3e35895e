package com.lordara.keystore.lordaraKeyStore;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Extensions;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.asn1.useful.Name;
import com.lordara.cryptox.SecretKey;
import com.lordara.keystore.EnhancedKeyStoreException;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.x509.extensions.SubjectKeyIdentifier;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p/>
 * Title: TBM Keystore
 * <p/>
 * Description: TBM Keystore Spec:
 * <p/>
 * <pre>
 *
 * 	TBMKeyStore
 * 		::= SEQUENCE
 * 			{
 * 				version				INTEGER	DEFAULT 0,
 * 				owner				[0] Name OPTIONAL,
 * 				creator				[1] Name OPTIONAL,
 * 				entries				SEQUENCE OF
 * 									KeyStoreEntry,
 * 				extensions			[2] Extensions OPTIONAL
 * 			}
 *
 * </pre>
 */
public class TBMKeyStore
        implements ASN1Type {

    /* default version */
    private int    version = 0;
    private Name   owner   = null;
    private Name   creator = null;
    /**
     * Every stored entry sits in this vector and, when indexed, in one alias map plus that type's
     * id maps; add and remove keep all of them in step, and encode writes this vector in insertion
     * order.
     */
    private Vector entries = new Vector();
    private Extensions extensions = null;

    /**
     * Keys are IssuerAndSerialNumber objects built anew on every add and lookup, so a hit depends
     * on that class's equals and hashCode, not on identity.
     */
    private Hashtable privateKeyByIssuer;
    /**
     * Byte-array identifiers are keyed as ISO-8859-1 Strings, one char per byte, throughout,
     * because arrays hash and compare by identity; the String gives equal keys for equal contents
     * only.
     */
    private Hashtable privateKeyBySubjectKeyId;
    private Hashtable privateKeyByAlias;

    private Hashtable certificateByIssuer;
    private Hashtable certificateBySubjectKeyId;
    private Hashtable certificateByAlias;

    private Hashtable secretKeyById;
    private Hashtable secretKeyByAlias;

    public TBMKeyStore() {
        privateKeyByIssuer = new Hashtable();
        privateKeyBySubjectKeyId = new Hashtable();
        privateKeyByAlias = new Hashtable();

        certificateByIssuer = new Hashtable();
        certificateBySubjectKeyId = new Hashtable();
        certificateByAlias = new Hashtable();

        secretKeyById = new Hashtable();
        secretKeyByAlias = new Hashtable();
    }

    /**
     * Created on first use so that an owner never set stays null and is left out of the encoding.
     */
    public void setOwner(String owner) {
        if (this.owner == null)
            this.owner = new Name();
        this.owner.set(owner);
    }
    public String getOwner() {
        if (owner==null)
            return null;
        return owner.toString();
    }
    /**
     * Same lazy creation as the owner, for the [1] creator field.
     */
    public void setCreator(String creator) {
        if (this.creator == null)
            this.creator = new Name();
        this.creator.set(creator);
    }
    public String getCreator() {
        if (creator==null)
            return null;
        return creator.toString();
    }
    public Extensions getExtensions() {
        return extensions;
    }
    public void setExtensions(Extensions extensions) {
        this.extensions = extensions;
    }
    /** Returns true if alias exists in private keys or certificates
     *  or secretkeys. */
    public boolean containsAlias(String alias) {
        if (getAliasType(alias)<0)
            return false;
        return true;
    }
    /**
     * Looks only among certificate entries; a certificate stored as part of a private key chain
     * gives null.
     */
    public String getCertificateAlias(Certificate cert) {
        KeyStoreEntry certEntry = (KeyStoreEntry) certificateByIssuer.get(
                getIssuerAndSerialNumber(cert));
        if (certEntry == null)
            return null;
        return certEntry.getAlias();
    }
    /** Returns the number of entries in this keystore. */
    public int getSize() {
        // Counts the entries vector, which can hold decoded entries that indexEntry left out of
        // the alias maps, so it can exceed the sum of the three typed sizes.
        return entries.size();
    }
    /** Returns the number of private key entries in this keystore. */
    public int getPrivateKeySize() {
        return privateKeyByAlias.size();
    }
    /** Returns the number of cert entries in this keystore. */
    public int getCertificateSize() {
        return certificateByAlias.size();
    }
    /** Returns the number of secret key entries in this keystore. */
    public int getSecretKeySize() {
        return secretKeyByAlias.size();
    }
    /**
     * Returns the creation date of a key stored under alias.
     * Null will be returned, if there's no such key.
     * @param alias alias name
     */
    public Date getCreationDate(String alias) {
        KeyStoreEntry entry = getKeyStoreEntry(alias);
        if (entry == null)
            return null;
        return entry.getCreationDate();
    }
    public Date getPrivateKeyCreationDate(byte[] subjectKeyIdentifier) {
        KeyStoreEntry privateKeyEntry = (KeyStoreEntry)
                privateKeyBySubjectKeyId.get(
                        new String(subjectKeyIdentifier, StandardCharsets.ISO_8859_1));
        if (privateKeyEntry == null)
            return null;
        return privateKeyEntry.getCreationDate();
    }
    public Date getPrivateKeyCreationDate(IssuerAndSerialNumber iss) {
        KeyStoreEntry privateKeyEntry = (KeyStoreEntry) privateKeyByIssuer.get(
                iss);
        if (privateKeyEntry == null)
            return null;
        return privateKeyEntry.getCreationDate();
    }
    public Date getCertificateCreationDate(byte[] subjectKeyIdentifier) {
        KeyStoreEntry certEntry = (KeyStoreEntry) certificateBySubjectKeyId.get(
                new String(subjectKeyIdentifier, StandardCharsets.ISO_8859_1));
        if (certEntry == null)
            return null;
        return certEntry.getCreationDate();
    }
    public Date getCertificateCreationDate(IssuerAndSerialNumber iss) {
        KeyStoreEntry certEntry = (KeyStoreEntry) certificateByIssuer.get(iss);
        if (certEntry == null)
            return null;
        return certEntry.getCreationDate();
    }
    public Date getSecretKeyCreationDate(byte[] secretKeyId) {
        KeyStoreEntry entry = (KeyStoreEntry) secretKeyById.get(
                new String(secretKeyId, StandardCharsets.ISO_8859_1));
        if (entry == null)
            return null;
        return entry.getCreationDate();
    }
    /** Returns the alias list in this keystore. */
    public String[] getAliasList() {
        // Sized from the three alias maps and filled private keys first, then certificates, then
        // secret keys; order within each group follows Hashtable enumeration and is not stable.
        String[] aliasList = new
                String[privateKeyByAlias.size() + certificateByAlias.size() +
                       secretKeyByAlias.size()];
        int count = 0;
        for (Enumeration enu = privateKeyByAlias.keys();
             enu.hasMoreElements(); ) {
            aliasList[count++] = (String) enu.nextElement();
        }
        for (Enumeration enu = certificateByAlias.keys();
             enu.hasMoreElements(); ) {
            aliasList[count++] = (String) enu.nextElement();
        }
        for (Enumeration enu = secretKeyByAlias.keys(); enu.hasMoreElements(); ) {
            aliasList[count++] = (String) enu.nextElement();
        }
        return aliasList;
    }

    /**
     * Returns the alias dependent of its type
     * @param aliasType 0 for private keys, 1 for certificates,
     *        2 for secret keys; any other value returns null
     */
    public String[] getAliasList(int aliasType) {
        String[] aliasList;
        int      count = 0;
        Enumeration enu;

        switch (aliasType) {
        case LordaraKeyStore.PUBLIC_KEY_ENTRY:
            aliasList = new String[privateKeyByAlias.size()];
            enu = privateKeyByAlias.keys();
            while (enu.hasMoreElements()){
                aliasList[count++] = (String)enu.nextElement();
            }
            return aliasList;

        case LordaraKeyStore.TRUSTED_CERT:
            aliasList = new String[certificateByAlias.size()];
            enu = certificateByAlias.keys();
            while (enu.hasMoreElements()){
                aliasList[count++] = (String)enu.nextElement();
            }
            return aliasList;

        case LordaraKeyStore.SECRET_KEY_ENTRY:
            aliasList = new String[secretKeyByAlias.size()];
            enu = secretKeyByAlias.keys();
            while (enu.hasMoreElements()){
                aliasList[count++] = (String)enu.nextElement();
            }
            return aliasList;

        default:
            return null;

        } // end of switch
    }
    /**
     * Returns whether it is a private key (0), certificate (1),
     * secret key (2) or not present (-1).
     */
    public int getAliasType(String alias) {
        // Checked in the same order as getKeyStoreEntry, so both agree on the type of the entry
        // they find.
        if (privateKeyByAlias.get(alias)!=null)
            return LordaraKeyStore.PUBLIC_KEY_ENTRY;
        else if (certificateByAlias.get(alias)!=null)
            return LordaraKeyStore.TRUSTED_CERT;
        else if (secretKeyByAlias.get(alias)!=null)
            return LordaraKeyStore.SECRET_KEY_ENTRY;
        return -1;
    }

    /** Returns a key store entry associated with given alias */
    public KeyStoreEntry getKeyStoreEntry(String alias) {
        KeyStoreEntry entry = null;
        // A null alias makes Hashtable.get throw NullPointerException, here and in every alias
        // lookup.
        if ( (entry = (KeyStoreEntry) privateKeyByAlias.get(
                alias)) != null) {
            return entry;
        }
        if ( (entry = (KeyStoreEntry) certificateByAlias.get(
                alias)) != null) {
            return entry;
        }
        if ( (entry = (KeyStoreEntry) secretKeyByAlias.get(
                alias)) != null) {
            return entry;
        }
        return null;
    }

    /**
     * Returns the requested private key stored under alias.
     * Null will be returned, if there's no such key.
     * @param alias alias name
     * @param passwd password
     */
    public PrivateKey getPrivateKey(String alias, char[] passwd)
            throws EnhancedKeyStoreException {
        KeyStoreEntry entry = (KeyStoreEntry) privateKeyByAlias.get(
                alias);
        if (entry == null) {
            return null;
        }
        // Null here means only that no entry exists under the alias; decrypting with passwd is
        // left to the entry.
        return entry.getPrivateKey(passwd);
    }
    /**
     * Returns the requested private key stored under
     * IssuerAndSerialNumber.
     * Null will be returned, if there's no such key.
     * @param iss IssuerAndSerialNumber
     * @param passwd password
     */
    public PrivateKey getPrivateKey(IssuerAndSerialNumber iss,
    char[] passwd)
            throws EnhancedKeyStoreException {
        KeyStoreEntry entry = (KeyStoreEntry) privateKeyByIssuer.get(
                iss);
        if (entry == null) {
            return null;
        }
        return entry.getPrivateKey(passwd);
    }
    /**
     * Returns the requested private key stored under
     * subject key identifier.
     * Null will be returned, if there's no such key.
     * @param subjectKeyId subject key id
     * @param passwd password
     */
    public PrivateKey getPrivateKey(byte[] subjectKeyId,
    char[] passwd)
            throws EnhancedKeyStoreException {
        // A null id returns null before new String could throw.
        if (subjectKeyId == null) {
            return null;
        }
        KeyStoreEntry entry = (KeyStoreEntry) privateKeyBySubjectKeyId.get(
                new String(subjectKeyId, StandardCharsets.ISO_8859_1));
        if (entry == null) {
            return null;
        }
        return entry.getPrivateKey(passwd);
    }

    /**
     * Returns the certificate chain associated with the specified alias.
     */
    public Certificate[] getCertChain(String alias) {
        // Only private key entries carry a chain; a certificate-only alias gives null here.
        KeyStoreEntry entry = (KeyStoreEntry) privateKeyByAlias.get(
                alias);
        if (entry == null) {
            return null;
        }
        return entry.getCertChain();
    }
    /**
     * Returns the certificate chain specified by IssuerAndSerialNubmer.
     */
    public Certificate[] getCertChain(IssuerAndSerialNumber iss) {
        KeyStoreEntry entry = (KeyStoreEntry) privateKeyByIssuer.get(
                iss);
        if (entry == null) {
            return null;
        }
        return entry.getCertChain();
    }
    /**
     * Returns the certificate chain specified by subject key identifier.
     */
    public Certificate[] getCertChain(byte[] subjectKeyId) {
        if (subjectKeyId == null) {
            return null;
        }
        KeyStoreEntry entry = (KeyStoreEntry) privateKeyBySubjectKeyId.get(
                new String(subjectKeyId, StandardCharsets.ISO_8859_1));
        if (entry == null) {
            return null;
        }
        return entry.getCertChain();
    }

    /**
     * Returns the certificate associated with the specified alias.
     * @param alias String
     * @return Certificate
     */
    public Certificate getCertificate(String alias) {
        KeyStoreEntry entry = (KeyStoreEntry) certificateByAlias.get(
                alias);
        if (entry == null) {
            return null;
        }
        return entry.getCertificate();
    }
    /**
     * Returns the certificate specified by IssuerAndSerialNumber.
     * @param iss IssuerAndSerialNumber
     * @return Certificate
     */
    public Certificate getCertificate(IssuerAndSerialNumber iss) {
        if (iss == null)
            return null;
        KeyStoreEntry entry = (KeyStoreEntry) certificateByIssuer.get(
                iss);
        if (entry == null) {
            return null;
        }
        return entry.getCertificate();
    }
    /**
     * Returns the certificate specified by Subject Key Identifier.
     * @param subjectKeyId subject key identifier
     * @return Certificate
     */
    public Certificate getCertificate(byte[] subjectKeyId) {
        if (subjectKeyId == null) {
            return null;
        }
        KeyStoreEntry entry = (KeyStoreEntry) certificateBySubjectKeyId.get(
                new String(subjectKeyId, StandardCharsets.ISO_8859_1));
        if (entry == null) {
            return null;
        }
        return entry.getCertificate();
    }
    /**
     * Returns the requested secret key stored under alias.
     * Null will be returned, if there's no such key.
     * @param alias alias name
     * @param passwd password
     */
    public SecretKey getSecretKey(String alias, char[] passwd)
            throws EnhancedKeyStoreException {
        KeyStoreEntry entry = (KeyStoreEntry) secretKeyByAlias.get(
                alias);
        if (entry == null) {
            return null;
        }
        return entry.getSecretKey(passwd);
    }
    /**
     * Returns the requested secret key stored under
     * secret key identifier.
     * Null will be returned, if there's no such key.
     * @param secretKeyId secret key id
     * @param passwd password
     */
    public SecretKey getSecretKey(byte[] secretKeyId, char[] passwd)
            throws EnhancedKeyStoreException {
        if (secretKeyId == null) {
            return null;
        }
        KeyStoreEntry entry = (KeyStoreEntry) secretKeyById.get(
                new String(secretKeyId, StandardCharsets.ISO_8859_1));
        if (entry == null) {
            return null;
        }
        return entry.getSecretKey(passwd);
    }

    /* Remove keystore entries */

    private boolean removePrivateKeyEntry(KeyStoreEntry entry) {
        if (entry == null) {
            return false;
        }
        String alias = entry.getAlias();
        Certificate[] certChain = entry.getCertChain();
        // The id keys of a private key entry are derived from its first certificate, so without
        // one the entry is left in place and false is returned.
        if (certChain == null) {
            return false;
        }
        Certificate cert = certChain[0];
        if (cert == null) {
            return false;
        }
        // Keys are recomputed from the certificate the same way add derived them, so they hit the
        // same map slots.
        byte[] keyId = getSubjectKeyIdentifier(cert);
        if (keyId != null) {
            privateKeyBySubjectKeyId.remove(new String(keyId, StandardCharsets.ISO_8859_1));
        }
        IssuerAndSerialNumber iss = getIssuerAndSerialNumber(cert);
        privateKeyByIssuer.remove(iss);
        privateKeyByAlias.remove(alias);
        entries.removeElement(entry);
        return true;
    }

    private boolean removeCertificateEntry(KeyStoreEntry entry) {
        if (entry == null) {
            return false;
        }
        String alias = entry.getAlias();
        Certificate cert = entry.getCertificate();
        // Same recomputation as for private keys, from the single stored certificate.
        byte[] keyId = getSubjectKeyIdentifier(cert);
        if (keyId != null) {
            certificateBySubjectKeyId.remove(new String(keyId, StandardCharsets.ISO_8859_1));
        }
        IssuerAndSerialNumber iss = getIssuerAndSerialNumber(cert);
        certificateByIssuer.remove(iss);
        certificateByAlias.remove(alias);
        entries.removeElement(entry);
        return true;
    }

    /**
     * Removes the private key specified by IssuerAndSerialNumber.
     * Also associated certificates will be removed.
     * @param iss IssuerAndSerialNumber
     * @return true if success, false if there's no such key
     */
    public boolean removePrivateKey(IssuerAndSerialNumber iss) {
        KeyStoreEntry entry = (KeyStoreEntry) privateKeyByIssuer.get(
                iss);
        return removePrivateKeyEntry(entry);
    }

    /**
     * Removes the private key specified by Subject key identifier.
     * Also associated certificates will be removed.
     * @param subjectKeyId subject key identifier
     * @return true if success, false if there's no such key
     */
    public boolean removePrivateKey(byte[] subjectKeyId) {
        // subjectKeyId must not be null, since new String(null) throws NullPointerException.
        KeyStoreEntry entry = (KeyStoreEntry) privateKeyBySubjectKeyId.get(
                new String(subjectKeyId, StandardCharsets.ISO_8859_1));
        return removePrivateKeyEntry(entry);
    }
    /**
     * Removes the certificate specified by IssuerAndSerialNumber.
     * @param iss IssuerAndSerialNumber
     * @return true if success, false if there's no such cert
     */
    public boolean removeCertificate(IssuerAndSerialNumber iss) {
        KeyStoreEntry entry = (KeyStoreEntry) certificateByIssuer.get(
                iss);
        return removeCertificateEntry(entry);
    }
    /**
     * Removes the certificate specified by subject key identifier.
     * @param subjectKeyId subject key identifier
     * @return true if success, false if there's no such cert
     */
    public boolean removeCertificate(byte[] subjectKeyId) {
        KeyStoreEntry entry = (KeyStoreEntry) certificateBySubjectKeyId.
                get(new String(subjectKeyId, StandardCharsets.ISO_8859_1));
        return removeCertificateEntry(entry);
    }
    private boolean removeSecretKeyEntry(KeyStoreEntry entry) {
        if (entry == null) {
            return false;
        }
        String alias = entry.getAlias();
        // A secret key's id comes from the entry itself, not from a certificate.
        byte[] keyId = entry.getSecretKeyId();
        if (keyId != null) {
            secretKeyById.remove(new String(keyId, StandardCharsets.ISO_8859_1));
        }
        secretKeyByAlias.remove(alias);
        entries.removeElement(entry);
        return true;
    }
    public boolean removeSecretKey(byte[] secretKeyId) {
        KeyStoreEntry entry = (KeyStoreEntry) secretKeyById.get(
                new String(secretKeyId, StandardCharsets.ISO_8859_1));
        return removeSecretKeyEntry(entry);
    }

    /**
     * Removes the entry under the specified alias.
     * It is equivalent to removePrivateKey(), removeCertifiate()
     * removeSecretKey() according to its type.
     *
     * @param alias alias name
     * @return true if success, false if there's no such key
     */
    public boolean remove(String alias) {
        KeyStoreEntry entry = getKeyStoreEntry(alias);
        if (entry == null) {
            return false;
        }
        // getAliasType applies the same precedence as getKeyStoreEntry, so the entry found above
        // is the one removed.
        switch (getAliasType(alias)) {
        case LordaraKeyStore.PUBLIC_KEY_ENTRY:
            removePrivateKeyEntry(entry);
            break;
        case LordaraKeyStore.TRUSTED_CERT:
            removeCertificateEntry(entry);
            break;
        case LordaraKeyStore.SECRET_KEY_ENTRY:
            removeSecretKeyEntry(entry);
            break;
        default:
            return false;
        }
        return true;
    }

    public Extensions getKeyStoreEntryExts(String alias) {
        KeyStoreEntry entry = getKeyStoreEntry(alias);
        if (entry==null)
            return null;
        return entry.getExtensions();
    }
    public Extensions getPrivateKeyExts(IssuerAndSerialNumber iss) {
        KeyStoreEntry entry = (KeyStoreEntry) privateKeyByIssuer.get(iss);
        if (entry == null) {
            return null;
        }
        return entry.getExtensions();
    }
    public Extensions getPrivateKeyExts(byte[] subjectKeyId) {
        KeyStoreEntry entry = (KeyStoreEntry) privateKeyBySubjectKeyId.get(
                new String(subjectKeyId, StandardCharsets.ISO_8859_1));
        if (entry == null) {
            return null;
        }
        return entry.getExtensions();
    }
    public Extensions getCertificateExts(IssuerAndSerialNumber iss) {
        KeyStoreEntry entry = (KeyStoreEntry) certificateByIssuer.get(iss);
        if (entry == null) {
            return null;
        }
        return entry.getExtensions();
    }
    public Extensions getCertificateExts(byte[] subjectKeyId) {
        KeyStoreEntry entry = (KeyStoreEntry) certificateBySubjectKeyId.get(
                new String(subjectKeyId, StandardCharsets.ISO_8859_1));
        if (entry == null) {
            return null;
        }
        return entry.getExtensions();
    }
    public Extensions getSecretKeyExts(byte[] secretKeyId) {
        KeyStoreEntry entry = (KeyStoreEntry) secretKeyById.get(
                new String(secretKeyId, StandardCharsets.ISO_8859_1));
        if (entry == null) {
            return null;
        }
        return entry.getExtensions();
    }

    /* Adds a decoded entry and indexes it according to its type. */
    private void indexEntry(KeyStoreEntry entry) {
        entries.addElement(entry);
        // Type codes 0, 1 and 2 are the same codes getAliasType returns.
        switch (entry.getType()) {
        case LordaraKeyStore.PUBLIC_KEY_ENTRY:
            Certificate[] certChain = entry.getCertChain();
            if (certChain == null)
                break;
            Certificate cert = certChain[0];
            if (cert != null) {
                privateKeyByAlias.put(entry.getAlias(), entry);
                privateKeyBySubjectKeyId.put(
                        new String(getSubjectKeyIdentifier(cert), StandardCharsets.ISO_8859_1), entry);
                privateKeyByIssuer.put(getIssuerAndSerialNumber(cert),
                        entry);
            }
            break;
        case LordaraKeyStore.TRUSTED_CERT:
            cert = entry.getCertificate();
            if (cert != null) {
                certificateByAlias.put(entry.getAlias(), entry);
                certificateBySubjectKeyId.put(
                        new String(getSubjectKeyIdentifier(cert), StandardCharsets.ISO_8859_1), entry);
                certificateByIssuer.put(getIssuerAndSerialNumber(cert),
                        entry);
            }
            break;
        case LordaraKeyStore.SECRET_KEY_ENTRY:
            secretKeyByAlias.put(entry.getAlias(), entry);
            secretKeyById.put(new String(entry.getSecretKeyId(), StandardCharsets.ISO_8859_1),
                    entry);
            break;
        }
    }
    //
    // Methods to add keystore entry.
    //

    /**
     * Stores a private key and associated certificate chain.
     * @param key private key
     * @param certChain certificate chain
     * @param alg algorithm
     * @param passwd password
     * @param alias alias name
     * @param extensions extensions
     * @throws EnhancedKeyStoreException
     * @return true if success, false otherwise
     */
    public boolean add(PrivateKey key, Certificate[] certChain,
    AlgorithmID alg, char[] passwd, String alias,
    Extensions extensions)
            throws EnhancedKeyStoreException {
        // An alias is unique across all three kinds, which is what lets getAliasType and
        // getKeyStoreEntry return a single answer. All checks run before any insertion, so a
        // rejected add leaves the store unchanged.
        if (getKeyStoreEntry(alias) != null)
            return false;
        certChain = PublicKeyEntry.sortCertificate(certChain);
        // Duplicate identifiers are checked only against private key entries; a certificate entry
        // holding the same certificate does not block this add.
        if (getCertChain(getSubjectKeyIdentifier(certChain[0])) != null)
            return false;
        if (getCertChain(getIssuerAndSerialNumber(certChain[0])) != null)
            return false;

        // certChain must be non-empty and certChain[0] an X.509 certificate, since both derived
        // keys go into Hashtables, which take no null keys.
        final KeyStoreEntry entry = new KeyStoreEntry(key, certChain, alg, passwd, alias, extensions);
        entries.addElement(entry);
        privateKeyByAlias.put(alias, entry);
        privateKeyBySubjectKeyId.put(new String(getSubjectKeyIdentifier(certChain[0]),
                StandardCharsets.ISO_8859_1), entry);
        privateKeyByIssuer.put(getIssuerAndSerialNumber(certChain[0]), entry);
        
        return true;
    }
    /**
     * Stores a private key and associated certificate chain.
     * @param epki encrypted private key
     * @param certChain certificate chain
     * @param alias alias name
     * @param extensions extensions
     * @return true if success, false otherwise
     */
    public boolean add(EncryptedPrivateKeyInfo epki, Certificate[] certChain,
    String alias, Extensions extensions) {
        if (getKeyStoreEntry(alias) != null) {
            return false;
        }
        certChain = PublicKeyEntry.sortCertificate(certChain);
        if (getCertChain(getSubjectKeyIdentifier(certChain[0])) != null) {
            return false;
        }
        if (getCertChain(getIssuerAndSerialNumber(certChain[0])) != null) {
            return false;
        }
        KeyStoreEntry entry = new KeyStoreEntry(epki, certChain, alias,
                extensions);
        entries.addElement(entry);
        privateKeyByAlias.put(alias, entry);
        privateKeyBySubjectKeyId.put(new String(getSubjectKeyIdentifier(certChain[0]),
                StandardCharsets.ISO_8859_1), entry);
        privateKeyByIssuer.put(getIssuerAndSerialNumber(certChain[0]), entry);
        return true;
    }
    /**
     * Stores a certificate.
     * @param cert certificate
     * @param alias alias name
     * @param extensions extensions
     * @return true if success, false otherwise
     */
    public boolean add(Certificate cert, String alias, Extensions extensions) {
        if (getKeyStoreEntry(alias) != null) {
            return false;
        }
        // Checked only against certificate entries, so the same certificate may also appear inside
        // a private key chain.
        if (certificateBySubjectKeyId.get(new String(getSubjectKeyIdentifier(
                cert), StandardCharsets.ISO_8859_1)) != null) {
            return false;
        }
        if (certificateByIssuer.get(getIssuerAndSerialNumber(cert)) != null) {
            return false;
        }
        KeyStoreEntry entry = new KeyStoreEntry(cert, alias,
                extensions);
        entries.addElement(entry);
        certificateByAlias.put(alias, entry);
        certificateBySubjectKeyId.put(new String(getSubjectKeyIdentifier(cert),
                StandardCharsets.ISO_8859_1), entry);
        certificateByIssuer.put(getIssuerAndSerialNumber(cert), entry);
        return true;
    }
    /**
     * Stores a secret key.
     * @param secretKey secret key
     * @param secretKeyId secret key identifier
     * @param alg algorithm
     * @param passwd password
     * @param alias alias name
     * @param extensions extensions
     * @throws EnhancedKeyStoreException
     * @return true if success, false otherwise
     */
    public boolean add(SecretKey secretKey, byte[] secretKeyId,
    AlgorithmID alg, char[] passwd, String alias,
    Extensions extensions)
            throws EnhancedKeyStoreException {
        if (getKeyStoreEntry(alias) != null) {
            return false;
        }
        // Apart from the alias, only the secret key id is checked for duplicates; secretKeyId must
        // not be null.
        if (secretKeyById.get(new String(secretKeyId, StandardCharsets.ISO_8859_1)) != null) {
            return false;
        }
        KeyStoreEntry entry = new KeyStoreEntry(secretKey, secretKeyId,
                alg, passwd, alias,
                extensions);
        entries.addElement(entry);
        secretKeyByAlias.put(alias, entry);
        secretKeyById.put(new String(secretKeyId, StandardCharsets.ISO_8859_1), entry);
        return true;
    }
    /**
     * Stores a secret key.
     * @param enckey encrypted secret key
     * @param secretKeyId secret key identifier
     * @param alg algorithm
     * @param alias alias name
     * @param extensions extensions
     * @return true if success, false otherwise
     */
    public boolean add(byte[] enckey, byte[] secretKeyId, AlgorithmID alg,
    String alias, Extensions extensions) {
        if (getKeyStoreEntry(alias) != null) {
            return false;
        }
        if (secretKeyById.get(new String(secretKeyId, StandardCharsets.ISO_8859_1)) != null) {
            return false;
        }
        KeyStoreEntry entry = new KeyStoreEntry(enckey, secretKeyId,
                alg, alias, extensions);
        entries.addElement(entry);
        secretKeyByAlias.put(alias, entry);
        secretKeyById.put(new String(secretKeyId, StandardCharsets.ISO_8859_1), entry);
        return true;
    }

    //
    // ASN.1 stuff
    //
    public void encode(ASN1Encoder enc)
            throws ASN1Exception {
        int sequence = enc.encodeSequence();
        // version
        enc.encodeInteger(version);
        // owner
        if (owner != null) {
            // These tag numbers must match the ones decode expects, or a written store cannot be
            // read back.
            int taggedOwner = enc.encodeExplicit(ASN1Tag.makeExplicitTag(0));
            owner.encode(enc);
            enc.endOf(taggedOwner);
        }
        // creator
        if (creator != null) {
            int taggedCreator = enc.encodeExplicit(ASN1Tag.makeExplicitTag(1));
            creator.encode(enc);
            enc.endOf(taggedCreator);
        }
        // entries
        {
            int entriesSeq = enc.encodeSequenceOf();
            // Entries are written in vector order, which is insertion order, since removal keeps
            // the relative order of the rest.
            for (int i = 0; i < entries.size(); i++) {
                ( (KeyStoreEntry) entries.elementAt(i)).encode(enc);
            }
            enc.endOf(entriesSeq);
        }
        // extensions
        if (extensions != null) {
            int taggedExtensions = enc.encodeExplicit(ASN1Tag.makeExplicitTag(2));
            extensions.encode(enc);
            enc.endOf(taggedExtensions);
        }
        enc.endOf(sequence);
    }
    public void decode(ASN1Decoder dec)
            throws ASN1Exception {
        int sequence = dec.decodeSequence();
        // version
        if (dec.nextIsDefault(2)) {
            version = 0;
        }
        else {
            version = dec.decodeIntegerAsInt();
        }
        // owner
        if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(0))) {
            owner = null;
        }
        else {
            int explicitOwner = dec.decodeExplicit(ASN1Tag.makeExplicitTag(0));
            owner = new Name();
            owner.decode(dec);
            dec.endOf(explicitOwner);
        }
        // creator
        if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(1))) {
            creator = null;
        }
        else {
            int explicitCreator = dec.decodeExplicit(ASN1Tag.makeExplicitTag(1));
            creator = new Name();
            creator.decode(dec);
            dec.endOf(explicitCreator);
        }
        // entries
        int entriesSeq = dec.decodeSequenceOf();
        while (!dec.endOf(entriesSeq)) {
            KeyStoreEntry entry = new KeyStoreEntry();
            entry.decode(dec);
            indexEntry(entry);
        }
        // extensions
        if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(2))) {
            extensions = null;
        }
        else {
            int explicitExtensions =
                    dec.decodeExplicit(ASN1Tag.makeExplicitTag(2));
            extensions = new Extensions();
            extensions.decode(dec);
            dec.endOf(explicitExtensions);
        }
        dec.endOf(sequence);
    }
    /**
     * Returns the subject key identifier extension of the certificate,
     * or the SHA1 digest of the encoded certificate if it has none.
     */
    public static byte[] getSubjectKeyIdentifier(Certificate cert) {
        // A non-X.509 certificate has no identifier here; callers that use the result as a map key
        // need a non-null value.
        if (!(cert instanceof X509Certificate)) {
            return null;
        }
        byte[] extByte =
                ((X509Certificate)cert).getExtensionValue(
                        "2.5.29.14");
        // Without the extension, the SHA-1 digest of the whole encoded certificate serves as the
        // id: always 20 bytes, and two certificates for the same key get different ids.
        if (extByte == null) {
            try {
                byte[] certData = cert.getEncoded();
                MessageDigest md = MessageDigest.getInstance("SHA1");
                return md.digest(certData);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        else {
            try {
                return new SubjectKeyIdentifier(extByte).getKID();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }
    public static IssuerAndSerialNumber getIssuerAndSerialNumber(
            Certificate cert) {
        if (!(cert instanceof X509Certificate)) {
            return null;
        }
        X509Certificate x509cert = (X509Certificate) cert;
        try {
            IssuerAndSerialNumber iss = new IssuerAndSerialNumber();
            // The issuer is the string form of getIssuerDN, so two certificates share a key only
            // when their issuer names print identically and their serial numbers are equal.
            iss.set(x509cert.getIssuerDN().toString(),
                    x509cert.getSerialNumber());
            return iss;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The whole store as DER, via encode.
     */
    public byte[] getEncoded()
            throws ASN1Exception {
        DEREncoder enc = new DEREncoder();
        encode(enc);
        return enc.toByteArray();
    }
}
