package com.lordara.pki.pkcs12;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.AlgorithmID;

/**
 * MacData is SEQUENCE { DigestInfo { AlgorithmIdentifier, digest }, salt, iterations }.
 */
public class MacData implements ASN1Type {
    private AlgorithmID algorithm;
    private byte[] digest;
    private byte[] salt;
    /**
     * Defaults to 1, the same value decode uses when the INTEGER is absent.
     */
    private int iterationCount = 1;

    public MacData() {
        algorithm = new AlgorithmID();
    }

    public void setAlgorithm(String name) {
        algorithm.setAlgorithm(name);
    }

    public String getAlgorithm() {
        return algorithm.getAlgName();
    }

    public void setDigest(byte[] digest) {
        // Stored by reference, as are the salt and the getter results; no copy is made.
        this.digest = digest;
    }

    public byte[] getDigest() {
        return digest;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setIteration(int iter) {
        iterationCount = iter;
    }

    public int getIteration() {
        return iterationCount;
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int seq, seq2;

        // The iteration count is always written, even when it equals 1.
        seq = enc.encodeSequence(); // seq : start of entire sequence
        {
            // digest info. sequence
            seq2 = enc.encodeSequence(); // seq2 : start of DigestInfo sequence
            {
                // algorithm id
                algorithm.encode(enc);
                // digest
                enc.encodeOctetString(digest);
            }
            enc.endOf(seq2); // seq2 : end of DigestInfo sequence
            // salt
            enc.encodeOctetString(salt);
            // iteration count
            enc.encodeInteger(iterationCount);
        }
        enc.endOf(seq); // seq : end of the entire sequence
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int seq, seq2;

        // Input without the iteration INTEGER is accepted as 1, but encode always writes it, so
        // re-encoding such input adds the field.
        seq = dec.decodeSequence(); // seq: start of entire sequence
        {
            // digest info. sequence
            seq2 = dec.decodeSequence(); // seq2 : start of DigestInfo sequence
            {
                // algorithm id
                algorithm.decode(dec);
                // digest
                digest = dec.decodeOctetString();
            }
            dec.endOf(seq2); // seq2 : end of DigestInfo sequence
            // salt
            salt = dec.decodeOctetString();
            // iteration count (INTEGER) is optional, defaulting to 1
            if (dec.nextIsDefault(2))
                this.iterationCount = 1;
            else
                iterationCount = dec.decodeIntegerAsInt();

        }
        dec.endOf(seq); // seq: end of the entire sequence
    }
}
