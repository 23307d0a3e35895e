package com.lordara.pkcs.pkcs11.data;

/**
 * Java representation of the PKCS #11 CK_INFO struct: general information about Cryptoki.
 */
public class CK_INFO {
    public CK_VERSION cryptokiVersion;
    public byte[] manufacturerID;
    public long flags;
    public byte[] libraryDescription;
    public CK_VERSION libraryVersion;
}
