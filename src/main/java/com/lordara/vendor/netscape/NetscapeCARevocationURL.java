package com.lordara.vendor.netscape;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.Extension;
import com.lordara.x509.extensions.SettableExtension;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;

public class NetscapeCARevocationURL extends Extension
                                     implements SettableExtension {
  /** OID for Netscape CA Revocation URL extension. */
  public static final String OID = "2.16.840.1.113730.1.4";

  private String caRevocationURL = null;       // CA revocation URL.

/**
 * Construct empty Netscape CA Revocation URL.
 *
 */
public NetscapeCARevocationURL() {
    this(false, "");
}

/**
 * Construct Netscape CA Revocation URL with specifed values.
 *
 * @param   critical            criticality flag.
 * @param   caRevocationURL     CA Revocation URL
 */
public NetscapeCARevocationURL(boolean critical, String caRevocationURL) {
    // set internal OID and criticality value.
    setExtensionID(OID);
    setCritical(critical);

    set(caRevocationURL);
}

/**
 * Construct Netscape CA Revocation URL with specifed values.
 *
 * @param   critical            criticality flag.
 * @param   caRevocationURL     CA Revocation URL.
 */
public NetscapeCARevocationURL(boolean critical, URL caRevocationURL) {
    this(critical, caRevocationURL.toString());
}

/**
 * Construct Netscape CA Revocation extension from the encoded data.
 *
 * @param   extVal              encoded value.
 * @exception   com.lordara.asn1.ASN1Exception  When decoding error occurs.
 */
public NetscapeCARevocationURL(byte[] extVal) throws ASN1Exception {
    this();
    this.extVal = extVal.clone();
    decodeExtValue0();
}

/**
 * Returns CA Revocation URL for this extension.
 *
 * @return  CA Revocation URL as a string.
 */
public String getCARevocationURL() {
    return caRevocationURL;
}

/**
 * Returns CA Revocation URL for this extension in j2se java.net.URL format.
 *
 * @return  CA Revocation URL as a java.net.URL instance.
 * @exception   java.net.MalformedURLException  When the URL string is incorrect.
 */
public URL getCARevocationURLAsURL() throws MalformedURLException {
    return new URL(caRevocationURL);
}

/**
 * Sets caRevocationURL.
 *
 * @param   caRevocationURL     new CA Revocation URL.
 */
public void set(String caRevocationURL) {
    modified = true;
    this.caRevocationURL = new String(caRevocationURL);
}

/**
 * Sets caRevocationURL.
 *
 * @param   caRevocationURL     new CA Revocation URL.
 */
public void set(URL caRevocationURL) {
    modified = true;
    this.caRevocationURL = caRevocationURL.toString();
}

/**
 * Encodes the CA Revocation URL into the extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When encoding error occurs.
 */
protected void encodeExtValue() throws ASN1Exception {
    DEREncoder encoder = new DEREncoder();
    encoder.encodeIA5String(caRevocationURL);
    extVal = encoder.toByteArray();
}

/**
 * Reads the extension values from extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When decoding error occurs.
 */
protected void decodeExtValue() throws ASN1Exception {
    DERDecoder decoder = new DERDecoder(extVal);
    caRevocationURL = decoder.decodeIA5String();
}

/**
 * Returns whether to omit this extension in encoding process
 *
 * @return  <b>true</b>  this extension will be omitted in encoding
 */
protected boolean shouldOmitted() {
    return (caRevocationURL == null) || (caRevocationURL.length() == 0);
}


/**
 * Sets CA Revocation URL.
 *
 * @param   critical            criticality flag.
 * @param   caRevocationURL     CA Revocation URL.
 * @param   parent              parent certificate.
 */
public boolean loadExtension(boolean critical, String caRevocationURL,
                             X509Certificate parent) {
    setCritical(critical);
    this.caRevocationURL = new String(caRevocationURL);
    return true;
}

}
