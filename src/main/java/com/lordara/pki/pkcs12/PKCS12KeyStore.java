/*
 * Holds key and certificate entries in memory by alias and converts them to and from a PKCS12
 * object in one pass. The set methods fill the entries table. engineStore writes each key with its
 * first certificate and each certificate entry, then adds the remaining chain certificates that
 * are not already written. engineLoad clears the table and rebuilds it from a loaded PKCS12,
 * rebuilding each key's chain by matching issuer names to subject names among the file's
 * certificates. Per-key passwords are ignored; only the store password reaches PKCS12.
 */
package com.lordara.pki.pkcs12;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The "PKCS12" KeyStore of LordaraPKCS12Provider: a KeyStoreSpi over PKCS12 (PFX) files.
 * The file password protects the whole store; key passwords are not used.
 */
public class PKCS12KeyStore extends KeyStoreSpi {
    /**
     * Maps each alias String to a KeyEntry or CertificateEntry; Hashtable rejects null keys, so a
     * null alias throws NullPointerException.
     */
    private Hashtable entries = new Hashtable();

    /** A private key with its certificate chain. */
    private static class KeyEntry extends KeyStoreEntry {
        private PrivateKey key;
        private Certificate[] chain;

        KeyEntry(PrivateKey key, Certificate[] chain, Date d) {
            this.key = key;
            // The array is cloned, so the caller cannot later reorder or replace the stored chain;
            // the certificate objects themselves are shared.
            this.chain = chain.clone();
            date = d;
        }

        public Date getCreationDate() {
            return date;
        }
    }

