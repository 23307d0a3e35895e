/*
 * Each Mechanism pairs a long PKCS#11 mechanism code with an optional parameter object, and the
 * class keeps a table of shared, parameterless instances for the standard codes taken from
 * PKCS11Constants, plus SEED codes given as literals. Callers either pick a shared constant or
 * build one with the constructor, clone it when a parameter is needed, and then call
 * toCK_MECHANISM to get the data-layer struct that the module layer consumes. getMechanismName
 * turns a code into display text through a resource bundle that is loaded in the static
 * initializer after every constant has been built. equals looks at the code and the parameter, but
 * hashCode looks only at the code, so swapping or mutating a parameter while the mechanism sits in
 * a hash set leaves its bucket unchanged while changing which entries it equals.
 */
package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_MECHANISM;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A mechanism code plus an optional parameter. Two mechanisms are equal when their codes match and
 * their parameters are both null or equal by the parameter's own equals.
 */
public class Mechanism implements PKCS11Constants, Cloneable {
    /**
     * The raw mechanism code. It is kept as a long so that codes above Integer.MAX_VALUE, such as
     * the SEED literals, are stored intact; only the constructor assigns it in this class.
     */
    protected long type;

    /**
     * Null means no parameter. equals, clone and toCK_MECHANISM all pass on this reference rather
     * than a copy of it.
     */
    protected Object param;

    /**
     * These shared instances carry no parameter. setParameter would change the shared object for
     * every user, so clone one before attaching a parameter.
     */
    public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(CKM_RSA_PKCS_KEY_PAIR_GEN);

    /**
     * Like the key-pair generator above, each shared instance is built through the public
     * constructor, so new Mechanism(CKM_RSA_PKCS) yields a separate but equal object; compare
     * mechanisms with equals, not with ==, against these fields.
     */
    public static final Mechanism RSA_PKCS = new Mechanism(CKM_RSA_PKCS);

    public static final Mechanism RSA_9796 = new Mechanism(CKM_RSA_9796);

    public static final Mechanism RSA_X_509 = new Mechanism(CKM_RSA_X_509);

    public static final Mechanism MD2_RSA_PKCS = new Mechanism(CKM_MD2_RSA_PKCS);

    public static final Mechanism MD5_RSA_PKCS = new Mechanism(CKM_MD5_RSA_PKCS);

    public static final Mechanism SHA1_RSA_PKCS = new Mechanism(CKM_SHA1_RSA_PKCS);

    public static final Mechanism RIPEMD128_RSA_PKCS = new Mechanism(CKM_RIPEMD128_RSA_PKCS);

    public static final Mechanism RIPEMD160_RSA_PKCS = new Mechanism(CKM_RIPEMD160_RSA_PKCS);

    public static final Mechanism RSA_PKCS_OAEP = new Mechanism(CKM_RSA_PKCS_OAEP);

    public static final Mechanism DSA_KEY_PAIR_GEN = new Mechanism(CKM_DSA_KEY_PAIR_GEN);

    public static final Mechanism DSA = new Mechanism(CKM_DSA);

    public static final Mechanism DSA_SHA1 = new Mechanism(CKM_DSA_SHA1);

    public static final Mechanism DH_PKCS_KEY_PAIR_GEN = new Mechanism(CKM_DH_PKCS_KEY_PAIR_GEN);

    public static final Mechanism DH_PKCS_DERIVE = new Mechanism(CKM_DH_PKCS_DERIVE);

    public static final Mechanism RC2_KEY_GEN = new Mechanism(CKM_RC2_KEY_GEN);

    public static final Mechanism RC2_ECB = new Mechanism(CKM_RC2_ECB);

    public static final Mechanism RC2_CBC = new Mechanism(CKM_RC2_CBC);

    public static final Mechanism RC2_MAC = new Mechanism(CKM_RC2_MAC);

    public static final Mechanism RC2_MAC_GENERAL = new Mechanism(CKM_RC2_MAC_GENERAL);

    public static final Mechanism RC2_CBC_PAD = new Mechanism(CKM_RC2_CBC_PAD);

