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

/**
 * PKCS #11 implementation backed by JCE.
 *
 */
public class PKCS11JCEImpl implements PKCS11 {

  // manages the JCE sessions
  private JCESessionManager sessionManager;
  // manages the JCE tokens
  private JCETokenManager tokenManager;
  // JCE wrapper configuration file name
  private String path;
  // random generator shared by all sessions
  private SecureRandom srandom;

  private boolean debug = false;

  /**
   * Stores the configuration path; the configuration is read by C_Initialize.
   *
   */
  public PKCS11JCEImpl(String path) throws PKCS11Exception {
	// The path is only stored; nothing is read or checked until C_Initialize. A null path surfaces
	// there as a PKCS11Exception, because new File(null) throws NullPointerException.
	this.path = path;
  }

  /**
   * Sets the token manager.
   *
   */
  public void setTokenManager(JCETokenManager manager) {
	tokenManager = manager;
  }

  /**
   * Returns the token manager.
   *
   */
  public JCETokenManager getTokenManager() {
	return tokenManager;
  }

  /**
   * Sets the session manager.
   *
   */
  public void setSessionManager(JCESessionManager manager) {
	sessionManager = manager;
  }

  /**
   * PKCS #11 API.
   *
   */
  public void C_Initialize(boolean multiThreaded) throws PKCS11Exception {
        try {
                // The helper receives this instance and parses the configuration named by path.
                // tokenManager and sessionManager are private and are set only through their
                // setters, and every other call depends on them, so parsing must come first.
                PKCS11JCEImplHelper helper = new PKCS11JCEImplHelper(this);
                helper.parse(new File(path));

		// boot message
		if ( INISAFEPKI.getInstance().isPrint ) {
			System.out.println("PKCS11JCEImpl boot up!!");
		}

                // create the shared random generator
                srandom = SecureRandom.getInstance("X9.17", "Lordara");
        } catch(Exception e) {
                // Every failure is wrapped, including a null path, an unreadable file, or the
                // "X9.17" algorithm or "Lordara" provider being unavailable. Only the exception's
                // toString() text is kept, not its cause.
                throw new PKCS11Exception(e.toString());
        }
  }

  public void C_Finalize() throws PKCS11Exception {
	// shut down message
	if ( INISAFEPKI.getInstance().isPrint ) {
		System.out.println("PKCS11JCEImpl shut down!!");
	}
  }

  public CK_INFO C_GetInfo() throws PKCS11Exception {
        CK_INFO info = new CK_INFO();
        info.cryptokiVersion = new CK_VERSION();
        info.cryptokiVersion.major = (byte) 0x01;
        info.cryptokiVersion.minor = (byte) 0x00;
        info.manufacturerID = "Example Vendor".getBytes();
        info.flags = 0x00;
        info.libraryDescription = "ExampleJCEWrapper".getBytes();
        info.libraryVersion = new CK_VERSION();
        info.libraryVersion.major = (byte) 0x01;
        info.libraryVersion.minor = (byte) 0x00;
        return info;
  }

