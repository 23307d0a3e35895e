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
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The "PKCS12" KeyStore of LordaraPKCS12Provider: a KeyStoreSpi over PKCS12 (PFX) files.
 * The file password protects the whole store; key passwords are not used.
 */
public class PKCS12KeyStore extends KeyStoreSpi {
    private Hashtable entries = new Hashtable();

    /** A private key with its certificate. */
    private static class KeyEntry extends KeyStoreEntry {
        private CertificateAndPrivateKey pair;

        KeyEntry(CertificateAndPrivateKey pair, Date d) {
            this.pair = pair;
            date = d;
        }

        public Date getCreationDate() {
            return date;
        }
    }

    public PKCS12KeyStore() {
    }

    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        Object entry = entries.get(alias);
        return entry instanceof KeyEntry ? ((KeyEntry) entry).pair.getPrivateKey() : null;
    }

    public Certificate[] engineGetCertificateChain(String alias) {
        Object entry = entries.get(alias);
        return entry instanceof KeyEntry ? new Certificate[] { ((KeyEntry) entry).pair.getCertificate() } : null;
    }

    public Certificate engineGetCertificate(String alias) {
        Object entry = entries.get(alias);
        if (entry instanceof KeyEntry)
            return ((KeyEntry) entry).pair.getCertificate();
        return entry instanceof CertificateEntry ? ((CertificateEntry) entry).getCertificate() : null;
    }

    public Date engineGetCreationDate(String alias) {
        KeyStoreEntry entry = (KeyStoreEntry) entries.get(alias);
        return entry == null ? null : entry.getCreationDate();
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
        if (!(key instanceof PrivateKey) || chain == null || chain.length == 0)
            throw new KeyStoreException("PKCS12: only a private key with its certificate can be stored");
        entries.put(alias, new KeyEntry(new CertificateAndPrivateKey(chain[0], (PrivateKey) key), new Date()));
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("PKCS12: protected keys are not supported");
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        if (entries.get(alias) instanceof KeyEntry)
            throw new KeyStoreException("PKCS12: " + alias + " is a key entry");
        entries.put(alias, new CertificateEntry(cert, new Date()));
    }

    public void engineDeleteEntry(String alias) {
        entries.remove(alias);
    }

    public Enumeration engineAliases() {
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
            if (cert.equals(engineGetCertificate(alias)))
                return alias;
        }
        return null;
    }

    /** Writes all entries as one PKCS12 file protected by the password. */
    public void engineStore(OutputStream out, char[] password) throws IOException {
        PKCS12 pkcs12 = new PKCS12();
        Enumeration aliases = entries.keys();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            Object entry = entries.get(alias);
            if (entry instanceof KeyEntry) {
                CertificateAndPrivateKey pair = ((KeyEntry) entry).pair;
                pkcs12.addKeyPair(alias, pair.getPrivateKey(), pair.getCertificate());
            } else {
                pkcs12.addCertificate(((CertificateEntry) entry).getCertificate());
            }
        }
        pkcs12.store(password, out);
    }

    /**
     * Reads a PKCS12 file; a null stream gives an empty store. A failed MAC check
     * (wrong password) throws IOException caused by UnrecoverableKeyException.
     */
    public void engineLoad(InputStream in, char[] password) throws IOException {
        entries.clear();
        if (in == null)
            return;
        PKCS12 pkcs12 = new PKCS12();
        if (!pkcs12.load(password, in))
            throw new IOException("PKCS12: MAC check failed", new UnrecoverableKeyException("wrong password"));
        Date now = new Date();
        Enumeration aliases = pkcs12.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            PrivateKey key = pkcs12.getPrivateKey(alias);
            if (key != null)
                entries.put(alias, new KeyEntry(new CertificateAndPrivateKey(pkcs12.getCertificate(alias), key), now));
            else
                entries.put(alias, new CertificateEntry(pkcs12.getCertificate(alias), now));
        }
    }
}
