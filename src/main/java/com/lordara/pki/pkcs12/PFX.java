/*
 * Builds and reads the PKCS#12 PFX outer structure: an ordered list of SafeContents is DER-encoded
 * as one SEQUENCE (the authSafe bytes), wrapped as PKCS#7 data in a ContentInfo, and followed by a
 * MacData. mac writes, and verify checks, an HMAC over those same authSafe bytes, keyed by a MAC
 * key derived from the password. authSafeBytes is shared state: mac recomputes it from the list,
 * encode reuses it when it is set, and decode fills it from the input, so verify checks exactly
 * the bytes that were read. Call mac after the last addSafeContents, because encode writes the
 * bytes mac cached, and contents added later are not encoded.
 */
package com.lordara.pki.pkcs12;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.pkcs.pkcs7.ContentInfo;
import com.lordara.pkcs.pkcs7.Data;
import com.lordara.pkcs.pkcs7.PKCS7Factory;
import com.lordara.provider.crypto.mac.HMACKey;
import com.lordara.provider.crypto.spec.PBEKeySpec16;
import com.lordara.provider.pkcs.pkcs5.PBEKey;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.PBEParameterSpec;

public class PFX implements ASN1Type {
    /**
     * Starts at 3 for new objects; encode writes it and decode overwrites it with the value read.
     */
    private int version = 3;
    private ContentInfo contentInfo;
    /**
     * Stays null until setMacParameter, mac or decode creates it; encode leaves the MAC out while
     * it is null.
     */
    private MacData macData = null;
    /**
     * Holds SafeContents in the order they were added or decoded; that order is the element order
     * of the authSafe SEQUENCE.
     */
    private Vector safeContentsList;
    /**
     * Cached authSafe encoding; it holds the exact bytes that the HMAC covers and that encode
     * wraps in the data content.
     */
    private byte[] authSafeBytes;

    public PFX() {
        safeContentsList = new Vector();
        contentInfo = new ContentInfo();
    }

    public void addSafeContents(SafeContents safeContents) {
        safeContentsList.addElement(safeContents);
    }

    /**
     * Encodes each SafeContents in list order inside one SEQUENCE, so an empty list gives an empty
     * SEQUENCE; any failure is rethrown as PKCS12Exception.
     */
    private byte[] encodeAuthSafe() throws PKCS12Exception {
        try {
            DEREncoder encoder = new DEREncoder();
            int seq = encoder.encodeSequence();
            for (int i = 0; i < safeContentsList.size(); i++) {
                SafeContents safeContents = (SafeContents) safeContentsList.elementAt(i);
                safeContents.encode(encoder);
            }
            encoder.endOf(seq);
            return encoder.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PKCS12Exception(e.toString());
        }
    }

    /**
     * Appends to the existing list rather than replacing it, so SafeContents already added stay in
     * front of the decoded ones.
     */
    private void decodeAuthSafe(byte[] bytes) throws PKCS12Exception {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            BERDecoder decoder = new BERDecoder(bais);
            int seq = decoder.decodeSequence();
            while (!decoder.endOf(seq)) {
                SafeContents safeContents = new SafeContents();
                safeContents.decode(decoder);
                safeContentsList.addElement(safeContents);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new PKCS12Exception(e.toString());
        }
    }

    public Enumeration elements() {
        return safeContentsList.elements();
    }

    /*
    PFX ::= SEQUENCE {
      version   INTEGER {v3(3)}(v3,...),
      authSafe  ContentInfo,
      macData   MacData OPTIONAL
    }
    */
    public void encode(ASN1Encoder encoder) throws ASN1Exception {
        // Rebuilds contentInfo on every call as a data-type ContentInfo that wraps authSafeBytes.
        int seq = encoder.encodeSequence(true);
        encoder.encodeInteger(version);
        try {
            Data data = new Data();
            contentInfo = new ContentInfo();
            contentInfo.setContent(data);
            // Encodes only when nothing is cached, so bytes produced by mac or read by decode are
            // written unchanged and the stored digest still matches them.
            if (authSafeBytes == null) {
                authSafeBytes = encodeAuthSafe();
            }
            data.setContent(authSafeBytes);
            contentInfo.encode(encoder);
            if (macData != null)
                macData.encode(encoder);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ASN1Exception(e.toString());
        }
        encoder.endOf(seq);
    }

    public void decode(ASN1Decoder decoder) throws ASN1Exception {
        int seq = decoder.decodeSequence();
        version = decoder.decodeIntegerAsInt();
        try {
            contentInfo = new ContentInfo();
            contentInfo.decode(decoder);

            // Only a data-type authSafe is accepted; any other type raises an unchecked exception,
            // which the catch below turns into ASN1Exception.
            if (!contentInfo.getContentType().equals(PKCS7Factory.data)) {
                throw new RuntimeException("PKCS12: sign data is not yet supported");
            }

            Data data = (Data) contentInfo.getContent();
            if (data == null) {
                throw new ASN1Exception("data is null");
            }
            // The raw content is kept instead of being re-encoded, so verify computes the MAC over
            // the bytes exactly as read.
            authSafeBytes = data.getRawContent();
            decodeAuthSafe(authSafeBytes);
            // On read, a PFX without MacData is rejected, even though the ASN.1 definition above
            // marks it OPTIONAL.
            if (decoder.endOf(seq)) {
                throw new ASN1Exception("PKCS12: mac data is missing");
            } else {
                macData = new MacData();
                macData.decode(decoder);
            }

            decoder.endOf(seq);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ASN1Exception(e.toString());
        }
    }

