/*
 * Provides one PKCS#11 session over a JCE-backed token: it tracks the session state, runs object
 * searches against the token's object manager, and drives a JCA Signature for signing or
 * verifying, plus a SecureRandom. Calls follow the PKCS#11 order: findObjectInit, then findObject
 * any number of times, then findObjectFinal; signInit or verifyInit, then update calls, then the
 * matching final call. Signing and verifying share the one signature field, so starting either
 * replaces any operation still in progress. Login state is kept on the token rather than here, so
 * it is shared with every session that has the same token.
 */
package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.pkcs.pkcs11.data.CK_MECHANISM;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class JCESession {

    public long                 slotID;
    public long                 sid;

    public long                 flags;
    /**
     * PKCS#11 session state code: 0 and 2 are the public read-only and read/write states, 1 and 3
     * the same after login.
     */
    public long                 state;

    /**
     * Cursor of the current search, kept between findObject calls so each call resumes where the
     * last one stopped.
     */
    private Enumeration         objectEnum;
    public JCEToken             token;

    /**
     * Used by both the sign and the verify operations; it is set by signInit or verifyInit.
     */
    public Signature            signature;
    public Cipher               cipher;
    public MessageDigest        messageDigest;
    public KeyPairGenerator     keyPairGenerator;
    public KeyGenerator         keyGenerator;
    public SecureRandom         secureRandom;

    /**
     * Set by findObjectInit and cleared by findObjectFinal; while it is null, findObject refuses
     * to run.
     */
    private CK_ATTRIBUTE []     template;

    public JCESession(long slotID, long sid, long flags, JCEToken token, SecureRandom secureRandom) {
        this.slotID = slotID;
        this.sid = sid;
        this.token = token;
        this.flags = flags;

        if ((flags & PKCS11Constants.CKF_RW_SESSION) == 0) {
            state = 0L;   // read-only public session
        } else {
            state = 2L;   // read/write public session
        }
        this.secureRandom = secureRandom;
    }

    /**
     * The PIN is the key store password given at initToken, its bytes widened to chars as there. A
     * wrong PIN fails with CKR_PIN_INCORRECT; the right one logs the user in to the token, for all
     * its sessions, and moves this session to user functions.
     */
    public void login(long userType, byte[] pin) throws PKCS11Exception {
        char[] cpin = new char[pin.length];
        for (int i = 0; i < pin.length; i++) {
            cpin[i] = (char) pin[i];
        }
        if (!Arrays.equals(cpin, token.pin)) {
            throw new PKCS11Exception(0xA0L);   // CKR_PIN_INCORRECT
        }
        state = ((flags & PKCS11Constants.CKF_RW_SESSION) == 0) ? 1L : 3L;   // read-only or read/write user functions
        token.loggedIn = true;
    }

    public void logout() {
        // Always succeeds and returns to the public state that matches the session's read/write
        // flag.
        state = ((flags & PKCS11Constants.CKF_RW_SESSION) == 0) ? 0L : 2L;
        token.loggedIn = false;
    }

    /* FIND OBJECT */
    public void findObjectInit(CK_ATTRIBUTE[] attribute) throws PKCS11Exception {
        // Starting a search replaces any unfinished one; the template is kept by reference for the
        // whole search.
        template = attribute;
        objectEnum = token.objManager.getObjectEnum();
    }

    public long[] findObject(long maxObjectCount) throws PKCS11Exception{

        if (template == null || objectEnum == null) {
            throw new PKCS11Exception("findObject not initialized");
        }

        // num counts the free slots left, and each match is written at index maxObjectCount - num;
        // with a maximum of 3 and two matches, num ends at 1 and the result has length 2.
        long                num = maxObjectCount;
        long []             obj = new long[(int)maxObjectCount];
        long []             out;
        CK_ATTRIBUTE[]      ck_attr;
        long                objectHandle;

        // Stops when the result is full or the objects run out; objects not yet read stay in the
        // enumeration for the next call.
        while (objectEnum.hasMoreElements() && num != 0) {
            objectHandle = ((Long) objectEnum.nextElement()).longValue();
            ck_attr = token.objManager.getAttribute(objectHandle);
            if (ck_attr != null) {
                if (matchAttributes(template, ck_attr)) {
                    obj[(int)(maxObjectCount - num)] = objectHandle;
                    num--;
                }
            } else
                throw new PKCS11Exception("ck_attribute is null");
        }

        // Nothing matched, including the case where maxObjectCount is 0, returns null rather than
        // an empty array.
        if (num == maxObjectCount) {
            return null;
        }

        // Trims the buffer to the number of matches found; a full buffer is returned as it is.
        if (num != 0) {
            out = new long[(int)(maxObjectCount - num)];
            System.arraycopy(obj, 0, out, 0, out.length);
        } else {
            out = obj;
        }
        return out;
    }

    /**
     * Every template entry must find an object attribute of the same type with an equal value,
     * byte arrays by length and content and other values by equals; an empty template therefore
     * matches every object.
     */
    private static boolean matchAttributes(CK_ATTRIBUTE[] ck_temp, CK_ATTRIBUTE[] ck_attr) {

        int PassNum = 0;
        boolean matched = true;

        for (int i = 0; i < ck_temp.length; i++) {
            PassNum = 0;
            for (int j = 0; j < ck_attr.length; j++) {
                if (ck_temp[i].type == ck_attr[j].type) {
                    if ( (ck_temp[i].value instanceof byte[]) && (ck_attr[j].value instanceof byte[]) ) {
                        byte []temp = (byte [])ck_temp[i].value;
                        byte []attr = (byte [])ck_attr[j].value;
                        if ( temp.length == attr.length ) {
                            PassNum = 1;
                            for (int k = 0; k < temp.length; k++) {
                                if (temp[k] != attr[k]) {
                                    PassNum = 0;
                                }
                            }
                        }
                    } else {
                        if (ck_temp[i].value.equals(ck_attr[j].value)) {
                            PassNum = 1;
                        }
                    }
                }
            }
            if (PassNum == 0) { // no attribute of the object matched this template entry
                matched = false;
            }
        }
        return matched;
    }

    public void findObjectFinal() throws PKCS11Exception {
        template = null;
        objectEnum = null;
    }

    /* SIGN */
    public void signInit(CK_MECHANISM mech, long hKey) throws PKCS11Exception {
        // The private key is used only once the user has logged in to the token.
        if (!token.loggedIn) {
            throw new PKCS11Exception(0x101L);   // CKR_USER_NOT_LOGGED_IN
        }
        try{
            // The mechanism is mapped to a JCA algorithm name, and the key is found through the
            // alias of its handle, with the token PIN used as the key password.
            signature = Signature.getInstance(JCEMechanismDictionary.getNamebyMechanism(mech));
            String alias = token.objManager.getAlias(hKey);
            signature.initSign((PrivateKey) token.keyStore.getKey(alias, token.pin), secureRandom);
        }catch(Exception e){
            // Any failure, such as an unknown mechanism, a missing alias or an entry that is not a
            // private key, arrives as a PKCS11Exception carrying the cause's text.
            throw new PKCS11Exception(e.toString());
        }
    }
        
    public void signUpdate(byte[] buf, int offset, int len) throws PKCS11Exception {
        try{
            signature.update(buf,offset,len);
        }catch(Exception e){
            throw new PKCS11Exception(e.toString());
        }
    }
    
    public byte[] signFinal() throws PKCS11Exception {
        try {
            return signature.sign();
        } catch (Exception e) {
            throw new PKCS11Exception(e.toString());
        }
    }
        
    /* VERIFY */
	public void verifyInit(CK_MECHANISM mech, long hKey) throws PKCS11Exception {
        try {
            signature = Signature.getInstance(JCEMechanismDictionary.getNamebyMechanism(mech));
            String alias = token.objManager.getAlias(hKey);
            Certificate x509Cert;
            // A certificate entry is preferred; for a key entry, the first certificate of its
            // chain supplies the public key.
            x509Cert = token.keyStore.getCertificate(alias);
            Certificate certChain[] = null;
            if( x509Cert == null){
                certChain = token.keyStore.getCertificateChain(alias);
                if( certChain != null ){
                    x509Cert = certChain[0];
                }
            }
            if( x509Cert != null){
                signature.initVerify(x509Cert.getPublicKey());
            }else{
                // Raised inside the try, so the catch below wraps it again, and its message
                // becomes this exception's toString.
                throw new PKCS11Exception("Certificate not found !!");
            }
        } catch (Exception e) {
            throw new PKCS11Exception(e.toString());
        }
    }
    
	public void verifyUpdate(byte[] buf, int offset, int len) throws PKCS11Exception {
        try{
            signature.update(buf, offset, len);
        }catch(Exception e){
            throw new PKCS11Exception(e.toString());
        }
        
    }

	public boolean verifyFinal(byte[] sig, int idx, int siglen) throws PKCS11Exception {
        boolean ret = false;
        try{
            // Bounds check before copying: with sig length 10 and idx 2, a siglen of 8 passes and
            // a siglen of 9 fails.
            if( sig.length < siglen + idx ) {
                throw new PKCS11Exception("sig array is short(" + sig.length + ") than required length(" + siglen + ")");
            }
            if( idx < 0 ){
                throw new PKCS11Exception("idx is negative");
            }
			// Copies out exactly siglen bytes so that verify sees only the signature itself; a
			// negative siglen fails here and is wrapped by the catch.
			byte[] out = new byte[siglen];
			System.arraycopy(sig, idx, out, 0, siglen);
            ret = signature.verify(out);
        }catch(Exception e){
            throw new PKCS11Exception(e.toString());
        }
        return ret;
    }

	public void seedRandom(byte[] seed)	throws PKCS11Exception {
        try{
			// setSeed adds to the generator's existing seed rather than replacing it.
			secureRandom.setSeed(seed);
        }catch(Exception e){
           throw new PKCS11Exception(e.toString());
        }
    }

	public void generateRandom(byte[] randomData) throws PKCS11Exception {
        try{
            secureRandom.nextBytes(randomData);
        }catch(Exception e){
           throw new PKCS11Exception(e.toString());
        }
    }

}
