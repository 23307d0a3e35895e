package com.lordara.pkcs.pkcs11.data;

/**
 * Java representation of the PKCS #11 CK_SESSION_INFO struct.
 */
public class CK_SESSION_INFO {
    public long slotID;
    public long state;
    public long flags;
    public long ulDeviceError;
}
