/*
 * Derives a MAC key from the password key with PBKDF2 and then passes all data to a JCA Mac chosen
 * by name. engineInit is the only place the inner Mac is created and keyed, so it must run before
 * any update or doFinal. Reset and the length query also work before init.
 */
package com.lordara.provider.pkcs.pkcs5;

import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.provider.crypto.spec.PBMAC1ParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * The "PBMAC1" Mac: PBKDF2 with HMAC-SHA1 turns the password key and a
 * {@link PBMAC1ParameterSpec} into a key for the named MAC, which then does the work.
 */
public class PBMAC1Mac extends MacSpi {
	/**
	 * Null until engineInit succeeds; every update and final call goes straight to this object.
	 */
	private Mac mac;

	protected void engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (!(params instanceof PBMAC1ParameterSpec))
			throw new InvalidAlgorithmParameterException("PBMAC1ParameterSpec is needed");
		PBMAC1ParameterSpec spec = (PBMAC1ParameterSpec) params;
		PBEParameterSpec pbe = spec.getPBEParameterSpec();
		String name = spec.getMacAlgName();
		try {
			mac = Mac.getInstance(name);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidAlgorithmParameterException(e.toString());
		}
		// A positive key length from the spec wins, otherwise the MAC's own output length is used,
		// so HmacSHA256 with key length 0 gets a 32-byte key.
		int keyLength = spec.getKeyLength() > 0 ? spec.getKeyLength() : mac.getMacLength();
		byte[] dk = PBKDF2.derive(key.getEncoded(), pbe.getSalt(), pbe.getIterationCount(), keyLength,
				PBKDF2.HMAC_SHA1);
		try {
			// The derived key is labelled with the MAC name, the same algorithm the inner Mac was
			// created for.
			mac.init(new SecretKeySpec(dk, name));
		} finally {
			// Zeroes the derived bytes in this array once init returns or throws.
			Arrays.fill(dk, (byte) 0);
		}
	}

	protected int engineGetMacLength() {
		return mac == null ? 0 : mac.getMacLength();
	}

	protected void engineUpdate(byte input) {
		mac.update(input);
	}

	protected void engineUpdate(byte[] input, int offset, int len) {
		mac.update(input, offset, len);
	}

	protected byte[] engineDoFinal() {
		return mac.doFinal();
	}

	protected void engineReset() {
		if (mac != null)
			mac.reset();
	}
}
