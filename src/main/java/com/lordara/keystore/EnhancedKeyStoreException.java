package com.lordara.keystore;

import java.security.GeneralSecurityException;

/**
 * Thrown when a key store entry cannot be encrypted or decrypted, or the store's MAC cannot be
 * set up.
 */
public class EnhancedKeyStoreException extends GeneralSecurityException
{
	private static final long serialVersionUID = 1L;

	public EnhancedKeyStoreException(String message)
	{
		super(message);
	}
}
