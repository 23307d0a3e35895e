/*
 * Reuses the KFTC test's pbkdf1, seedCbc and check, so the KICA cipher is measured against the
 * same independent reference and must encrypt and decrypt DATA to the same bytes.
 */
package com.lordara.vendor.kica;

import static com.lordara.vendor.kftc.PBEWithSHA1AndSeedcbcTest.DATA;
import static com.lordara.vendor.kftc.PBEWithSHA1AndSeedcbcTest.check;
import static com.lordara.vendor.kftc.PBEWithSHA1AndSeedcbcTest.pbkdf1;
import static com.lordara.vendor.kftc.PBEWithSHA1AndSeedcbcTest.seedCbc;

import java.util.Arrays;

import org.junit.Test;

public class PBEWithSHA1AndSeedcbcTest {
	/** KICA: key = PBKDF1-SHA1[0..16), IV = "0123456789012345". */
	@Test
	public void kicaKeyAndIV() throws Exception {
		byte[] t = pbkdf1("kica-password", 4);
		// The IV string is 16 bytes, exactly one SEED block.
		byte[] expected = seedCbc(Arrays.copyOf(t, 16), "0123456789012345".getBytes(), DATA);
		check("kica.PBEWithSHA1AndSeedcbc", "kica-password", 4, expected);
	}
}