    public static final Mechanism RC4_KEY_GEN = new Mechanism(CKM_RC4_KEY_GEN);

    public static final Mechanism RC4 = new Mechanism(CKM_RC4);

    public static final Mechanism DES_KEY_GEN = new Mechanism(CKM_DES_KEY_GEN);

    public static final Mechanism DES_ECB = new Mechanism(CKM_DES_ECB);

    public static final Mechanism DES_CBC = new Mechanism(CKM_DES_CBC);

    public static final Mechanism DES_MAC = new Mechanism(CKM_DES_MAC);

    public static final Mechanism DES_MAC_GENERAL = new Mechanism(CKM_DES_MAC_GENERAL);

    public static final Mechanism DES_CBC_PAD = new Mechanism(CKM_DES_CBC_PAD);

    public static final Mechanism DES2_KEY_GEN = new Mechanism(CKM_DES2_KEY_GEN);

    public static final Mechanism DES3_KEY_GEN = new Mechanism(CKM_DES3_KEY_GEN);

    public static final Mechanism DES3_ECB = new Mechanism(CKM_DES3_ECB);

    public static final Mechanism DES3_CBC = new Mechanism(CKM_DES3_CBC);

    public static final Mechanism DES3_MAC = new Mechanism(CKM_DES3_MAC);

    public static final Mechanism DES3_MAC_GENERAL = new Mechanism(CKM_DES3_MAC_GENERAL);

    public static final Mechanism DES3_CBC_PAD = new Mechanism(CKM_DES3_CBC_PAD);

    public static final Mechanism CDMF_KEY_GEN = new Mechanism(CKM_CDMF_KEY_GEN);

    public static final Mechanism CDMF_ECB = new Mechanism(CKM_CDMF_ECB);

    public static final Mechanism CDMF_CBC = new Mechanism(CKM_CDMF_CBC);

    public static final Mechanism CDMF_MAC = new Mechanism(CKM_CDMF_MAC);

    public static final Mechanism CDMF_MAC_GENERAL = new Mechanism(CKM_CDMF_MAC_GENERAL);

    public static final Mechanism CDMF_CBC_PAD = new Mechanism(CKM_CDMF_CBC_PAD);

    public static final Mechanism MD2 = new Mechanism(CKM_MD2);

    public static final Mechanism MD2_HMAC = new Mechanism(CKM_MD2_HMAC);

    public static final Mechanism MD2_HMAC_GENERAL = new Mechanism(CKM_MD2_HMAC_GENERAL);

    public static final Mechanism MD5 = new Mechanism(CKM_MD5);

    public static final Mechanism MD5_HMAC = new Mechanism(CKM_MD5_HMAC);

    public static final Mechanism MD5_HMAC_GENERAL = new Mechanism(CKM_MD5_HMAC_GENERAL);

    public static final Mechanism SHA_1 = new Mechanism(CKM_SHA_1);

    public static final Mechanism SHA_1_HMAC = new Mechanism(CKM_SHA_1_HMAC);

    public static final Mechanism SHA_1_HMAC_GENERAL = new Mechanism(CKM_SHA_1_HMAC_GENERAL);

    public static final Mechanism RIPEMD128 = new Mechanism(CKM_RIPEMD128);

    public static final Mechanism RIPEMD128_HMAC = new Mechanism(CKM_RIPEMD128_HMAC);

    public static final Mechanism RIPEMD128_HMAC_GENERAL = new Mechanism(CKM_RIPEMD128_HMAC_GENERAL);

    public static final Mechanism RIPEMD160 = new Mechanism(CKM_RIPEMD160);

    public static final Mechanism RIPEMD160_HMAC = new Mechanism(CKM_RIPEMD160_HMAC);

    public static final Mechanism RIPEMD160_HMAC_GENERAL = new Mechanism(CKM_RIPEMD160_HMAC_GENERAL);

    public static final Mechanism CAST_KEY_GEN = new Mechanism(CKM_CAST_KEY_GEN);

