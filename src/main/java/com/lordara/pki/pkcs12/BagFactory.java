/*
 * Converts PKCS#12 safe bags between objects and DER bytes, picking the format by comparing a
 * bag-type OID against the constants below. encodeBag and decodeBag mirror each other branch by
 * branch. Key, shrouded-key and SafeContents bags hand the work to the object's own encode or
 * decode. Certificate and CRL bags are wrapped in a SEQUENCE that holds an inner type name and the
 * DER in a [0] EXPLICIT OCTET STRING. Any exception inside either method has its stack trace
 * printed and comes out as PKCS12Exception.
 */
package com.lordara.pki.pkcs12;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.x509.X509CRLImpl;
import com.lordara.x509.X509CertImpl;

import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * BagFactory.
 */
public class BagFactory {
    /**
     * Both methods compare their type argument to these constants with equals, so a caller must
     * pass an OID equal to one of them to get a non-null result.
     */
    public static final ASN1OID keyBag = new ASN1OID("keyBag");
    public static final ASN1OID pkcs8ShroudedKeyBag =
                                new ASN1OID("pkcs8ShroudedKeyBag");
    public static final ASN1OID certBag = new ASN1OID("certBag");
    public static final ASN1OID crlBag = new ASN1OID("crlBag");
    /**
     * Bags of this type are cast to SafeContents in encodeBag and built as SafeContents in
     * decodeBag.
     */
    public static final ASN1OID safeContentBag =
                                new ASN1OID("safeContentsBag");

    /**
     * Dispatches on the bag-type OID. Expected values are PrivateKeyInfo, EncryptedPrivateKeyInfo,
     * Certificate, CRL or SafeContents. A mismatched type fails the cast and is rethrown as
     * PKCS12Exception; an unknown OID returns null.
     */
    public static byte[] encodeBag(ASN1OID type, Object bag)
        throws PKCS12Exception
    {
        // The try covers every branch, so a ClassCastException from a bag cast and any encoder
        // failure both reach the catch below.
        try {
            if (type.equals(keyBag)) {
                // Each call uses a fresh encoder, and the result carries no extra wrapper: a key
                // bag's bytes are exactly PrivateKeyInfo's own encoding.
                DEREncoder enc = new DEREncoder();
                ((PrivateKeyInfo)bag).encode(enc);
                return enc.toByteArray();
            } else if (type.equals(pkcs8ShroudedKeyBag)) {
                DEREncoder enc = new DEREncoder();
                ((EncryptedPrivateKeyInfo)bag).encode(enc);
                return enc.toByteArray();
            } else if (type.equals(certBag)) {
                // The cast comes before the encoder is created, so a wrong object type fails
                // before anything is written.
                Certificate cert = (Certificate)bag;
                DEREncoder enc = new DEREncoder();
                // The bag is SEQUENCE { type OID, [0] EXPLICIT OCTET STRING holding the DER }.
                int certBagSeq = enc.encodeSequence();
                {
                    // A certificate that is not X.509 produces an empty SEQUENCE with no error.
                    if (cert instanceof X509Certificate) {
                        enc.encodeObjectIdentifier("x509Certificate");
                        int tag0 = enc.encodeExplicit(
                            ASN1Tag.makeExplicitTag(0));
                        // getEncoded gives the certificate's complete DER, which is nested as
                        // opaque octets inside the explicit tag.
                        enc.encodeOctetString(cert.getEncoded());
                        enc.endOf(tag0);
                    }
                }
                // endOf closes the SEQUENCE opened by encodeSequence and must receive the marker
                // that call returned.
                enc.endOf(certBagSeq);
                return enc.toByteArray();
            } else if (type.equals(crlBag)) {
                CRL crl = (CRL)bag;
                DEREncoder enc = new DEREncoder();
                int crlBagSeq = enc.encodeSequence();
                {
                    if (crl instanceof X509CRL) {
                        // decodeBag's crlBag branch checks this same name, so the two branches
                        // must change together.
                        enc.encodeObjectIdentifier("x509CRL");
                        int tag0 = enc.encodeExplicit(
                            ASN1Tag.makeExplicitTag(0));
                        // The cast to X509CRL is needed because java.security.cert.CRL itself has
                        // no getEncoded method.
                        enc.encodeOctetString(((X509CRL)crl).getEncoded());
                        enc.endOf(tag0);
                    }
                }
                enc.endOf(crlBagSeq);
                return enc.toByteArray();
            } else if (type.equals(safeContentBag)) {
                DEREncoder enc = new DEREncoder();

                ((SafeContents)bag).encode(enc);

                return enc.toByteArray();
            } else {
                // An unknown bag type produces no error, so callers must check for null.
                return null;
            }
        } catch (Exception ex) {
            // Only the message text is carried into PKCS12Exception; the original exception is not
            // chained.
            ex.printStackTrace();
            // ex.toString() keeps the exception's class name along with its message.
            throw new PKCS12Exception(ex.toString());
        }
    }

