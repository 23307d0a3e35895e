package com.lordara.pkcs.pkcs11;

/**
 * Builds the hex part of the "0x..." keys of the PKCS#11 text bundles.
 */
class HexUtil {

    /**
     * Lower-case hex of the 32-bit value without leading zeros: 0x1A0 gives "1a0", -1 gives
     * "ffffffff".
     */
    static String toHexString(int value) {
        return Integer.toHexString(value);
    }
}
