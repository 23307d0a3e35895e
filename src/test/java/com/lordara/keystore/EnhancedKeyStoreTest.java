/*
 * Tests EnhancedKeyStore from LordaraProvider, using openssl-made certificates and key. A store is
 * filled with one private key entry with its chain, one trusted certificate and one secret key,
 * each key protected by the same PBES2 parameters. Entries are looked up by alias and by each
 * index the store keeps: issuer-and-serial, subject key identifier, certificate SHA-1 and secret
 * key id. Other tests store the file with a MAC and load it back, and check that a wrong password
 * or one changed byte is caught. They also check that chain order is handled, that load replaces
 * content, that duplicates are refused, and how getInstance treats an unknown provider or type.
 */
package com.lordara.keystore;

import static org.junit.Assert.*;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.provider.crypto.LordaraProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test data (made once with openssl): root.der (RSA CA, serial 1), leaf.der (RSA, issued by the
 * root, serial 2, with a subject key identifier), leaf.p8 (the leaf's key), noski.der
 * (self-signed, no subject key identifier).
 */
public class EnhancedKeyStoreTest {

	/**
	 * Password for the MAC over the whole stored file, passed to store and load.
	 */
	private static final char[] STORE_PW = "store pw".toCharArray();
	/**
	 * Password for each key's own PBES2 protection, separate from STORE_PW.
	 */
	private static final char[] KEY_PW = "key pw".toCharArray();
	/**
	 * Id under which the secret key is added and looked up.
	 */
	private static final byte[] SECRET_ID = { 1, 2, 3 };

	private static X509Certificate root, leaf, noSki;
	private static PrivateKey leafKey;

	@BeforeClass
	public static void setUp() throws Exception {
		// The provider must be registered before tests ask for the store type or the DESedecbc
		// cipher by provider name.
		Security.addProvider(new LordaraProvider());
		root = cert("root.der");
		leaf = cert("leaf.der");
		noSki = cert("noski.der");
		// leaf.p8 is an unencrypted PKCS#8 key, so the JDK's own RSA key factory can parse it.
		leafKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read("leaf.p8")));
	}

	private static byte[] read(String name) throws Exception {
		try (InputStream in = EnhancedKeyStoreTest.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	private static X509Certificate cert(String name) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(read(name)));
	}

	/** PBES2 with PBKDF2 (salt 0102..08, 1000 iterations) and DES-EDE3-CBC. */
	private static AlgorithmID pbes2() {
		// The hex is the DER PBES2 parameter block described above; a new AlgorithmID is built on
		// each call.
		return new AlgorithmID("PBES2", HexFormat.of().parseHex("3033301b06092a864886f70d01050c300e0408010203040506070802"
			+ "0203e8301406082a864886f70d030704081112131415161718"));
	}

	private static IssuerAndSerialNumber isn(X509Certificate c) {
		IssuerAndSerialNumber isn = new IssuerAndSerialNumber();
		isn.set(c);
		return isn;
	}

	/** The key identifier inside the subject key identifier extension (20 bytes). */
	private static byte[] ski(X509Certificate c) {
		byte[] ext = c.getExtensionValue("2.5.29.14");
		// The extension value is an OCTET STRING wrapping an OCTET STRING that wraps the 20-byte
		// id, so the last 20 bytes are the id whatever the header lengths are.
		return Arrays.copyOfRange(ext, ext.length - 20, ext.length);
	}

	private static byte[] sha1(Certificate c) throws Exception {
		// SHA-1 over the full DER certificate is the fingerprint the store accepts as a
		// certificate key.
		return MessageDigest.getInstance("SHA-1").digest(c.getEncoded());
	}

	private static SecretKey desKey() {
		return new SecretKeySpec(HexFormat.of().parseHex("0123456789abcdeffedcba987654321089abcdef01234567"), "DESede");
	}

	/** A store with the leaf's key and chain, the trusted no-SKI certificate and a secret key. */
	private static EnhancedKeyStore filled(EnhancedKeyStore ks) throws Exception {
		// The chain is given leaf first; add returns true only when the entry is accepted.
		assertTrue(ks.add(leafKey, new Certificate[] { leaf, root }, pbes2(), KEY_PW, "leaf"));
		assertTrue(ks.add(noSki, "trusted"));
		assertTrue(ks.add(desKey(), SECRET_ID, pbes2(), KEY_PW, "secret"));
		return ks;
	}

	private static void assertSigns(PrivateKey key, X509Certificate cert) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(new byte[] { 1, 2, 3 });
		byte[] sig = s.sign();
		s.initVerify(cert);
		s.update(new byte[] { 1, 2, 3 });
		// Verifying with the certificate proves the returned key is that certificate's key.
		assertTrue(s.verify(sig));
	}

	/** Add, look up by alias, certificate, key id and issuer-and-serial, list, delete. */
	@Test
	public void newStoreAddLookUpDelete() throws Exception {
		EnhancedKeyStore ks = filled(EnhancedKeyStore.getInstance("LordaraKeyStore"));
		assertEquals("LordaraKeyStore", ks.getType());

		assertEquals(new HashSet<>(Arrays.asList("leaf", "trusted", "secret")),
			new HashSet<>(Arrays.asList(ks.getAliasList())));
		// Only the trusted certificate is listed under TRUSTED_CERT; the key entries are of other
		// types.
		assertArrayEquals(new String[] { "trusted" }, ks.getAliasList(EnhancedKeyStore.TRUSTED_CERT));
		// The private key entry reports PUBLIC_KEY_ENTRY as its type, and an unknown alias gives
		// -1 rather than throwing.
		assertEquals(EnhancedKeyStore.PUBLIC_KEY_ENTRY, ks.getAliasType("leaf"));
		assertEquals(EnhancedKeyStore.SECRET_KEY_ENTRY, ks.getAliasType("secret"));
		assertEquals(-1, ks.getAliasType("none"));
		assertEquals(3, ks.getSize());
		// Of the three entries, only "leaf" holds a private key.
		assertEquals(1, ks.getPrivateKeySize());
		assertNotNull(ks.getCreationDate("leaf"));

		assertSigns(ks.getPrivateKey("leaf", KEY_PW), leaf);
		assertSigns(ks.getPrivateKey(isn(leaf), KEY_PW), leaf);
		// The same key is found by alias, by issuer-and-serial and by subject key identifier.
		assertSigns(ks.getPrivateKey(ski(leaf), KEY_PW), leaf);
		assertArrayEquals(new Certificate[] { leaf, root }, ks.getCertChain(isn(leaf)));
		assertArrayEquals(new Certificate[] { leaf, root }, ks.getCertChain(ski(leaf)));

		assertEquals(noSki, ks.getCertificate("trusted"));
		assertEquals(noSki, ks.getCertificate(isn(noSki)));
		assertEquals(noSki, ks.getCertificate(sha1(noSki)));
		assertEquals("trusted", ks.getCertificateAlias(noSki));
		// leaf appears only inside the key entry's chain, and getCertificateAlias returns null for
		// it.
		assertNull(ks.getCertificateAlias(leaf));

		assertArrayEquals(desKey().getEncoded(), ks.getSecretKey(SECRET_ID, KEY_PW).getEncoded());

		// The alias "leaf" is taken, so adding another certificate under it is refused.
		assertFalse(ks.add(root, "leaf"));
		assertTrue(ks.removePrivateKey(isn(leaf)));
		assertTrue(ks.removeCertificate(sha1(noSki)));
		assertTrue(ks.remove("secret"));
		// Removing an alias a second time returns false.
		assertFalse(ks.remove("secret"));
		assertEquals(0, ks.getSize());
		// After removal the subject key identifier index finds nothing and gives null.
		assertNull(ks.getPrivateKey(ski(leaf), KEY_PW));
	}

	/** Store with a MAC, load into a new store: same entries, keys work. */
	@Test
	public void storeAndLoad() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		filled(EnhancedKeyStore.getInstance("LordaraKeyStore", LordaraProvider.NAME)).store(out, STORE_PW);

		EnhancedKeyStore ks = EnhancedKeyStore.getInstance("LordaraKeyStore", LordaraProvider.NAME);
		// load returns true only when the MAC verifies under STORE_PW.
		assertTrue(ks.load(new ByteArrayInputStream(out.toByteArray()), STORE_PW));
		assertEquals(3, ks.getSize());
		assertArrayEquals(new Certificate[] { leaf, root }, ks.getCertChain("leaf"));
		assertEquals(noSki, ks.getCertificate(sha1(noSki)));
		PrivateKey key = ks.getPrivateKey(isn(leaf), KEY_PW);
		// The decrypted key must match the original PKCS#8 bytes exactly.
		assertArrayEquals(leafKey.getEncoded(), key.getEncoded());
		assertSigns(key, leaf);

		SecretKey secret = ks.getSecretKey("secret", KEY_PW);
		assertArrayEquals(desKey().getEncoded(), secret.getEncoded());
		// The file keeps no key algorithm: the key comes back named after its protection.
		assertEquals("PBES2", secret.getAlgorithm());
		// The cipher is taken from the provider by name and is the DES-EDE CBC cipher that pbes2
		// also uses.
		Cipher c = Cipher.getInstance("DESedecbc", LordaraProvider.NAME);
		// Encrypting with the loaded key and decrypting with desKey() under the same zero IV
		// proves the key bytes are unchanged despite the PBES2 name.
		c.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(new byte[8]));
		byte[] ct = c.doFinal(new byte[8]);
		c.init(Cipher.DECRYPT_MODE, desKey(), new IvParameterSpec(new byte[8]));
		assertArrayEquals(new byte[8], c.doFinal(ct));
	}

	/** A wrong store password or a changed byte fails the MAC; a wrong key password throws. */
	@Test
	public void wrongPasswordOrChangedByte() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		filled(EnhancedKeyStore.getInstance("LordaraKeyStore")).store(out, STORE_PW);
		byte[] file = out.toByteArray();

		EnhancedKeyStore ks = EnhancedKeyStore.getInstance("LordaraKeyStore");
		// A wrong store password makes load return false, not throw.
		assertFalse(ks.load(new ByteArrayInputStream(file), "wrong".toCharArray()));
		try {
			// A wrong key password must raise EnhancedKeyStoreException rather than return null.
			ks.getPrivateKey("leaf", "wrong".toCharArray());
			fail();
		} catch (EnhancedKeyStoreException expected) {
		}
		try {
			ks.getSecretKey(SECRET_ID, "wrong".toCharArray());
			fail();
		} catch (EnhancedKeyStoreException expected) {
		}

		// "trusted" is the alias UTF8String: t -> T keeps the file readable but changes the content
		int at = new String(file, StandardCharsets.ISO_8859_1).indexOf("trusted");
		file[at] = 'T';
		// The changed byte is covered by the MAC, so load fails even with the right password.
		assertFalse(EnhancedKeyStore.getInstance("LordaraKeyStore").load(new ByteArrayInputStream(file), STORE_PW));
	}

	/** A chain given root first is indexed under its leaf, like one given leaf first. */
	@Test
	public void chainRootFirst() throws Exception {
		EnhancedKeyStore ks = EnhancedKeyStore.getInstance("LordaraKeyStore");
		// The root is given first, so the store has to find the leaf itself to index the entry.
		assertTrue(ks.add(leafKey, new Certificate[] { root, leaf }, pbes2(), KEY_PW, "leaf"));
		assertArrayEquals(new Certificate[] { leaf, root }, ks.getCertChain(ski(leaf)));
		assertNotNull(ks.getPrivateKeyCreationDate(isn(leaf)));
		// The root in the chain is not indexed, so its issuer-and-serial finds no chain.
		assertNull(ks.getCertChain(isn(root)));
		assertTrue(ks.remove("leaf"));
		// Removing by alias also drops the issuer-and-serial index entry.
		assertNull(ks.getCertChain(isn(leaf)));
	}

	/** load replaces what the store held; duplicate aliases and ids are refused, distinct ones not. */
	@Test
	public void loadReplacesAndDuplicatesRefused() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EnhancedKeyStore ks = EnhancedKeyStore.getInstance("LordaraKeyStore");
		// This store, holding only the trusted certificate, is what gets written to out.
		ks.add(noSki, "trusted");
		ks.store(out, STORE_PW);

		ks = filled(EnhancedKeyStore.getInstance("LordaraKeyStore"));
		// The same certificate under a new alias is refused.
		assertFalse(ks.add(noSki, "again"));
		// The same secret key id is refused even with a new alias.
		assertFalse(ks.add(desKey(), SECRET_ID, pbes2(), KEY_PW, "again"));
		// The same leaf key and certificate are refused, even with a one-certificate chain.
		assertFalse(ks.add(leafKey, new Certificate[] { leaf }, pbes2(), KEY_PW, "again"));
		// An unused certificate under a taken alias is refused.
		assertFalse(ks.add(root, "secret"));
		// Ids that differ only in bytes above 0x7f are distinct.
		assertTrue(ks.add(desKey(), new byte[] { (byte) 0x80 }, pbes2(), KEY_PW, "s80"));
		assertTrue(ks.add(desKey(), new byte[] { (byte) 0x81 }, pbes2(), KEY_PW, "s81"));
		// The load discards the five entries added above and keeps only the stored one.
		assertTrue(ks.load(new ByteArrayInputStream(out.toByteArray()), STORE_PW));
		// A second load of the same file replaces again instead of adding, so "trusted" appears
		// once and the size stays 1.
		assertTrue(ks.load(new ByteArrayInputStream(out.toByteArray()), STORE_PW));
		assertArrayEquals(new String[] { "trusted" }, ks.getAliasList());
		assertEquals(1, ks.getSize());
	}

	/** The provider form: an unknown provider or type is refused. */
	@Test
	public void providerLookup() throws Exception {
		try {
			// An unregistered provider name throws NoSuchProviderException, as with the JCA
			// getInstance forms.
			EnhancedKeyStore.getInstance("LordaraKeyStore", "NoSuchProvider");
			fail();
		} catch (NoSuchProviderException expected) {
		}
		try {
			// A registered provider without that store type throws NoSuchAlgorithmException.
			EnhancedKeyStore.getInstance("PKCS12", LordaraProvider.NAME);
			fail();
		} catch (NoSuchAlgorithmException expected) {
		}
	}
}