  public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
	long[] slotList = tokenManager.getSlotList();
	return slotList;
  }

  public CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception {
        // slotID is not consulted here, so every slot reports the same constant description,
        // manufacturer and versions.
        CK_SLOT_INFO info = new CK_SLOT_INFO();
        info.slotDescription = "ExampleJCEWrapperSlot".getBytes();
        info.manufacturerID = "Example Vendor".getBytes();
        info.flags = 0x00;
        info.hardwareVersion = new CK_VERSION();
        info.hardwareVersion.major = (byte) 0x01;
        info.hardwareVersion.minor = (byte) 0x00;
        info.firmwareVersion = new CK_VERSION();
        info.firmwareVersion.major = (byte) 0x01;
        info.firmwareVersion.minor = (byte) 0x00;
        return info;
  }

  public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
        // slotID is not consulted here either, so every slot reports the same label, model and
        // serial number.
        CK_TOKEN_INFO info = new CK_TOKEN_INFO();
        info.label = "JCE".getBytes();
        info.manufacturerID = "Example Vendor".getBytes();
        info.model = "JCE".getBytes();
        info.serialNumber = "1".getBytes();
        info.utcTime = "1".getBytes();
        info.hardwareVersion = new CK_VERSION();
        info.hardwareVersion.major = (byte) 0x01;
        info.hardwareVersion.minor = (byte) 0x00;
        info.firmwareVersion = new CK_VERSION();
        info.firmwareVersion.major = (byte) 0x01;
        info.firmwareVersion.minor = (byte) 0x00;
        return info;
  }
  
  public void C_InitToken(long slotID, byte[] pin, byte[] label) throws PKCS11Exception {
	// load the mechanism dictionary
	JCEMechanismDictionary.load();
	// Each byte is widened with sign extension, so ASCII PIN bytes map one to one but a byte such
	// as 0xE9 becomes U+FFE9, not U+00E9. A null pin fails here with a NullPointerException, and
	// an empty pin gives an empty char array.
	char[] charPin = new char[pin.length];
	for ( int i = 0; i < pin.length; i++ ) charPin[i] = (char) pin[i];
	// The converted PIN and the slot are handed to the token manager, which performs the actual
	// initialization.
	tokenManager.initToken(slotID, charPin);
  }

  public long[] C_GetMechanismList(long slotID) throws PKCS11Exception {
	long[] list = JCEMechanismDictionary.getIDList();
	return list;
  }

  public CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long type) throws PKCS11Exception {
	CK_MECHANISM_INFO info = new CK_MECHANISM_INFO();
	// The dictionary values are widened to long to fit the CK_MECHANISM_INFO fields.
	info.flags = (long)JCEMechanismDictionary.getFunctionality(type);
	info.ulMinKeySize = (long)JCEMechanismDictionary.getMinKey(type);
	info.ulMaxKeySize = (long)JCEMechanismDictionary.getMaxKey(type);
	return info;
  }

  public long C_OpenSession(long slotID,
                            long flags,
                            Object application,
                            Object notify) throws PKCS11Exception {
	// The token is looked up by slot before the session exists, so the session is bound to that
	// token for its lifetime.
	JCEToken token = tokenManager.getToken(slotID);
	// The returned value is the session handle that every other session-based call passes back to
	// getSessionObject. Each session receives the shared srandom.
	return (sessionManager.createSession(slotID, token, flags, srandom));
  }

  /**
   * Closes the given session.
   *
   */
  public void C_CloseSession(long session) throws PKCS11Exception {
	sessionManager.removeSession(session);
  }

  /**
   * Closes all sessions of the given slot.
   *
   */
  public void C_CloseAllSessions(long slotID) throws PKCS11Exception {
	// Removes every session the session manager holds for this slot. Handles from other slots stay
	// valid.
	sessionManager.removeAllSession(slotID);
  }

  public CK_SESSION_INFO C_GetSessionInfo(long session) throws PKCS11Exception {
        CK_SESSION_INFO info = new CK_SESSION_INFO();
        return info;
  }

  /**
   * Logs in through the given session.
   *
   */
  public void C_Login(long session, long userType, byte[] pin) throws PKCS11Exception {
	// Every session-based call follows this pattern. An unknown or already closed handle raises
	// PKCS11Exception before any session state is touched.
	JCESession sessionObj = sessionManager.getSessionObject(session);
	if (sessionObj == null) {
		throw new PKCS11Exception("JCESession \ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd");
	}
        sessionObj.login(userType, pin);
  }

  /**
   * Logs out of the given session.
   *
   */ 
  public void C_Logout(long session) throws PKCS11Exception {
	JCESession sessionObj = sessionManager.getSessionObject(session);
	if (sessionObj == null) {
		throw new PKCS11Exception("JCESession \ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd");
	}
        sessionObj.logout();
  }
  
  /**
   * Creates an object in the session's token.
   *
   */
  public long C_CreateObject(long session, CK_ATTRIBUTE[] attributes) throws PKCS11Exception
  {
	JCESession sessionObj = sessionManager.getSessionObject(session);
	if (sessionObj == null) {
		throw new PKCS11Exception("JCESession \ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd");
	}
	// The object is stored in the object manager of the session's token, not in the session
	// itself. The handle returned here is what C_GetAttributeValue and object searches take.
	return sessionObj.token.objManager.createObject(attributes);
  }

  public long C_CopyObject(long session, long object, CK_ATTRIBUTE[] attributes) throws PKCS11Exception {
        return -1;
  }

  public void C_DestroyObject(long session, long object) throws PKCS11Exception {

  }

  public long C_GetObjectSize(long session, long object) throws PKCS11Exception {
        return -1;
  }



  /**
   * Returns the requested attributes of an object in the session's token.
   *
   */
  public CK_ATTRIBUTE[] C_GetAttributeValue(long session, long object, long[] pTypes) throws PKCS11Exception {
	JCESession sessionObj = sessionManager.getSessionObject(session);
	if (sessionObj == null) {
		throw new PKCS11Exception("JCESession \ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd");
	}
	// The object handle is resolved through the token's object manager, so a handle created
	// through any session on the same token is accepted here.
	return sessionObj.token.objManager.getAttribute(object, pTypes);
  }

  public void C_SetAttributeValue(long session, long object, CK_ATTRIBUTE[] attributes) throws PKCS11Exception {

  }


  /**
   * Starts an object search in the session.
   *
   */
  public void C_FindObjectsInit(long session, CK_ATTRIBUTE[] attributes ) throws PKCS11Exception
  {
	JCESession sessionObj = sessionManager.getSessionObject(session);
	if (sessionObj == null) {
		throw new PKCS11Exception("JCESession \ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd");
	}
	
	// Starts a search inside the session. C_FindObjects and C_FindObjectsFinal act on the search
	// state this call sets up in the same session.
	sessionObj.findObjectInit(attributes);
  }

  /**
   * Continues the object search.
   *
   */
  public long[] C_FindObjects(long session, long maxCount) throws PKCS11Exception
  {
	JCESession sessionObj = sessionManager.getSessionObject(session);
	if (sessionObj == null) {
		throw new PKCS11Exception("JCESession \ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd");
	}

	// maxCount is passed through unchanged. The session decides how many handles, at most, come
	// back per call.
	return sessionObj.findObject(maxCount);
  }

  public void C_FindObjectsFinal(long session) throws PKCS11Exception
  {
	JCESession sessionObj = sessionManager.getSessionObject(session);
	if (sessionObj == null) {
		throw new PKCS11Exception("JCESession \ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd");
	}
	sessionObj.findObjectFinal();
  }


