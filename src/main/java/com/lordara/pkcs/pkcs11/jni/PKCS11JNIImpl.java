package com.lordara.pkcs.pkcs11.jni;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.pkcs.pkcs11.data.CK_INFO;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM_INFO;
import com.lordara.pkcs.pkcs11.data.CK_SESSION_INFO;
import com.lordara.pkcs.pkcs11.data.CK_SLOT_INFO;
import com.lordara.pkcs.pkcs11.data.CK_TOKEN_INFO;

import java.io.File;

/**
 * JNI-based native PKCS#11 language binding.
 * Upon creation of this class, a PKCS#11 library will have been dynamically linked
 * to the JVM and the PKCS#11 interface will have been loaded.
 */

public final class PKCS11JNIImpl implements PKCS11
{

	/**
	 * Absolute path of the loaded library. equals and hashCode use only this string, so it is
	 * assigned once in the constructor, and only after the native load has returned.
	 */
	protected String libPath;

   /**
    * The constructor, which handles the loading and linking of the library.
    * @param libPathVal the path to the PKCS#11 DLL (Windows) or shared library
    *        ("so" file on Solaris, etc.).
    */
   public PKCS11JNIImpl(String libPathVal) throws PKCS11Exception
   {
      // The native load runs before libPath is set. If it throws, construction fails and no
      // instance exists, so every instance whose libPath is set had its load call return normally.
      a(libPathVal);
      // getAbsolutePath resolves a relative path against the working directory at construction
      // time. For example, "pkcs11.so" created while in /opt/app becomes "/opt/app/pkcs11.so". It
      // does not resolve ".." segments or symbolic links, so two spellings of the same file can
      // still give different strings.
      libPath = (new File(libPathVal)).getAbsolutePath();
   }

   /**
    * Loads the library. The name is bound to the native implementation.
    * @param libPath the library filename path.
    * @exception PKCS11Exception if there was an error loading the library,
    * such as a bad filename.
    */
   private native void a(String libPath) throws PKCS11Exception;

   /**
    * Initializes Cryptoki.
    * @param doLocking threading flag passed on to the library
    * initialization.
    * @exception PKCS11Exception if there was a general error.
    */
   public native void C_Initialize(boolean doLocking)
      throws PKCS11Exception;

   /**
    * Finalizes and cleans up Cryptoki.
    * @exception PKCS11Exception if there was a general error.
    */
   public native void C_Finalize() throws PKCS11Exception;

   /**
    * Returns information about Cryptoki itself.
    * @return information about the PKCS#11 library.
    * @exception PKCS11Exception if there was a general error.
    */
   public native CK_INFO C_GetInfo() throws PKCS11Exception;

   /**
    * Returns an array of slot IDs.
    * @param tokenPresent true if a slot with a token should be
    * returned, or false if any slot should be returned.
    * @return a list of slot IDS.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized).
    */
   public native long[] C_GetSlotList(boolean tokenPresent)
      throws PKCS11Exception;

   /**
    * Returns information about a particular slot.
    * @param slotID the ID of the slot to get information about.
    * @return information about the slot.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or if an invalid slot ID was specified.
    */
   public native CK_SLOT_INFO C_GetSlotInfo(long slotID)
      throws PKCS11Exception;

   /**
    * Returns information about a token in a particular slot.
    * @param slotID the ID of the slot to get information about.
    * @return information about the slot.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or if an invalid slot ID was specified.
    */
   public native CK_TOKEN_INFO C_GetTokenInfo(long slotID)
      throws PKCS11Exception;

   /**
    * Initializes a token in a particular slot, assigns it a label,
    * and sets its PIN.
    * @param slotID the ID of the slot to get information about.
    * @param pin the security officer PIN for the newly initialized token.
    * @param label the label for the newly initialized token.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or if an invalid slot ID was specified.
    */
   public native void C_InitToken(long slotID, byte[] pin, byte[] label)
      throws PKCS11Exception;

   /**
    * Returns a list of mechanisms available on a particular slot.
    * @param slotID the ID of the slot to get information about.
    * @return a list of mechanisms available on a particular slot.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or if an invalid slot ID was specified.
    */
   public native long[] C_GetMechanismList(long slotID)
      throws PKCS11Exception;

