package com.lordara.pkcs.pkcs11.data;

/**
 * Java representation of the PKCS #11 CK_VERSION struct.
 */
public class CK_VERSION {
    public byte major;
    public byte minor;

    /**
     * "major.minor", each byte read as unsigned.
     */
    public String toString() {
        return (major & 0xFF) + "." + (minor & 0xFF);
    }
}
