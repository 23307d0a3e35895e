package com.lordara.vendor.netscape;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.Extension;
import com.lordara.x509.extensions.SettableExtension;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;

/**
 * Netscape Certificate Renewal URL extension.
 *
 *
 */
public class NetscapeCertRenewalURL extends Extension
                                    implements SettableExtension {
  /** OID for Netscape Certificate Renewal URL ("2.16.840.1.113730.1.7"). */
  public static final String OID = "2.16.840.1.113730.1.7";

  private String certRenewalURL = null;       // certificate renewal URL.

/**
 * Construct empty Netscape Certificate Renewal URL.
 *
 */
public NetscapeCertRenewalURL() {
    this(false, "");
}

/**
 * Construct Netscape Certificate Renewal URL with specifed values.
 *
 * @param   critical            criticality flag.
 * @param   certRenewalURL      Certificate Renewal URL
 */
public NetscapeCertRenewalURL(boolean critical, String certRenewalURL) {
    // set internal OID and criticality value.
    setExtensionID(OID);
    setCritical(critical);

    set(certRenewalURL);
}

/**
 * Construct Netscape Certificate Renewal URL with specifed values.
 *
 * @param   critical            criticality flag.
 * @param   certRenewalURL      Certificate Renewal URL.
 */
public NetscapeCertRenewalURL(boolean critical, URL certRenewalURL) {
    this(critical, certRenewalURL.toString());
}

/**
 * Construct Netscape Certificate Renewal URL extension from the encoded data.
 *
 * @param   extVal              encoded value.
 * @exception   ASN1Exception  When decoding error occurs.
 */
public NetscapeCertRenewalURL(byte[] extVal) throws ASN1Exception {
    this();
    this.extVal = extVal.clone();
    decodeExtValue0();
}

/**
 * Returns Certificate Renewal URL for this extension.
 *
 * @return  Certificate Renewal URL as a string.
 */
public String getCertRenewalURL() {
    return certRenewalURL;
}

/**
 * Returns a Renewal URL for this extension in j2se java.net.URL format.
 *
 * @return  Renewal URL as a java.net.URL instance.
 * @exception   MalformedURLException  When the URL string is incorrect.
 */
public URL getCertRenewalURLAsURL() throws MalformedURLException {
    return new URL(certRenewalURL);
}

/**
 * Sets Certificate Renewal URL.
 *
 * @param   certRenewalURL             new Renewal URL.
 */
public void set(String certRenewalURL) {
    modified = true;
    this.certRenewalURL = new String(certRenewalURL);
}

/**
 * Sets Certificate Renewal URL.
 *
 * @param   certRenewalURL     new URL.
 */
public void set(URL certRenewalURL) {
    modified = true;
    this.certRenewalURL = certRenewalURL.toString();
}

/**
 * Encodes the Certificate Renewal URL into the extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When encoding error occurs.
 */
protected void encodeExtValue() throws ASN1Exception {
    DEREncoder encoder = new DEREncoder();
    encoder.encodeIA5String(certRenewalURL);
    extVal = encoder.toByteArray();
}

/**
 * Reads the extension values from extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When decoding error occurs.
 */
protected void decodeExtValue() throws ASN1Exception {
    DERDecoder decoder = new DERDecoder(extVal);
    certRenewalURL = decoder.decodeIA5String();
}

/**
 * Returns whether to omit this extension in encoding process
 *
 * @return  <b>true</b>  this extension will be omitted in encoding
 */
protected boolean shouldOmitted() {
    return (certRenewalURL == null) || (certRenewalURL.length() == 0);
}


/**
 * Sets Certificate Renewal URL.
 *
 * @param   critical            criticality flag.
 * @param   certRenewalURL      Certificate Renewal URL.
 * @param   parent              parent certificate.
 */
public boolean loadExtension(boolean critical, String certRenewalURL,
                             X509Certificate parent) {
    setCritical(critical);
    this.certRenewalURL = new String(certRenewalURL);
    return true;
}

}