    /**
     * Inverse of encodeBag. An unknown OID returns null.
     */
    public static Object decodeBag(ASN1OID type, byte[] encodedBag)
        throws PKCS12Exception
    {
        try {
            if (type.equals(keyBag)) {
                DERDecoder dec = new DERDecoder(encodedBag);
                PrivateKeyInfo bag = new PrivateKeyInfo();
                bag.decode(dec);
                return bag;
            } else if (type.equals(pkcs8ShroudedKeyBag)) {
                DERDecoder dec = new DERDecoder(encodedBag);
                EncryptedPrivateKeyInfo bag = new EncryptedPrivateKeyInfo();
                bag.decode(dec);
                return bag;
            } else if (type.equals(certBag)) {
                DERDecoder dec = new DERDecoder(encodedBag);
                // This marker is closed by endOf after the inner object is decoded, whichever
                // inner type is found.
                int certBagSeq = dec.decodeSequence();
                {
                    ASN1OID bagType = dec.decodeObjectIdentifier();
                    int octetStringTag = dec.decodeExplicit(ASN1Tag.makeExplicitTag(0));
                    // The octet-string content is parsed by its own decoder, separate from the
                    // outer stream.
                    DERDecoder subDec = new DERDecoder(dec.decodeOctetString());

                    // The outer stream is closed past the OCTET STRING here, before the inner
                    // bytes are parsed by subDec.
                    dec.endOf(octetStringTag);

                    X509CertImpl bag = null;
                    // Any other inner type name returns null rather than failing.
                    if (bagType.getName().equals("x509Certificate")) {
                        bag = new X509CertImpl();
                        bag.decode(subDec);
                    }

                    // This runs even when bag stays null, so the whole outer structure is still
                    // read for an unrecognised inner type.
                    dec.endOf(certBagSeq);
                    return bag;
                }
            } else if (type.equals(crlBag)) {
                DERDecoder dec = new DERDecoder(encodedBag);
                int crlBagSeq = dec.decodeSequence();
                {
                    ASN1OID bagType = dec.decodeObjectIdentifier();
                    int octetStringTag = dec.decodeExplicit(ASN1Tag.makeExplicitTag(0));
                    DERDecoder subDec = new DERDecoder(dec.decodeOctetString());

                    dec.endOf(octetStringTag);

                    X509CRLImpl bag = null;
                    // This must stay the same name that encodeBag writes for X509CRL objects.
                    if (bagType.getName().equals("x509CRL")) {
                        bag = new X509CRLImpl();
                        bag.decode(subDec);
                    }

                    dec.endOf(crlBagSeq);
                    return bag;
                }
            } else if (type.equals(safeContentBag)) {
                // As with the key bags, the bytes must be exactly the SafeContents encoding,
                // because SafeContents.decode reads them directly with no wrapper.
                DERDecoder dec = new DERDecoder(encodedBag);
                SafeContents bag = new SafeContents();
                bag.decode(dec);
                return bag;
            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Decode failures are reported the same way as encode failures: the stack trace is
            // printed and only the text is passed on.
            throw new PKCS12Exception(ex.toString());
        }
    }
}