    public static final Mechanism CAST_ECB = new Mechanism(CKM_CAST_ECB);

    public static final Mechanism CAST_CBC = new Mechanism(CKM_CAST_CBC);

    public static final Mechanism CAST_MAC = new Mechanism(CKM_CAST_MAC);

    public static final Mechanism CAST_MAC_GENERAL = new Mechanism(CKM_CAST_MAC_GENERAL);

    public static final Mechanism CAST_CBC_PAD = new Mechanism(CKM_CAST_CBC_PAD);

    public static final Mechanism CAST3_KEY_GEN = new Mechanism(CKM_CAST3_KEY_GEN);

    public static final Mechanism CAST3_ECB = new Mechanism(CKM_CAST3_ECB);

    public static final Mechanism CAST3_CBC = new Mechanism(CKM_CAST3_CBC);

    public static final Mechanism CAST3_MAC = new Mechanism(CKM_CAST3_MAC);

    public static final Mechanism CAST3_MAC_GENERAL = new Mechanism(CKM_CAST3_MAC_GENERAL);

    public static final Mechanism CAST3_CBC_PAD = new Mechanism(CKM_CAST3_CBC_PAD);

    public static final Mechanism CAST5_KEY_GEN = new Mechanism(CKM_CAST5_KEY_GEN);

    public static final Mechanism CAST128_KEY_GEN = new Mechanism(CKM_CAST128_KEY_GEN);

    /**
     * Paired with CAST128_ECB below, which uses this same code; a lookup keyed on either field
     * finds entries stored under the other.
     */
    public static final Mechanism CAST5_ECB = new Mechanism(CKM_CAST5_ECB);

    /**
     * The CAST128 ECB, CBC, MAC, MAC_GENERAL and CBC_PAD aliases reuse the CAST5 codes. Each one
     * therefore equals its CAST5 twin and has the same hash and name. CAST128_KEY_GEN uses its own
     * constant instead.
     */
    public static final Mechanism CAST128_ECB = new Mechanism(CKM_CAST5_ECB);

    public static final Mechanism CAST5_CBC = new Mechanism(CKM_CAST5_CBC);

    public static final Mechanism CAST128_CBC = new Mechanism(CKM_CAST5_CBC);

    public static final Mechanism CAST5_MAC = new Mechanism(CKM_CAST5_MAC);

    public static final Mechanism CAST128_MAC = new Mechanism(CKM_CAST5_MAC);

    public static final Mechanism CAST5_MAC_GENERAL = new Mechanism(CKM_CAST5_MAC_GENERAL);

    public static final Mechanism CAST128_MAC_GENERAL = new Mechanism(CKM_CAST5_MAC_GENERAL);

    public static final Mechanism CAST5_CBC_PAD = new Mechanism(CKM_CAST5_CBC_PAD);

    public static final Mechanism CAST128_CBC_PAD = new Mechanism(CKM_CAST5_CBC_PAD);

    public static final Mechanism RC5_KEY_GEN = new Mechanism(CKM_RC5_KEY_GEN);

    public static final Mechanism RC5_ECB = new Mechanism(CKM_RC5_ECB);

    public static final Mechanism RC5_CBC = new Mechanism(CKM_RC5_CBC);

    public static final Mechanism RC5_MAC = new Mechanism(CKM_RC5_MAC);

    public static final Mechanism RC5_MAC_GENERAL = new Mechanism(CKM_RC5_MAC_GENERAL);

    public static final Mechanism RC5_CBC_PAD = new Mechanism(CKM_RC5_CBC_PAD);

    public static final Mechanism IDEA_KEY_GEN = new Mechanism(CKM_IDEA_KEY_GEN);

    public static final Mechanism IDEA_ECB = new Mechanism(CKM_IDEA_ECB);

    public static final Mechanism IDEA_CBC = new Mechanism(CKM_IDEA_CBC);

    public static final Mechanism IDEA_MAC = new Mechanism(CKM_IDEA_MAC);

    public static final Mechanism IDEA_MAC_GENERAL = new Mechanism(CKM_IDEA_MAC_GENERAL);

