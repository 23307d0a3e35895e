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
 * Netscape Revocation URL extension.<P>
 *
 *
 */
public class NetscapeRevocationURL extends Extension
                                   implements SettableExtension {
  /** OID for Netscape Revocation URL extension. */
  public static final String OID = "2.16.840.1.113730.1.3";

  private String revocationURL = null;       // revocation URL.

/**
 * Construct empty Revocation URL extension.
 *
 */
public NetscapeRevocationURL() {
    this(false, "");
}

/**
 * Construct Revocation URL extension with specifed values.
 *
 * @param   critical            criticality flag.
 * @param   revocationURL       revocation url.
 */
public NetscapeRevocationURL(boolean critical, String revocationURL) {
    // set internal OID and criticality value.
    setExtensionID(OID);
    setCritical(critical);

    set(revocationURL);
}

/**
 * Construct Netscape Revocation URL extension with specifed values.
 *
 * @param   critical            criticality flag.
 * @param   revocationURL       revocation URL.
 */
public NetscapeRevocationURL(boolean critical, URL revocationURL) {
    this(critical, revocationURL.toString());
}

/**
 * Construct Netscape revocation URL extension from the encoded data.
 *
 * @param   extVal              encoded value.
 * @exception   com.lordara.asn1.ASN1Exception  When decoding error occurs.
 */
public NetscapeRevocationURL(byte[] extVal) throws ASN1Exception {
    this();
    this.extVal = extVal.clone();
    decodeExtValue0();
}

/**
 * Returns a revocation URL for this extension.
 *
 * @return  revocation URL as a string.
 */
public String getRevocationURL() {
    return revocationURL;
}

/**
 * Returns a revocation URL for this extension in j2se java.net.URL format.
 *
 * @return  revocation URL as a java.net.URL instance.
 * @exception   java.net.MalformedURLException  When the URL string is incorrect.
 */
public URL getRevocationURLAsURL() throws MalformedURLException {
    return new URL(revocationURL);
}

/**
 * Sets revocation URL.
 *
 * @param   revocationURL     new revocation URL.
 */
public void set(String revocationURL) {
    modified = true;
    this.revocationURL = new String(revocationURL);
}

/**
 * Sets revocation URL.
 *
 * @param   revocationURL     new revocation URL.
 */
public void set(URL revocationURL) {
    modified = true;
    this.revocationURL = revocationURL.toString();
}

/**
 * Encodes the revocation URL into the extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When encoding error occurs.
 */
protected void encodeExtValue() throws ASN1Exception {
    DEREncoder encoder = new DEREncoder();
    encoder.encodeIA5String(revocationURL);
    extVal = encoder.toByteArray();
}

/**
 * Reads the extension values from extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When decoding error occurs.
 */
protected void decodeExtValue() throws ASN1Exception {
    DERDecoder decoder = new DERDecoder(extVal);
    revocationURL = decoder.decodeIA5String();
}

/**
 * Returns whether to omit this extension in encoding process
 *
 * @return  <b>true</b>  this extension will be omitted in encoding
 */
protected boolean shouldOmitted() {
    return (revocationURL == null) || (revocationURL.length() == 0);
}


/**
 * Sets revocation URL.
 *
 * @param   critical            criticality flag.
 * @param   revocationURL       new revocation URL.
 * @param   parent              parent certificate.
 */
public boolean loadExtension(boolean critical, String revocationURL,
                             X509Certificate parent) {
    setCritical(critical);
    this.revocationURL = new String(revocationURL);
    return true;
}

}
