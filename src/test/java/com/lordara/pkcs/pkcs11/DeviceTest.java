/*
 * Drives the native PKCS#11 binding against a SoftHSM2 module. The SoftHsm helper sets the module
 * up once per class in a temporary folder and closes it at the end. The tests read library, slot,
 * token and mechanism information and log in as user and as security officer. They also check that
 * failures surface as PKCS11Exception carrying the module's return value. A DefaultMutexMethod
 * subclass counts mutex callbacks, and main runs in a child JVM so that exiting without C_Finalize
 * can be tested.
 */
package com.lordara.pkcs.pkcs11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Library, slot, token and session jobs on SoftHSM2 through the native binding. */
public class DeviceTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Count createMutex and lockMutex callbacks; atomic so the counts stay exact whichever thread
     * calls back.
     */
    static final AtomicInteger created = new AtomicInteger(), locked = new AtomicInteger();
    static SoftHsm hsm;

    @BeforeClass
    public static void open() throws Exception {
        // Each override counts and then calls super, so the module still gets working mutexes.
        hsm = new SoftHsm(tmp.getRoot(), new DefaultMutexMethod() {
            public Object createMutex() throws PKCS11Exception {
                created.incrementAndGet();
                return super.createMutex();
            }
            public void lockMutex(Object m) throws PKCS11Exception {
                locked.incrementAndGet();
                super.lockMutex(m);
            }
        });
    }

    @AfterClass
    public static void close() throws Exception {
        hsm.close();
    }

    @Test
    public void describesLibrarySlotTokenAndMechanisms() throws Exception {
        Info info = hsm.device.getInfo();
        assertEquals("SoftHSM", info.getManufacturerID());
        // The library info text is expected to carry the Cryptoki version 2.40.
        assertTrue(info.toString(), info.toString().contains("2.40"));

        Slot slot = null;
        // getSlotList(true) lists slots with a token present; the loop keeps the slot whose id
        // matches the helper's token.
        for (Slot s : hsm.device.getSlotList(true)) {
            if (s.getSlotID() == hsm.token.getSlotID()) slot = s;
        }
        assertTrue(slot.getSlotInfo().isTokenPresent());
        assertEquals("SoftHSM project", slot.getSlotInfo().getManufacturerID());

        TokenInfo ti = hsm.token.getTokenInfo();
        assertEquals("SoftHSM v2", ti.getModel());
        // The PIN length bounds must admit a 4-byte PIN such as the "0000" tried below.
        assertTrue(ti.getMinPINLen() <= 4 && ti.getMaxPINLen() >= 4);

        Mechanism[] mechs = hsm.token.getMechanismList();
        assertTrue(Arrays.asList(mechs).contains(Mechanism.SHA1_RSA_PKCS));
        MechanismInfo mi = hsm.token.getMechanismInfo(Mechanism.SHA1_RSA_PKCS);
        assertTrue(mi.isSignature());
        // The reported maximum key size must cover 2048-bit keys.
        assertTrue(mi.getMaxKeySize() >= 2048);

        // The module made and used its mutexes through the Java callbacks.
        assertTrue(created.get() > 0);
        assertTrue(locked.get() > 0);
    }

    @Test
    public void logsInAndOutAsUserAndSecurityOfficer() throws Exception {
        // The expected state 2 shows this session is read-write and not yet logged in.
        Session s = hsm.token.openSession(true, true);
        assertEquals(2, s.getSessionInfo().getState()); // CKS_RW_PUBLIC_SESSION
        s.login(Session.USER, SoftHsm.USER_PIN);
        assertEquals(3, s.getSessionInfo().getState()); // CKS_RW_USER_FUNCTIONS
        s.logout();
        // The user is logged out first because PKCS#11 refuses a security officer login while the
        // user is logged in.
        s.login(Session.SECURITY_OFFICER, SoftHsm.SO_PIN);
        assertEquals(4, s.getSessionInfo().getState()); // CKS_RW_SO_FUNCTIONS
        s.logout();
        // Session info still reports the token's slot after both logins.
        assertEquals(hsm.token.getSlotID(), s.getSessionInfo().getSlotID());
        s.close();
    }

    @Test
    public void wrongPinFailsWithItsCode() throws Exception {
        Session s = hsm.token.openSession(true, false);
        try {
            // "0000" is used as a wrong user PIN.
            s.login(Session.USER, "0000".getBytes());
            fail();
        } catch (PKCS11Exception e) {
            assertEquals(0xA0, e.getErrorCode()); // CKR_PIN_INCORRECT
        }
        // The session stays usable after a failed login and is closed normally.
        s.close();
    }

    @Test
    public void closedSessionsAreInvalid() throws Exception {
        Session s = hsm.token.openSession(true, false);
        // Closing every session on the token invalidates this handle too, so s is not closed again
        // afterwards.
        hsm.token.closeAllSessions();
        try {
            s.getSessionInfo();
            fail();
        } catch (PKCS11Exception e) {
            assertEquals(0xB3, e.getErrorCode()); // CKR_SESSION_HANDLE_INVALID
        }
    }

    @Test
    public void secondInitializeAndMissingModuleFail() throws Exception {
        try {
            // The device was already initialized when hsm was set up, so a second C_Initialize
            // fails.
            hsm.device.initialize(true);
            fail();
        } catch (PKCS11Exception e) {
            assertEquals(0x191, e.getErrorCode()); // CKR_CRYPTOKI_ALREADY_INITIALIZED
        }
        try {
            // Loading a module file that does not exist fails in getInstance, and the message
            // names the path.
            Device.getInstance(tmp.getRoot() + "/missing.so");
            fail();
        } catch (PKCS11Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing.so"));
        }
    }

    /** The README's program: a mutex method, a user session, and an exit without C_Finalize. */
    public static void main(String[] args) throws Exception {
        // The mutex method is installed before the module is loaded and initialized.
        Device.setMutexMethod(new DefaultMutexMethod());
        Device device = Device.getInstance(SoftHsm.MODULE);
        device.initialize(true);
        // The session is left open and logged in, and main returns without closing it or calling
        // C_Finalize, so the JVM exits with the module still initialized.
        device.getSlotList(true)[0].getToken().openSession(true, true).login(Session.USER, SoftHsm.USER_PIN);
    }

    /** At exit the module frees the mutexes it still holds; the process must still end normally. */
    @Test
    public void exitsWithoutFinalize() throws Exception {
        for (int i = 0; i < 5; i++) { // the module frees a bad handle only now and then
            // Runs main in a child JVM with the same java binary, class path and native library
            // path; inheritIO sends its output to the test log.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"), DeviceTest.class.getName())
                .inheritIO().start();
            // Exit code 0 means the JVM ended normally even though the module tore down its
            // mutexes at exit.
            assertEquals(0, p.waitFor());
        }
    }
}