   /**
    * Returns information about a particular mechanism.
    * @param slotID the ID of the slot to get information about.
    * @param type the ID of the mechanism to get information for.
    * @return information about the specified mechanism.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or if an invalid slot ID or
    * mechanism ID was specified.
    */
   public native CK_MECHANISM_INFO C_GetMechanismInfo(long slotID,
      long type) throws PKCS11Exception;

   /**
    * Opens a session on a slot.
    * @param slotID the ID of the slot to get information about.
    * @param flags a series of flags ORed together, which determine
    * the properties of the session.
    * @param data application-defined data that the notification callback
    * function gets passed. This value can be null if no callback functions
    * are used (that is, if <code>notifyFunc</code> is null), hence the
    * Object reference type.
    * @param notifyFunc the address of the notification callback function,
    * or null if no callback is necessary.
    * @return a handle to the opened session.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or if an invalid slot ID was specified.
    */
   public native long C_OpenSession(long slotID, long flags, Object data,
      Object notifyFunc) throws PKCS11Exception;

   /**
    * Closes a session on a slot.
    * @param session the handle of the session to close.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or if an invalid session handle was specified.
    */
   public native void C_CloseSession(long session)
      throws PKCS11Exception;

   /**
    * Closes every session to a particular slot.
    * @param slotID the ID of the slot to close sessions on.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or if an invalid slot ID was specified.
    */
   public native void C_CloseAllSessions(long slotID)
      throws PKCS11Exception;

   /**
    * Retrieves information about the state of a session.
    * @param session the handle of the session to be queried.
    * @return information about the session.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or if an invalid session handle was specified.
    */
   public native CK_SESSION_INFO C_GetSessionInfo(long session)
      throws PKCS11Exception;

   /**
    * Logs a user into a token.
    * @param session the handle of the session to be queried.
    * @param userType the user type, as specified by CKU_*.
    * @param pin the password for the user, passed in as a byte array.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session handle was specified,
    * or an incorrect password was given.
    */
   public native void C_Login(long session, long userType,
      byte[] pin) throws PKCS11Exception;

   /**
    * Logs a user out of a token.
    * @param session the handle of the session to be queried.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or if an invalid session handle was specified.
    */
   public native void C_Logout(long session) throws PKCS11Exception;


   /**
    * Creates an object.
    * @param session the handle of the session to be queried.
    * @param template the template for the new object.
    * @return the handle of the newly created object.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or if an invalid session handle was specified,
    * or if the object template was invalid or incomplete.
    */
   public native long C_CreateObject(long session,
      CK_ATTRIBUTE[] template) throws PKCS11Exception;

   /**
    * Copies an existing object and places it into a new session.
    * @param session the handle of the session to be queried.
    * @param object the handle of the object to copy.
    * @param template information about what changes to make
    * to the object's attributes in the new copy.
    * @return the handle of the new copy
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or if an invalid session or object handle
    * was specified, or if changing values in the template was illegal.
    */
   public native long C_CopyObject(long session, long object,
      CK_ATTRIBUTE[] template) throws PKCS11Exception;

   /**
    * Destroys an existing object.
    * @param session the handle of the session to be queried.
    * @param object the handle of the object to destroy.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or an invalid session or object handle.
    * was specified, or if the object cannot be destroyed.
    */
   public native void C_DestroyObject(long session,
      long object) throws PKCS11Exception;

   /**
    * Returns the size in bytes of an object.
    * @param session the handle of the session to be queried.
    * @param object the handle of the object to query.
    * @return the size, in bytes, of an object.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or an invalid session or object handle.
    * was specified, or if the size of the object could not be queried.
    */
   public native long C_GetObjectSize(long session, long object)
      throws PKCS11Exception;

   /**
    * Retrieves values of attributes associated with an object.
    * @param session the handle of the session to be queried.
    * @param object the handle of the object to query.
    * @param types the various attributes to retrieve.
    * @return the values of the requested attributes.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session or object handle
    * was specified, the requested attributes were not present or cannot
    * be used.
    */
   public native CK_ATTRIBUTE[] C_GetAttributeValue(long session,
      long object, long[] types) throws PKCS11Exception;

