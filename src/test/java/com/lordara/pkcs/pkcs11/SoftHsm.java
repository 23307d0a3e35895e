package com.lordara.pkcs.pkcs11;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A fresh SoftHSM2 token in a folder of its own, opened through Device and the jpkcs11 binding.
 * The build points SOFTHSM2_CONF at a file under target/; this writes it before the module reads it.
 */
final class SoftHsm {

    static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    static final byte[] USER_PIN = "1234".getBytes(StandardCharsets.US_ASCII);
    static final byte[] SO_PIN = "5678".getBytes(StandardCharsets.US_ASCII);

    final Device device;
    final Token token;

    /** Makes the token "lordara" under dir, then initializes the module (with mutex, if given). */
    SoftHsm(File dir, MutexMethod mutex) throws Exception {
        File tokens = new File(dir, "tokens");
        tokens.mkdirs();
        Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")),
            "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
        Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "lordara",
            "--so-pin", "5678", "--pin", "1234").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        Device.setMutexMethod(mutex);
        device = Device.getInstance(MODULE);
        device.initialize(true);
        Token found = null;
        for (Slot slot : device.getSlotList(true)) {
            if ("lordara".equals(slot.getToken().getTokenInfo().getLabel())) found = slot.getToken();
        }
        token = found;
    }

    /** Opens a read/write session logged in as the user. */
    Session userSession() throws PKCS11Exception {
        Session s = token.openSession(true, true);
        s.login(Session.USER, USER_PIN);
        return s;
    }

    void close() throws PKCS11Exception {
        device.getModule().C_Finalize();
        Device.setMutexMethod(null);
    }
}
