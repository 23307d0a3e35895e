package com.lordara.pkcs.pkcs11.data;

/**
 * Java representation of the PKCS #11 CK_SLOT_INFO struct.
 */
public class CK_SLOT_INFO {
    public byte[] slotDescription;
    public byte[] manufacturerID;
    public long flags;
    public CK_VERSION hardwareVersion;
    public CK_VERSION firmwareVersion;
}
