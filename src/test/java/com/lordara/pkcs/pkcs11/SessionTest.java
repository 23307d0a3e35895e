/*
 * Exercises Session on a SoftHSM2 token prepared by SoftHsm; each test opens a fresh logged-in
 * user session and closes it afterwards. The tests create, find, change, copy and destroy objects,
 * encrypt and decrypt in one part and in several, and sign, verify, digest, wrap, unwrap and draw
 * random data. Results are cross-checked against the JDK. Objects are given either as typed
 * classes such as DESedeKey or as raw CK_ATTRIBUTE templates built by attr. The last tests cover
 * sensitive or absent attributes and a too-small output buffer.
 */
package com.lordara.pkcs.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.pkcs.pkcs11.objects.ByteArrayAttribute;
import com.lordara.pkcs.pkcs11.objects.DESedeKey;
import com.lordara.pkcs.pkcs11.objects.Data;
import com.lordara.pkcs.pkcs11.objects.PKCS11KeyPair;
import com.lordara.pkcs.pkcs11.objects.PKCS11Object;
import com.lordara.pkcs.pkcs11.objects.RSAPrivateKey;
import com.lordara.pkcs.pkcs11.objects.RSAPublicKey;
import com.lordara.pkcs.pkcs11.objects.SecretKey;
import com.lordara.pkcs.pkcs11.objects.StringAttribute;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Object, cipher, signature, digest, wrap and random jobs on SoftHSM2 through Session. */
public class SessionTest implements PKCS11Constants {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static SoftHsm hsm;
    Session s;

    @BeforeClass
    public static void open() throws Exception {
        // Unlike DeviceTest, no mutex method is passed here.
        hsm = new SoftHsm(tmp.getRoot(), null);
    }

    @AfterClass
    public static void close() throws Exception {
        hsm.close();
    }

    @Before
    public void login() throws Exception {
        // A fresh user session per test keeps one test's searches and crypto operations from
        // carrying into the next.
        s = hsm.userSession();
    }

    @After
    public void logout() throws Exception {
        s.close();
    }

    /**
     * Builds one raw template entry; the values used in these tests are Long, Boolean, String and
     * byte[].
     */
    static CK_ATTRIBUTE attr(long type, Object value) {
        CK_ATTRIBUTE a = new CK_ATTRIBUTE();
        a.type = type;
        a.value = value;
        return a;
    }

    /**
     * 1024-bit modulus with exponent 65537; the private key is marked sensitive, so its private
     * exponent cannot be read out.
     */
    PKCS11KeyPair rsaPair() throws Exception {
        RSAPublicKey pub = new RSAPublicKey();
        pub.setModulusBits(1024);
        pub.setPublicExponent(BigInteger.valueOf(65537));
        RSAPrivateKey priv = new RSAPrivateKey();
        priv.setSensitive(true);
        return s.generateKeyPair(Mechanism.RSA_PKCS_KEY_PAIR_GEN, pub, priv);
    }

    /**
     * The IV goes in as the mechanism parameter, which CBC mechanisms need.
     */
    static Mechanism withIv(long code, byte[] iv) {
        Mechanism m = new Mechanism(code);
        m.setParameter(iv);
        return m;
    }

