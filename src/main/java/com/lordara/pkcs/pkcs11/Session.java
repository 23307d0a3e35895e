package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.pkcs.pkcs11.objects.Key;
import com.lordara.pkcs.pkcs11.objects.PKCS11Attribute;
import com.lordara.pkcs.pkcs11.objects.PKCS11KeyPair;
import com.lordara.pkcs.pkcs11.objects.PKCS11Object;
import com.lordara.pkcs.pkcs11.objects.PrivateKey;
import com.lordara.pkcs.pkcs11.objects.PublicKey;
import com.lordara.pkcs.pkcs11.objects.SecretKey;

/**
   A Session allows a user to access and manipulate 
   information on a PKCS#11 token.
   
   Because memory management of native PKCS_11 data
   types is not controlled by Java VM's garbage collector,
   users must close session before releasing them.
   In many cases, session is automatically closed when session
   object is garbarge collected or finalized but closing automatically
   is not guaranteed and result in resource leakage particularly on
   multi-threaded application on several VM implemenations.
   Thus. it is strongly advised that all session should be explicitly
   closed by calling close() once user is done with it.

   @see Token
 */
public class Session implements PKCS11Constants { 
  /**
     Indicates the user who wants to login
     is the CKU_USER.
     
     @see #login
   */
  public final static long USER = CKU_USER;
  
  /**
     Indicates the user who wants to login
     is the CKU_SO.
     
     @see #login
   */
  public final static long SECURITY_OFFICER = CKU_SO;

  /**
   * The module, session handle and token are fixed at construction. close() sets module to null,
   * so no other method may be called on a closed session.
   */
  protected PKCS11 module;
  protected long hSession;
  protected Token token;

  /** Indicates whether the session is closed or not. */
  protected boolean closed = true;
  protected Gate mutex;

  /*
   * Internal constructor.
   */
  protected Session(PKCS11 mod, Token tok, long hSes) throws PKCS11Exception {
    module = mod;
    token = tok;
    hSession = hSes;
    // A session starts open, and only close() sets closed back to true.
    closed = false;
    mutex = new Gate();
  }

  /**
     Locks this session for the current Thread so that
     no other threads can use this session. Even the current
     Thread needs to call unlock() to allow other threads
     waiting on the session to use.

     @see #unlock
   */
  public void lock() throws PKCS11Exception {
    mutex.acquire();
  }

  /**
     Unlocks this session currently locked by the current
     Thread so that other threads waiting for this session
     can be unblocked.

     @see #lock
   */
  public void unlock() throws PKCS11Exception {
    mutex.release();
  }

  /**
     Gets the Token associated with this session.
   */
  public Token getToken() { return token; }

  /**
   * Two sessions are equal only when this one is open and both share the handle, an equal token
   * and an equal module.
   */
  public boolean equals(Object o) {
    if(o instanceof Session) {
      Session that = (Session)o;
      // This is tested before module is used, because close() sets module to null and the
      // comparison below would then throw.
      if(closed) return false;
      if(hSession != that.hSession) return false;
      if(!token.equals(that.token)) return false;
      return module.equals(that.module);
    }
    return false;
  }

  /** Uses the handle alone, which equal sessions share, so it also works after close(). */
  public int hashCode() {
    return (int)(hSession ^ (hSession >>> 32));
  }

  /** Closes this session */
  public synchronized void close() throws PKCS11Exception { 
    // A second close(), or the one from finalize() after an explicit close, does nothing. If
    // C_CloseSession throws, closed stays false and module is kept, so close() can be tried again.
    if(!closed) {
      module.C_CloseSession(hSession); 
      // The module is dropped only after the native close has returned normally.
      module = null;
      closed = true;
    }
  }

  /**
   * userType is meant to be USER or SECURITY_OFFICER, and pin is handed to the module as given.
   */
  public void login(long userType, byte[] pin) throws PKCS11Exception {
    module.C_Login(hSession, userType, pin); 
  }

  /** Logs out user from the token associated with this Session. */
  public void logout() throws PKCS11Exception { 
    module.C_Logout(hSession); 
  }
  
  /**
   * This has no effect after an explicit close(), since close() checks the closed flag first.
   */
  protected void finalize() throws Throwable { close(); }

  /* Returns the information about the current session. */
  public SessionInfo getSessionInfo()
    throws PKCS11Exception {
    return new SessionInfo(module.C_GetSessionInfo(hSession));
  }