    public PKCS12KeyStore() {
    }

    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        // The password is not checked: a certificate entry or an unknown alias gives null, and
        // UnrecoverableKeyException is never thrown here.
        Object entry = entries.get(alias);
        return entry instanceof KeyEntry ? ((KeyEntry) entry).key : null;
    }

    public Certificate[] engineGetCertificateChain(String alias) {
        Object entry = entries.get(alias);
        // A clone is returned, so callers cannot alter the stored chain through the result.
        return entry instanceof KeyEntry ? ((KeyEntry) entry).chain.clone() : null;
    }

    public Certificate engineGetCertificate(String alias) {
        Object entry = entries.get(alias);
        if (entry instanceof KeyEntry)
            return ((KeyEntry) entry).chain[0];
        return entry instanceof CertificateEntry ? ((CertificateEntry) entry).getCertificate() : null;
    }

    public Date engineGetCreationDate(String alias) {
        KeyStoreEntry entry = (KeyStoreEntry) entries.get(alias);
        // An unknown alias gives null.
        return entry == null ? null : entry.getCreationDate();
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
        // Secret keys and empty or null chains are refused, which keeps chain[0] valid for every
        // key entry.
        if (!(key instanceof PrivateKey) || chain == null || chain.length == 0)
            throw new KeyStoreException("PKCS12: only a private key with its certificate can be stored");
        // Replaces whatever was stored under the alias, including a certificate entry, and stamps
        // the current time.
        entries.put(alias, new KeyEntry((PrivateKey) key, chain, new Date()));
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("PKCS12: protected keys are not supported");
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        // A certificate cannot overwrite a key entry, though a key entry may overwrite a
        // certificate entry.
        if (entries.get(alias) instanceof KeyEntry)
            throw new KeyStoreException("PKCS12: " + alias + " is a key entry");
        entries.put(alias, new CertificateEntry(cert, new Date()));
    }

    public void engineDeleteEntry(String alias) {
        entries.remove(alias);
    }

    public Enumeration engineAliases() {
        // Hashtable enumeration order, not insertion order, which is also the order engineStore
        // writes entries in.
        return entries.keys();
    }

    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias);
    }

    public int engineSize() {
        return entries.size();
    }

    public boolean engineIsKeyEntry(String alias) {
        return entries.get(alias) instanceof KeyEntry;
    }

    public boolean engineIsCertificateEntry(String alias) {
        return entries.get(alias) instanceof CertificateEntry;
    }

    public String engineGetCertificateAlias(Certificate cert) {
        Enumeration aliases = entries.keys();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            // Returns the first alias in enumeration order whose certificate matches; for a key
            // entry only chain[0] is compared.
            if (cert.equals(engineGetCertificate(alias)))
                return alias;
        }
        return null;
    }

    /**
     * Writes all entries as one PKCS12 file protected by the password; the rest of each key's
     * chain goes in as certificates, those already in the file excepted.
     */
    public void engineStore(OutputStream out, char[] password) throws IOException {
        PKCS12 pkcs12 = new PKCS12();
        // Certificates already placed in the file, compared with equals, so that chain
        // certificates are not added twice.
        Vector written = new Vector();
        Enumeration aliases = entries.keys();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            Object entry = entries.get(alias);
            if (entry instanceof KeyEntry) {
                KeyEntry keyEntry = (KeyEntry) entry;
                pkcs12.addKeyPair(alias, keyEntry.key, keyEntry.chain[0]);
                written.add(keyEntry.chain[0]);
            } else {
                pkcs12.addCertificate(((CertificateEntry) entry).getCertificate());
                written.add(((CertificateEntry) entry).getCertificate());
            }
        }
        // A second pass runs after every entry is written, so a chain certificate that also exists
        // as a certificate entry is skipped whatever the alias order. Example: key A with chain
        // [A, CA] plus a certificate entry CA writes CA once.
        Enumeration all = entries.elements();
        while (all.hasMoreElements()) {
            Object entry = all.nextElement();
            if (!(entry instanceof KeyEntry))
                continue;
            Certificate[] chain = ((KeyEntry) entry).chain;
            for (int i = 1; i < chain.length; i++) {
                if (!written.contains(chain[i])) {
                    pkcs12.addCertificate(chain[i]);
                    written.add(chain[i]);
                }
            }
        }
        pkcs12.store(password, out);
    }

    /**
     * Reads a PKCS12 file; a null stream gives an empty store. A failed MAC check
     * (wrong password) throws IOException caused by UnrecoverableKeyException.
     */
    public void engineLoad(InputStream in, char[] password) throws IOException {
        // Cleared before the null check, so loading a null stream empties the store.
        entries.clear();
        if (in == null)
            return;
        PKCS12 pkcs12 = new PKCS12();
        if (!pkcs12.load(password, in))
            throw new IOException("PKCS12: MAC check failed", new UnrecoverableKeyException("wrong password"));
        Date now = new Date();
        // All certificates are gathered first, so chain() can search every certificate in the
        // file.
        Vector certificates = new Vector();
        Enumeration aliases = pkcs12.aliases();
        while (aliases.hasMoreElements())
            certificates.add(pkcs12.getCertificate((String) aliases.nextElement()));
        aliases = pkcs12.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            PrivateKey key = pkcs12.getPrivateKey(alias);
            // An alias with a private key becomes a KeyEntry; any other alias becomes a
            // certificate entry. All entries share one load time.
            if (key != null)
                entries.put(alias, new KeyEntry(key, chain(pkcs12.getCertificate(alias), certificates), now));
            else
                entries.put(alias, new CertificateEntry(pkcs12.getCertificate(alias), now));
        }
    }

    /** The certificate followed by its issuers found among the certificates, up to a self-issued one. */
    private static Certificate[] chain(Certificate cert, Vector certificates) {
        Vector chain = new Vector();
        X509Certificate last = (X509Certificate) cert;
        chain.add(last);
        // The size bound stops loops between certificates that name each other as issuer. With n
        // certificates the chain holds at most n + 1 entries.
        while (!last.getIssuerX500Principal().equals(last.getSubjectX500Principal())
            && chain.size() <= certificates.size()) {
            X509Certificate issuer = null;
            // Matching is by name only and takes the first subject found; signatures are not
            // checked.
            for (int i = 0; i < certificates.size() && issuer == null; i++) {
                X509Certificate c = (X509Certificate) certificates.get(i);
                if (c.getSubjectX500Principal().equals(last.getIssuerX500Principal()))
                    issuer = c;
            }
            // The chain ends early when an issuer is not in the file.
            if (issuer == null)
                break;
            chain.add(issuer);
            last = issuer;
        }
        return (Certificate[]) chain.toArray(new Certificate[chain.size()]);
    }
}
