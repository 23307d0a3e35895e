/*
 * Maps slot IDs to JCEToken objects built from XML with Commons Digester, and initializes a token
 * on request. addRules sets up the rules: a manager is created at the token-manager element, a
 * JCEToken is created for each nested token element and handed to addToken, and each token is
 * filled from its slot, key-store and provider elements. Tokens are keyed by the slotID they hold
 * when addToken runs.
 */
package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pkcs.pkcs11.PKCS11Exception;
import org.apache.commons.digester.CallMethodRule;
import org.apache.commons.digester.CallParamRule;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreateRule;
import org.apache.commons.digester.SetNextRule;

import java.util.Enumeration;
import java.util.Hashtable;

public class JCETokenManager {

    /**
     * Keyed by Long slot ID; a second token with the same slot replaces the first.
     */
    private Hashtable           tokens = new Hashtable();

    public void initToken(long slotID, char[] pin) throws PKCS11Exception {
        try{
            JCEToken token = (JCEToken)tokens.get(new Long(slotID));
            if (token != null) {
                token.init(pin);
            }
            else
                throw new PKCS11Exception("JCEToken 생성 중 에러 발생");
        }catch(Exception e){
            // This also wraps the exception raised just above for an unknown slot, so the message
            // becomes that exception's toString.
            throw new PKCS11Exception(e.toString());
        }
    }

    public void addToken(JCEToken token) {
        tokens.put(new Long(token.slotID), token);
    }

    public JCEToken getToken(long slotID) {
        return (JCEToken) tokens.get(new Long(slotID));
    }

    public long[] getSlotList() {
        // The order of the slot IDs follows Hashtable key order and is not sorted.
        long[]              slots = new long[tokens.size()];
        Enumeration         keys = tokens.keys();
        int                 i = 0;

         while ( keys.hasMoreElements() ) {
            Long slotID = (Long)keys.nextElement();
            slots[i++] = slotID.longValue();
        }

        return slots;
    }

    public static void addRules(String root, String setter, Digester digester) {

        // root is used as a plain prefix: a root of "config/" gives the pattern
        // "config/token-manager".
        String                  path = root + "token-manager";

        digester.addRule(path, new ObjectCreateRule("com.lordara.pkcs.pkcs11.jce.JCETokenManager"));
        // setter names the method on the enclosing object that receives the new manager.
        digester.addRule(path, new SetNextRule(setter, "com.lordara.pkcs.pkcs11.jce.JCETokenManager"));

        digester.addRule(path + "/token", new ObjectCreateRule("com.lordara.pkcs.pkcs11.jce.JCEToken"));
        // SetNextRule calls addToken when the token element ends, after the nested slot element
        // has already set slotID, so the token goes in under its configured slot.
        digester.addRule(path + "/token", new SetNextRule("addToken", "com.lordara.pkcs.pkcs11.jce.JCEToken"));

        // A count of 0 passes the element's body text as the only argument.
        digester.addRule(path + "/token/slot", new CallMethodRule("setSlotID", 0));

        // The three arguments come from the provider, path and algorithm attributes, in that
        // order.
        digester.addRule(path + "/token/key-store", new CallMethodRule("setKeyStore", 3));
        digester.addRule(path + "/token/key-store", new CallParamRule(0, "provider"));
        digester.addRule(path + "/token/key-store", new CallParamRule(1, "path"));
        digester.addRule(path + "/token/key-store", new CallParamRule(2, "algorithm"));

        // Each provider element below passes its provider attribute as the class name to load
        // later.
        digester.addRule(path + "/token/signature", new CallMethodRule("setSignature", 1));
        digester.addRule(path + "/token/signature", new CallParamRule(0, "provider"));

        digester.addRule(path + "/token/message-digest", new CallMethodRule("setMessageDigest", 1));
        digester.addRule(path + "/token/message-digest", new CallParamRule(0, "provider"));

        digester.addRule(path + "/token/key-pair-generator", new CallMethodRule("setKeyPairGenerator", 1));
        digester.addRule(path + "/token/key-pair-generator", new CallParamRule(0, "provider"));

        digester.addRule(path + "/token/cipher", new CallMethodRule("setCipher", 1));
        digester.addRule(path + "/token/cipher", new CallParamRule(0, "provider"));

        digester.addRule(path + "/token/key-generator", new CallMethodRule("setKeyGenerator", 1));
        digester.addRule(path + "/token/key-generator", new CallParamRule(0, "provider"));

        digester.addRule(path + "/token/secure-random", new CallMethodRule("setSecureRandom", 1));
        digester.addRule(path + "/token/secure-random", new CallParamRule(0, "provider"));
    }
}