  /**
   * Returns the raw handle of the new object and builds no PKCS11Object.
   */
  public long createObject(CK_ATTRIBUTE[] ckTemplate) throws PKCS11Exception {
    return module.C_CreateObject(hSession, ckTemplate);
  }

  /**
     Creates an object on the token and a session object.
   */
  public PKCS11Object createObject(PKCS11Object tmpl) 
    throws PKCS11Exception {
    // tmpl only supplies the attributes for creation. The returned object is built from the new
    // handle, not from tmpl.
    CK_ATTRIBUTE[] ckTmpl = PKCS11Object.getCkAttributes(tmpl);
    long hObj = module.C_CreateObject(hSession, ckTmpl);
    return PKCS11Object.getInstance(module, hSession, hObj);
  }

  /**
     Copies an object on the token and returns the handle of the copy.
   */
  public long copyObject(long hSrcObj, CK_ATTRIBUTE[] ckTemplate) 
    throws PKCS11Exception {
    return module.C_CopyObject(hSession, hSrcObj, ckTemplate);
  }

  /**
     Copies an object on the token and a session object.
   */
  public PKCS11Object copyObject(PKCS11Object src, PKCS11Object tmpl)
    throws PKCS11Exception {
    CK_ATTRIBUTE[] ckTmpl = PKCS11Object.getCkAttributes(tmpl);
    long hSrcObj = src.getObjectHandle();
    long hCopy = module.C_CopyObject(hSession, hSrcObj, ckTmpl);

    return PKCS11Object.getInstance(module, hSession, hCopy);
  }
  
  public void destroyObject(long hObj) throws PKCS11Exception {
    module.C_DestroyObject(hSession, hObj);
  }

  public void destroyObject(PKCS11Object obj)
    throws PKCS11Exception {
    module.C_DestroyObject(hSession, obj.getObjectHandle());
  }
  
  public void setAttributeValue(long hObj, PKCS11Attribute attr)
    throws PKCS11Exception {
    // C_SetAttributeValue takes an array, so the single attribute is wrapped in a one-element
    // array.
    CK_ATTRIBUTE[] ckAttr = new CK_ATTRIBUTE[1];
    ckAttr[0] = attr.getCkAttribute();
    
    module.C_SetAttributeValue(hSession, hObj, ckAttr);
  }

  public void setAttributeValue(PKCS11Object src, PKCS11Object tmpl)
    throws PKCS11Exception {
    // Every attribute found in tmpl is written to the object that src refers to.
    CK_ATTRIBUTE[] ckAttrs = PKCS11Object.getCkAttributes(tmpl);
    module.C_SetAttributeValue(hSession, src.getObjectHandle(), ckAttrs);
  }

  /**
   * Fills attr in place. On success the value is stored, and attr is marked present and not
   * sensitive. CKR_ATTRIBUTE_TYPE_INVALID marks it absent. CKR_ATTRIBUTE_SENSITIVE marks it
   * present but unreadable. In both of those cases the stored value is left as it was. Any other
   * error is rethrown with attr unchanged.
   */
  public void getAttributeValue(long hObj, PKCS11Attribute attr)
    throws PKCS11Exception {
    long attrType = attr.getType();

    try {
      long[] attrTypes = new long[1];
      attrTypes[0] = attrType;
      
      CK_ATTRIBUTE[] ckAttrs = 
        module.C_GetAttributeValue(hSession, hObj, attrTypes);
      // Only one type was requested, so the result is read from index 0.
      attr.setCkAttribute(ckAttrs[0]);
      attr.setPresent(true);
      attr.setSensitive(false);
    }
    catch(PKCS11Exception pe) {
      if(pe.getErrorCode() == CKR_ATTRIBUTE_TYPE_INVALID) {
        attr.setPresent(false);
        attr.setSensitive(false);
      }
      else if(pe.getErrorCode() == CKR_ATTRIBUTE_SENSITIVE) {
        attr.setPresent(true);
        attr.setSensitive(true);
      }
      else {
        throw pe;
      }
    }

  }

  /**
   * The loop stops at the first error that getAttributeValue rethrows. Attributes before it have
   * already been filled.
   */
  public void getAttributeValues(long hObj, PKCS11Attribute[] attrs)
    throws PKCS11Exception { 
    for(int i=0; i<attrs.length; i++) {
      getAttributeValue(hObj, attrs[i]);
    }
  }

