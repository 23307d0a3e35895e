/*
 * Runs the software token end to end over a throwaway PKCS#12 key store. openToken runs once and
 * does the setup: it makes an RSA key pair and a self-signed certificate, stores them under the
 * alias "signer", writes an XML configuration that points at the store, then initializes the
 * device and the token. Every test shares the static device and token and opens its own sessions.
 * A login made in one session also holds for the token's other sessions, as signsAndVerifies
 * shows. badConfigurationOrPinFails opens a second device over the same key store file.
 */
package com.lordara.pkcs.pkcs11;

import static org.junit.Assert.*;

import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.pkcs.pkcs11.objects.PKCS11Object;
import com.lordara.pkcs.pkcs11.objects.RSAPrivateKey;
import com.lordara.pkcs.pkcs11.objects.RSAPublicKey;
import com.lordara.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import com.lordara.provider.crypto.LordaraProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The software token (Device.getInstance on an .xml configuration) over a PKCS#12 key store that
 * holds one RSA key with its self-signed certificate.
 */
public class SoftTokenTest {

    /**
     * The same four characters protect both the PKCS#12 store and its key entry in openToken, so
     * initToken with these bytes can open the store.
     */
    static final byte[] PIN = "1234".getBytes();
    /**
     * The key pair and certificate are kept so tests can compare the objects the token hands back
     * with these originals.
     */
    static KeyPair pair;
    static X509Certificate cert;
    /**
     * Opened once in openToken and shared by all tests, so a test that changes the token's state
     * can affect the ones after it.
     */
    static Device device;
    static Token token;
    /**
     * Kept so badConfigurationOrPinFails can build a second configuration over the same store and
     * compare its file size.
     */
    static String p12Path;
    static File xml;