   /**
    * Modifies the values of attributes associated with an object.
    * @param session the handle of the session to be queried.
    * @param object the handle of the object to modify.
    * @param template the various attributes to modify.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session or object handle
    * was specified, an invalid template was used, or the attribute values
    * could not be modified.
    */
   public native void C_SetAttributeValue(long session, long object,
      CK_ATTRIBUTE[] template) throws PKCS11Exception;

   /**
    * Starts an object search operation.
    * @param session the handle of the session to be queried.
    * @param template the template used to locate objects.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session or object handle
    * was specified, or an invalid template was used.
    */
   public native void C_FindObjectsInit(long session,
      CK_ATTRIBUTE[] template) throws PKCS11Exception;

   /**
    * Continues an object search operation.<p>
    * <b>Note:</b> If this method does not return zero objects,
    * it must be called again without calling C_FindObjectsFinal,
    * so that all found objects are returned when this method is called
    * the last time (whenever zero objects are returned).
    * @param session the handle of the session to be queried.
    * @param maxObjects the maximum number of objects to return in a
    * given call to this method.
    * @return the next several objects (up to <code>maxObjects</code>)
    * that were found.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or an invalid session or object handle
    * was specified.
    */
   public native long[] C_FindObjects(long session,
      long maxObjects) throws PKCS11Exception;

   /**
    * Finalizes an object search operation.
    * @param session the handle of the session to be queried.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or an invalid session or object handle
    * was specified.
    */
   public native void C_FindObjectsFinal(long session)
      throws PKCS11Exception;

   /**
    * Begins a digital signing operation.
    * @param session the handle of the session to be queried.
    * @param mech the signing mechanism.
    * @param key the handle of the key to sign with.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session, key, or signing mechanism
    * was specified, or the given key cannot be used for signing.
    */
   public native void C_SignInit(long session,
      CK_MECHANISM mech, long key) throws PKCS11Exception;

   /**
    * Signs a chunk of data.
    * @param session the handle of the session to be queried.
    * @param data the chunk of data to sign.
    * @param dataOffset the offset from the start of <code>data</code> to use.
    * @param dataLength the length, in bytes of data to sign.
    * @return the signature.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session or key was specified,
    * or if signing with the given key is not allowed.
    */
   public native byte[] C_Sign(long session, byte[] data,
      int dataOffset, int dataLength) throws PKCS11Exception;

   /**
    * Continues a multi-part signing operation.
    * @param session the handle of the session to be queried.
    * @param data the next chunk of data to sign.
    * @param dataOffset the offset from the start of <code>data</code> to use.
    * @param dataLength the length, in bytes of this chunk of data.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session or data chunk was specified.
    */
   public native void C_SignUpdate(long session,
      byte[] data, int dataOffset, int dataLength) throws PKCS11Exception;

   /**
    * Finishes a multi-part signing operation.
    * @param session the handle of the session to be queried.
    * @return the signature.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session was specified.
    */
   public native byte[] C_SignFinal(long session) throws PKCS11Exception;


   /**
    * Begins a digital signature verification operation.
    * @param session the handle of the session to be queried.
    * @param mech the verification mechanism.
    * @param key the handle of the key to verify with.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session, key, or mechanism
    * was specified, or the given key cannot be used for verification.
    */
   public native void C_VerifyInit(long session,
      CK_MECHANISM mech, long key) throws PKCS11Exception;

   /**
    * Verifies a chunk of data.
    * @param session the handle of the session to be queried.
    * @param data the chunk of data to verify.
    * @param dataOffset the offset from the start of <code>data</code> to use.
    * @param dataLength the length, in bytes of data to verify.
    * @param signature the signature to verify the data with.
    * @param sigOffset the offset from the start of <code>signature</code> to use.
    * @param sigLength the length of the signature to verify.
    * @return true if the verification was successful, or false if the
    * signature was not correct.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session or key was specified,
    * or if verification with the given key is not allowed.
    */
   public native boolean C_Verify(long session, byte[] data,
      int dataOffset, int dataLength, byte[] signature,
      int sigOffset, int sigLength) throws PKCS11Exception;