  /**
     Gets the attributes of the specified PKCS11Object.
     
     @param obj a PKCS11Object with empty attributes.
     @return the object with retrived attributes.
   */
  public PKCS11Object getAttributeValues(PKCS11Object obj)
    throws PKCS11Exception {
    // obj supplies only its handle. A new object is returned, and obj itself is not filled.
    return 
      PKCS11Object.getInstance(module, hSession, obj.getObjectHandle());
  }

  /**
     Returns a PKCS11Object corresponding to the specified
     handle.
     
     @return A subclass of PKCS11Object which is instance of
             the abstract PKCS11Object class.
     @see PrivateKey
   */
  public PKCS11Object getPKCS11Object(long hObj) throws PKCS11Exception {
    return PKCS11Object.getInstance(module, hSession, hObj);
  }


  /**
     Initialize an object search for the specified criteria.
     
     @param template CK_ATTRBITUE[] template object criteria for search.
   */
  public void findObjectsInit(CK_ATTRIBUTE[] template) 
    throws PKCS11Exception {
    // Starts a search that findObjects() reads and findObjectsFinal() ends.
    module.C_FindObjectsInit(hSession, template);
  }

  /**
     Initialize an object search for the specified criteria.
     
     @param template PKCS11Object template object criteria for search.
   */
  public void findObjectsInit(PKCS11Object template)
    throws PKCS11Exception {

    CK_ATTRIBUTE[] ckAttrs = PKCS11Object.getCkAttributes(template);
    module.C_FindObjectsInit(hSession, ckAttrs);
  }
  
  /**
   * Returns the raw handles without building objects.
   */
  public long[] rawFindObjects(long maxObjects) 
    throws PKCS11Exception {
    return module.C_FindObjects(hSession, maxObjects);
  }

  /**
     Finds objects having the same attributes as ones in
     the template given in findObjectsInit().
     
     @param maxObjects the maximum number of objects to find.
     @return the array of found PKCS11Objects.
     
     @see #findObjectsInit
   */
  public PKCS11Object[] findObjects(long maxObjects) 
    throws PKCS11Exception {

    long[] hObjs = module.C_FindObjects(hSession, maxObjects);
    
    // A null result from the module means nothing was found. Callers always get an array, possibly
    // empty.
    if(hObjs == null) return new PKCS11Object[0];

    // One object is built per handle, in the order the module returned them. At most maxObjects
    // are returned per call.
    PKCS11Object[] pkcsObjs = new PKCS11Object[hObjs.length];
    for(int i=0; i<hObjs.length; i++) {
      pkcsObjs[i] = PKCS11Object.getInstance(module, hSession, hObjs[i]);
    }
    
    return pkcsObjs;
  }
  
  /**
     Finalizes the object search operation.  
     This is necessary after the object search was begun with findObjectsInit()
     and finished finding the objects so that it can do cleanup work.
     
     @see #findObjectsInit
   */
  public void findObjectsFinal() throws PKCS11Exception {
    module.C_FindObjectsFinal(hSession);
  }

  /**
     Initializes signing operation with the specified mechanism and key.
     
     @param mechanism mechanism the mechanism to use for signing.
     @param key the key to use for signing.
   */
  public void signInit(Mechanism mechanism, long key) throws PKCS11Exception {
    // The mechanism is converted to its native form on every call.
    module.C_SignInit(hSession, mechanism.toCK_MECHANISM(), key);
  }

  /**
     Initializes signing operation with the specified mechanism and key.
     
     @param mechanism the mechanism to use for signing.
     @param key the private key to use for signing.
   */
  public void signInit(Mechanism mechanism, PrivateKey key) 
    throws PKCS11Exception {
    module.C_SignInit(hSession, mechanism.toCK_MECHANISM(), key.getObjectHandle());
  }

  /**
     Signs data using the specified sign mechanism and key previously set in
     signInit().
     
     @param data the data to be signed.
     @return the signature.
   */
  public byte[] sign(byte[] data) throws PKCS11Exception {
    // The whole array is signed. A null data throws NullPointerException before the module is
    // reached.
    return sign(data, 0, data.length);
  }

  /**
     Signs data using the specified sign mechanism and key previously set in
     signInit().
     
     @param data the data to be signed.
     @param off the offset from the data start to sign.
     @param len the length of data to use for sign.
     @return the signature.
   */
  public byte[] sign(byte[] data, int off, int len) throws PKCS11Exception {
    return module.C_Sign(hSession, data, off, len);
  }