    @BeforeClass
    public static void openToken() throws Exception {
        Security.addProvider(new LordaraProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // 1024 bits lies inside the 512 to 4096 range the token reports for SHA256_RSA_PKCS, so
        // the key is usable for signing.
        kpg.initialize(1024);
        pair = kpg.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        X500Principal dn = new X500Principal("CN=Token Test");
        gen.setSerialNumber(BigInteger.valueOf(7));
        gen.setIssuerDN(dn);
        gen.setSubjectDN(dn);
        // The certificate is valid from 60000 ms (one minute) ago to 86400000 ms (24 hours) ahead,
        // so a small clock difference cannot make it not yet valid.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(pair.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        cert = gen.generate(pair.getPrivate());

        File dir = Files.createTempDirectory("softtoken").toFile();
        File p12 = new File(dir, "token.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store; a KeyStore refuses setKeyEntry until it has
        // been loaded.
        ks.load(null, null);
        // The alias becomes the label that findsReadsCreatesAndConvertsObjects reads back from the
        // certificate object.
        ks.setKeyEntry("signer", pair.getPrivate(), "1234".toCharArray(), new Certificate[] { cert });
        try (FileOutputStream out = new FileOutputStream(p12)) {
            ks.store(out, "1234".toCharArray());
        }
        p12Path = p12.getPath();
        xml = config(p12Path);
        device = Device.getInstance(xml.getPath());
        device.initialize(false);
        // The configuration names one slot, so the first slot with a token present is that slot;
        // initToken with PIN is what opens the key store behind the token.
        token = device.getSlotList(true)[0].getToken();
        token.initToken(PIN, "test");
    }

    /** Writes a configuration of one token in slot 3 over the key store at p12 (all providers BC). */
    static File config(String p12) throws Exception {
        // The file is created next to the key store, so both share the one temporary folder.
        File xml = File.createTempFile("token", ".xml", new File(p12).getParentFile());
        String bc = "provider=\"org.bouncycastle.jce.provider.BouncyCastleProvider\"";
        try (FileWriter w = new FileWriter(xml)) {
            // The slot number written here, 3, is the slot ID that
            // describesLibrarySlotTokenAndMechanisms expects, and badConfigurationOrPinFails uses
            // it to look the token up.
            w.write("<jpkcs11-jce><token-manager><token><slot>3</slot>"
                + "<key-store " + bc + " path=\"" + p12 + "\" algorithm=\"PKCS12\"/>"
                + "<signature " + bc + "/><message-digest " + bc + "/><key-pair-generator " + bc + "/>"
                + "<cipher " + bc + "/><key-generator " + bc + "/><secure-random " + bc + "/>"
                + "</token></token-manager><session-manager/></jpkcs11-jce>");
        }
        return xml;
    }

    /** Library, slot, token, mechanism list and mechanism info. */
    @Test
    public void describesLibrarySlotTokenAndMechanisms() throws Exception {
        assertEquals("Sample Vendor", device.getInfo().getManufacturerID());
        Slot[] slots = device.getSlotList(true);
        assertEquals(1, slots.length);
        assertEquals(3, slots[0].getSlotID());
        // A slot from a second getSlotList call must be found in a HashSet built from the first
        // call, so Slot's equals and hashCode must agree across lookups.
        assertTrue(new java.util.HashSet<>(java.util.Arrays.asList(slots)).contains(device.getSlotList(true)[0]));
        assertEquals("SampleJCEWrapperSlot", slots[0].getSlotInfo().getSlotDescription());
        assertEquals("JCE", token.getTokenInfo().getLabel());

        Mechanism sha256 = null;
        // The match uses equals rather than identity, so the mechanism from the list must compare
        // equal to the constant.
        for (Mechanism m : token.getMechanismList())
            if (m.equals(Mechanism.SHA256_RSA_PKCS)) sha256 = m;
        assertNotNull(sha256);
        assertEquals("CKM_SHA256_RSA_PKCS", sha256.getMechanismName());
        MechanismInfo info = token.getMechanismInfo(sha256);
        assertTrue(info.isSignature());
        assertEquals(512, info.getMinKeySize());
        assertEquals(4096, info.getMaxKeySize());
    }

    /** Sessions, session info, login and logout. */
    @Test
    public void opensAndClosesSessions() throws Exception {
        Session s = token.openSession(true, true);
        Session t = token.openSession(true, false);
        assertNotNull(s.getSessionInfo());
        s.login(Session.USER, PIN);
        s.logout();
        s.close();
        // closeAllSessions must also end t, which was never closed by hand, so a later login on t
        // has to throw.
        token.closeAllSessions();
        try {
            t.login(Session.USER, PIN);
            fail("session survived closeAllSessions");
        } catch (PKCS11Exception expected) {
        }
    }

    /** Find objects by template, read attributes, create a certificate, convert. */
    @Test
    public void findsReadsCreatesAndConvertsObjects() throws Exception {
        Session s = token.openSession(true, true);
        // An empty X509PublicKeyCertificate serves as a template that matches every certificate.
        // findObjects(10) asks for up to ten objects, so a length of 1 means the store holds a
        // single certificate.
        s.findObjectsInit(new X509PublicKeyCertificate());
        PKCS11Object[] certs = s.findObjects(10);
        s.findObjectsFinal();
        assertEquals(1, certs.length);
        X509PublicKeyCertificate c = (X509PublicKeyCertificate) certs[0];
        assertEquals("signer", c.getLabel().getStringValue());
        assertEquals(cert, c.getAsX509Certificate());

        s.findObjectsInit(new RSAPrivateKey());
        PKCS11Object[] keys = s.findObjects(10);
        s.findObjectsFinal();
        assertEquals(1, keys.length);
        RSAPrivateKey k = (RSAPrivateKey) keys[0];
        // The key and the certificate share a key ID, which is what ties the certificate to its
        // private key.
        assertArrayEquals(c.getKeyID().getBytes(), k.getKeyID().getBytes());
        assertTrue(k.usageSign().getBooleanValue());
        // Converting the token object back to a JCA key must give a key equal to the one stored in
        // the PKCS#12 file.
        assertEquals(pair.getPrivate(), k.getAsPrivateKey());

        // getInstance converts a JCA key into a token object without a session, and getAsPublicKey
        // must reverse that conversion.
        RSAPublicKey pub = (RSAPublicKey) PKCS11Object.getInstance(pair.getPublic());
        assertEquals(pair.getPublic(), pub.getAsPublicKey());

        // createObject returns a new object for the created certificate, with its own handle.
        PKCS11Object made = s.createObject(PKCS11Object.getInstance(cert));
        assertTrue(made instanceof X509PublicKeyCertificate);
        // The new handle is larger than the stored key's handle, so handles are given out in
        // increasing order.
        assertTrue(made.getObjectHandle() > k.getObjectHandle());
        assertEquals(cert, ((X509PublicKeyCertificate) made).getAsX509Certificate());
        s.close();
    }

    /** Sign with the token's key, verify with its certificate; a changed message fails. */
    @Test
    public void signsAndVerifies() throws Exception {
        Session s = token.openSession(true, false);
        CK_ATTRIBUTE keyClass = new CK_ATTRIBUTE();
        keyClass.type = PKCS11Constants.CKA_CLASS;
        keyClass.value = PKCS11Constants.CKO_PRIVATE_KEY;
        s.findObjectsInit(new CK_ATTRIBUTE[] { keyClass });
        long key = s.rawFindObjects(1)[0];
        // The same CK_ATTRIBUTE is reused: only its value changes, to the certificate class,
        // before the second search.
        keyClass.value = PKCS11Constants.CKO_CERTIFICATE;
        s.findObjectsInit(new CK_ATTRIBUTE[] { keyClass });
        long certHandle = s.rawFindObjects(1)[0];
        s.findObjectsFinal();

        byte[] msg = "message to sign".getBytes();
        try {
            // This session has not logged in yet, so signInit must be refused with the code noted
            // below.
            s.signInit(Mechanism.SHA256_RSA_PKCS, key);
            fail("signed without login");
        } catch (PKCS11Exception e) {
            assertEquals(0x101, e.getErrorCode()); // CKR_USER_NOT_LOGGED_IN
        }
        try {
            s.login(Session.USER, "4321".getBytes());
            fail("wrong PIN accepted");
        } catch (PKCS11Exception e) {
            assertEquals(0xA0, e.getErrorCode()); // CKR_PIN_INCORRECT
        }
        s.login(Session.USER, PIN);
        s.signInit(Mechanism.SHA256_RSA_PKCS, key);
        byte[] sig = s.sign(msg);
        // A plain JCA verifier checks the token's signature against the original certificate.
        java.security.Signature jca = java.security.Signature.getInstance("SHA256withRSA");
        jca.initVerify(cert);
        jca.update(msg);
        assertTrue(jca.verify(sig));

        // Verification here uses the certificate's handle rather than a public key object.
        s.verifyInit(Mechanism.SHA256_RSA_PKCS, certHandle);
        assertTrue(s.verify(msg, sig));
        msg[0] ^= 1;
        // verifyInit is called again because a finished verify ends the operation, as in PKCS#11.
        s.verifyInit(Mechanism.SHA256_RSA_PKCS, certHandle);
        assertFalse(s.verify(msg, sig));
        Session t = token.openSession(true, false);   // the login holds for the token's sessions
        // t never logs in, yet signInit succeeds because s's login covers it; the logout on s then
        // ends that login.
        t.signInit(Mechanism.SHA256_RSA_PKCS, key);
        s.logout();
        t.close();
        s.close();
    }

    /** Seed and generate random bytes. */
    @Test
    public void seedsAndGeneratesRandom() throws Exception {
        Session s = token.openSession(true, false);
        // The seed is mixed in before the two draws.
        s.seedRandom("seed".getBytes());
        byte[] a = new byte[32], b = new byte[32];
        s.generateRandom(a);
        s.generateRandom(b);
        // Two 32-byte draws that came out equal, or all zero, would fail the test; by chance this
        // happens about once in 2^256 runs.
        assertFalse(java.util.Arrays.equals(a, b));
        assertFalse(java.util.Arrays.equals(new byte[32], a));
        s.close();
    }

    /** An attribute the object lacks reads back as absent rather than failing. */
    @Test
    public void missingAttributeReadsAsAbsent() throws Exception {
        Session s = token.openSession(true, false);
        s.findObjectsInit(new X509PublicKeyCertificate());
        // The handle belongs to a certificate, which has no CKA_MODULUS, since that attribute
        // belongs to RSA keys.
        long h = s.rawFindObjects(1)[0];
        s.findObjectsFinal();
        com.lordara.pkcs.pkcs11.objects.ByteArrayAttribute modulus =
            new com.lordara.pkcs.pkcs11.objects.ByteArrayAttribute(PKCS11Constants.CKA_MODULUS);
        // The missing attribute must be reported by isPresent returning false, with no exception
        // thrown.
        s.getAttributeValue(h, modulus);
        assertFalse(modulus.isPresent());
        s.close();
    }

    /** A session lock must be taken before it is released. */
    @Test
    public void sessionUnlockWithoutLockFails() throws Exception {
        Session s = token.openSession(true, false);
        s.lock();
        s.unlock();
        try {
            // A second unlock with no lock held must throw, and the test checks for the error code
            // given.
            s.unlock();
            fail("unlocked twice");
        } catch (PKCS11Exception e) {
            assertEquals(0x1A1, e.getErrorCode());
        }
        s.close();
    }

    /** Secret keys convert by algorithm name, unknown names to a generic secret key. */
    @Test
    public void convertsSecretKeysByAlgorithm() throws Exception {
        // The DES key is 8 zero bytes, the length DES keys take; the HMAC key is 20 bytes.
        javax.crypto.SecretKey des = new javax.crypto.spec.SecretKeySpec(new byte[8], "DES");
        javax.crypto.SecretKey hmac = new javax.crypto.spec.SecretKeySpec(new byte[20], "HmacSHA1");
        PKCS11Object o = PKCS11Object.getInstance(des);
        assertTrue(o instanceof com.lordara.pkcs.pkcs11.objects.DESKey);
        assertEquals(des, ((com.lordara.pkcs.pkcs11.objects.SecretKey) o).getAsSecretKey());
        // HmacSHA1 names no specific key type, so it maps to the generic secret key class.
        assertTrue(PKCS11Object.getInstance(hmac) instanceof com.lordara.pkcs.pkcs11.objects.GenericSecretKey);
        try {
            // Five bytes is not a valid DES key length, so the conversion must throw.
            PKCS11Object.getInstance(new javax.crypto.spec.SecretKeySpec(new byte[5], "DES"));
            fail("5-byte DES key accepted");
        } catch (PKCS11Exception expected) {
        }
    }

    /**
     * A missing configuration fails at initialize, a wrong PIN when the token is opened; that
     * token's finalize then leaves the key store file as it was, and the right PIN still opens it.
     */
    @Test
    public void badConfigurationOrPinFails() throws Exception {
        try {
            // getInstance accepts a path that does not exist; the failure only shows up at
            // initialize.
            Device.getInstance(new File(xml.getParentFile(), "none.xml").getPath()).initialize(false);
            fail("missing configuration accepted");
        } catch (PKCS11Exception expected) {
        }
        // config writes a new XML file, so this second device is separate from the shared one but
        // opens the same key store.
        Device other = Device.getInstance(config(p12Path).getPath());
        other.initialize(false);
        try {
            // A wrong PIN must fail when the token opens the key store.
            other.getSlotList(true)[0].getToken().initToken("4321".getBytes(), "test");
            fail("wrong PIN accepted");
        } catch (PKCS11Exception expected) {
        }
        // The length is taken before finalize runs, so a rewrite of the store would show up as a
        // change in size.
        long size = new File(p12Path).length();
        // The cast reaches the JCE implementation to finalize the slot 3 token whose PIN failed; a
        // PKCS11Exception from it is accepted, since only the file size is checked.
        try {
            ((com.lordara.pkcs.pkcs11.jce.PKCS11JCEImpl) other.getModule()).getTokenManager().getToken(3).finalize();
        } catch (PKCS11Exception expected) {
        }
        // Only the length is compared, so equal sizes are taken as meaning the file was not
        // rewritten.
        assertEquals(size, new File(p12Path).length());
        other.getSlotList(true)[0].getToken().initToken(PIN, "test");   // the right PIN, tried again
    }
}
