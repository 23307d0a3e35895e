package com.lordara.pkcs.pkcs7;

/**
 * An outside signer (e.g. a token): returns the signature value over the bytes given.
 */
public interface PKCS7SignAdapter
{
	byte[] getSignature(byte[] data) throws Exception;
}