  /**
     Updates the output signature with the specified data.
     
     @param data the data to update the signature with.
     @see #signInit
   */
  public void signUpdate(byte[] data) throws PKCS11Exception {
    // The whole array is fed in. Parts are accumulated until signFinal().
    signUpdate(data, 0, data.length);
  }

  /**
     Updates the output signature with the specified data.
     
     @param data the data to update the signature with.
     @param off the offset from the data start to sign.
     @param len the length of data to use for sign.
     @see #signInit
   */
  public void signUpdate(byte[] data, int off, int len) throws PKCS11Exception {
    module.C_SignUpdate(hSession, data, off, len);
  }

  /**
     Returns the result of signature operation.
     
     @return The result of the previous signUpdate() operation.
     @see #signUpdate
   */
  public byte[] signFinal() throws PKCS11Exception {
    return module.C_SignFinal(hSession);
  }

  /**
     Initializes verifying operation with the specified mechanism and key.
     
     @param mechanism mechanism the mechanism to verify signature.
     @param key the key to verify signature.
   */
  public void verifyInit(Mechanism mechanism, long key) 
    throws PKCS11Exception {
    module.C_VerifyInit(hSession, mechanism.toCK_MECHANISM(), key);
  }

  /**
     Initializes verifying operation with the specified mechanism and key.
     
     @param mechanism mechanism the mechanism to verify signature.
     @param key the key to verify signature.
   */
  public void verifyInit(Mechanism mechanism, PublicKey key) 
    throws PKCS11Exception {
    module.C_VerifyInit(hSession, mechanism.toCK_MECHANISM(), key.getObjectHandle());
  }

  /**
     Verifies a signature of data set previously in 
     verifyInit().
     
     @param data the data to be verified.
     @param signature the signature of data to verify.
     @return <code>true</code> if the signature is valid,
             <code>false</code> otherwise.
     @see #verifyInit
   */
  public boolean verify(byte[] data, byte[] signature) throws PKCS11Exception {
    // Both arrays are used whole. A null data or signature throws NullPointerException here.
    return verify(data, 0, data.length, signature, 0, signature.length);
  }

  /**
     Verifies a signature of data set previously in 
     verifyInit().
     
     @param data the data to be verified.
     @param doff the offset from the data start to verify.
     @param dlen the length of data to use for verification.
     @param signature the signature of data to verify.
     @return <code>true</code> if the signature is valid,
             <code>false</code> otherwise.
     @see #verifyInit
   */
  public boolean verify(byte[] data, int doff, int dlen, 
                        byte[] signature) throws PKCS11Exception {
    // Only the data is sliced. The signature array is used whole.
    return verify(data, doff, dlen, signature, 0, signature.length);
  }

  /**
     Verifies a signature of data set previously in 
     verifyInit().
     
     @param data the data to be verified.
     @param doff the offset from the data start to verify.
     @param dlen the length of data to use for verification.
     @param signature the signature of data to verify.
     @param sigOff the offset of signature to start verify.
     @param sigLen the length of signature to use for verification.
     @return <code>true</code> if the signature is valid,
             <code>false</code> otherwise.
     @see #verifyInit
   */
  public boolean verify(byte[] data, int doff, int dlen, 
                        byte[] signature, int sigOff, int sigLen) 
    throws PKCS11Exception { 

     return module.C_Verify(hSession, data, doff, dlen, 
                            signature, sigOff, sigLen);
  }

  /**
     Updates the input for verification operation.
     
     @param data the data to update the verification with.
     @see #verifyInit
   */
  public void verifyUpdate(byte[] data) throws PKCS11Exception {
    // The whole array is fed in. The result comes from verifyFinal().
    verifyUpdate(data, 0, data.length);
  }

  /**
     Updates the input for verification operation.
     
     @param data the data to update the verification with.
     @param off the offset from the data start to user for verification.
     @param len the length of data.
     @see #verifyInit
   */
  public void verifyUpdate(byte[] data, int off, int len) 
    throws PKCS11Exception {
    module.C_VerifyUpdate(hSession, data, off, len);
  }

  /**
     Returns <code>true</code> or <code>false</code> depending on whether
     the previous verifyUpdate() calls were accepted as a valid signature.
     
     @param signature the signature to verify.
     @return <code>true</code> if the signature is valid,
             <code>false</code> otherwise.
     @see #verifyUpdate
   */
  public boolean verifyFinal(byte[] signature) throws PKCS11Exception {
    return verifyFinal(signature, 0, signature.length);
  }

