package com.lordara.pkcs.pkcs11.data;

/**
 * Java representation of the PKCS #11 CK_MECHANISM struct. The parameter is null or a byte array
 * (for example an IV).
 */
public class CK_MECHANISM {
    public long type;
    public Object param;
}
