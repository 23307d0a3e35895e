package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * The encrypted KISA identity-check VID, carried as a PKCS#10 attribute:
 * <pre>
 * EVID ::= SEQUENCE {
 *     version               INTEGER,
 *     idnHashAlgorithm      AlgorithmIdentifier,
 *     vidEncAlgorithm       AlgorithmIdentifier,
 *     issuerAndSerialNumber IssuerAndSerialNumber,   -- of the CA certificate
 *     encryptedVID          OCTET STRING }           -- DER VID encrypted to the CA's key
 * VID ::= SEQUENCE { vidHashAlgorithm AlgorithmIdentifier,
 *                    virtualID OCTET STRING }         -- vidHash(idnHash(DER HashContent))
 * </pre>
 */
public class EVID implements ASN1Type {
	/** Attribute type of the encrypted VID (KISA identifyData arc). */
	public static final String OID = "1.2.410.200004.10.1.1.2";

	private int version;
	private AlgorithmID idnHashAlg;
	private AlgorithmID vidEncAlg;
	private IssuerAndSerialNumber issuerAndSerial;
	private byte[] encryptedVID;

	public EVID() {
	}

	/**
	 * Builds the VID from the HashContent and encrypts it to the CA's key with
	 * vidEncAlg (PKCS#1 v1.5 for RSA).
	 */
	public void set(int version, AlgorithmID idnHashAlg, AlgorithmID vidEncAlg,
			IssuerAndSerialNumber issuerAndSerial, HashContent hashContent, PublicKey caKey,
			AlgorithmID vidHashAlg) throws ASN1Exception, GeneralSecurityException {
		DEREncoder hc = new DEREncoder();
		hashContent.encode(hc);
		byte[] h = MessageDigest.getInstance(idnHashAlg.getAlgName()).digest(hc.toByteArray());
		byte[] virtualID = MessageDigest.getInstance(vidHashAlg.getAlgName()).digest(h);

		DEREncoder vid = new DEREncoder();
		int seq = vid.encodeSequence();
		vidHashAlg.encode(vid);
		vid.encodeOctetString(virtualID);
		vid.endOf(seq);

		Cipher c = Cipher.getInstance(vidEncAlg.getAlgName() + "/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, caKey);
		this.encryptedVID = c.doFinal(vid.toByteArray());
		this.version = version;
		this.idnHashAlg = idnHashAlg;
		this.vidEncAlg = vidEncAlg;
		this.issuerAndSerial = issuerAndSerial;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int seq = enc.encodeSequence();
		enc.encodeInteger(version);
		idnHashAlg.encode(enc);
		vidEncAlg.encode(enc);
		issuerAndSerial.encode(enc);
		enc.encodeOctetString(encryptedVID);
		enc.endOf(seq);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int seq = dec.decodeSequence();
		version = dec.decodeIntegerAsInt();
		idnHashAlg = new AlgorithmID();
		idnHashAlg.decode(dec);
		vidEncAlg = new AlgorithmID();
		vidEncAlg.decode(dec);
		issuerAndSerial = new IssuerAndSerialNumber();
		issuerAndSerial.decode(dec);
		encryptedVID = dec.decodeOctetString();
		dec.endOf(seq);
	}
}
