/*
 * Holds a PKCS#8 encrypted private key as an algorithm identifier plus the encrypted bytes, and
 * encrypts or decrypts a PrivateKeyInfo with a password. Both directions go through one private
 * cipher builder that reads the stored algorithm. For PBES2 it derives a key with PBKDF2 and
 * initialises the scheme's cipher with the scheme's parameters. Otherwise it decodes the salt and
 * iteration count and asks a SecretKeyFactory of the same name for the password key. encode and
 * decode handle the two fields in DER order, and getEncoded wraps encode.
 */
package com.lordara.pkcs.pkcs8;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.pkcs.pkcs8.spec.EnhancedPKCS8EncodedKeySpec;
import com.lordara.provider.pkcs.pkcs5.PBES2Cipher;
import com.lordara.provider.pkcs.pkcs5.PBES2Data;
import com.lordara.provider.pkcs.pkcs5.PBKDF2;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PrivateKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;

/**
 * PKCS#8 EncryptedPrivateKeyInfo: SEQUENCE { encryptionAlgorithm, encryptedData OCTET STRING }.
 * The algorithm is PBES2 (PBKDF2 and the cipher of its encryption scheme) or a PBES1-style
 * cipher whose parameters start with SEQUENCE { salt, iterationCount } (PKCS#12 PBE, the
 * vendor SEED PBE ciphers, PEOBE); such a cipher gets its password key from the
 * SecretKeyFactory of the same name.
 */
public class EncryptedPrivateKeyInfo implements ASN1Type {
	/**
	 * The PBES2 branch is taken when the AlgorithmID reports either the name PBES2 or this dotted
	 * OID string.
	 */
	private static final String PBES2_OID = "1.2.840.113549.1.5.13";

	private AlgorithmID algorithm;
	private byte[] encryptedData;

	public EncryptedPrivateKeyInfo() {
		algorithm = new AlgorithmID();
	}

	/** Encrypts the key info with the password under the algorithm and its parameters. */
	public EncryptedPrivateKeyInfo(PrivateKeyInfo keyInfo, PBEKeySpec password, AlgorithmID algorithm)
			throws GeneralSecurityException, ASN1Exception {
		this.algorithm = (AlgorithmID) algorithm.clone();
		byte[] plain = keyInfo.getEncoded();
		try {
			encryptedData = cipher(Cipher.ENCRYPT_MODE, password).doFinal(plain);
		} finally {
			// The encoded plaintext is wiped in finally, so it is cleared even when encryption
			// throws.
			Arrays.fill(plain, (byte) 0);
		}
	}

	/** Decrypts with the password and builds the key through the KeyFactory of its algorithm. */
	public PrivateKey decrypt(PBEKeySpec password) throws GeneralSecurityException, ASN1Exception {
		byte[] plain = cipher(Cipher.DECRYPT_MODE, password).doFinal(encryptedData);
		EnhancedPKCS8EncodedKeySpec spec = new EnhancedPKCS8EncodedKeySpec(plain);
		// The decrypted bytes are wiped once the spec is built, and the key factory is picked from
		// the spec for the key's own algorithm.
		Arrays.fill(plain, (byte) 0);
		return spec.getKeyFactory().generatePrivate(spec);
	}

	private Cipher cipher(int mode, PBEKeySpec password) throws GeneralSecurityException, ASN1Exception {
		String name = algorithm.getAlgName();
		byte[] params = algorithm.getParameter();
		if (name.equals("PBES2") || name.equals(PBES2_OID)) {
			PBES2Data pbes2 = new PBES2Data(params);
			AlgorithmID scheme = pbes2.getEncryptionScheme();
			String schemeName = scheme.getAlgName();
			String keyAlg = PBES2Cipher.keyAlgorithm(schemeName);
			// A negative key length means the PBKDF2 parameters carry none, so the length comes
			// from the key algorithm: a SEED scheme with no length derives 16 bytes.
			int keyLength = pbes2.getKeyLength() >= 0 ? pbes2.getKeyLength() : defaultKeyLength(keyAlg);
			char[] chars = password.getPassword();
			// The password chars become UTF-8 bytes for PBKDF2; the char array and the byte copy
			// are wiped right after use, and the derived key is wiped after the cipher is
			// initialised.
			byte[] pw = PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(chars);
			Arrays.fill(chars, '\0');
			byte[] dk = PBKDF2.derive(pw, pbes2.getSalt(), pbes2.getIterationCount(), keyLength, pbes2.getPrf());
			Arrays.fill(pw, (byte) 0);
			AlgorithmParameters schemeParams = AlgorithmParameters.getInstance(schemeName);
			try {
				// An IOException from parsing the scheme parameters is rethrown as
				// InvalidAlgorithmParameterException, so callers see only GeneralSecurityException
				// or ASN1Exception.
				schemeParams.init(scheme.getParameter());
			} catch (java.io.IOException e) {
				throw new InvalidAlgorithmParameterException(e.toString());
			}
			Cipher cipher = Cipher.getInstance(schemeName);
			cipher.init(mode, new SecretKeySpec(dk, keyAlg), schemeParams);
			Arrays.fill(dk, (byte) 0);
			return cipher;
		}
		// Only the leading salt OCTET STRING and iteration count INTEGER of the parameter SEQUENCE
		// are read; any later fields are not decoded.
		DERDecoder dec = new DERDecoder(params);
		dec.decodeSequence();
		PBEParameterSpec spec = new PBEParameterSpec(dec.decodeOctetString(), dec.decodeIntegerAsInt());
		SecretKey key = SecretKeyFactory.getInstance(name).generateSecret(password);
		Cipher cipher = Cipher.getInstance(name);
		cipher.init(mode, key, spec);
		return cipher;
	}

	/**
	 * Lengths are in bytes; any other key algorithm needs an explicit keyLength in the PBES2
	 * parameters.
	 */
	private static int defaultKeyLength(String keyAlg) throws InvalidAlgorithmParameterException {
		switch (keyAlg.toUpperCase()) {
		case "SEED": return 16;
		case "DES": return 8;
		case "DESEDE": return 24;
		default: throw new InvalidAlgorithmParameterException("Key length needed for " + keyAlg);
		}
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int seq = enc.encodeSequence();
		algorithm.encode(enc);
		enc.encodeOctetString(encryptedData);
		enc.endOf(seq);
	}

	/**
	 * Replaces the algorithm with a fresh AlgorithmID before reading, then reads the octet string,
	 * in the same order that encode writes them.
	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int seq = dec.decodeSequence();
		algorithm = new AlgorithmID();
		algorithm.decode(dec);
		encryptedData = dec.decodeOctetString();
		dec.endOf(seq);
	}

	/** Returns the DER EncryptedPrivateKeyInfo. */
	public byte[] getEncoded() throws ASN1Exception {
		DEREncoder enc = new DEREncoder();
		encode(enc);
		return enc.toByteArray();
	}

	public AlgorithmID getAlgorithmID() {
		return algorithm;
	}

	public void setAlgorithmID(AlgorithmID algorithm) {
		this.algorithm = algorithm;
	}

	public byte[] getEncryptedData() {
		return encryptedData;
	}

	public void setEncryptedData(byte[] encryptedData) {
		this.encryptedData = encryptedData;
	}
}
