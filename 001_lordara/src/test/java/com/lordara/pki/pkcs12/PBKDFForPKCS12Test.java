package com.lordara.pki.pkcs12;

import static org.junit.Assert.assertArrayEquals;

import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.crypto.spec.PBEKeySpec16;
import com.lordara.provider.pkcs.pkcs5.PBEKey;

import java.security.MessageDigest;
import java.security.Security;

import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

public class PBKDFForPKCS12Test {
	/** The PKCS#12 KDF gives BouncyCastle's key (two hash rounds) and MAC key bytes. */
	@Test
	public void matchesBouncyCastle() throws Exception {
		char[] pw = "pkcs12 password".toCharArray();
		byte[] salt = {8, 7, 6, 5, 4, 3, 2, 1};
		if (Security.getProvider(LordaraProvider.NAME) == null)
			Security.addProvider(new LordaraProvider());
		PBEKey key = (PBEKey) SecretKeyFactory.getInstance("PKCS5").generateSecret(new PBEKeySpec16(pw));
		PBEParameterSpec params = new PBEParameterSpec(salt, 2048);

		PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(new SHA1Digest());
		gen.init(PBEParametersGenerator.PKCS12PasswordToBytes(pw), salt, 2048);
		byte[] bcKey = ((KeyParameter) gen.generateDerivedParameters(24 * 8)).getKey();
		byte[] bcMac = ((KeyParameter) gen.generateDerivedMacParameters(20 * 8)).getKey();

		PBKDFForPKCS12 kdf = new PBKDFForPKCS12();
		assertArrayEquals(bcKey, kdf.process(key, params, MessageDigest.getInstance("SHA1"), 24,
				PBKDFForPKCS12.KEY_MATERIAL));
		assertArrayEquals(bcMac, kdf.process(key, params, MessageDigest.getInstance("SHA1"), 20,
				PBKDFForPKCS12.MAC_KEY_MATERIAL));
	}
}