/**
   * Prepares the session for signing.
   *
   */
  public void C_SignInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception
  {
	JCESession sessionObj = sessionManager.getSessionObject(session);
	if (sessionObj == null) {
		throw new PKCS11Exception("JCESession \ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd");
	}
	sessionObj.signInit(mechanism, key);
  }

  /**
   * Signs the data.
   *
   */
  public byte[] C_Sign(long session, byte[] data, int offset, int len) throws PKCS11Exception
  {
        // A single-part sign is exactly one update followed by the final. It therefore needs a
        // prior C_SignInit on the same session, and the session is looked up once per step.
        C_SignUpdate(session, data, offset, len);
        return C_SignFinal(session);
  }

  /**
   * Passes data to the session's signing operation.
   *
   */
  public void C_SignUpdate(long session, byte[] data, int offset, int len) throws PKCS11Exception
  {
	JCESession sessionObj = sessionManager.getSessionObject(session);
	if (sessionObj == null) {
		throw new PKCS11Exception("JCESession\ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd");
	}
	sessionObj.signUpdate(data, offset, len);
  }

  public byte[] C_SignFinal(long session) throws PKCS11Exception
  {
	JCESession sessionObj = sessionManager.getSessionObject(session);
	if (sessionObj == null) {
		throw new PKCS11Exception("JCESession \ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd");
	}
        return sessionObj.signFinal();
  }


  public void C_VerifyInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception
  {
	JCESession sessionObj = sessionManager.getSessionObject(session);
	if (sessionObj == null) {
		throw new PKCS11Exception("JCESession \ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd");
	}
	sessionObj.verifyInit(mechanism, key);
  }

  public boolean C_Verify(long session, byte[] data, int dataOffset, int dataLen, byte[] signature, int signOffset, int signLen) throws PKCS11Exception
  {
        // A single-part verify is one update over the data followed by the final over the
        // signature, so C_VerifyInit must have been called on this session first.
        C_VerifyUpdate(session, data, dataOffset, dataLen);
        return C_VerifyFinal(session, signature, signOffset, signLen);
  }
  /**
   * Passes data to the session's verify operation.
   *
   */
  public void C_VerifyUpdate(long session, byte[] data, int offset, int len) throws PKCS11Exception
  {
	JCESession sessionObj = sessionManager.getSessionObject(session);
	if (sessionObj == null) {
		throw new PKCS11Exception("JCESession \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd");
	}
	sessionObj.verifyUpdate(data, offset, len);
  }

  /**
   * Verifies the signature.
   *
   */
  public boolean C_VerifyFinal(long session, byte[] signature, int offset, int len) throws PKCS11Exception
  {
	JCESession sessionObj = sessionManager.getSessionObject(session);
	if (sessionObj == null) {
		throw new PKCS11Exception("JCESession \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd");
	} 
        return sessionObj.verifyFinal(signature, offset, len);
  }

