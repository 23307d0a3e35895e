/*
 * Checks that AlgorithmID turns algorithm names and dotted OIDs into DER and back, using the der
 * and decode helpers for each round trip. A name known to the class comes back as the same name.
 * An unregistered OID is kept in its dotted form by both getAlgName and getAlg. The parameters
 * test pins how an absent parameter, an explicit NULL and a real parameter each survive encoding,
 * and shows that equals and hashCode take the parameter into account.
 */
package com.lordara.asn1.useful;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;

import org.junit.Test;

public class AlgorithmIDTest {
	/**
	 * Encodes into a fresh DEREncoder, so the returned bytes hold exactly one AlgorithmIdentifier.
	 */
	static byte[] der(AlgorithmID a) throws Exception {
		DEREncoder enc = new DEREncoder();
		a.encode(enc);
		return enc.toByteArray();
	}

	static AlgorithmID decode(byte[] der) throws Exception {
		AlgorithmID a = new AlgorithmID();
		a.decode(new DERDecoder(der));
		return a;
	}

	@Test
	public void everyTableNameSurvivesDer() throws Exception {
		String[] names = { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "RSA", "SHA1withRSA",
				"SHA256withRSA", "SHA384withRSA", "SHA512withRSA", "KCDSA", "SEEDcbc", "DEScbc",
				"DESedecbc", "PBEWithSHAAnd40BitRC2", "PBKDF2", "PBES2", "PBMAC1", "HMACwithSHA1",
				"HMACwithSHA256" };
		// Each name is encoded and then decoded, so both directions of the name-to-OID mapping are
		// checked for it.
		for (String n : names)
			assertEquals(n, decode(der(new AlgorithmID(n))).getAlgName());
		// a dotted OID of a known name gives the name, an unknown one is kept as is
		assertEquals("SHA256", new AlgorithmID("2.16.840.1.101.3.4.2.1").getAlgName());
		AlgorithmID unknown = decode(der(new AlgorithmID("1.3.6.1.4.1.99999.1")));
		assertEquals("1.3.6.1.4.1.99999.1", unknown.getAlgName());
		assertEquals("1.3.6.1.4.1.99999.1", unknown.getAlg());
	}

	@Test
	public void parameters() throws Exception {
		// none set: written as NULL, read back as 05 00, which is no parameter
		byte[] sha1 = der(AlgorithmID.SHA1);
		// A parameterless constant is written with an explicit NULL (the trailing 05 00), so the
		// SEQUENCE body is nine bytes: the OID and that NULL.
		assertArrayEquals(new byte[] { 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00 }, sha1);
		AlgorithmID d = decode(sha1);
		assertArrayEquals(new byte[] { 0x05, 0x00 }, d.getParameter());
		// The decoded NULL is kept as bytes by getParameter, yet hasParameter reports false, which
		// is why the result still equals the constant.
		assertFalse(d.hasParameter());
		assertEquals(AlgorithmID.SHA1, d);
		// An ID built from a name with no parameter holds none, so getParameter returns null.
		assertNull(new AlgorithmID("SEEDcbc").getParameter());

		// absent in the input: stays absent
		byte[] noParam = { 0x30, 0x07, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a };
		AlgorithmID a = decode(noParam);
		assertNull(a.getParameter());
		// Re-encoding gives back the nine input bytes, so an absent parameter is not turned into
		// NULL on this path.
		assertArrayEquals(noParam, der(a));

		// real parameters are kept and compared
		byte[] iv = { 0x04, 0x02, 0x01, 0x02 };
		AlgorithmID seed = new AlgorithmID("SEEDcbc", iv);
		assertTrue(seed.hasParameter());
		AlgorithmID back = decode(der(seed));
		assertArrayEquals(iv, back.getParameter());
		assertEquals(seed, back);
		assertEquals(seed.hashCode(), back.hashCode());
		// The same OID without the IV is unequal, so the parameter bytes are part of equality.
		assertFalse(seed.equals(new AlgorithmID("SEEDcbc")));
	}
}