    /**
     * Creates MacData if needed and sets only its parameters; the digest is filled in later by
     * mac, which uses these values instead of its defaults.
     */
    public void setMacParameter(String algorithm, int iteration, byte[] salt) {
        if (macData == null)
            macData = new MacData();

        macData.setAlgorithm(algorithm);
        macData.setIteration(iteration);
        macData.setSalt(salt);
    }

    /**
     * Re-encodes authSafeBytes first so the digest covers the current list. Without preset
     * parameters it uses SHA1, a random 8-byte salt and 2048 iterations. The MAC key length equals
     * the digest length, e.g. 20 bytes for SHA1.
     */
    public void mac(char[] password) throws PKCS12Exception {
        PBEKeySpec16 spec = null;
        byte[] derivedKey;
        authSafeBytes = encodeAuthSafe();
        try {
            if (macData == null) {
                macData = new MacData();

                macData.setAlgorithm("SHA1");
                byte[] macSalt = new byte[8];
                new SecureRandom().nextBytes(macSalt);
                macData.setSalt(macSalt);
                macData.setIteration(2048);
            }

            byte[] salt = macData.getSalt();
            String algorithm = macData.getAlgorithm();
            int iteration = macData.getIteration();
            // The password is wrapped here; the finally block clears it whether or not the MAC
            // succeeds.
            spec = new PBEKeySpec16(password);
            PBEKey key = (PBEKey) SecretKeyFactory.getInstance("PKCS5").generateSecret(spec);
            PBEParameterSpec params = new PBEParameterSpec(salt, iteration);

            PBKDFForPKCS12 pbkdf = new PBKDFForPKCS12();
            MessageDigest md = MessageDigest.getInstance(algorithm);
            derivedKey = pbkdf.process(key, params, md, md.getDigestLength(), PBKDFForPKCS12.MAC_KEY_MATERIAL);
            // The base key is no longer needed once the MAC key is derived, so it is zeroized
            // right away.
            key.zeroize();
            key = null;

            Mac mac;
            HMACKey macKey = new HMACKey(derivedKey);

            try {
                // The algorithm name is built by prefixing "HMACwith", e.g. "HMACwithSHA1". The
                // provider name is tried as written first and in upper case on
                // NoSuchProviderException.
                mac = Mac.getInstance("HMACwith" + algorithm, "Lordara");
            } catch (NoSuchProviderException e) {
                mac = Mac.getInstance("HMACwith" + algorithm, "LORDARA");
            }
            mac.init(macKey);
            macData.setDigest(mac.doFinal(authSafeBytes));
        } catch (Exception e) {
            e.printStackTrace();
            throw new PKCS12Exception(e.toString());
        } finally {
            if (spec != null) {
                spec.clearPassword();
                spec = null;
            }
        }
    }

    /**
     * Repeats mac's key derivation with the stored salt, iteration count and algorithm, and
     * compares the result with the stored digest. decode or mac must come first, since this reads
     * macData and authSafeBytes. Returns false on a mismatch; errors surface as PKCS12Exception.
     */
    public boolean verify(char[] password) throws PKCS12Exception {
        PBEKeySpec16 spec = null;
        PBEKey key = null;

        try {
            String algorithm = macData.getAlgorithm();
            byte[] salt = macData.getSalt();
            int iteration = macData.getIteration();
            byte[] digest = macData.getDigest();

            spec = new PBEKeySpec16(password);
            SecretKeyFactory skf;
            try {
                // Unlike mac, the key factory is requested from a named provider, with the same
                // upper-case fallback.
                skf = SecretKeyFactory.getInstance("PKCS5", "Lordara");
            } catch (NoSuchProviderException e) {
                skf = SecretKeyFactory.getInstance("PKCS5", "LORDARA");
            }
            key = (PBEKey) skf.generateSecret(spec);
            PBEParameterSpec params = new PBEParameterSpec(salt, iteration);
            PBKDFForPKCS12 pbkdf = new PBKDFForPKCS12();
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] derivedKey = pbkdf.process(key, params, md, md.getDigestLength(), PBKDFForPKCS12.MAC_KEY_MATERIAL);

            HMACKey macKey = new HMACKey(derivedKey);

            Mac mac;
            try {
                mac = Mac.getInstance("HMACwith" + algorithm, "Lordara");
            } catch (NoSuchProviderException e) {
                mac = Mac.getInstance("HMACwith" + algorithm, "LORDARA");

            }
            mac.init(macKey);
            byte[] mydigest = mac.doFinal(authSafeBytes);
            return byteArrayCompare(mydigest, digest);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PKCS12Exception(e.toString());
        } finally {
            // Clears the password copy and zeroizes the base key on every exit path, including a
            // mismatch or an exception.
            if (spec != null)
                spec.clearPassword();
            if (key != null)
                key.zeroize();
            spec = null;
            key = null;
        }
    }

    /**
     * Returns false as soon as the lengths differ or at the first differing byte; two empty arrays
     * compare equal.
     */
    public static boolean byteArrayCompare(byte[] b1, byte[] b2) {
        if (b1.length != b2.length)
            return false;
        for (int i=0; i< b1.length; i++)
            if (b1[i] != b2[i])
                return false;
        return true;
    }
}
