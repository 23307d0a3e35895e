/*
 * Tests reading and writing PKCS#12 files through the library's own PKCS12 and PFX classes and
 * through a JCA KeyStore provider. setUp uses the JDK's PKCS#12 key store to read the reference
 * key and certificate from a file openssl made, so each test can compare what the library reads or
 * writes with that pair. Written files are checked by running openssl and keytool, and a CRL bag
 * is compared byte for byte with BouncyCastle's encoding. The JCA test installs its provider and
 * removes it in a finally block.
 */
package com.lordara.pki.pkcs12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.provider.crypto.LordaraProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.CRLBag;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.BeforeClass;
import org.junit.Test;

public class PKCS12Test {
    private static final char[] PASS = "test1234".toCharArray();
    private static PrivateKey key;
    private static Certificate cert;

    @BeforeClass
    public static void setUp() throws Exception {
        // Another test class may have installed the provider already.
        if (Security.getProvider(LordaraProvider.NAME) == null)
            Security.addProvider(new LordaraProvider());
        // The reference key and certificate, read by the JDK from the file openssl made.
        KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
        jdk.load(openssl(), PASS);
        String alias = jdk.aliases().nextElement();
        key = (PrivateKey) jdk.getKey(alias, PASS);
        cert = jdk.getCertificate(alias);
    }

    private static InputStream openssl() {
        // A new stream on each call, because load consumes it.
        return PKCS12Test.class.getResourceAsStream("openssl-legacy.p12");
    }

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // Unlike a plain process run, a nonzero exit fails the test, with the tool's output as the
        // message.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** A file of the key store tests: a leaf certificate and key under a root. */
    private static InputStream keystoreFile(String name) {
        return PKCS12Test.class.getResourceAsStream("/com/lordara/keystore/" + name);
    }

    /**
     * Returns the first alias holding a key entry, or null if there is none; alias names written
     * by the provider are not assumed.
     */
    private static String keyAlias(KeyStore ks) throws Exception {
        for (String a : Collections.list(ks.aliases()))
            if (ks.isKeyEntry(a))
                return a;
        return null;
    }

    private static int count(String s, String what) {
        // The -1 limit keeps trailing empty pieces, so the count of pieces minus one is the count
        // of matches; "aXbX" split on "X" gives "a", "b", "" and so 2. The pattern is a regular
        // expression.
        return s.split(what, -1).length - 1;
    }