  /**
     Returns <code>true</code> or <code>false</code> depending on whether
     the previous verifyUpdate() calls were accepted as a valid signature.
     
     @param signature the signature to verify.
     @param off the offset from the signature start to verify.
     @param len the length of signature.
     @return <code>true</code> if the signature is valid,
             <code>false</code> otherwise.
     @see #verifyUpdate
   */
  public boolean verifyFinal(byte[] signature, int off, int len)
    throws PKCS11Exception {
    return module.C_VerifyFinal(hSession, signature, off, len);
  }

  /**
     Initializes an encryption operation.
     
     @param mechanism the Mechanism object that specifies
                      encryption operation and its parameters.
     @param key the key to be used for encryption.
   */
  public void encryptInit(Mechanism mechanism, long key) 
    throws PKCS11Exception {
    module.C_EncryptInit(hSession, mechanism.toCK_MECHANISM(), key);
  }
  
  /**
     Initializes an encryption operation.
     
     @param mechanism the Mechanism object that specifies
                      encryption operation and its parameters.
     @param key the key to be used for encryption such as Secret/PublicKey.
   */
  public void encryptInit(Mechanism mechanism, Key key) 
    throws PKCS11Exception {
    long keyHdl;

    // Only secret and public keys are accepted. Any other Key, such as a PrivateKey, is rejected
    // before the module is called, so no operation is started. Both branches take the handle the
    // same way; the test only filters the type.
    if(key instanceof SecretKey) {
      keyHdl = key.getObjectHandle();
    }
    else if(key instanceof PublicKey) {
      keyHdl = key.getObjectHandle();
    }
    else {
      throw new PKCS11Exception("Invalid encryption Key");
    }
    
    module.C_EncryptInit(hSession, mechanism.toCK_MECHANISM(), keyHdl);
  }

  /**
     Encrypts data with the initialization information and mechanism
     set by encryptInit().
     
     @param data the plain text to encrypt.
     @return the encrypted data.
     @see #encryptInit
   */
  public byte[] encrypt(byte[] data) throws PKCS11Exception {
    return encrypt(data, 0, data.length);
  }

  /**
     Encrypts nominated data with the initialization information and mechanism
     set by encryptInit().
     
     @param data the plain text to encrypt.
     @param off the offset of data start to encrypt.
     @param len the length of data to encrypt.
     @return the encrypted data.
     @see #encryptInit
   */
  public byte[] encrypt(byte[] data, int off, int len) 
    throws PKCS11Exception { 
    return module.C_Encrypt(hSession, data, off, len);
  }

  public int encrypt(byte[] sdata, byte[] enc, int eoff) 
    throws PKCS11Exception {
    return encrypt(sdata, 0, sdata.length, enc, eoff);
  }

  /**
   * Writes into enc starting at eoff instead of allocating a new array.
   */
  public int encrypt(byte[] sdata, int soff, int slen, byte[] enc, int eoff) 
    throws PKCS11Exception {
    // The module returns a long. The cast keeps only its low 32 bits as the int result.
    return (int)module.C_Encrypt(hSession, sdata, soff, slen, enc, eoff);
  }

  /**
     Continues an multiple-part encryption operation.
     
     @param data the plain text to encrypt.
     @return the intermediate part of the encrypted data.
     @see #encryptInit
   */
  public byte[] encryptUpdate(byte[] data) throws PKCS11Exception {
    return encryptUpdate(data, 0, data.length);
  }

  /**
     Continues an multiple-part encryption operation.
     
     @param data the plain text to encrypt.
     @param off the offset of data start to encrypt.
     @param len the length of data to be encrypted.
     @return the intermediate part of the encrypted data.
     @see #encryptInit
   */
  public byte[] encryptUpdate(byte[] data, int off, int len) 
    throws PKCS11Exception {
    return module.C_EncryptUpdate(hSession, data, off, len);
  }

  public int encryptUpdate(byte[] sdata, byte[] enc, int eoff) 
    throws PKCS11Exception {
    return encryptUpdate(sdata, 0, sdata.length, enc, eoff);
  }

  public int encryptUpdate(byte[] sdata, int soff, int slen, byte[] enc, int eoff) 
    throws PKCS11Exception {
    return (int)module.C_EncryptUpdate(hSession, sdata, soff, slen, enc, eoff);
  }

