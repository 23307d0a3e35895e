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
 * Netscape Base URL extension.
 *
 *
 */
public class NetscapeBaseURL extends Extension
                             implements SettableExtension {
  /** OID for Netscape Base URL extension. */
  public static final String OID = "2.16.840.1.113730.1.2";

  private String baseURL = null;       // base URL.

/**
 * Construct empty Netscape Base URL extension.
 *
 */
public NetscapeBaseURL() {
    this(false, "");
}

/**
 * Construct Netscape Base URL extension with specifed values.
 *
 * @param   critical            criticality flag.
 * @param   baseURL             base url.
 */
public NetscapeBaseURL(boolean critical, String baseURL) {
    // set internal OID and criticality value.
    setExtensionID(OID);
    setCritical(critical);

    set(baseURL);
}

/**
 * Construct Netscape Base URL extension with specifed values.
 *
 * @param   critical            criticality flag.
 * @param   baseURL             base URL.
 */
public NetscapeBaseURL(boolean critical, URL baseURL) {
    this(critical, baseURL.toString());
}

/**
 * Construct Netscape Base URL extension from the encoded data.
 *
 * @param   extVal              encoded value.
 * @exception   com.lordara.asn1.ASN1Exception  When decoding error occurs.
 */
public NetscapeBaseURL(byte[] extVal) throws ASN1Exception {
    this();
    this.extVal = extVal.clone();
    decodeExtValue0();
}

/**
 * Returns the base URL for this extension.
 *
 * @return  base URL as a string.
 */
public String getBaseURL() {
    return baseURL;
}

/**
 * Returns the base URL for this extension in j2se java.net.URL format.
 *
 * @return  base URL as a java.net.URL instance.
 * @exception   java.net.MalformedURLException  When the URL string is incorrect.
 */
public URL getBaseURLAsURL() throws MalformedURLException {
    return new URL(baseURL);
}

/**
 * Sets base URL.
 *
 * @param   baseURL     new base URL.
 */
public void set(String baseURL) {
    modified = true;
    this.baseURL = new String(baseURL);
}

/**
 * Sets base URL.
 *
 * @param   baseURL     new base URL.
 */
public void set(URL baseURL) {
    modified = true;
    this.baseURL = baseURL.toString();
}

/**
 * Encodes the base URL into the extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When encoding error occurs.
 */
protected void encodeExtValue() throws ASN1Exception {
    DEREncoder encoder = new DEREncoder();
    encoder.encodeIA5String(baseURL);
    extVal = encoder.toByteArray();
}

/**
 * Reads the extension values from extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When decoding error occurs.
 */
protected void decodeExtValue() throws ASN1Exception {
    DERDecoder decoder = new DERDecoder(extVal);
    baseURL = decoder.decodeIA5String();
}

/**
 * Returns whether to omit this extension in encoding process
 *
 * @return  <b>true</b>  this extension will be omitted in encoding
 */
protected boolean shouldOmitted() {
    return (baseURL == null) || (baseURL.length() == 0);
}


/**
 * Sets base URL.
 *
 * @param   critical            criticality flag.
 * @param   baseURL             Base URL.
 * @param   parent              parent certificate.
 */
public boolean loadExtension(boolean critical, String baseURL,
                             X509Certificate parent) {
    setCritical(critical);
    this.baseURL = new String(baseURL);
    return true;
}

}