    /** The file written is read by openssl and keytool with the same password. */
    @Test
    public void storeIsReadByOpensslAndKeytool() throws Exception {
        PKCS12 p12 = new PKCS12();
        p12.addKeyPair("mykey", key, cert);
        // The certificate goes in twice, once bound to the key and once on its own, which is why
        // openssl must list two certificates.
        p12.addCertificate(cert);
        File f = File.createTempFile("pkcs12", ".p12");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            p12.store(PASS, out);
        }
        // -legacy lets openssl read the 40-bit RC2 and triple-DES PBE algorithms asserted below;
        // -nodes prints the key unencrypted.
        String info = run("openssl", "pkcs12", "-info", "-legacy", "-nodes", "-in", f.getPath(),
            "-passin", "pass:test1234");
        assertEquals(1, count(info, "BEGIN PRIVATE KEY"));
        assertEquals(2, count(info, "BEGIN CERTIFICATE"));
        assertTrue(info, info.contains("PKCS7 Encrypted data: pbeWithSHA1And40BitRC2-CBC"));
        assertTrue(info, info.contains("Shrouded Keybag: pbeWithSHA1And3-KeyTripleDES-CBC"));
        // The English locale keeps keytool's "PrivateKeyEntry" wording for the count.
        String list = run(System.getProperty("java.home") + "/bin/keytool", "-J-Duser.language=en", "-list", "-storetype", "PKCS12",
            "-keystore", f.getPath(), "-storepass", "test1234");
        assertEquals(list, 1, count(list, "PrivateKeyEntry"));
    }

    /**
     * Files made by openssl (friendlyName before localKeyId) and by the library load;
     * the MAC result is returned.
     */
    @Test
    public void loadGivesKeyPairsAndMacResult() throws Exception {
        PKCS12 p12 = new PKCS12();
        // load returns the MAC check result instead of throwing.
        assertTrue(p12.load(PASS, openssl()));
        CertificateAndPrivateKey pair = (CertificateAndPrivateKey) p12.getKeyPairs().nextElement();
        assertArrayEquals(key.getEncoded(), pair.getPrivateKey().getEncoded());
        assertEquals(cert, pair.getCertificate());
        // The openssl file's only certificate is the one bound to the key, so no standalone
        // certificate remains.
        assertFalse(p12.getCertificates().hasMoreElements());

        PKCS12 written = new PKCS12();
        written.addKeyPair("mykey", key, cert);
        written.addCertificate(cert);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        written.store(PASS, out);
        PKCS12 read = new PKCS12();
        assertTrue(read.load(PASS, new ByteArrayInputStream(out.toByteArray())));
        pair = (CertificateAndPrivateKey) read.getKeyPairs().nextElement();
        assertArrayEquals(key.getEncoded(), pair.getPrivateKey().getEncoded());
        assertEquals(cert, pair.getCertificate());
        // Here the separately added certificate comes back as a standalone one.
        assertEquals(cert, read.getCertificates().nextElement());

        // A wrong password makes the MAC fail, and load reports it as false.
        assertFalse(new PKCS12().load("wrong".toCharArray(), openssl()));
        // openssl pkcs12 -export -legacy -macalg sha256
        assertTrue(new PKCS12().load(PASS, PKCS12Test.class.getResourceAsStream("openssl-sha256mac.p12")));
    }

    /** A PFX MACed without parameters takes the defaults and verifies. */
    @Test
    public void macWithDefaults() throws Exception {
        PFX pfx = new PFX();
        // mac is called on an empty PFX with no MAC parameters set, so defaults must be filled in
        // and encoded for verify to succeed.
        pfx.mac(PASS);
        DEREncoder enc = new DEREncoder();
        pfx.encode(enc);
        PFX back = new PFX();
        back.decode(new DERDecoder(enc.toByteArray()));
        assertTrue(back.verify(PASS));
    }

    /** A CRL bag is the standard one: crlId x509CRL, the CRL in an OCTET STRING. */
    @Test
    public void crlBagIsStandard() throws Exception {
        byte[] der = PKCS12Test.class.getResourceAsStream("/com/lordara/x509/crl.der").readAllBytes();
        // BouncyCastle builds the reference: a CRLBag with the x509CRL id and the DER CRL wrapped
        // in an OCTET STRING.
        byte[] bag = new CRLBag(PKCSObjectIdentifiers.x509Crl, new DEROctetString(der)).getEncoded("DER");
        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
        assertArrayEquals(bag, BagFactory.encodeBag(BagFactory.crlBag, crl));
        assertArrayEquals(der, ((X509CRL) BagFactory.decodeBag(BagFactory.crlBag, bag)).getEncoded());
    }

    /** The JCA key store loads, lists, gives key and certificate, and stores. */
    @Test
    public void keyStoreThroughJCA() throws Exception {
        // The provider is removed in the finally block, so other tests do not resolve PKCS12 to
        // it.
        LordaraPKCS12Provider.addAsProvider();
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12", LordaraPKCS12Provider.NAME);
            ks.load(openssl(), PASS);
            List<String> aliases = Collections.list(ks.aliases());
            assertEquals(1, aliases.size());
            String alias = aliases.get(0);
            assertTrue(ks.isKeyEntry(alias));
            assertArrayEquals(key.getEncoded(), ks.getKey(alias, PASS).getEncoded());
            assertEquals(cert, ks.getCertificate(alias));

            // The certificate entry makes the reloaded store hold two aliases.
            ks.setCertificateEntry("ca", cert);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, PASS);
            KeyStore again = KeyStore.getInstance("PKCS12", LordaraPKCS12Provider.NAME);
            again.load(new ByteArrayInputStream(out.toByteArray()), PASS);
            assertEquals(2, again.size());
            String keyAlias = keyAlias(again);
            assertArrayEquals(key.getEncoded(), again.getKey(keyAlias, PASS).getEncoded());
            assertEquals(cert, again.getCertificateChain(keyAlias)[0]);

            try {
                // The JCA contract allows only IOException from load, so a bad password arrives
                // wrapped, with UnrecoverableKeyException as its cause.
                again.load(new ByteArrayInputStream(out.toByteArray()), "wrong".toCharArray());
                fail("wrong password accepted");
            } catch (IOException e) {
                assertTrue(e.getCause() instanceof UnrecoverableKeyException);
            }

            // The rest of a key's chain goes into the file once and comes back behind the key.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate leaf = cf.generateCertificate(keystoreFile("leaf.der"));
            Certificate root = cf.generateCertificate(keystoreFile("root.der"));
            PrivateKey leafKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(keystoreFile("leaf.p8").readAllBytes()));
            KeyStore chained = KeyStore.getInstance("PKCS12", LordaraPKCS12Provider.NAME);
            // A KeyStore must be loaded before use; null input makes it empty.
            chained.load(null, null);
            chained.setKeyEntry("alice", leafKey, PASS, new Certificate[] { leaf, root });
            out = new ByteArrayOutputStream();
            chained.store(out, PASS);
            // Reloading from the stored bytes checks the chain order leaf then root.
            chained.load(new ByteArrayInputStream(out.toByteArray()), PASS);
            assertArrayEquals(new Certificate[] { leaf, root }, chained.getCertificateChain(keyAlias(chained)));
            out = new ByteArrayOutputStream();
            chained.store(out, PASS);
            PKCS12 file = new PKCS12();
            assertTrue(file.load(PASS, new ByteArrayInputStream(out.toByteArray())));
            // After a second store and load, the root is the only standalone certificate and
            // appears once, so reloading does not duplicate chain certificates.
            assertEquals(Collections.singletonList(root), Collections.list(file.getCertificates()));
        } finally {
            Security.removeProvider(LordaraPKCS12Provider.NAME);
        }
    }
}