    @Test
    public void generatesCreatesFindsChangesCopiesAndDestroysObjects() throws Exception {
        DESedeKey tmpl = new DESedeKey();
        tmpl.setLabel("des3");
        // SoftHSM2 cannot read back a date of a private object (CKR_GENERAL_ERROR).
        tmpl.setPrivateObject(false);
        // The epoch start date is read back after generation to show that date attributes survive.
        tmpl.setStartDate(new Date(0));
        SecretKey des3 = s.generateKey(Mechanism.DES3_KEY_GEN, tmpl);
        // The template does not ask for sensitivity, yet the generated value is reported as
        // sensitive.
        assertTrue(((DESedeKey) des3).getValue().isSensitive());
        assertEquals(CKK_DES3, des3.getKeyType().getLongValue());
        assertEquals(new Date(0), des3.getStartDate().getDate());
        // isLocal is true because the key was generated on the token, not imported.
        assertTrue(des3.isLocal().getBooleanValue());

        PKCS11KeyPair pair = rsaPair();
        // The modulus bit length is read back to confirm the requested 1024 bits.
        assertEquals(1024, ((RSAPublicKey) pair.getPublicKey()).getModulus().getBigInteger().bitLength());
        assertTrue(((RSAPrivateKey) pair.getPrivateKey()).getPrivateExponent().isSensitive());

        Data data = new Data();
        data.setLabel("note");
        data.setApplication("lordara");
        data.setValue(new byte[] {1, 2, 3});
        Data made = (Data) s.createObject(data);
        assertEquals("lordara", made.getApplication().getStringValue());
        assertArrayEquals(new byte[] {1, 2, 3}, made.getValue().getBytes());

        StringAttribute label = new StringAttribute(CKA_LABEL);
        label.setStringValue("renamed");
        // Renames the original in place; the copy made next gets its own label, "copy".
        s.setAttributeValue(made.getObjectHandle(), label);
        PKCS11Object copied = s.getPKCS11Object(
            s.copyObject(made.getObjectHandle(), new CK_ATTRIBUTE[] {attr(CKA_LABEL, "copy")}));
        assertArrayEquals(new byte[] {1, 2, 3}, ((Data) copied).getValue().getBytes());

        // The search for "renamed" must find exactly the original, because the copy carries
        // "copy".
        s.findObjectsInit(new CK_ATTRIBUTE[] {attr(CKA_CLASS, CKO_DATA), attr(CKA_LABEL, "renamed")});
        PKCS11Object[] found = s.findObjects(10);
        // findObjectsFinal ends the search; PKCS#11 allows one active search per session, so it
        // must come before the next findObjectsInit.
        s.findObjectsFinal();
        assertEquals(1, found.length);
        assertEquals(made.getObjectHandle(), found[0].getObjectHandle());

        s.destroyObject(made);
        s.destroyObject(copied);
        s.findObjectsInit(new CK_ATTRIBUTE[] {attr(CKA_CLASS, CKO_DATA)});
        // rawFindObjects returns bare handles, and none are left once both data objects are
        // destroyed.
        assertEquals(0, s.rawFindObjects(10).length);
        s.findObjectsFinal();
    }

    @Test
    public void encryptsAndDecryptsSingleAndMultiPart() throws Exception {
        // 40 plaintext bytes are 2 blocks plus 8, so the padding brings the ciphertext to 48
        // bytes.
        byte[] value = new byte[16], iv = new byte[16], plain = new byte[40];
        Arrays.fill(value, (byte) 7);
        Arrays.fill(plain, (byte) 'x');
        // A raw template with a 16-byte value and the key type code as written, allowed to encrypt
        // and decrypt.
        long key = s.createObject(new CK_ATTRIBUTE[] {attr(CKA_CLASS, CKO_SECRET_KEY), attr(CKA_KEY_TYPE, 0x1FL),
            attr(CKA_VALUE, value), attr(CKA_ENCRYPT, true), attr(CKA_DECRYPT, true)});
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(value, "AES"), new IvParameterSpec(iv));
        // The JDK's AES/CBC/PKCS5Padding with the same key and zero IV gives the expected
        // ciphertext.
        byte[] expected = jdk.doFinal(plain);
        Mechanism cbc = withIv(CKM_AES_CBC_PAD, iv);

        s.encryptInit(cbc, key);
        assertArrayEquals(expected, s.encrypt(plain));

        byte[] out = new byte[64];
        s.encryptInit(cbc, key);
        // The output starts at offset 5 to check that offsets are honoured; n adds up each part's
        // length and ends at 48.
        int n = s.encryptUpdate(plain, 0, 20, out, 5);
        n += s.encryptUpdate(plain, 20, 20, out, 5 + n);
        // encryptFinal writes the padded last block.
        n += s.encryptFinal(out, 5 + n);
        assertArrayEquals(expected, Arrays.copyOfRange(out, 5, 5 + n));

        s.decryptInit(cbc, key);
        byte[] dec = new byte[48];
        // The buffer is sized to the ciphertext, 48 bytes; decrypt returns the unpadded length,
        // 40.
        assertEquals(40, s.decrypt(expected, dec, 0));
        assertArrayEquals(plain, Arrays.copyOf(dec, 40));

