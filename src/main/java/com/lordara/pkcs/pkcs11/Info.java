/*
 * Turns a raw CK_INFO into a readable summary. Versions and flags are copied as is, while the
 * manufacturer ID and library description byte arrays are decoded as UTF-8 and trimmed of
 * surrounding whitespace. The getters expose the two strings, and toString lays out all five
 * fields one per line.
 */
package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_INFO;
import com.lordara.pkcs.pkcs11.data.CK_VERSION;

import java.io.UnsupportedEncodingException;

public class Info {
    private CK_VERSION cryptokiVersion;
    private String manufacturerID;
    private long flags;
    private String libraryDescription;
    private CK_VERSION libraryVersion;

    public Info(CK_INFO info) {
        cryptokiVersion = info.cryptokiVersion;
        if (info.manufacturerID != null) {
            // A null byte array, or a decoding failure swallowed below, leaves the string null;
            // the getter then returns null and toString prints "null".
            try {
                manufacturerID = new String(info.manufacturerID, "UTF8").trim();
            } catch (UnsupportedEncodingException e) {
            }
        }
        flags = info.flags;
        if (info.libraryDescription != null) {
            try {
                libraryDescription = new String(info.libraryDescription, "UTF8").trim();
            } catch (UnsupportedEncodingException e) {
            }
        }
        libraryVersion = info.libraryVersion;

    }

    public String getManufacturerID() {
        return manufacturerID;
    }

    public String getDescription() {
        return libraryDescription;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Cryptoki Version : ");
        buffer.append(cryptokiVersion.toString());
        buffer.append('\n');
        buffer.append("Manufacturer ID : ");
        buffer.append(manufacturerID);
        buffer.append('\n');
        buffer.append("Flags : 0x");
        // Flags print in hexadecimal without padding, so 256 prints as "0x100" and zero as "0x0".
        buffer.append(Long.toString(flags, 16));
        buffer.append('\n');
        buffer.append("Library Description : ");
        buffer.append(libraryDescription);
        buffer.append('\n');
        buffer.append("Library Version : ");
        buffer.append(libraryVersion.toString());
        buffer.append('\n');
        return new String(buffer);
    }
}