   /**
    * Continues a multi-part verification operation.
    * @param session the handle of the session to be queried.
    * @param data the next chunk of data to verify.
    * @param dataOffset the offset from the start of <code>data</code> to use.
    * @param dataLength the length, in bytes of this chunk of data.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session or data chunk was specified.
    */
   public native void C_VerifyUpdate(long session,
      byte[] data, int dataOffset, int dataLength) throws PKCS11Exception;

   /**
    * Finishes a multi-part verification operation.
    * @param session the handle of the session to be queried.
    * @param signature the signature to verify the data with.
    * @param sigOffset the offset from the start of <code>signature</code> to use.
    * @param sigLength the length of the signature to verify.
    * @return true if the verification was successful, or false if the
    * signature was not correct.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session was specified, no
    * starting C_VerifyUpdate was called, or if verification
    * failed due to the signature being invalid.
    */
   public native boolean C_VerifyFinal(long session,
      byte[] signature, int sigOffset, int sigLength) throws PKCS11Exception;

   /**
    * Begins an encryption operation.
    * @param session the handle of the session to be queried.
    * @param mech the encrypting mechanism.
    * @param key the handle of the key to encrypt with.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session, key, or mechanism
    * was specified, or the given key cannot be used for encryption.
    */
   public native void C_EncryptInit(long session,
      CK_MECHANISM mech, long key) throws PKCS11Exception;

   /**
    * Encrypts a chunk of data in one pass. If this method is used, consider
    * calling the version which accepts the output array, to avoid creation and
    * copying of an additional byte array.
    * @param session the handle of the session to be queried.
    * @param data the chunk of data to encrypt.
    * @param dataOffset the offset from the start of <code>data</code> to use.
    * @param dataLength the length, in bytes of data to encrypt.
    * @return encrypted data.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session or key was specified,
    * or if encryption with the given key is not allowed.
    */
   public native byte[] C_Encrypt(long session, byte[] data,
      int dataOffset, int dataLength) throws PKCS11Exception;

   /**
    * Encrypts a chunk of data in one pass.
    * @param session the handle of the session to be queried.
    * @param data the chunk of data to encrypt.
    * @param dataOffset the offset from the start of <code>data</code> to use.
    * @param dataLength the length, in bytes of data to encrypt.
    * @param encryptedData the output which encrypted data is written to. This
    *    must be big enough to hold the encrypted data.
    * @param encryptedDataOffset the offset in <code>encryptedData</code> to
    *    begin storing encrypted data.
    * @return the number of encrypted bytes written to <code>encryptedData</code>
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session or key was specified,
    * or if encryption with the given key is not allowed.
    */
   public native long C_Encrypt(long session, byte[] data, int dataOffset,
      int dataLength, byte[] encryptedData, int encryptedDataOffset)
      throws PKCS11Exception;

   /**
    * Continues a multi-part encrypt operation, returning any data that was encrypted.
    * @param session the handle of the session to be queried
    * @param data the next chunk of data to encrypt.
    * @param dataOffset the offset in <code>data</code> to use.
    * @param dataLength the length, in bytes, of the data to encrypt.
    * @return the encrypted result, if any. Some cryptographic modules
    * 	may buffer input before they start producing output - in this case,
    * 	a null value may be returned.
    * @exception PKCS11Exception if there was a general error (such
    * as not having been initialized),or an unsupported mechanism
    * was specified.
    */
   public native byte[] C_EncryptUpdate(long session, byte[] data, int dataOffset, int dataLength)
      throws PKCS11Exception;

