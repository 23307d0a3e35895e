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
 * Netscape CA Policy URL extension.<P>
 *
 *
 */
public class NetscapeCAPolicyURL extends Extension
                                 implements SettableExtension {
  /** OID for Netscape CA Policy URL extension. */
  public static final String OID = "2.16.840.1.113730.1.8";

  private String caPolicyURL = null;       // CA policy URL.

/**
 * Construct empty Netscape CA Policy URL.
 *
 */
public NetscapeCAPolicyURL() {
    this(false, "");
}

/**
 * Construct Netscape CA Policy URL with specifed values.
 *
 * @param   critical            criticality flag.
 * @param   caPolicyURL         CA policy url.
 */
public NetscapeCAPolicyURL(boolean critical, String caPolicyURL) {
    // set internal OID and criticality value.
    setExtensionID(OID);
    setCritical(critical);

    set(caPolicyURL);
}

/**
 * Construct Netscape CA Policy URL extension with specifed values.
 *
 * @param   critical            criticality flag.
 * @param   caPolicyURL         CA policy URL.
 */
public NetscapeCAPolicyURL(boolean critical, URL caPolicyURL) {
    this(critical, caPolicyURL.toString());
}

/**
 * Construct Netscape CA Policy URL extension from the encoded data.
 *
 * @param   extVal              encoded value.
 * @exception   com.lordara.asn1.ASN1Exception  When decoding error occurs.
 */
public NetscapeCAPolicyURL(byte[] extVal) throws ASN1Exception {
    this();
    this.extVal = extVal.clone();
    decodeExtValue0();
}

/**
 * Returns the CA policy URL for this extension.
 *
 * @return  CA policy URL as a string.
 */
public String getCAPolicyURL() {
    return caPolicyURL;
}

/**
 * Returns the CA policy URL for this extension in j2se java.net.URL format.
 *
 * @return  CA policy URL as a java.net.URL instance.
 * @exception   java.net.MalformedURLException  When the URL string is incorrect.
 */
public URL getCAPolicyURLAsURL() throws MalformedURLException {
    return new URL(caPolicyURL);
}

/**
 * Sets CA policy URL.
 *
 * @param   caPolicyURL         new CA policy URL.
 */
public void set(String caPolicyURL) {
    modified = true;
    this.caPolicyURL = new String(caPolicyURL);
}

/**
 * Sets CA policy URL.
 *
 * @param   caPolicyURL     new CA policy URL.
 */
public void set(URL caPolicyURL) {
    modified = true;
    this.caPolicyURL = caPolicyURL.toString();
}

/**
 * Encodes the CA policy URL into the extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When encoding error occurs.
 */
protected void encodeExtValue() throws ASN1Exception {
    DEREncoder encoder = new DEREncoder();
    encoder.encodeIA5String(caPolicyURL);
    extVal = encoder.toByteArray();
}

/**
 * Reads the extension values from extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When decoding error occurs.
 */
protected void decodeExtValue() throws ASN1Exception {
    DERDecoder decoder = new DERDecoder(extVal);
    caPolicyURL = decoder.decodeIA5String();
}

/**
 * Returns whether to omit this extension in encoding process
 *
 * @return  <b>true</b>  this extension will be omitted in encoding
 */
protected boolean shouldOmitted() {
    return (caPolicyURL == null) || (caPolicyURL.length() == 0);
}


/**
 * Sets CA policy URL.
 *
 * @param   critical            criticality flag.
 * @param   caPolicyURL         CA Policy URL.
 * @param   parent              parent certificate.
 */
public boolean loadExtension(boolean critical, String caPolicyURL,
                             X509Certificate parent) {
    setCritical(critical);
    this.caPolicyURL = new String(caPolicyURL);
    return true;
}

}
