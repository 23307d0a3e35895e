/*
 * JCA provider that maps the KeyStore type PKCS12 to PKCS12KeyStore. Construction first loads
 * extra OID names from a properties resource next to the class, then registers the keystore;
 * addAsProvider installs an instance ahead of the others.
 */
package com.lordara.pki.pkcs12;

import com.lordara.asn1.OIDDictionary;
import com.lordara.pki.INISAFEPKI;

import java.security.Provider;
import java.security.Security;

/**
 * Java PKI Toolkit PKCS#12 provider. This class is solely for registering
 * the lordara PKCS#12 keystore
 */
public final class LordaraPKCS12Provider extends Provider {
    public static final String NAME = "InitechPKCS12Provider";

    public static void addAsProvider() {
        // Position 1 puts this provider before all others, so KeyStore.getInstance("PKCS12")
        // without a provider name resolves here.
        Security.insertProviderAt(new LordaraPKCS12Provider(), 1);
    }

    public LordaraPKCS12Provider() {
        super(NAME, 2.0, "initial version");
        try {
            // A missing or unreadable dictionary is ignored, so the keystore mapping is still
            // registered.
            OIDDictionary.loadDictionary(LordaraPKCS12Provider.class,
                                         "PKCS12OIDS.properties");
        } catch (Exception ex) {
            // do nothing
        }
        registerAlgorithms();
    }

    private void registerAlgorithms() {
        put("KeyStore.PKCS12",
            "com.lordara.pki.pkcs12.PKCS12KeyStore");
    }

    public static void main(String[] argv) {
        if (INISAFEPKI.getInstance().isPrint)
            System.out.println(
                "LordaraPKCS12Provider in classpath");
    }
}
