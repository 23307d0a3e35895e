/*
 * Implements the PKCS11 calls on top of a token manager and a session manager that the config
 * parse in C_Initialize injects through the two setters. C_Initialize must run first. It reads the
 * XML file at configPath and creates the SecureRandom that C_OpenSession hands to each new
 * session. Calls such as login, object, find, sign, verify and random look up the JCESession by
 * handle, throw PKCS11Exception when none is found, and delegate to it or to its token's object
 * manager. The info calls return fixed records built here, and the one-shot sign and verify calls
 * chain their update and final steps.
 */
package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.pkcs.pkcs11.data.CK_INFO;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM_INFO;
import com.lordara.pkcs.pkcs11.data.CK_SESSION_INFO;
import com.lordara.pkcs.pkcs11.data.CK_SLOT_INFO;
import com.lordara.pkcs.pkcs11.data.CK_TOKEN_INFO;
import com.lordara.pkcs.pkcs11.data.CK_VERSION;
import com.lordara.pki.INISAFEPKI;

import java.io.File;
import java.security.SecureRandom;

public class PKCS11JCEImpl implements PKCS11 {
  /**
   * Set only by the config parse during C_Initialize, so any session call made before that throws
   * NullPointerException at the lookup.
   */
  private JCESessionManager sessionManager;
  /**
   * Set by the config parse, then used for the slot list, for token initialization and to supply
   * the token bound to each new session.
   */
  private JCETokenManager tokenManager;
  /**
   * Path of the XML config read by C_Initialize; the constructor only stores it, so a bad path
   * surfaces at initialization, not construction.
   */
  private String configPath;
  /**
   * Created at the end of C_Initialize and passed to every session opened afterwards; it stays
   * null if initialization fails before that step.
   */
  private SecureRandom random;

  private boolean initialized = false;

  public PKCS11JCEImpl(String path) throws PKCS11Exception {
    this.configPath = path;
  }

  /**
   * Invoked by the digester rule registered under the name "setTokenManager", so renaming this
   * method breaks the config wiring.
   */
  public void setTokenManager(JCETokenManager tm) {
    this.tokenManager = tm;
  }

  public JCETokenManager getTokenManager() {
    return tokenManager;
  }

  /**
   * Invoked by the digester rule registered under the name "setSessionManager", so renaming this
   * method breaks the config wiring.
   */
  public void setSessionManager(JCESessionManager sm) {
    this.sessionManager = sm;
  }

  // 성공/실패시 return 값이 없는데 별달리 다른 처리도 하지 않습니다.
  public void C_Initialize(boolean OSLock) throws PKCS11Exception {
    try {
      // The helper is built around this instance and pushes it onto the digester stack, which lets
      // the parse rules call the two setters above.
      PKCS11JCEImplHelper jceHelper = new PKCS11JCEImplHelper(this);
      jceHelper.parse(new File(configPath));

      if(INISAFEPKI.getInstance().isPrint){
        System.out.println("PKCS11JCEImpl boot up!!");
      }
      // Asks for X9.17 from the named provider; if that provider is not registered or lacks the
      // algorithm, getInstance throws and random stays null, although the managers set by the
      // parse remain.
      this.random = SecureRandom.getInstance("X9.17", "Lordara");
    } catch (Exception e) {
      // Parse, I/O and provider errors alike become one PKCS11Exception whose message is only the
      // caught exception's toString text.
      throw new PKCS11Exception(e.toString());
    }
  }

  public void C_Finalize() throws PKCS11Exception {
    // Only prints a message when the print flag is on; sessions and managers are left as they are.
    if(INISAFEPKI.getInstance().isPrint){
      System.out.println("PKCS11JCEImpl shut down!!");
    }
  }

  public CK_INFO C_GetInfo() throws PKCS11Exception {
    // Builds a fresh record on each call with fixed text, version 1.0 for both Cryptoki and the
    // library, and no flags; no manager is consulted.
    CK_INFO i = new CK_INFO();
    i.cryptokiVersion = new CK_VERSION();
    i.cryptokiVersion.major = 1;
    i.cryptokiVersion.minor = 0;
    i.manufacturerID = "Sample Vendor".getBytes();
    i.flags = 0;
    i.libraryDescription = "SampleJCEWrapper".getBytes();
    i.libraryVersion = new CK_VERSION();
    i.libraryVersion.major = 1;
    i.libraryVersion.minor = 0;
    return i;
  }

  public long[] C_GetSlotList(boolean token_Present) throws PKCS11Exception {
    // token_Present is ignored, so the token manager's list is returned whatever the caller asks
    // for.
    return tokenManager.getSlotList();
  }

