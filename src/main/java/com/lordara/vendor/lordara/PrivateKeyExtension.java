/*
 * Manages a set of password-encrypted private keys held in one EncryptedPrivateKeyInfos, built
 * either empty or by parsing encoded bytes. Adding a key wraps it in PEOBE parameters and encrypts
 * it under a password. Keys are then found by ID, decrypted with a password, or removed by name,
 * and the whole set can be encoded back to bytes.
 */
package com.lordara.vendor.lordara;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PEOBEParameterSpec;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfos;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.provider.crypto.LordaraProvider;

import java.security.AlgorithmParameters;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.HashMap;

public class PrivateKeyExtension {
	private EncryptedPrivateKeyInfos encryptedKeyInfos;
	
	
	public PrivateKeyExtension()
	{
		this.encryptedKeyInfos = new EncryptedPrivateKeyInfos();
	}
		
	public PrivateKeyExtension(byte[] keyBytes) throws Exception {
		this.encryptedKeyInfos = new EncryptedPrivateKeyInfos(keyBytes);
	}
	
	
	/**
	 * algID is changed in place, since its parameter is set to the encoded PEOBE parameters before
	 * encryption uses it. A fresh 8-byte salt comes from the provider's FIPS186-2Appendix3
	 * generator on each call.
	 */
	public void setEncryptedPrivateInfo(AlgorithmID algID, PrivateKey prvKey, String signHistory, String signPasswd, String[] keyFactorID) throws Exception {
		PrivateKeyInfo prvKeyInfo = new PrivateKeyInfo(prvKey);
		PBEKeySpec pbeKeySpec = new PBEKeySpec(signPasswd.toCharArray());
		AlgorithmParameters param = AlgorithmParameters.getInstance("PEOBE", LordaraProvider.NAME);
		
		SecureRandom random = SecureRandom.getInstance("FIPS186-2Appendix3", LordaraProvider.NAME);
		byte[] salt = new byte[8];
		random.nextBytes(salt);
		
		// The parameters combine the salt, 2048 iterations, the signHistory string and the
		// keyFactorID list.
		param.init(new PEOBEParameterSpec(salt , 2048, 
				signHistory, keyFactorID));
		
		algID.setParameter(param.getEncoded());
		
		EncryptedPrivateKeyInfo encryptedPrivKeyInfo = new EncryptedPrivateKeyInfo(prvKeyInfo, pbeKeySpec, algID);
		
		encryptedKeyInfos.addEncryptedPrivateKeyInfo(encryptedPrivKeyInfo);
	}
	
	public void removePrivateKeyExt(String objUrl)
	{
		encryptedKeyInfos.removeEncryptedPrivateKeyInfo(objUrl);
	}
		
	
	public HashMap getObjectNames()
	{
		return this.encryptedKeyInfos.getObjectNames();
	}
	
	
	public PrivateKey getPrivateKey(String privKeyID, String password) throws Exception {
		EncryptedPrivateKeyInfo encKeyInfo = encryptedKeyInfos.getEncryptedPrivateKeyInfo(privKeyID);
		try
		{
			// No null check is made on encKeyInfo. Any decryption failure, such as a wrong
			// password, is printed and then rethrown unchanged.
			return encKeyInfo.decrypt(new PBEKeySpec(password.toCharArray()));		
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	public String[] getKeyFactorIDs(String signHistoryHash){
		return encryptedKeyInfos.getKeyFactorIDs(signHistoryHash);
	}
	
	/**
	 * The output covers every entry currently held, including those added or removed since
	 * construction.
	 */
	public byte[] getEncoded() throws ASN1Exception {
		return this.encryptedKeyInfos.getEncoded(); 
	}
}