        s.decryptInit(cbc, key);
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        parts.write(s.decryptUpdate(expected, 0, 30));
        // 30 + 18 consumes all 48 ciphertext bytes, split away from a block boundary.
        parts.write(s.decryptUpdate(expected, 30, 18));
        // decryptFinal returns what remains once the padding is removed.
        parts.write(s.decryptFinal());
        assertArrayEquals(plain, parts.toByteArray());
    }

    @Test
    public void signsVerifiesDigestsWrapsAndMakesRandom() throws Exception {
        PKCS11KeyPair pair = rsaPair();
        byte[] data = "sign me".getBytes();
        s.signInit(Mechanism.SHA1_RSA_PKCS, pair.getPrivateKey());
        byte[] sig = s.sign(data);
        Signature jdk = Signature.getInstance("SHA1withRSA");
        // getAsPublicKey turns the token key into a JCA key, so the JDK can check the token's
        // signature.
        jdk.initVerify(pair.getPublicKey().getAsPublicKey());
        jdk.update(data);
        assertTrue(jdk.verify(sig));

        s.verifyInit(Mechanism.SHA1_RSA_PKCS, pair.getPublicKey());
        s.verifyUpdate(data, 0, 4);
        // 4 + 3 bytes cover all 7 bytes of "sign me" in two updates.
        s.verifyUpdate(data, 4, 3);
        assertTrue(s.verifyFinal(sig));
        // Flipping one bit must make verification fail.
        sig[0] ^= 1;
        // The previous verifyFinal ended the operation, so verify needs a new init.
        s.verifyInit(Mechanism.SHA1_RSA_PKCS, pair.getPublicKey());
        // A bad signature gives false rather than an exception.
        assertFalse(s.verify(data, sig));

        s.digestInit(Mechanism.SHA_1);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), s.digest(data));

        DESedeKey plain = new DESedeKey();
        // The key is non-sensitive and extractable so it can be wrapped and its value compared.
        plain.put(CKA_SENSITIVE, false);
        plain.put(CKA_EXTRACTABLE, true);
        SecretKey des3 = s.generateKey(Mechanism.DES3_KEY_GEN, plain);
        byte[] wrapped = s.wrapKey(Mechanism.RSA_PKCS, des3, pair.getPublicKey());
        DESedeKey tmpl = new DESedeKey();
        tmpl.put(CKA_CLASS, CKO_SECRET_KEY);
        tmpl.put(CKA_SENSITIVE, false);
        tmpl.put(CKA_EXTRACTABLE, true);
        // The unwrap template is also non-sensitive and extractable, so back's value can be read.
        DESedeKey back = (DESedeKey) s.unwrapKey(Mechanism.RSA_PKCS, pair.getPrivateKey(), wrapped, tmpl);
        // Equal values prove the RSA wrap and unwrap round trip.
        assertArrayEquals(((DESedeKey) des3).getValue().getBytes(), back.getValue().getBytes());

        s.seedRandom("seed".getBytes());
        byte[] r1 = new byte[32], r2 = new byte[32];
        s.generateRandom(r1);
        s.generateRandom(r2);
        // Two 32-byte draws are expected to differ.
        assertFalse(Arrays.equals(r1, r2));
    }

    @Test
    public void missingAndSensitiveAttributesAreMarked() throws Exception {
        PKCS11KeyPair pair = rsaPair();
        ByteArrayAttribute exp = new ByteArrayAttribute(CKA_PRIVATE_EXPONENT);
        s.getAttributeValue(pair.getPrivateKey().getObjectHandle(), exp);
        // The private exponent exists but is sensitive, so the attribute is marked present and
        // sensitive, with no bytes.
        assertTrue(exp.isPresent() && exp.isSensitive());
        assertNull(exp.getBytes());
        ByteArrayAttribute none = new ByteArrayAttribute(CKA_PRIME);
        s.getAttributeValue(pair.getPublicKey().getObjectHandle(), none);
        // An attribute the object lacks is marked as not present.
        assertFalse(none.isPresent());
        // Generates a 16-byte generic secret marked sensitive, returned as a bare handle.
        long secret = s.generateKey(Mechanism.GENERIC_SECRET_KEY_GEN,
            new CK_ATTRIBUTE[] {attr(CKA_VALUE_LEN, 16L), attr(CKA_SENSITIVE, true)});
        // A sensitive key has no readable value, so converting it to a JCA SecretKey throws
        // InvalidKeyException.
        try {
            ((SecretKey) s.getPKCS11Object(secret)).getAsSecretKey();
            fail("sensitive key converted");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void tooSmallOutputBufferFails() throws Exception {
        // A 16-byte AES key generated from a raw template.
        long key = s.generateKey(Mechanism.AES_KEY_GEN, new CK_ATTRIBUTE[] {attr(CKA_VALUE_LEN, 16L)});
        s.encryptInit(Mechanism.AES_ECB, key);
        try {
            // ECB gives 32 output bytes for 32 input bytes, more than the 20-byte buffer can hold.
            s.encrypt(new byte[32], new byte[20], 0);
            fail();
        } catch (PKCS11Exception e) {
            assertEquals(0x150, e.getErrorCode()); // CKR_BUFFER_TOO_SMALL
        }
    }
}
