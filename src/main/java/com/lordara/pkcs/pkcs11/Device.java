/*
 * Creates a PKCS11 module for a library path and wraps it. Paths ending in .xml get a
 * PKCS11JCEImpl, and any other path first loads the jpkcs11 native library and then gets a
 * PKCS11JNIImpl. The instance methods forward to that module and wrap its raw results in Slot and
 * Info objects.
 */
package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.jce.PKCS11JCEImpl;
import com.lordara.pkcs.pkcs11.jni.PKCS11JNIImpl;

public class Device {

    protected PKCS11 module;

    private static boolean loaded = false;

    private static String fileSeparator = System.getProperty("file.separator", "/");

    protected String libPath;

    public Device(String path, PKCS11 mod) {
        libPath = path;
        module = mod;
    }

    /**
     * Synchronized so that concurrent callers load the native library at most once. loaded is set
     * only after a successful load, so a failed attempt is retried on the next call.
     */
    private static synchronized void loadLibrary() throws PKCS11Exception {
        if (!loaded) {
            try {
                System.loadLibrary("jpkcs11");
                loaded = true;
            } catch (SecurityException se) {
                throw new PKCS11Exception("Security Violation : " + se.getMessage());
            } catch (UnsatisfiedLinkError ule) {
                throw new PKCS11Exception("Failed to link PKCS#11 wrapper : " + ule.getMessage());
            }
        }
    }

    // Name is bound to the native wrapper library.
    private static native void a(MutexMethod method) throws PKCS11Exception;

    /**
     * The library is loaded before a is called, since a native method cannot run until its library
     * is linked.
     */
    public static void setMutexMethod(MutexMethod method) throws PKCS11Exception {
        loadLibrary();
        a(method);
    }

    public static Device getInstance(String path) throws PKCS11Exception {
        // The suffix test is case-sensitive, so "tokens.XML" takes the native branch.
        if (path.endsWith(".xml")) {
            PKCS11 mod = new PKCS11JCEImpl(path);
            return new Device(path, mod);
        }
        else {
            loadLibrary();
            PKCS11 mod = new PKCS11JNIImpl(path);
            return new Device(path, mod);
        }
    }

    public void initialize(boolean doLocking) throws PKCS11Exception {
        module.C_Initialize(doLocking);
    }

    public void finalize() throws Throwable {
        libPath = null;
        module = null;
    }

    public PKCS11 getModule() {
        return module;
    }
    public Slot[] getSlotList(boolean tokenPresent) throws PKCS11Exception {
        long slotIds[] = module.C_GetSlotList(tokenPresent);
        Slot slots[] = new Slot[slotIds.length];
        // Slots keep the order of the returned IDs, and an empty ID list gives an empty array.
        for (int i = 0; i < slotIds.length; i++) {
            slots[i] = new Slot(module, slotIds[i]);
        }
        return slots;
    }

    public Info getInfo() throws PKCS11Exception {
        return new Info(module.C_GetInfo());
    }

    public String toString() {
        return null;
    }
}
