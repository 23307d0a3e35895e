package com.lordara.pki.pkcs12;

/**
 * Thrown when a PKCS#12 structure cannot be encoded, decoded or protected.
 */
public class PKCS12Exception extends Exception {
    public PKCS12Exception(String message) {
        super(message);
    }
}