    public static final Mechanism IDEA_CBC_PAD = new Mechanism(CKM_IDEA_CBC_PAD);

    public static final Mechanism GENERIC_SECRET_KEY_GEN = new Mechanism(CKM_GENERIC_SECRET_KEY_GEN);

    public static final Mechanism CONCATENATE_BASE_AND_KEY = new Mechanism(CKM_CONCATENATE_BASE_AND_KEY);

    public static final Mechanism CONCATENATE_BASE_AND_DATA = new Mechanism(CKM_CONCATENATE_BASE_AND_DATA);

    public static final Mechanism CONCATENATE_DATA_AND_BASE = new Mechanism(CKM_CONCATENATE_DATA_AND_BASE);

    public static final Mechanism XOR_BASE_AND_DATA = new Mechanism(CKM_XOR_BASE_AND_DATA);

    public static final Mechanism EXTRACT_KEY_FROM_KEY = new Mechanism(CKM_EXTRACT_KEY_FROM_KEY);

    public static final Mechanism SSL3_PRE_MASTER_KEY_GEN = new Mechanism(CKM_SSL3_PRE_MASTER_KEY_GEN);

    public static final Mechanism SSL3_MASTER_KEY_DERIVE = new Mechanism(CKM_SSL3_MASTER_KEY_DERIVE);

    public static final Mechanism SSL3_KEY_AND_MAC_DERIVE = new Mechanism(CKM_SSL3_KEY_AND_MAC_DERIVE);

    public static final Mechanism SSL3_MD5_MAC = new Mechanism(CKM_SSL3_MD5_MAC);

    public static final Mechanism SSL3_SHA1_MAC = new Mechanism(CKM_SSL3_SHA1_MAC);

    public static final Mechanism MD5_KEY_DERIVATION = new Mechanism(CKM_MD5_KEY_DERIVATION);

    public static final Mechanism MD2_KEY_DERIVATION = new Mechanism(CKM_MD2_KEY_DERIVATION);

    public static final Mechanism SHA1_KEY_DERIVATION = new Mechanism(CKM_SHA1_KEY_DERIVATION);

    public static final Mechanism PBE_MD2_DES_CBC = new Mechanism(CKM_PBE_MD2_DES_CBC);

    public static final Mechanism PBE_MD5_DES_CBC = new Mechanism(CKM_PBE_MD5_DES_CBC);

    public static final Mechanism PBE_MD5_CAST_CBC = new Mechanism(CKM_PBE_MD5_CAST_CBC);

    public static final Mechanism PBE_MD5_CAST3_CBC = new Mechanism(CKM_PBE_MD5_CAST3_CBC);

    public static final Mechanism PBE_MD5_CAST5_CBC = new Mechanism(CKM_PBE_MD5_CAST5_CBC);

    /**
     * Built from the CAST5 code, so it equals PBE_MD5_CAST5_CBC.
     */
    public static final Mechanism PBE_MD5_CAST128_CBC = new Mechanism(CKM_PBE_MD5_CAST5_CBC);

    public static final Mechanism PBE_SHA1_CAST5_CBC = new Mechanism(CKM_PBE_SHA1_CAST5_CBC);

    /**
     * Built from the CAST5 code, so it equals PBE_SHA1_CAST5_CBC.
     */
    public static final Mechanism PBE_SHA1_CAST128_CBC = new Mechanism(CKM_PBE_SHA1_CAST5_CBC);

    public static final Mechanism PBE_SHA1_RC4_128 = new Mechanism(CKM_PBE_SHA1_RC4_128);

    public static final Mechanism PBE_SHA1_RC4_40 = new Mechanism(CKM_PBE_SHA1_RC4_40);

    public static final Mechanism PBE_SHA1_DES3_EDE_CBC = new Mechanism(CKM_PBE_SHA1_DES3_EDE_CBC);

    public static final Mechanism PBE_SHA1_DES2_EDE_CBC = new Mechanism(CKM_PBE_SHA1_DES2_EDE_CBC);

