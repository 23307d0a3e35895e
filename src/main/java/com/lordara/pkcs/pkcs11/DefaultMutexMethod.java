/*
 * Implements MutexMethod with DefaultMutex objects. createMutex hands one out, lockMutex and
 * unlockMutex delegate to it, and destroyMutex only sets its destroyed flag, after which lock and
 * unlock refuse it. Misuse is reported as PKCS11Exception codes rather than as Java exceptions.
 */
package com.lordara.pkcs.pkcs11;

public class DefaultMutexMethod implements MutexMethod {

    public Object createMutex() throws PKCS11Exception {
        return new DefaultMutex();

    }

    public void destroyMutex(Object obj) throws PKCS11Exception {
        if (obj == null) {
            throw new PKCS11Exception(416L);
        }
        DefaultMutex mutex = (DefaultMutex) obj;
        // Destroying twice is harmless; the mutex object itself is kept, so this flag is the only
        // record that it is retired.
        if (!mutex.destroyed) {
            mutex.destroyed = true;
        }
    }

    public void lockMutex(Object obj) throws PKCS11Exception {
        if (obj == null) {
            throw new PKCS11Exception(416L);
        }
        try {
            DefaultMutex mutex = (DefaultMutex) obj;
            if (mutex.destroyed) {
                throw new PKCS11Exception(416L);
            }
            mutex.lock();
        } catch (ClassCastException e) {
            // An object not made by createMutex fails the cast and gets the same code 416 as null
            // or a destroyed mutex.
            throw new PKCS11Exception(416L);
        }
    }

    public void unlockMutex(Object obj) throws PKCS11Exception {
        if (obj == null) {
            throw new PKCS11Exception(416L);
        }
        try {
            DefaultMutex mutex = (DefaultMutex) obj;
            if (mutex.destroyed) {
                throw new PKCS11Exception(416L);
            } else {
                mutex.unlock();
            }
        } catch (IllegalMonitorStateException ism) {
            System.err.println("Illegal Unlock");
            throw new PKCS11Exception(417L);
        } catch (ClassCastException e) {
            System.err.println("Bad Mutex");
            throw new PKCS11Exception(416L);
        } catch (PKCS11Exception e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new PKCS11Exception(PKCS11Constants.CKR_GENERAL_ERROR);
        }
    }
}
