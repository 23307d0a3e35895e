package com.lordara.vendor.netscape;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.Extension;
import com.lordara.x509.extensions.SettableExtension;

import java.security.cert.X509Certificate;

/**
 * Netscape SSL Server name extension.<p>
 *
 * This extension indicates name of SSL server.
 *
 *
 */
public class NetscapeSSLServerName extends Extension
                                   implements SettableExtension {
  /** OID for Netscape SSL Server name extension. */
  public static final String OID = "2.16.840.1.113730.1.12";

  private String serverName = null;     // SSL server name.

/**
 * Construct empty Netscape SSL Server name.
 *
 */
public NetscapeSSLServerName() {
    this(false, "");
}

/**
 * Construct Netscape SSL Server name with specifed values.
 *
 * @param   critical            criticality flag.
 * @param   serverName          server name.
 */
public NetscapeSSLServerName(boolean critical, String serverName) {
    // set internal OID and criticality value.
    setExtensionID(OID);
    setCritical(critical);

    this.serverName = new String(serverName);
}

/**
 * Construct Netscape SSL Server name extension from the encoded data.
 *
 * @param   extVal              encoded value.
 * @exception   com.lordara.asn1.ASN1Exception  When decoding error occurs.
 */
public NetscapeSSLServerName(byte[] extVal) throws ASN1Exception {
    this();
    this.extVal = extVal.clone();
    decodeExtValue0();
}

/**
 * Returns a SSL server name for this extension.
 *
 * @return  SSL server name as a string.
 */
public String getSSLServerName() {
    return serverName;
}

/**
 * Sets SSL server name.
 *
 * @param   serverName             SSL server name.
 */
public void set(String serverName) {
    modified = true;
    this.serverName = new String(serverName);
}

/**
 * Encodes the SSL server name into the extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When encoding error occurs.
 */
protected void encodeExtValue() throws ASN1Exception {
    DEREncoder encoder = new DEREncoder();
    encoder.encodeIA5String(serverName);
    extVal = encoder.toByteArray();
}

/**
 * Reads the extension values from extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When decoding error occurs.
 */
protected void decodeExtValue() throws ASN1Exception {
    DERDecoder decoder = new DERDecoder(extVal);
    serverName = decoder.decodeIA5String();
}

/**
 * Returns whether to omit this extension in encoding process
 *
 * @return  <b>true</b>  this extension will be omitted in encoding
 */
protected boolean shouldOmitted() {
    return (serverName == null) || (serverName.length() == 0);
}


/**
 * Sets SSL server name.
 *
 * @param   critical            criticality flag.
 * @param   serverName          SSL server name.
 * @param   parent              parent certificate.
 */
public boolean loadExtension(boolean critical, String serverName,
                             X509Certificate parent) {
    setCritical(critical);
    this.serverName = new String(serverName);
    return true;
}

}