    public static final Mechanism PBE_SHA1_RC2_128_CBC = new Mechanism(CKM_PBE_SHA1_RC2_128_CBC);

    public static final Mechanism PBE_SHA1_RC2_40_CBC = new Mechanism(CKM_PBE_SHA1_RC2_40_CBC);

    public static final Mechanism PKCS5_PBKD2 = new Mechanism(CKM_PKCS5_PBKD2);

    public static final Mechanism PBA_SHA1_WITH_SHA1_HMAC = new Mechanism(CKM_PBA_SHA1_WITH_SHA1_HMAC);


    public static final Mechanism KEY_WRAP_LYNKS = new Mechanism(CKM_KEY_WRAP_LYNKS);

    public static final Mechanism KEY_WRAP_SET_OAEP = new Mechanism(CKM_KEY_WRAP_SET_OAEP);

    public static final Mechanism SKIPJACK_KEY_GEN = new Mechanism(CKM_SKIPJACK_KEY_GEN);

    public static final Mechanism SKIPJACK_ECB64 = new Mechanism(CKM_SKIPJACK_ECB64);

    public static final Mechanism SKIPJACK_CBC64 = new Mechanism(CKM_SKIPJACK_CBC64);

    public static final Mechanism SKIPJACK_OFB64 = new Mechanism(CKM_SKIPJACK_OFB64);

    public static final Mechanism SKIPJACK_CFB64 = new Mechanism(CKM_SKIPJACK_CFB64);

    public static final Mechanism SKIPJACK_CFB32 = new Mechanism(CKM_SKIPJACK_CFB32);

    public static final Mechanism SKIPJACK_CFB16 = new Mechanism(CKM_SKIPJACK_CFB16);

    public static final Mechanism SKIPJACK_CFB8 = new Mechanism(CKM_SKIPJACK_CFB8);

    public static final Mechanism SKIPJACK_WRAP = new Mechanism(CKM_SKIPJACK_WRAP);

    public static final Mechanism SKIPJACK_PRIVATE_WRAP = new Mechanism(CKM_SKIPJACK_PRIVATE_WRAP);

    public static final Mechanism SKIPJACK_RELAYX = new Mechanism(CKM_SKIPJACK_RELAYX);

    public static final Mechanism KEA_KEY_PAIR_GEN = new Mechanism(CKM_KEA_KEY_PAIR_GEN);

    public static final Mechanism KEA_KEY_DERIVE = new Mechanism(CKM_KEA_KEY_DERIVE);

    public static final Mechanism FORTEZZA_TIMESTAMP = new Mechanism(CKM_FORTEZZA_TIMESTAMP);

    public static final Mechanism BATON_KEY_GEN = new Mechanism(CKM_BATON_KEY_GEN);

    public static final Mechanism BATON_ECB128 = new Mechanism(CKM_BATON_ECB128);

    public static final Mechanism BATON_ECB96 = new Mechanism(CKM_BATON_ECB96);

    public static final Mechanism BATON_CBC128 = new Mechanism(CKM_BATON_CBC128);

    public static final Mechanism BATON_COUNTER = new Mechanism(CKM_BATON_COUNTER);

    public static final Mechanism BATON_SHUFFLE = new Mechanism(CKM_BATON_SHUFFLE);

    public static final Mechanism BATON_WRAP = new Mechanism(CKM_BATON_WRAP);

    public static final Mechanism ECDSA_KEY_PAIR_GEN = new Mechanism(CKM_ECDSA_KEY_PAIR_GEN);

    public static final Mechanism ECDSA = new Mechanism(CKM_ECDSA);

    public static final Mechanism ECDSA_SHA1 = new Mechanism(CKM_ECDSA_SHA1);

    public static final Mechanism JUNIPER_KEY_GEN = new Mechanism(CKM_JUNIPER_KEY_GEN);

    public static final Mechanism JUNIPER_ECB128 = new Mechanism(CKM_JUNIPER_ECB128);

    public static final Mechanism JUNIPER_CBC128 = new Mechanism(CKM_JUNIPER_CBC128);