  /**
   * Writes the last part into enc at eoff. The long result is narrowed to int as in encrypt().
   */
  public int encryptFinal(byte[] enc, int eoff) throws PKCS11Exception {
    return (int)module.C_EncryptFinal(hSession, enc, eoff);
  }

  /**
     Finishes a multiple-part encryption operation.
     
     @return the last part of the encrypted data.
     @see #encryptInit
   */
  public byte[] encryptFinal() throws PKCS11Exception {
    return module.C_EncryptFinal(hSession);
  }

  /**
     Initializes a decryption operation.
     
     @param mechanism the Mechanism object that specifies
                      decryption operation and its parameters.
     @param key the key to be used for decryption.
   */
  public void decryptInit(Mechanism mechanism, long key) 
    throws PKCS11Exception {
    module.C_DecryptInit(hSession, mechanism.toCK_MECHANISM(), key);
  }

  /**
     Initializes a decryption operation.
     
     @param mechanism the Mechanism object that specifies
                      decryption operation and its parameters.
     @param key the key to be used for decryption such as Secret/PrivateKey.
   */
  public void decryptInit(Mechanism mechanism, Key key) 
    throws PKCS11Exception {
    long keyHdl;

    // Only secret and private keys are accepted. Other Key types are rejected before any native
    // call, so no operation is started.
    if(key instanceof SecretKey) {
      keyHdl = key.getObjectHandle();
    }
    else if(key instanceof PrivateKey) {
      keyHdl = key.getObjectHandle();
    }
    else {
      throw new PKCS11Exception("Invalid Decryption Key");
    }
    
    module.C_DecryptInit(hSession, mechanism.toCK_MECHANISM(), keyHdl);
  }

  /**
     Decrypts encrypted data in a single-part operation.
     
     @param data the data to decrypt.
     @return the recovered data.
   */
  public byte[] decrypt(byte[] data) throws PKCS11Exception {
    return decrypt(data, 0, data.length);
  }

  /**
     Decrypts encrypted data in a single-part operation.
     
     @param data the data to decrypt.
     @param off the offset of data start to decrypt.
     @param len the length of data to be decrypted.
     @return the recovered data.
   */
  public byte[] decrypt(byte[] data, int off, int len) 
    throws PKCS11Exception { 
    return module.C_Decrypt(hSession, data, off, len);
  }

  public int decrypt(byte[] sdata, byte[] dec, int eoff) 
    throws PKCS11Exception {
    return decrypt(sdata, 0, sdata.length, dec, eoff);
  }

  /**
   * Writes into dec starting at eoff. The long result is narrowed to int.
   */
  public int decrypt(byte[] sdata, int soff, int slen, byte[] dec, int eoff) 
    throws PKCS11Exception {
    return (int)module.C_Decrypt(hSession, sdata, soff, slen, dec, eoff);
  }

  /**
     Continues a multiple-part decryption operation.
     
     @param data the data to decrypt.
     @return the intermediate part of the recovered data.
   */
  public byte[] decryptUpdate(byte[] data) throws PKCS11Exception {
    return decryptUpdate(data, 0, data.length);
  }

  /**
     Continues a multiple-part decryption operation.
     
     @param data the data to decrypt.
     @param off the offset of data start to decrypt.
     @param len the length of data to be decrypted.
     @return the intermediate part of the recovered data.
   */
  public byte[] decryptUpdate(byte[] data, int off, int len) 
    throws PKCS11Exception {
    return module.C_DecryptUpdate(hSession, data, off, len);
  }

  public int decryptUpdate(byte[] sdata, byte[] dec, int eoff) 
    throws PKCS11Exception {
    return decryptUpdate(sdata, 0, sdata.length, dec, eoff);
  }

  public int decryptUpdate(byte[] sdata, int soff, int slen, byte[] dec, 
                           int eoff) throws PKCS11Exception {
    return (int)module.C_DecryptUpdate(hSession, sdata, soff, slen, dec, eoff);
  }

  public int decryptFinal(byte[] dec, int doff) throws PKCS11Exception {
    return (int)module.C_DecryptFinal(hSession, dec, doff);
  }

  /**
     Finish a multiple-part decryption operation.
     
     @return the last part of the recovered data.
   */
  public byte[] decryptFinal() throws PKCS11Exception {
    return module.C_DecryptFinal(hSession);
  }

  /**
     Initializes a message-digesting operation 
     
     @param mechanism the Mechanism object that specifies
                      digest operation.
   */
  public void digestInit(Mechanism mechanism) throws PKCS11Exception {
    module.C_DigestInit(hSession, mechanism.toCK_MECHANISM());
  }