public void C_EncryptInit(long session,
                            CK_MECHANISM mechanism,
                            long key) throws PKCS11Exception {
  }

  public byte[] C_Encrypt(long session, byte[] data, int offset, int len) throws PKCS11Exception {
        return null;
  }

  public long C_Encrypt(long session, byte[] data, int offset, int len, byte[] encryptedData, int outOff)
    throws PKCS11Exception {
        return 0L;
  }

  public long C_EncryptUpdate(long session,
                              byte[] partIn,
                              int inOffset,
                              int inLen,
                              byte[] partOut,
                              int outOffset) throws PKCS11Exception {
        return 0L;
  }

  public byte[] C_EncryptUpdate(long session,
                                byte[] partIn,
                                int inOffset,
                                int inLen) throws PKCS11Exception {
        return null;
  }

  public long C_EncryptFinal(long session,
                             byte[] partOut,
                             int outOffset) throws PKCS11Exception {
        return 0L;
  }

  public byte[] C_EncryptFinal(long session) throws PKCS11Exception {
        return null;
  }

  public void C_DecryptInit(long session,
                            CK_MECHANISM mechanism,
                            long key) throws PKCS11Exception {
  }

  public byte[] C_Decrypt(long session, byte[] data, int offset, int len) throws PKCS11Exception {
        return null;
  }

  public long C_Decrypt(long session,
                        byte[] encryptedData,
                        int encOffset,
                        int encLen,
                        byte[] data,
                        int outOffset) throws PKCS11Exception {
        return 0L;
  }

  public long C_DecryptUpdate(long session,
                              byte[] partIn,
                              int inOffset,
                              int inLen,
                              byte[] partOut,
                              int outOffset)
    throws PKCS11Exception {
        return 0L;
  }

  public byte[] C_DecryptUpdate(long session,
                                byte[] encryptedPart,
                                int encPartOffset,
                                int encPartLen)
    throws PKCS11Exception {
        return null;
  }

  public long C_DecryptFinal(long session,
                             byte[] partOut,
                             int outOffset) throws PKCS11Exception {
        return 0L;
  }

  public byte[] C_DecryptFinal(long session) throws PKCS11Exception {
        return null;
  }

  public void C_DigestInit(long session,
                           CK_MECHANISM mechanism) throws PKCS11Exception {
  }

  public byte[] C_Digest(long session, byte[] data, int offset, int len) throws PKCS11Exception {
        return null;
  }

  public void C_DigestUpdate(long session,
                             byte[] data,
                             int offset,
                             int len) throws PKCS11Exception {
  }

  public byte[] C_DigestFinal(long session) throws PKCS11Exception {
        return null;
  }

  public long C_GenerateKey(long session,
                            CK_MECHANISM mechanism,
                            CK_ATTRIBUTE[] template) throws PKCS11Exception {
        return -1L;
  }

  public long[] C_GenerateKeyPair(long session,
                                  CK_MECHANISM mechanism,
                                  CK_ATTRIBUTE[] pubKeyTemplate,
                                  CK_ATTRIBUTE[] privKeyTemplate) throws PKCS11Exception {
        return null;
  }

  public byte[] C_WrapKey(long session,
                          CK_MECHANISM mechanism,
                          long wrappingKey,
                          long key) throws PKCS11Exception {
        return null;
  }

  public long C_UnwrapKey(long session,
                          CK_MECHANISM mechanism,
                          long unwrappingKey,
                          byte[] wrappedKey,
                          int wrapOffset,
                          int wrapLen,
                          CK_ATTRIBUTE[] attributes) throws PKCS11Exception {
        return -1L;
  }

  /**
   * Seeds the session's random generator.
   * 
   */
  public void C_SeedRandom(long hSession, byte[] seed) throws PKCS11Exception {
	JCESession sessionObj = sessionManager.getSessionObject(hSession);
	if (sessionObj == null) {
		throw new PKCS11Exception("JCESession \ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd");
	}
	// The seed goes to the session, which was given the shared srandom when it was opened.
	sessionObj.seedRandom(seed);
  }

  /**
   * Fills the buffer with random bytes.
   * 
   */
  public void C_GenerateRandom(long hSession, byte[] data) throws PKCS11Exception {
	JCESession sessionObj = sessionManager.getSessionObject(hSession);
	if (sessionObj == null) {
		throw new PKCS11Exception("JCESession \ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u07fb\ufffd");
	}
	// The caller's array is filled in place; its length sets how many random bytes are produced.
	sessionObj.generateRandom(data);
  }

  /* finalize overridden **/
  @Override
  public void finalize() throws Throwable {
        super.finalize();
  }
}
