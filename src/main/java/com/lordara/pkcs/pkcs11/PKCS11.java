/*
 * Declares the operations a Cryptoki backend offers, with slots, sessions and objects all named by
 * long handles. C_OpenSession issues the session handle that nearly every later call takes, and
 * object handles come from calls such as C_CreateObject or C_FindObjects. Byte input is passed as
 * an array plus an offset and a length, so only that slice is read. Crypto operations run per
 * session as an Init call followed by either one single-part call or a series of Update calls
 * ending in Final. The encrypt and decrypt calls come in pairs: one returns a new array, the other
 * writes into a caller array at an offset and returns a long.
 */
package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.pkcs.pkcs11.data.CK_INFO;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM_INFO;
import com.lordara.pkcs.pkcs11.data.CK_SESSION_INFO;
import com.lordara.pkcs.pkcs11.data.CK_SLOT_INFO;
import com.lordara.pkcs.pkcs11.data.CK_TOKEN_INFO;

/**
 * The PKCS#11 (Cryptoki) functions, one Java method per C_ function. Implemented by the native
 * binding (jni.PKCS11JNIImpl) and by the software token (jce.PKCS11JCEImpl).
 */
public interface PKCS11 {

    /**
     * Must come first: PKCS11JCEImpl parses its configuration here and installs the managers that
     * its slot and session calls rely on, and it does not read doLocking.
     */
    void C_Initialize(boolean doLocking) throws PKCS11Exception;

    void C_Finalize() throws PKCS11Exception;

    CK_INFO C_GetInfo() throws PKCS11Exception;

    /**
     * PKCS11JCEImpl ignores tokenPresent and returns its token manager's list unchanged.
     */
    long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception;

    CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception;

    CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception;

    void C_InitToken(long slotID, byte[] pin, byte[] label) throws PKCS11Exception;

    long[] C_GetMechanismList(long slotID) throws PKCS11Exception;

    CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long type) throws PKCS11Exception;

    /**
     * The returned handle is the session argument of later calls; PKCS11JCEImpl ignores data and
     * notifyFunc and passes flags on to its session manager.
     */
    long C_OpenSession(long slotID, long flags, Object data, Object notifyFunc) throws PKCS11Exception;

    void C_CloseSession(long session) throws PKCS11Exception;

    void C_CloseAllSessions(long slotID) throws PKCS11Exception;

    CK_SESSION_INFO C_GetSessionInfo(long session) throws PKCS11Exception;

    /**
     * In PKCS11JCEImpl this and every later session call fail with PKCS11Exception when the handle
     * maps to no session.
     */
    void C_Login(long session, long userType, byte[] pin) throws PKCS11Exception;

    void C_Logout(long session) throws PKCS11Exception;

    long C_CreateObject(long session, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    long C_CopyObject(long session, long object, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    void C_DestroyObject(long session, long object) throws PKCS11Exception;

    long C_GetObjectSize(long session, long object) throws PKCS11Exception;

    CK_ATTRIBUTE[] C_GetAttributeValue(long session, long object, long[] types) throws PKCS11Exception;

    void C_SetAttributeValue(long session, long object, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    /**
     * A search spans three calls on one session handle: Init with the template, C_FindObjects as
     * often as needed with at most maxObjects handles per call, then C_FindObjectsFinal.
     */
    void C_FindObjectsInit(long session, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    long[] C_FindObjects(long session, long maxObjects) throws PKCS11Exception;

    void C_FindObjectsFinal(long session) throws PKCS11Exception;

    void C_SignInit(long session, CK_MECHANISM mech, long key) throws PKCS11Exception;

    /**
     * Single-part signing after C_SignInit; PKCS11JCEImpl runs it as C_SignUpdate on the slice
     * followed by C_SignFinal on the same session.
     */
    byte[] C_Sign(long session, byte[] data, int dataOffset, int dataLength) throws PKCS11Exception;

    void C_SignUpdate(long session, byte[] data, int dataOffset, int dataLength) throws PKCS11Exception;

    byte[] C_SignFinal(long session) throws PKCS11Exception;

    void C_VerifyInit(long session, CK_MECHANISM mech, long key) throws PKCS11Exception;

    /**
     * The data and the signature are separate slices; PKCS11JCEImpl passes the data to
     * C_VerifyUpdate and then checks the signature in C_VerifyFinal.
     */
    boolean C_Verify(long session, byte[] data, int dataOffset, int dataLength, byte[] signature, int sigOffset, int sigLength) throws PKCS11Exception;

    void C_VerifyUpdate(long session, byte[] data, int dataOffset, int dataLength) throws PKCS11Exception;

    boolean C_VerifyFinal(long session, byte[] signature, int sigOffset, int sigLength) throws PKCS11Exception;

    void C_EncryptInit(long session, CK_MECHANISM mech, long key) throws PKCS11Exception;

    byte[] C_Encrypt(long session, byte[] data, int dataOffset, int dataLength) throws PKCS11Exception;

    /**
     * The buffer form writes its output into encryptedData starting at encryptedDataOffset rather
     * than allocating a new array.
     */
    long C_Encrypt(long session, byte[] data, int dataOffset, int dataLength, byte[] encryptedData, int encryptedDataOffset) throws PKCS11Exception;

    byte[] C_EncryptUpdate(long session, byte[] data, int dataOffset, int dataLength) throws PKCS11Exception;

    long C_EncryptUpdate(long session, byte[] data, int dataOffset, int dataLength, byte[] encryptedData, int encryptedDataOffset) throws PKCS11Exception;

    byte[] C_EncryptFinal(long session) throws PKCS11Exception;

    long C_EncryptFinal(long session, byte[] encryptedData, int encryptedDataOffset) throws PKCS11Exception;

    void C_DecryptInit(long session, CK_MECHANISM mech, long key) throws PKCS11Exception;

    byte[] C_Decrypt(long session, byte[] data, int dataOffset, int dataLength) throws PKCS11Exception;

    long C_Decrypt(long session, byte[] data, int dataOffset, int dataLength, byte[] decryptedData, int decryptedDataOffset) throws PKCS11Exception;

    long C_DecryptUpdate(long session, byte[] data, int dataOffset, int dataLength, byte[] decryptedData, int decryptedDataOffset) throws PKCS11Exception;

    byte[] C_DecryptUpdate(long session, byte[] data, int dataOffset, int dataLength) throws PKCS11Exception;

    long C_DecryptFinal(long session, byte[] decryptedData, int decryptedDataOffset) throws PKCS11Exception;

    byte[] C_DecryptFinal(long session) throws PKCS11Exception;

    void C_DigestInit(long session, CK_MECHANISM mech) throws PKCS11Exception;

    byte[] C_Digest(long session, byte[] data, int dataOffset, int dataLength) throws PKCS11Exception;

    void C_DigestUpdate(long session, byte[] data, int dataOffset, int dataLength) throws PKCS11Exception;

    byte[] C_DigestFinal(long session) throws PKCS11Exception;

    long C_GenerateKey(long session, CK_MECHANISM mech, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    /**
     * Takes separate templates for the public and the private key and returns an array of object
     * handles rather than a single one.
     */
    long[] C_GenerateKeyPair(long session, CK_MECHANISM mech, CK_ATTRIBUTE[] pubTemplate, CK_ATTRIBUTE[] privTemplate) throws PKCS11Exception;

    byte[] C_WrapKey(long session, CK_MECHANISM mech, long wrapKey, long key) throws PKCS11Exception;

    /**
     * Only wrappedKey[wrappedKeyOffset, wrappedKeyOffset + wrappedKeyLen) is read; the template
     * describes the new key object whose handle is returned.
     */
    long C_UnwrapKey(long session, CK_MECHANISM mech, long unwrapKey, byte[] wrappedKey, int wrappedKeyOffset, int wrappedKeyLen, CK_ATTRIBUTE[] template) throws PKCS11Exception;

    void C_SeedRandom(long session, byte[] seed) throws PKCS11Exception;

    /**
     * Nothing is returned, so the random bytes arrive by filling the caller's randomData array.
     */
    void C_GenerateRandom(long session, byte[] randomData) throws PKCS11Exception;
}
