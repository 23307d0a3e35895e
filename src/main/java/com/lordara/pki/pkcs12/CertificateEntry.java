/*
 * Keystore entry holding one certificate and a creation date; the no-arg constructor stamps the
 * current time with no certificate, while the other keeps the given Date reference as is.
 */
package com.lordara.pki.pkcs12;

import java.security.cert.Certificate;
import java.util.Date;

public class CertificateEntry extends KeyStoreEntry {
    private Certificate certificate;

    public CertificateEntry(Certificate cert, Date d) {
        certificate = cert;
        date = d;
    }

    public CertificateEntry() {
        certificate = null;
        date = new Date();
    }

    public Date getCreationDate() {
        return date;
    }

    public void setCreationDate(Date d) {
        date = d;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(Certificate cert) {
        certificate = cert;
    }
}