   /**
    * Continues a multi-part encrypt operation.
    * @param session the handle of the session to be queried
    * @param data the next chunk of data to encrypt.
    * @param dataOffset the offset in <code>data</code> to use.
    * @param dataLength the length, in bytes, of the data to encrypt.
    * @param encryptedData the output which encrypted data is written to. This
    *    must be big enough to hold the encrypted data.
    * @param encryptedDataOffset the offset in <code>encryptedData</code> to
    *    begin storing encrypted data.
    * @return the number of encrypted bytes written to <code>encryptedData</code>
    * @exception PKCS11Exception if there was a general error (such
    * as not having been initialized), an invalid key was provided,
    * or an unsupported mechanism was specified.
    */
   public native long C_EncryptUpdate(long session, byte[] data, int dataOffset,
      int dataLength, byte[] encryptedData, int encryptedDataOffset)
      throws PKCS11Exception;

   /**
    * Finishes a multi-part encrypt operation, returning any data that was
    * encrypted.
    * @param session the handle of the session to be queried.
    * @exception PKCS11Exception if there was a general error (such
    * as not having been initialized), an invalid session was given,
    * or an unsupported mechanism was specified.
    * @return any remaining bytes that were encrypted.
    */
   public native byte[] C_EncryptFinal(long session)
      throws PKCS11Exception;

   /**
    * Finishes a multi-part encrypt operation.
    * @param session the handle of the session to be queried.
    * @param encryptedData the output which encrypted data is written to. This
    *    must be big enough to hold the encrypted data.
    * @param encryptedDataOffset the offset in <code>encryptedData</code> to
    *    begin storing encrypted data.
    *
    * @return the number of encrypted bytes written to <code>encryptedData</code>
    * @exception PKCS11Exception if there was a general error (such
    * as not having been initialized), an invalid session was provided,
    * or an unsupported mechanism was specified.
    */
   public native long C_EncryptFinal(long session, byte[] encryptedData,
      int encryptedDataOffset)
      throws PKCS11Exception;

   /**
    * Begins a decryption operation.
    * @param session the handle of the session to be queried.
    * @param mech the decrypting mechanism.
    * @param key the handle of the key to decrypt with.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session, key, or mechanism
    * was specified, or the given key cannot be used for decryption.
    */
   public native void C_DecryptInit(long session,
      CK_MECHANISM mech, long key) throws PKCS11Exception;

   /**
    * Decrypts a chunk of data in one pass. If this method is used, consider
    * calling the version which accepts the output array, to avoid creation and
    * copying of an additional byte array.
    * @param session the handle of the session to be queried.
    * @param data the chunk of data to decrypt.
    * @param dataOffset the offset from the start of <code>data</code> to use.
    * @param dataLength the length, in bytes of data to decrypt.
    * @return decrypted data.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session or key was specified,
    * or if decryption with the given key is not allowed.
    */
   public native byte[] C_Decrypt(long session, byte[] data,
      int dataOffset, int dataLength) throws PKCS11Exception;

   /**
    * Decrypts a chunk of data in one pass.
    * @param session the handle of the session to be queried.
    * @param data the chunk of data to decrypt.
    * @param dataOffset the offset from the start of <code>data</code> to use.
    * @param dataLength the length, in bytes of data to decrypt.
    * @param decryptedData the output which decrypted data is written to. This
    *    must be big enough to hold the decrypted data.
    * @param decryptedDataOffset the offset in <code>decryptedData</code> to
    *    begin storing decrypted data.
    * @return the number of decrypted bytes written to <code>decryptedData</code>
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session or key was specified,
    * or if decryption with the given key is not allowed.
    */
   public native long C_Decrypt(long session, byte[] data, int dataOffset,
      int dataLength, byte[] decryptedData, int decryptedDataOffset)
      throws PKCS11Exception;

   /**
    * Continues a multi-part decryption operation.
    * @param session the handle of the session to be queried.
    * @param data the chunk of data to decrypt.
    * @param dataOffset the offset in <code>data</code> to use.
    * @param dataLength the length, in bytes, of the data to decrypt.
    * @param decryptedData the output which decrypted data is written to. This
    *    must be big enough to hold the decrypted data.
    * @param decryptedDataOffset the offset in <code>decryptedData</code> to
    *    begin storing decrypted data.
    * @return the number of decrypted bytes written to <code>decryptedData</code>
    * @exception PKCS11Exception if there was a general error (such
    * as not having been initialized), an invalid key was provided,
    * or an unsupported mechanism was specified.
    */
   public native long C_DecryptUpdate(long session, byte[] data, int dataOffset,
      int dataLength, byte[] decryptedData, int decryptedDataOffset)
      throws PKCS11Exception;

