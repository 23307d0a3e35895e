/*
 * Exercises PrivateKeyExtension. The PEOBE SEED cipher is first checked against the shared PBKDF1
 * reference. Then two RSA private keys are stored under separate IDs and passwords, and the whole
 * extension is encoded and parsed. The parsed copy must list both IDs and return each key only
 * with its own password. It must also drop an ID on removal.
 */
package com.lordara.vendor.lordara;

import static com.lordara.vendor.kftc.PBEWithSHA1AndSeedcbcTest.DATA;
import static com.lordara.vendor.kftc.PBEWithSHA1AndSeedcbcTest.check;
import static com.lordara.vendor.kftc.PBEWithSHA1AndSeedcbcTest.pbkdf1;
import static com.lordara.vendor.kftc.PBEWithSHA1AndSeedcbcTest.seedCbc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lordara.asn1.OIDDictionary;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.provider.crypto.LordaraProvider;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class PrivateKeyExtensionTest {
	/** PEOBE: key = PBKDF1-SHA1[0..16), IV = "0123456789012345". */
	@Test
	public void peobeKeyAndIV() throws Exception {
		byte[] t = pbkdf1("peobe-password", 3);
		byte[] expected = seedCbc(Arrays.copyOf(t, 16), "0123456789012345".getBytes(), DATA);
		check("lordara.PEOBEWithSHA1AndSeedcbc", "peobe-password", 3, expected);
	}

	/** Keys kept by ID, encoded, read back, listed, taken out by password, removed. */
	@Test
	public void keepReadTakeRemove() throws Exception {
		if (Security.getProvider(LordaraProvider.NAME) == null)
			Security.addProvider(new LordaraProvider());
		// Loads the OID mapping from a classpath resource before the PEOBE algorithm is named
		// below.
		OIDDictionary.loadDictionary(getClass(), "peobe-oid.properties");
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(512);
		PrivateKey k1 = g.generateKeyPair().getPrivate();
		// Two distinct keys, so a password mix-up is caught instead of returning the same key.
		PrivateKey k2 = g.generateKeyPair().getPrivate();

		PrivateKeyExtension ext = new PrivateKeyExtension();
		AlgorithmID alg = new AlgorithmID("PEOBEWithSHA1AndSeedcbc");
		ext.setEncryptedPrivateInfo(alg, k1, "id-1", "pw-1", new String[] {"f1", "f2"});
		ext.setEncryptedPrivateInfo(alg, k2, "id-2", "pw-2", new String[] {"f3"});

		// Every check after this runs on the copy parsed from the encoding, not on ext.
		PrivateKeyExtension read = new PrivateKeyExtension(ext.getEncoded());
		assertEquals(new HashSet<>(Arrays.asList("id-1", "id-2")), read.getObjectNames().keySet());
		assertArrayEquals(new String[] {"f1", "f2"}, read.getKeyFactorIDs("id-1"));
		assertEquals(k1, read.getPrivateKey("id-1", "pw-1"));
		assertEquals(k2, read.getPrivateKey("id-2", "pw-2"));
		try {
			// Key id-2 with pw-1 must throw GeneralSecurityException; if a key is returned, fail
			// ends the test.
			read.getPrivateKey("id-2", "pw-1");
			fail("decrypted with the other key's password");
		} catch (GeneralSecurityException expected) {
		}

		read.removePrivateKeyExt("id-1");
		// Re-encoding after removal shows the change is written out, leaving only id-2.
		assertEquals(1, new PrivateKeyExtension(read.getEncoded()).getObjectNames().size());
		assertNull(read.getKeyFactorIDs("id-1"));
	}
}