    public static final Mechanism JUNIPER_COUNTER = new Mechanism(CKM_JUNIPER_COUNTER);

    public static final Mechanism JUNIPER_SHUFFLE = new Mechanism(CKM_JUNIPER_SHUFFLE);

    public static final Mechanism JUNIPER_WRAP = new Mechanism(CKM_JUNIPER_WRAP);

    public static final Mechanism FASTHASH = new Mechanism(CKM_FASTHASH);

    /**
     * Holds exactly the vendor-defined base code and equals only mechanisms with that exact code;
     * any other vendor code needs its own new Mechanism(code).
     */
    public static final Mechanism VENDOR_DEFINED = new Mechanism(CKM_VENDOR_DEFINED);

    public static final Mechanism SHA256_RSA_PKCS = new Mechanism(CKM_SHA256_RSA_PKCS);
    public static final Mechanism SHA384_RSA_PKCS = new Mechanism(CKM_SHA384_RSA_PKCS);
    public static final Mechanism SHA512_RSA_PKCS = new Mechanism(CKM_SHA512_RSA_PKCS);

    public static final Mechanism AES_KEY_GEN = new Mechanism(CKM_AES_KEY_GEN);
    public static final Mechanism AES_ECB = new Mechanism(CKM_AES_ECB);
    public static final Mechanism AES_CBC = new Mechanism(CKM_AES_CBC);
    public static final Mechanism AES_MAC = new Mechanism(CKM_AES_MAC);
    public static final Mechanism AES_MAC_GENERAL = new Mechanism(CKM_AES_MAC_GENERAL);
    public static final Mechanism AES_CBC_PAD = new Mechanism(CKM_AES_CBC_PAD);
    public static final Mechanism AES_CMAC_GENERAL = new Mechanism(CKM_AES_CMAC_GENERAL);
    public static final Mechanism AES_CMAC = new Mechanism(CKM_AES_CMAC);

    public static final Mechanism ARIA_KEY_GEN = new Mechanism(CKM_ARIA_KEY_GEN);
    public static final Mechanism ARIA_ECB = new Mechanism(CKM_ARIA_ECB);
    public static final Mechanism ARIA_CBC = new Mechanism(CKM_ARIA_CBC);
    public static final Mechanism ARIA_MAC = new Mechanism(CKM_ARIA_MAC);
    public static final Mechanism ARIA_MAC_GENERAL = new Mechanism(CKM_ARIA_MAC_GENERAL);
    public static final Mechanism ARIA_CBC_PAD = new Mechanism(CKM_ARIA_CBC_PAD);
    public static final Mechanism ARIA_ECB_ENCRYPT_DATA = new Mechanism(CKM_ARIA_ECB_ENCRYPT_DATA);
    public static final Mechanism ARIA_CBC_ENCRYPT_DATA = new Mechanism(CKM_ARIA_CBC_ENCRYPT_DATA);

    /**
     * The SEED codes are literals, not PKCS11Constants entries. Each one exceeds Integer.MAX_VALUE
     * (e.g. 3728959876 > 2147483647). The int casts in hashCode and getMechanismName therefore see
     * a negative value with the same low 32 bits.
     */
    public static final Mechanism SEED_KEY_GEN = new Mechanism(3728959876L);
    /**
     * Worked cast for this code: 3728959877 - 4294967296 = -566007419, which is what hashCode
     * returns and what getMechanismName passes to HexUtil.
     */
    public static final Mechanism SEED_ECB = new Mechanism(3728959877L);
    public static final Mechanism SEED_CBC = new Mechanism(3728959878L);
    public static final Mechanism SEED_MAC = new Mechanism(3728959880L);
    public static final Mechanism SEED_MAC_GENERAL = new Mechanism(3728959881L);
    /**
     * Declared after MAC but numerically between CBC and MAC; only the literal matters, since
     * nothing here depends on declaration order or derives one SEED code from another.
     */
    public static final Mechanism SEED_CBC_PAD = new Mechanism(3728959879L);
    /**
     * These two literals are not adjacent to each other or to the rest, so each must be kept
     * exactly as written.
     */
    public static final Mechanism SEED_ECB_ENCRYPT_DATA = new Mechanism(3728959890L);
    public static final Mechanism SEED_CBC_ENCRYPT_DATA = new Mechanism(3728959883L);