   /**
    * Continues a multi-part decryption operation, returning any data that was
    * decrypted.
    * @param session the handle of the session to be queried.
    * @param data the chunk of data to decrypt.
    * @param dataOffset the offset in <code>data</code> to use.
    * @param dataLength the length, in bytes, of the data to decrypt.
    * @exception PKCS11Exception if there was a general error (such
    * as not having been initialized), or an unsupported mechanism
    * was specified.
    * @return any bytes that were decrypted. Some cryptographic modules
    * 	may buffer input before they start producing output - in this case,
    * 	a null value may be returned.
    */
   public native byte[] C_DecryptUpdate(long session, byte[] data, int dataOffset, int dataLength)
      throws PKCS11Exception;

   /**
    * Finishes a multi-part decryption operation.
    * @param session the handle of the session to be queried.
    * @param decryptedData the output which decrypted data is written to. This
    *    must be big enough to hold the decrypted data.
    * @param decryptedDataOffset the offset in <code>decryptedData</code> to
    *    begin storing decrypted data.
    * @return the number of decrypted bytes written to <code>decryptedData</code>
    * @exception PKCS11Exception if there was a general error (such
    * as not having been initialized), an invalid key was provided,
    * or an unsupported mechanism was specified.
    */
   public native long C_DecryptFinal(long session, byte[] decryptedData,
      int decryptedDataOffset) throws PKCS11Exception;

   /**
    * Finishes a multi-part decryption operation, returning any data that was
    * decrypted.
    * @param session the handle of the session to be queried.
    * @exception PKCS11Exception if there was a general error (such
    * as not having been initialized), an invalid session was given,
    * or an unsupported mechanism was specified.
    * @return any remaining bytes that were decrypted.
    */
   public native byte[] C_DecryptFinal(long session)
      throws PKCS11Exception;

   /**
    * Begins a digest operation.
    * @param session the handle of the session to be queried.
    * @param mech the digesting mechanism.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or an invalid session,
    * or mechanism was specified.
    */
   public native void C_DigestInit(long session,
      CK_MECHANISM mech) throws PKCS11Exception;

   /**
    * Digests a chunk of data.
    * @param session the handle of the session to be queried.
    * @param data the chunk of data to digest.
    * @param dataOffset the offset from the start of <code>data</code> to use.
    * @param dataLength the length, in bytes of data to digest.
    * @return the digest.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session was specified,
    * or if the digest mechanism was not given the right parameters.
    */
   public native byte[] C_Digest(long session, byte[] data,
      int dataOffset, int dataLength) throws PKCS11Exception;

   /**
    * Continues a multi-part digest operation.
    * @param session the handle of the session to be queried.
    * @param data the next chunk of data to digest.
    * @param dataOffset the offset from the start of <code>data</code> to use.
    * @param dataLength the length, in bytes of this chunk of data.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session or data chunk was specified.
    */
   public native void C_DigestUpdate(long session,
      byte[] data, int dataOffset, int dataLength) throws PKCS11Exception;

   /**
    * Finishes a multi-part digest operation.
    * @param session the handle of the session to be queried.
    * @return the digest.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session was specified.
    */
   public native byte[] C_DigestFinal(long session)
      throws PKCS11Exception;

   /**
    * Generates a secret key, creating a new key object.
    * @param session the handle of the session to be queried.
    * @param mech the key generating mechanism.
    * @param template the template for the new key.
    * @return the handle of the generated key.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session was specified,
    * the mechanism was not given the right parameters, or the given
    * template was invalid.
    */
   public native long C_GenerateKey(long session,
      CK_MECHANISM mech, CK_ATTRIBUTE[] template) throws PKCS11Exception;

