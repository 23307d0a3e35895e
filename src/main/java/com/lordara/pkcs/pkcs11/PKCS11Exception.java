/*
 * Carries either a PKCS#11 return code or a plain message. getMessage turns a code into text
 * through a resource bundle and falls back to the plain message when no code was given, because
 * errorCode then stays at -1.
 */
package com.lordara.pkcs.pkcs11;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PKCS11Exception extends Exception {
    private long errorCode = -1;

    public PKCS11Exception(long code) {
        errorCode = code;
    }

    public PKCS11Exception(String message) {
        super(message);
    }

    public long getErrorCode() {
        return errorCode;
    }

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("com.lordara.i18n.pkcs.pkcs11.PKCS11Exception_Text");

    public String getMessage() {
        if (errorCode < 0) {
            return super.getMessage();
        }
        // The cast keeps only the low 32 bits of the code, and the resulting string is the bundle
        // key.
        String key = "0x" + HexUtil.toHexString((int) errorCode);
        if (resourceBundle == null) {
            return "PKCS11 Return : " + key;
        }
        try {
            String out = resourceBundle.getString(key);
            if (out != null) {
                return out;
            }
            return "PKCS11 Return : " + key + " : No text available";
        } catch (MissingResourceException mre) {
            // A code with no bundle entry yields just the key itself.
            return key;
        }
    }
}