    /**
     * Any code is accepted; nothing checks it against the known mechanisms.
     */
    public Mechanism(long type) {
        // param is left null here, so a fresh mechanism equals any other parameterless mechanism
        // with the same code.
        this.type = type;
    }

    /**
     * Returns all 64 bits, unlike hashCode and getMechanismName, which see only the low 32 bits.
     */
    public long getMechanismCode() {
        return type;
    }

    /**
     * Loaded during class initialization, after the constants above are built. If the bundle is
     * absent, getBundle throws and the class fails to initialize.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("com.lordara.i18n.pkcs.pkcs11.Mechanism_Text");

    /**
     * Looks up text under "0x" plus the hex form of the code. It falls back to that key itself
     * when no entry exists. Only the low 32 bits of the code reach the key.
     */
    public String getMechanismName() {
        // Because of the int cast, two codes that differ only above bit 31 build the same key and
        // so share one name.
        String key = "0x" + HexUtil.toHexString((int) type);
        try {
            // ResourceBundle.getString throws MissingResourceException for an absent key, and the
            // catch below turns that into the key itself; the null check is a second guard, so the
            // method never returns null.
            String out = resourceBundle.getString(key);
            if (out != null) {
                return out;
            }
            return key;
        } catch (MissingResourceException mre) {
            return key;
        }
    }

    /**
     * Hands back the stored reference itself, so a caller that mutates it changes this mechanism,
     * its clones and any CK_MECHANISM already built from it.
     */
    public Object getParameter() {
        return param;
    }

    /**
     * Stores the reference as given, so later changes to that object show through this mechanism.
     */
    public void setParameter(Object param) {
        this.param = param;
    }

    /**
     * Parameters compare with their own equals, so an array parameter matches only the same array
     * instance.
     */
    public boolean equals(Object o1) {
        // instanceof is false for null, so equals(null) returns false without a
        // NullPointerException; subclass instances pass this check and are compared by code and
        // parameter alone.
        if (!(o1 instanceof Mechanism)) {
            return false;
        }
        Mechanism mech = (Mechanism) o1;
        // The full 64-bit codes are compared here; equal codes give equal low 32 bits, which keeps
        // this consistent with hashCode.
        if (mech.type != type) {
            return false;
        }
        // The result rests on the parameter's own equals, called with the other side's parameter,
        // which may be null; for example, two mechanisms holding distinct but identical byte
        // arrays compare unequal.
        if (param != null) {
            return param.equals(mech.param);
        } else if (mech.param == null) {
            return true;
        }
        return false;
    }

    /**
     * The CK_MECHANISM shares the parameter object rather than copying it.
     */
    public CK_MECHANISM toCK_MECHANISM() {
        // A new struct is built on every call, so changing its type field does not affect this
        // mechanism or later conversions.
        CK_MECHANISM mech = new CK_MECHANISM();
        mech.type = type;
        mech.param = param;
        return mech;
    }

    /**
     * Uses only the code, which agrees with equals because equal mechanisms always have equal
     * codes. Codes that differ only above bit 31 collide.
     */
    public int hashCode() {
        // For small codes the hash is the code itself; for SEED_KEY_GEN, 3728959876 - 4294967296
        // gives -566007420.
        return ((int) type);
    }

    /**
     * Shallow copy: the clone and the original share one parameter object. Setting a new parameter
     * on the clone leaves the original alone, but mutating the shared object affects both.
     */
    public Object clone() {
        // Built through the constructor rather than Object.clone, so no CloneNotSupportedException
        // can arise, and a subclass that relies on this method gets back a plain Mechanism rather
        // than its own type.
        Mechanism mech = new Mechanism(type);
        mech.param = param;
        return mech;
    }

    public String toString() {
        return null;
    }

}
