/*
 * Base for keystore entries, sharing a creation date that subclasses report and setCurrentDate
 * resets to now.
 */
package com.lordara.pki.pkcs12;

import java.util.Date;

public abstract class KeyStoreEntry {
    protected Date date;

    public abstract Date getCreationDate();

    public void setCurrentDate() {
        date = new Date();
    }
}
