package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pki.util.XmlMapper;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tokens keyed by slot ID, filled from configuration through addRules.
 */
public class JCETokenManager {

    private Hashtable           tokens = new Hashtable();

    /**
     * Fails with PKCS11Exception when no token is registered for the slot.
     */
    public void initToken(long slotID, char[] pin) throws PKCS11Exception {
        try{
            JCEToken token = (JCEToken)tokens.get(new Long(slotID));
            if (token != null) {
                token.init(pin);
            }
            else
                throw new PKCS11Exception("JCEToken 생성 중 에러 발생");
        }catch(Exception e){
            throw new PKCS11Exception(e.toString());
        }
    }

    public void addToken(JCEToken token) {
        // The key is the slot ID at call time, so slotID must be set first. A second token for the
        // same slot replaces the first.
        tokens.put(new Long(token.slotID), token);
    }

    public JCEToken getToken(long slotID) {
        return (JCEToken) tokens.get(new Long(slotID));
    }

    /**
     * Slot order follows the Hashtable and is unspecified. With no tokens the array is empty.
     */
    public long[] getSlotList() {
        long[]              slots = new long[tokens.size()];
        Enumeration         keys = tokens.keys();
        int                 i = 0;

         while ( keys.hasMoreElements() ) {
            Long slotID = (Long)keys.nextElement();
            slots[i++] = slotID.longValue();
        }

        return slots;
    }

    public static void addRules(String root, String object, XmlMapper mapper) {

        String                  path = root + "token-manager";

        mapper.addRule(path, mapper.objectCreate("com.lordara.pkcs.pkcs11.jce.JCETokenManager"));
        mapper.addRule(path, mapper.addChild(object, "com.lordara.pkcs.pkcs11.jce.JCETokenManager"));

        mapper.addRule(path + "/token", mapper.objectCreate("com.lordara.pkcs.pkcs11.jce.JCEToken"));
        mapper.addRule(path + "/token", mapper.addChild("addToken", "com.lordara.pkcs.pkcs11.jce.JCEToken"));

        mapper.addRule(path + "/token/slot", mapper.methodSetter("setSlotID", 0));

        // The three params map in order to setKeyStore(providerName, path, algorithm).
        mapper.addRule(path + "/token/key-store", mapper.methodSetter("setKeyStore", 3));
        mapper.addRule(path + "/token/key-store", mapper.methodParam(0, "provider"));
        mapper.addRule(path + "/token/key-store", mapper.methodParam(1, "path"));
        mapper.addRule(path + "/token/key-store", mapper.methodParam(2, "algorithm"));

        // Each service element passes one "provider" value, the class name that
        // JCEToken.initProvider later loads.
        mapper.addRule(path + "/token/signature", mapper.methodSetter("setSignature", 1));
        mapper.addRule(path + "/token/signature", mapper.methodParam(0, "provider"));

        mapper.addRule(path + "/token/message-digest", mapper.methodSetter("setMessageDigest", 1));
        mapper.addRule(path + "/token/message-digest", mapper.methodParam(0, "provider"));

        mapper.addRule(path + "/token/key-pair-generator", mapper.methodSetter("setKeyPairGenerator", 1));
        mapper.addRule(path + "/token/key-pair-generator", mapper.methodParam(0, "provider"));

        mapper.addRule(path + "/token/cipher", mapper.methodSetter("setCipher", 1));
        mapper.addRule(path + "/token/cipher", mapper.methodParam(0, "provider"));

        mapper.addRule(path + "/token/key-generator", mapper.methodSetter("setKeyGenerator", 1));
        mapper.addRule(path + "/token/key-generator", mapper.methodParam(0, "provider"));

        mapper.addRule(path + "/token/secure-random", mapper.methodSetter("setSecureRandom", 1));
        mapper.addRule(path + "/token/secure-random", mapper.methodParam(0, "provider"));
    }
}
