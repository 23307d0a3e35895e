package com.lordara.vendor.netscape;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.Extension;
import com.lordara.x509.extensions.SettableExtension;

import java.security.cert.X509Certificate;

/**
 * Netscape Comment extension.<P>
 *
 *
 */
public class NetscapeComment extends Extension
                             implements SettableExtension {
  /** OID for Netscape Comment extension. */
  public static final String OID = "2.16.840.1.113730.1.13";

  private String comment = null;       // comment text.

/**
 * Construct empty Netscape Comment.
 *
 */
public NetscapeComment() {
    this(false, "");
}

/**
 * Construct Netscape Comment with specifed values.
 *
 * @param   critical            criticality flag.
 * @param   comment             comment.
 */
public NetscapeComment(boolean critical, String comment) {
    // set internal OID and criticality value.
    setExtensionID(OID);
    setCritical(critical);

    this.comment = new String(comment);
}

/**
 * Construct Netscape Comment extension from the encoded data.
 *
 * @param   extVal              encoded value.
 * @exception   com.lordara.asn1.ASN1Exception  When decoding error occurs.
 */
public NetscapeComment(byte[] extVal) throws ASN1Exception {
    this();
    this.extVal = extVal.clone();
    decodeExtValue0();
}

/**
 * Returns a Comment for this extension.
 *
 * @return  comment as a string.
 */
public String getComment() {
    return comment;
}

/**
 * Sets comment.
 *
 * @param   comment             new comment.
 */
public void set(String comment) {
    modified = true;
    this.comment = new String(comment);
}

/**
 * Encodes the comment into the extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When encoding error occurs.
 */
protected void encodeExtValue() throws ASN1Exception {
    DEREncoder encoder = new DEREncoder();
    encoder.encodeIA5String(comment);
    extVal = encoder.toByteArray();
}

/**
 * Reads the extension values from extVal byte-array.
 *
 * @exception   com.lordara.asn1.ASN1Exception  When decoding error occurs.
 */
protected void decodeExtValue() throws ASN1Exception {
    DERDecoder decoder = new DERDecoder(extVal);
    comment = decoder.decodeIA5String();
}

/**
 * Returns whether to omit this extension in encoding process
 *
 * @return  <b>true</b>  this extension will be omitted in encoding
 */
protected boolean shouldOmitted() {
    return (comment == null) || (comment.length() == 0);
}


/**
 * Sets comment.
 *
 * @param   critical            criticality flag.
 * @param   comment             new comment.
 * @param   parent              parent certificate.
 */
public boolean loadExtension(boolean critical, String comment,
                             X509Certificate parent) {
    setCritical(critical);
    this.comment = new String(comment);
    return true;
}

}
