/*
 * Builds and reads one PKCS#12 SafeContents, a ContentInfo wrapping a DER SEQUENCE OF SafeBag.
 * When writing, bags go into a Vector. encode then wraps them as Data or, once setAlgorithm has
 * run, writes the EncryptedData built from the bags present at that moment. When reading, decode
 * either parses the bags at once from Data, or keeps the EncryptedData until decrypt recovers the
 * PBE parameters, decrypts it and fills the same Vector. The PBE parameters travel as SEQUENCE {
 * salt, iterations } inside the AlgorithmID.
 */
package com.lordara.pki.pkcs12;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attributes;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.pkcs.pkcs7.ContentInfo;
import com.lordara.pkcs.pkcs7.Data;
import com.lordara.pkcs.pkcs7.EncryptedData;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.provider.crypto.spec.PBEKeySpec16;
import com.lordara.provider.pkcs.pkcs5.PBEKey;

import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.spec.PBEParameterSpec;

/**
 * One element of the PKCS#12 AuthenticatedSafe: a ContentInfo holding a SEQUENCE OF SafeBag,
 * either as Data (mode 1) or as password-encrypted EncryptedData (mode 2).
 */
public class SafeContents implements ASN1Type {
    /**
     * Drives encode: 2 means encryptedData is written and the Vector is not consulted; any other
     * value means the bags are encoded as plain Data.
     */
    private int mode = 1;
    private Vector bags = new Vector();
    /**
     * Set by setAlgorithm or decode, and read only on the mode 2 paths.
     */
    private EncryptedData encryptedData;

    public SafeContents() {
    }

    /** 1: Data, 2: password-encrypted EncryptedData. */
    public int getMode() {
        return mode;
    }

    /** The SafeBags; empty for mode 2 until decrypt is called. */
    public Enumeration elements() {
        return bags.elements();
    }

    public void addEncryptedPrivateKey(EncryptedPrivateKeyInfo keyInfo, Attributes attrs) {
        bags.addElement(new SafeBag(BagFactory.pkcs8ShroudedKeyBag, keyInfo, attrs));
    }

    public void addCertificate(Certificate certificate, Attributes attrs) {
        bags.addElement(new SafeBag(BagFactory.certBag, certificate, attrs));
    }

    /**
     * Encrypts the bags added so far with the PKCS#12 PBE algorithm and password
     * (8-byte random salt, 2048 iterations) and switches to mode 2.
     */
    public void setAlgorithm(String algName, char[] pass) throws PKCS12Exception {
        try {
            // A fresh random salt on each call means encrypting the same bags twice with one
            // password gives different ciphertexts.
            byte[] salt = new byte[8];
            new SecureRandom().nextBytes(salt);
            int iteration = 2048;
            // The parameter block is SEQUENCE { salt OCTET STRING, iterations INTEGER }; decrypt
            // parses exactly this layout, so the two must change together.
            DEREncoder der = new DEREncoder();
            int tag = der.encodeSequence();
            der.encodeOctetString(salt);
            der.encodeInteger(iteration);
            der.endOf(tag);

            Cipher cipher = pbeCipher(Cipher.ENCRYPT_MODE, algName, pass, salt, iteration);

            encryptedData = new EncryptedData();
            // Only the bags present now are encrypted; bags added after this call never reach
            // encryptedData, which is all that encode writes in mode 2.
            encryptedData.setContent(new Data(encodeBags()));
            encryptedData.encrypt(new AlgorithmID(algName, der.toByteArray()), cipher);
            mode = 2;
        } catch (Exception e) {
            // Any failure, from key derivation through encryption, is rethrown as PKCS12Exception
            // carrying the original exception's text.
            throw new PKCS12Exception(e.toString());
        }
    }

    /** The PKCS#12 PBE cipher for the password, salt and iteration count, set up for mode. */
    private static Cipher pbeCipher(int mode, String algName, char[] pass, byte[] salt, int iteration)
            throws Exception {
        PBEKeySpec16 spec = new PBEKeySpec16(pass);
        SecretKey key = SecretKeyFactory.getInstance(algName).generateSecret(spec);
        // The password copy held by the spec is cleared as soon as the key has been derived.
        spec.clearPassword();
        Cipher cipher = Cipher.getInstance(algName);
        // The cipher is initialised before the key is zeroized, so it is set up from the derived
        // key before that key is wiped.
        cipher.init(mode, key, new PBEParameterSpec(salt, iteration));
        ((PBEKey) key).zeroize();
        return cipher;
    }

    /** Decrypts a mode 2 SafeContents with the password and reads its bags. */
    public void decrypt(char[] pass) throws PKCS12Exception {
        try {
            AlgorithmID alg = encryptedData.getContentEncryptionAlgorithm();
            String algName = alg.getAlgName();
            // Reads back the SEQUENCE { salt, iterations } that setAlgorithm wrote as the
            // algorithm parameters.
            DERDecoder decoder = new DERDecoder(alg.getParameter());
            int tag = decoder.decodeSequence();
            byte[] salt = decoder.decodeOctetString();
            int iteration = decoder.decodeIntegerAsInt();
            decoder.endOf(tag);

            encryptedData.decrypt(pbeCipher(Cipher.DECRYPT_MODE, algName, pass, salt, iteration));
            // The decrypted content is a Data whose raw bytes are the SEQUENCE OF SafeBag; its
            // bags are appended to the Vector that decode emptied.
            decodeBags(((Data) encryptedData.getContent()).getRawContent());
        } catch (Exception e) {
            throw new PKCS12Exception(e.toString());
        }
    }

    private byte[] encodeBags() throws ASN1Exception {
        DEREncoder der = new DEREncoder();
        // Bags are written in insertion order; with no bags the result is an empty SEQUENCE.
        int seq = der.encodeSequence();
        for (int i = 0; i < bags.size(); i++)
            ((SafeBag) bags.elementAt(i)).encode(der);
        der.endOf(seq);
        return der.toByteArray();
    }

    private void decodeBags(byte[] bytes) throws ASN1Exception {
        // Read with a BER decoder, so input need not be DER even though encodeBags writes DER.
        BERDecoder dec = new BERDecoder(bytes);
        int seq = dec.decodeSequence();
        // Loops until the decoder reports the end of the SEQUENCE; an empty SEQUENCE adds no bags.
        while (!dec.endOf(seq)) {
            SafeBag bag = new SafeBag();
            bag.decode(dec);
            bags.addElement(bag);
        }
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        ContentInfo contentInfo = new ContentInfo();
        if (mode == 2)
            contentInfo.setContent(encryptedData);
        else
            contentInfo.setContent(new Data(encodeBags()));
        contentInfo.encode(enc);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        ContentInfo contentInfo = new ContentInfo();
        contentInfo.decode(dec);
        Object content = contentInfo.getContent();
        // Cleared first so a reused object holds only the bags of the structure being read.
        bags.removeAllElements();
        // An EncryptedData is kept as read; elements stays empty until decrypt is called with the
        // password.
        if (content instanceof EncryptedData) {
            encryptedData = (EncryptedData) content;
            mode = 2;
        } else if (content instanceof Data) {
            mode = 1;
            decodeBags(((Data) content).getRawContent());
        } else {
            // Content that is neither Data nor EncryptedData is rejected here.
            throw new ASN1Exception("PKCS12: unsupported SafeContents type " + contentInfo.getContentType());
        }
    }
}
