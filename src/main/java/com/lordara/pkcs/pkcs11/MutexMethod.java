package com.lordara.pkcs.pkcs11;

/**
 * Mutex callbacks handed to the module at C_Initialize (Device.setMutexMethod). A mutex is any
 * object that createMutex returns.
 */
public interface MutexMethod {

    Object createMutex() throws PKCS11Exception;

    void destroyMutex(Object mutex) throws PKCS11Exception;

    void lockMutex(Object mutex) throws PKCS11Exception;

    void unlockMutex(Object mutex) throws PKCS11Exception;
}
