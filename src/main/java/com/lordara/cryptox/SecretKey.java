package com.lordara.cryptox;

/**
 * A secret key; the project's copy of javax.crypto.SecretKey.
 */
public interface SecretKey extends javax.crypto.SecretKey
{
}
