package com.lordara.vendor.ms;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.Extension;
import com.lordara.x509.extensions.SettableExtension;

import java.security.cert.X509Certificate;

/**
 * Microsoft specific 'certificate type for enrollment' extension.
 *
 *
 */
public class MSEnrollCerttype extends Extension
                              implements SettableExtension {
    /** MicroSoft OID for Certificate Type extension. */
    public static final String OID = "1.3.6.1.4.1.311.20.2";

    private String certType = null;     // Certificate Type as a BMPString.

/**
 * Construct empty Certificate Type extension.
 *
 */
public MSEnrollCerttype() {
    this(false, "");
}

/**
 * Construct Certificate Type extension with specifed values.
 *
 * @param   critical            criticality flag to use.
 * @param   certType            certificate type to use.
 */
public MSEnrollCerttype(boolean critical, String certType) {
    // set internal OID and criticality value.
    setExtensionID(OID);
    setCritical(critical);

    // set certificate type.
    this.certType = new String(certType);
}

/**
 * Construct from the value byte-array of the extension.
 *
 * @param   extVal      extension value byte-array to decode.
 */
public MSEnrollCerttype(byte[] extVal) throws ASN1Exception {
    this();
    this.extVal = extVal.clone();
    decodeExtValue0();
}

/**
 * Returns Certificate Type in BMPString format.
 *
 * @return  Certificate Type.
 */
public String getCertType() {
    return certType;
}

/**
 * Sets Certificate Type.
 *
 * @param   certType       Certificate Type.
 */
public void set(String certType) {
    modified = true;

    this.certType = new String(certType);
}

/**
 * Encodes the Certificate Type into the extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When encoding error occurs.
 */
protected void encodeExtValue() throws ASN1Exception {
    DEREncoder encoder = new DEREncoder();
    encoder.encodeBMPString(certType);
    extVal = encoder.toByteArray();
}

/**
 * Reads the extension values from extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When decoding error occurs.
 */
protected void decodeExtValue() throws ASN1Exception {
    DERDecoder decoder = new DERDecoder(extVal);
    certType = decoder.decodeBMPString();
}

/**
 * Returns whether to omit this extension in encoding process
 *
 * @return  <b>true</b>  this extension will be omitted in encoding
 */
protected boolean shouldOmitted() {
    return (certType == null) || (certType.length() == 0);
}


/**
 * Sets Certificate Type.
 *
 * @param   critical            criticality flag.
 * @param   certType            Certificate Type.
 * @param   parent              parent certificate.
 */
public boolean loadExtension(boolean critical, String certType,
        X509Certificate parent) {
    setCritical(critical);
    this.certType = new String(certType);
    return true;
}

}