   /**
    * Generates a public/private key pair, creating new key objects.
    * @param session the handle of the session to be queried.
    * @param mech the key generating mechanism.
    * @param pubTemplate the template for the new public key.
    * @param privTemplate the template for the new private key.
    * @return the handles of the generated keys.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session was specified,
    * the mechanism was not given the right parameters, or one of the
    * given templates was invalid.
    */
   public native long[] C_GenerateKeyPair(long session,
      CK_MECHANISM mech, CK_ATTRIBUTE[] pubTemplate,
      CK_ATTRIBUTE[] privTemplate) throws PKCS11Exception;

   /**
    * Encrypts a key so it can be exported from a token.
    * @param session the handle of the session to be queried.
    * @param mech the wrapping mechanism to use.
    * @param wrapKey the handle of the wrapping key.
    * @param key the key to wrap.
    * @return the encrypted form of the key.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session was specified,
    * the mechanism was not given the right parameters, or the given
    * objects cannot wrap/extract each other.
    */
   public native byte[] C_WrapKey(long session,
      CK_MECHANISM mech, long wrapKey, long key) throws PKCS11Exception;

   /**
    * Decrypts a previously-encrypted key and imports it onto a token as
    * a new key.
    * @param session the handle of the session to be queried.
    * @param mech the wrapping mechanism to use.
    * @param unwrapKey the handle of the unwrapping key.
    * @param wrappedKey the wrapped key byte representation.
    * @param wrappedKeyOffset the offset from the start of the <code>wrappedKey</code> array
    *                         to use.
    * @param wrappedKeyLen the number of bytes from <code>wrappedKey</code> to unwrap.
    * @param template the template for the unwrapped key.
    * @return the handle of the imported key.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), an invalid session was specified,
    * the mechanism was not given the right parameters, or the given
    * template was invalid or had illegal values.
    */
   public native long C_UnwrapKey(long session,
      CK_MECHANISM mech, long unwrapKey, byte[] wrappedKey,
      int wrappedKeyOffset, int wrappedKeyLen, CK_ATTRIBUTE[] template)
      throws PKCS11Exception;

   /**
    * Seeds the token's random number generator with additional data.
    * @param session the handle of the session to be queried.
    * @param seed the seed data.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or an invalid session was specified.
    */
   public native void C_SeedRandom(long session,
      byte[] seed) throws PKCS11Exception;

   /**
    * Generates random data.
    * @param session the handle of the session to be queried.
    * @param randomData an array of random data bytes. The random data will be
    * used to fill the array.
    * @exception PKCS11Exception if there was a general error (such as not
    * having been initialized), or an invalid session was specified.
    */
   public native void C_GenerateRandom( long session,
     byte[] randomData ) throws PKCS11Exception;


   /**
    * Compares this object to another for equality. For this
    * implementation, two PKCS11JNIImpls are equal if they are loading the
    * same physical library (specified by absolute path).
    * @return true if <code>other</code> is also a PKCS11JNIImpl and is linked
    * to the same PKCS#11 library.
    */

   public boolean equals( Object other )
   {

      // instanceof is false for null, so equals(null) returns false without reading libPath. The
      // class is final, so this check is the same as an exact class match and the comparison stays
      // symmetric.
      if ( other instanceof PKCS11JNIImpl )
      {
      	 // Every comparison between two instances writes both paths to standard error. This
      	 // includes the equals calls a HashMap or HashSet makes when hash codes match.
      	 System.err.println(libPath+" vs "+((PKCS11JNIImpl)other).libPath);
         // Plain case-sensitive string comparison on every platform. Paths that differ only in
         // letter case count as different libraries.
         return libPath.equals( ((PKCS11JNIImpl)other).libPath );
      }
      else
         return false;

   }


   /**
    * This only delegates to Object.finalize. It neither calls C_Finalize nor unloads the library,
    * so cleanup on the native side happens only through explicit C_Finalize calls.
    */
   public void finalize() throws Throwable
   {
      super.finalize();
   }


   /**
    * Gets the hash code for this object. For PKCS11JNIImpl, the hash code
    * is derived from the hash code of the absolute path of the library linked
    * to the JVM.
    * @return a hash code.
    */

   public int hashCode()
   {
      // Consistent with equals because both read only libPath, so equal instances always hash
      // alike. A hash taken before libPath changed would no longer match after a change.
      return libPath.hashCode();
   }




}