  public CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception {
    // slotID is not read, so every slot id gets the same fixed record.
    CK_SLOT_INFO i = new CK_SLOT_INFO();
    i.slotDescription = "SampleJCEWrapperSlot".getBytes();
    i.manufacturerID = "Sample Vendor".getBytes();
    i.flags = 0;
    i.hardwareVersion = new CK_VERSION();
    i.hardwareVersion.major = 1;
    i.hardwareVersion.minor = 0;
    i.firmwareVersion = new CK_VERSION();
    i.firmwareVersion.major = 1;
    i.firmwareVersion.minor = 0;
    return i;
  }

  public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
    // slotID is not read; the label, model, serial and time fields are fixed byte strings.
    CK_TOKEN_INFO i = new CK_TOKEN_INFO();
    i.label = "JCE".getBytes();
    i.manufacturerID = "Sample Vendor".getBytes();
    i.model = "JCE".getBytes();
    i.serialNumber = "1".getBytes();
    i.utcTime = "1".getBytes();
    i.hardwareVersion = new CK_VERSION();
    i.hardwareVersion.major = 1;
    i.hardwareVersion.minor = 0;
    i.firmwareVersion = new CK_VERSION();
    i.firmwareVersion.major = 1;
    i.firmwareVersion.minor = 0;
    return i;
  }

  public void C_InitToken(long slotID, byte[] pin, byte[] label)
          throws PKCS11Exception {
    // The mechanism dictionary is loaded here, during token initialization, not in C_Initialize.
    JCEMechanismDictionary.load();
    // Each PIN byte is widened to a char one to one with no charset decoding: 0x41 gives 'A', but
    // a negative byte such as (byte)0xE9 sign-extends to char 0xFFE9. A null pin throws
    // NullPointerException at pin.length.
    char[] cpin = new char[pin.length];
    for (int i = 0; i < pin.length; i++) {
      cpin[i] = (char) pin[i];
    }
    tokenManager.initToken(slotID, cpin);
  }

  public long[] C_GetMechanismList(long slotID) throws PKCS11Exception {
    // slotID is not read, so every slot reports the same mechanism list from the dictionary.
    return JCEMechanismDictionary.getIDList();
  }

  public CK_MECHANISM_INFO C_GetMechanismInfo(long slotID,
          long type) throws PKCS11Exception {
    CK_MECHANISM_INFO i = new CK_MECHANISM_INFO();

    // The flags and both key-size bounds come from the dictionary, keyed by mechanism type alone.
    i.flags = JCEMechanismDictionary.getFunctionality(type);
    i.ulMinKeySize = JCEMechanismDictionary.getMinKey(type);
    i.ulMaxKeySize = JCEMechanismDictionary.getMaxKey(type);
    return i;
  }

  public long C_OpenSession(long slotID, long flags, Object pApplication,
          Object Notify) throws PKCS11Exception {
    // The session is bound to the token of the given slot.
    JCEToken token = tokenManager.getToken(slotID);

    // flags and the shared random go to the new session; pApplication and Notify are not used.
    return sessionManager.createSession(slotID, token, flags, random);
  }

  public void C_CloseSession(long hSession) throws PKCS11Exception {
    // Goes straight to the session manager without the null-session guard used by the lookup calls
    // below.
    sessionManager.removeSession(hSession);
  }

  public void C_CloseAllSessions(long slotID) throws PKCS11Exception {
    sessionManager.removeAllSession(slotID);
  }

  // not supported now
  public CK_SESSION_INFO C_GetSessionInfo(long hSession)
          throws PKCS11Exception {
    return new CK_SESSION_INFO();
  }

  public void C_Login(long hSession, long userType, byte[] pPin)
          throws PKCS11Exception {
    JCESession session = sessionManager.getSessionObject(hSession);
    // A handle with no session object ends the call here; each call below that delegates to a
    // session repeats this guard.
    if (session == null)
      throw new PKCS11Exception("JCESession 객체 생성 중 에러 발생");

    // pPin goes to the session as raw bytes, unlike C_InitToken, which widens it to chars first.
    session.login(userType, pPin);
  }

  public void C_Logout(long hSession) throws PKCS11Exception {
    JCESession session = sessionManager.getSessionObject(hSession);

    if (session == null)
      throw new PKCS11Exception("JCESession 객체 생성 중 에러 발생");

    session.logout();
  }

  public long C_CreateObject(long hSession, CK_ATTRIBUTE[] pTemplate)
          throws PKCS11Exception {
    JCESession session = sessionManager.getSessionObject(hSession);

    if (session == null)
      throw new PKCS11Exception("JCESession 객체 생성중 에러 발생");

    // The new object is stored in the object manager of the session's token rather than in the
    // session itself.
    return session.token.objManager.createObject(pTemplate);
  }

  public long C_CopyObject(long hSession, long hObject,
          CK_ATTRIBUTE[] pNewAttr) throws PKCS11Exception {
    // not supported
    return -1;
  }

  public void C_DestroyObject(long hSession, long hObject)
          throws PKCS11Exception {
    // not supported
  }

  public long C_GetObjectSize(long hSession, long hObject)
          throws PKCS11Exception {
    // not supported
    return -1;
  }

  public CK_ATTRIBUTE[] C_GetAttributeValue(long hSession, long hObject,
          long[] type) throws PKCS11Exception {
    JCESession session = sessionManager.getSessionObject(hSession);

    if (session == null)
      throw new PKCS11Exception("JCESession 객체 생성 중 에러 발생");

    // Reads through the same token object manager that C_CreateObject writes to.
    return session.token.objManager.getAttribute(hObject, type);
  }

  public void C_SetAttributeValue(long hSession, long hObject,
          CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
    // not supported
  }

  public void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate)
          throws PKCS11Exception {
    JCESession session = sessionManager.getSessionObject(hSession);
    if (session == null)
      throw new PKCS11Exception("JCESession 객체 생성 중 에러 발생");

    // The search state is kept in the session object, so C_FindObjects and C_FindObjectsFinal must
    // pass the same handle as this call.
    session.findObjectInit(pTemplate);
  }

  public long[] C_FindObjects(long hSession,
          long ulMaxObjectCount) throws PKCS11Exception {
    JCESession session = sessionManager.getSessionObject(hSession);
    if (session == null)
      throw new PKCS11Exception("JCESession 객체 생성 중 에러 발생");

    // ulMaxObjectCount goes to the session unchanged.
    return session.findObject(ulMaxObjectCount);
  }

  public void C_FindObjectsFinal(long hSession) throws PKCS11Exception {
    JCESession session = sessionManager.getSessionObject(hSession);
    if (session == null)
      throw new PKCS11Exception("JCESession 객체 생성 중 에러 발생");

    session.findObjectFinal();
  }

  public void C_SignInit(long hSession, CK_MECHANISM signMech, long hkey)
          throws PKCS11Exception {
    JCESession session = sessionManager.getSessionObject(hSession);
    if (session == null)
      throw new PKCS11Exception("JCESession 객체 생성 중 에러 발생");

    // The mechanism and key handle are kept in the session; the later update and final calls on
    // the same handle use them.
    session.signInit(signMech, hkey);
  }

  public byte[] C_Sign(long hSession, byte[] pData, int Offset,
          int len) throws PKCS11Exception {
    // A one-shot sign is an update followed by a final, so C_SignInit must come first; if the
    // update throws, the final step is never reached.
    this.C_SignUpdate(hSession, pData, Offset, len);
    return this.C_SignFinal(hSession);
  }

  public void C_SignUpdate(long hSession, byte[] pData, int Offset,
          int len) throws PKCS11Exception {
    JCESession session = sessionManager.getSessionObject(hSession);
    if (session == null)
      throw new PKCS11Exception("JCESession객체 생성 중 에러 발생");

    // Offset and len go to the session unchecked, so any range check happens there.
    session.signUpdate(pData, Offset, len);
  }

  public byte[] C_SignFinal(long hSession) throws PKCS11Exception {
    JCESession session = sessionManager.getSessionObject(hSession);
    if (session == null)
      throw new PKCS11Exception("JCESession 객체 생성 중 에러 발생");

    return session.signFinal();
  }

  public void C_VerifyInit(long hSession, CK_MECHANISM verifyMech,
          long hKey) throws PKCS11Exception {
    JCESession session = sessionManager.getSessionObject(hSession);
    if (session == null)
      throw new PKCS11Exception("JCESession 객체 생성 중 에러 발생");

    // The verify state is kept in the session for the later update and final calls on this handle.
    session.verifyInit(verifyMech, hKey);
  }

  public boolean C_Verify(long hSession, byte[] pData, int dataOffset,
          int dataLen, byte[] signature, int sigOffset,
          int sigLen) throws PKCS11Exception {
    // Like C_Sign, the data goes to the update step, and the signature, with its own offset and
    // length, goes to the final step.
    this.C_VerifyUpdate(hSession, pData, dataOffset, dataLen);
    return this.C_VerifyFinal(hSession, signature, sigOffset, sigLen);
  }

  public void C_VerifyUpdate(long hSession, byte[] pData, int Offset,
          int len) throws PKCS11Exception {
    JCESession session = sessionManager.getSessionObject(hSession);
    if (session == null)
      throw new PKCS11Exception("JCESession 생성 실패");

    session.verifyUpdate(pData, Offset, len);
  }

  public boolean C_VerifyFinal(long hSession, byte[] pSignature,
          int Offset, int len) throws PKCS11Exception {
    JCESession session = sessionManager.getSessionObject(hSession);
    if (session == null)
      throw new PKCS11Exception("JCESession 생성 실패");

    // The boolean verdict comes straight from the session.
    return session.verifyFinal(pSignature, Offset, len);
  }

  public void C_EncryptInit(long hSession, CK_MECHANISM encMech, long hKey)
          throws PKCS11Exception {
    // not supported now
  }

  public byte[] C_Encrypt(long hSession, byte[] pData, int offset,
          int len) throws PKCS11Exception {
    // not supported now
    return null;
  }

  public long C_Encrypt(long hSession, byte[] pData, int offset, int len,
          byte[] pEncData, int encOffset) throws PKCS11Exception {

    // not supported now
    return 0;
  }

  public long C_EncryptUpdate(long hSession, byte[] pData, int offset,
          int len, byte[] pEncData, int encOffset)
          throws PKCS11Exception {
    // not supported now
    return 0;
  }

  public byte[] C_EncryptUpdate(long hSession, byte[] pData, int offset,
          int len) throws PKCS11Exception {
    // not supported now
    return null;
  }

  public long C_EncryptFinal(long hSession, byte[] pEncData,
          int encOffset) throws PKCS11Exception {
    // not supported now
    return 0;
  }

  public byte[] C_EncryptFinal(long hSession) throws PKCS11Exception {
    // not supported now
    return null;
  }

  public void C_DecryptInit(long hSession, CK_MECHANISM decMech, long hKey)
          throws PKCS11Exception {
    // not supported now
  }

  public byte[] C_Decrypt(long hSession, byte[] pEncData, int offset,
          int encLen) throws PKCS11Exception {
    // not supported now
    return null;
  }

  public long C_Decrypt(long hSession, byte[] pEncData, int encOffset,
          int encLen, byte[] pData, int offset)
          throws PKCS11Exception {
    // not supported now
    return 0;
  }

  public long C_DecryptUpdate(long hSession, byte[] pEncData, int encOffset,
          int encLen, byte[] pData, int offset)
          throws PKCS11Exception {
    // not supported now
    return 0;
  }

  public byte[] C_DecryptUpdate(long hSession, byte[] pEncData, int offset,
          int encLen) throws PKCS11Exception {
    // not supported now
    return null;
  }

  public long C_DecryptFinal(long hSession, byte[] pData, int offset)
          throws PKCS11Exception {
    // not supported now
    return 0;
  }

  public byte[] C_DecryptFinal(long hSession) throws PKCS11Exception {
    // not supported now
    return null;
  }

  public void C_DigestInit(long hSession,
          CK_MECHANISM digMech) throws PKCS11Exception {
    // not supported now
  }

  public byte[] C_Digest(long hSession, byte[] pData, int offset,
          int len) throws PKCS11Exception {
    // not supported now
    return null;
  }

  public void C_DigestUpdate(long hSession, byte[] pData, int offset,
          int len) throws PKCS11Exception {
    // not supported now
  }

  public byte[] C_DigestFinal(long hSession) throws PKCS11Exception {
    // not supported now
    return null;
  }

  public long C_GenerateKey(long hSession, CK_MECHANISM kgMech,
          CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
    // not supported now
    return -1;
  }

  public long[] C_GenerateKeyPair(long hSession, CK_MECHANISM kgMech,
          CK_ATTRIBUTE[] pPublicKeyTemplate,
          CK_ATTRIBUTE[] pPrivateKeyTemplate)
          throws PKCS11Exception {
    // not supported now
    return null;
  }

  public byte[] C_WrapKey(long hSession, CK_MECHANISM wrapMech,
          long hWrappingKey, long hKey) throws PKCS11Exception {
    // not supported now
    return null;
  }

  public long C_UnwrapKey(long hSession, CK_MECHANISM unwrapMech,
          long hUnwrappingKey, byte[] pWrappedKey,
          int Offset, int len, CK_ATTRIBUTE[] pTemplate)
          throws PKCS11Exception {
    // not supported now
    return -1;
  }

  public void C_SeedRandom(long hSession, byte[] pSeed)
          throws PKCS11Exception {
    JCESession session = sessionManager.getSessionObject(hSession);
    if (session == null)
      throw new PKCS11Exception("JCESession 객체 생성 중 에러 발생");

    // The seed and the random request both go to the session, which was handed the shared random
    // when it was opened.
    session.seedRandom(pSeed);
  }

  public void C_GenerateRandom(long hSession, byte[] pData)
          throws PKCS11Exception {
    JCESession session = sessionManager.getSessionObject(hSession);
    if (session == null)
      throw new PKCS11Exception("JCESession 객체 생성 중 에러 발생");

    session.generateRandom(pData);
  }

  @Override
  public void finalize() throws Throwable {
    super.finalize();
  }
}
