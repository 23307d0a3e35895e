package com.lordara.pkcs.pkcs11.data;

/**
 * Java representation of the PKCS #11 CK_MECHANISM_INFO struct.
 */
public class CK_MECHANISM_INFO {
    public long ulMinKeySize;
    public long ulMaxKeySize;
    public long flags;
}