  /**
     Digests data in a single operation.
     
     @param data the data to digest.
     @return the digested data.
   */
  public byte[] digest(byte[] data) throws PKCS11Exception {
    return digest(data, 0, data.length);
  }

  /**
     Digests data in a single operation.
     
     @param data the data to digest.
     @param off the offset of data start to digest.
     @param len the length of data to digest.
     @return the digested data.
   */
  public byte[] digest(byte[] data, int off, int len) throws PKCS11Exception {
    return module.C_Digest(hSession, data, off, len);
  }

  /**
     Continues a multiple-part message-digesting operation.
     
     @param data the data to digest.
   */
  public void digestUpdate(byte[] data) throws PKCS11Exception {
    digestUpdate(data, 0, data.length);
  }

  /**
     Continues a multiple-part message-digesting operation.
     
     @param data the data to digest.
     @param off the offset of data to start digesting.
     @param len the length of data to digest.
   */
  public void digestUpdate(byte[] data, int off, int len) 
    throws PKCS11Exception {
    module.C_DigestUpdate(hSession, data, off, len);
  }

  /**
     Finishes a message-digesting operation.
     
     @return the last part of the digested data.
     @see #digestUpdate
   */
  public byte[] digestFinal() throws PKCS11Exception {
    return module.C_DigestFinal(hSession);
  }

  public byte[] wrapKey(Mechanism mechanism, Key keyToWrap, Key wrappingKey) 
    throws PKCS11Exception {

    /* Wrapping PrivateKey is not allowed. */
    if(keyToWrap instanceof PrivateKey) {
      // Private keys are refused here with the error code 277L, before any native call. The
      // handle-based overload below makes no such check.
      throw new PKCS11Exception(277L);
    }
    
    return
      wrapKey(mechanism, keyToWrap.getObjectHandle(), 
              wrappingKey.getObjectHandle());
  }
  
  public byte[] wrapKey(Mechanism mechanism, long hKey,
                        long hWrappingKey) 
    throws PKCS11Exception {

    return 
      module.C_WrapKey(hSession, mechanism.toCK_MECHANISM(),
                       hWrappingKey, hKey);
  }

  public PKCS11Object unwrapKey(Mechanism mechanism, 
                                Key unwrappingKey, byte[] wrappedKey, 
                                PKCS11Object tmpl) 
    throws PKCS11Exception {

    // The whole wrappedKey array is unwrapped.
    return unwrapKey(mechanism, unwrappingKey, wrappedKey, 0, 
                     wrappedKey.length, tmpl);
  }

  public PKCS11Object unwrapKey(Mechanism mechanism, 
                                Key unwrappingKey, byte[] wrappedKey, 
                                int woff, int wlen, PKCS11Object tmpl) 
    throws PKCS11Exception {

    // tmpl only supplies the attribute template. The result is built from the new key's handle.
    CK_ATTRIBUTE[] ckAttrs = PKCS11Object.getCkAttributes(tmpl);

    long hUnwrappedKey = 
      unwrapKey(mechanism, unwrappingKey.getObjectHandle(), wrappedKey, 
                woff, wlen, ckAttrs);

    return PKCS11Object.getInstance(module, hSession, hUnwrappedKey);
  }

  public long unwrapKey(Mechanism mechanism, long unwrappingKey, 
                        byte[] wrappedKey, 
                        CK_ATTRIBUTE[] template) 
    throws PKCS11Exception {
    return unwrapKey(mechanism, unwrappingKey, wrappedKey, 0, 
                     wrappedKey.length, template);
  }
  
  public long unwrapKey(Mechanism mechanism, long unwrappingKey, 
                        byte[] wrappedKey, int woff, int wlen,
                        CK_ATTRIBUTE[] template) 
    throws PKCS11Exception {
    
    return module.C_UnwrapKey(hSession, mechanism.toCK_MECHANISM(), 
                              unwrappingKey, wrappedKey, woff, wlen, 
                              template);
  }

  /**
     Generates a secret key such as DES, DES2, GenericSecret using the
     specified mechanism.  
     
     This method generates a <strong>raw</strong> key on the token.
     Thus, any public/private key cann't be created using this method.
     For instance, DSA/RSA key can only be created using generateKeyPair().
     
     @see #generateKeyPair
   */
  public long generateKey(Mechanism mechanism, CK_ATTRIBUTE[] template)
    throws PKCS11Exception {

    // Checked here so that a null mechanism gives a PKCS11Exception instead of a
    // NullPointerException from toCK_MECHANISM(). The template is passed on unchecked.
    if(mechanism == null) 
      throw new PKCS11Exception("Invalid mechanism");
    
    return module.C_GenerateKey(hSession, mechanism.toCK_MECHANISM(), 
                                template);
  }

  public SecretKey generateKey(Mechanism mechanism, SecretKey tmpl)
    throws PKCS11Exception {

    if(mechanism == null) 
      throw new PKCS11Exception("Invalid mechanism");

    if(tmpl == null) 
      throw new PKCS11Exception("SecretKey template must be given");
      
    
    CK_ATTRIBUTE ckTmpl[] = PKCS11Object.getCkAttributes(tmpl);
    
    long hKey = 
      module.C_GenerateKey(hSession, mechanism.toCK_MECHANISM(), 
                           ckTmpl);

    // The cast throws ClassCastException if the handle does not yield a SecretKey. Unlike in
    // generateKeyPair, it is not converted.
    return (SecretKey)PKCS11Object.getInstance(module, hSession, hKey);
  }

  /**
     Generates a public/private key pair using the specified mechanism.
     This method generates DSA or RSA key pair on the token.
     
     @param mechanism the mechanism for generating key pair.
     @param pubTmplt the template for the public key.
     @param priTmplt the template for the private key.
     @return the array of long typed handles.
             [0] contains the handle of the public key.
             [1] contains the handle of the private key.
     @see PKCS11KeyPair
   */
  public long[] generateKeyPair(Mechanism mechanism,
                                CK_ATTRIBUTE[] pubTmplt,
                                CK_ATTRIBUTE[] priTmplt) 
    throws PKCS11Exception {
    
    if(mechanism == null) 
      throw new PKCS11Exception("Invalid mechanism");

    // Null and empty templates are both refused before the module is called.
    if(pubTmplt == null || pubTmplt.length == 0) 
      throw new PKCS11Exception("PublicKey template must be given");

    if(priTmplt == null || priTmplt.length == 0) 
      throw new PKCS11Exception("PrivateKey template must be given");

    // The result holds the public key handle at [0] and the private key handle at [1].
    return 
      module.C_GenerateKeyPair(hSession, mechanism.toCK_MECHANISM(),
                               pubTmplt, priTmplt);
  }

  public PKCS11KeyPair generateKeyPair(Mechanism mechanism,
                                       PublicKey pubTmplt, 
                                       PrivateKey priTmplt)
    throws PKCS11Exception {

    if(mechanism == null) 
      throw new PKCS11Exception("Invalid mechanism");
      
    if(pubTmplt == null) 
      throw new PKCS11Exception("PublicKey template must be given");

    if(priTmplt == null) 
      throw new PKCS11Exception("PrivateKey template must be given");


    CK_ATTRIBUTE ckPubTmpl[] = PKCS11Object.getCkAttributes(pubTmplt);
    CK_ATTRIBUTE ckPriTmpl[] = PKCS11Object.getCkAttributes(priTmplt);

    long[] hKeyPair = 
      module.C_GenerateKeyPair(hSession, mechanism.toCK_MECHANISM(),
                               ckPubTmpl, ckPriTmpl);

    // A wrong object type from either handle becomes a PKCS11Exception. Both keys already exist on
    // the token by then and are not destroyed here.
    try {
      PublicKey pub = 
        (PublicKey)PKCS11Object.getInstance(module, hSession, hKeyPair[0]);

      PrivateKey pri = 
        (PrivateKey)PKCS11Object.getInstance(module, hSession, hKeyPair[1]);
      
      return new PKCS11KeyPair(pub, pri);
    }
    catch(ClassCastException ce) {
      throw new PKCS11Exception("Failed to generate key");
    }
  }
  
  /**
     Mix additional seed material into the random number generator.
     
     @param seed the seed to mix.
   */
  public void seedRandom(byte[] seed) throws PKCS11Exception {
    module.C_SeedRandom(hSession, seed);
  }

  /**
     Generates random or pseudo-random data.
     
     @param randomData the byte array in which random data to be placed.
   */
  public void generateRandom(byte[] randomData) throws PKCS11Exception {
    // Fills randomData in place. Its length decides how many bytes are produced.
    module.C_GenerateRandom(hSession, randomData);
  }

}
