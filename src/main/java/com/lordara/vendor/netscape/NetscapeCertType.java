package com.lordara.vendor.netscape;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.Extension;
import com.lordara.x509.extensions.SettableExtension;

import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

/**
 * Netscape Certificate Type extension
 *
 *
 */
public class NetscapeCertType extends Extension
                              implements SettableExtension {
  /** OID for Netscape Certificate Type extension. */
  public static final String OID = "2.16.840.1.113730.1.1";

  /** SSL client key. */
  public static final byte SSL_CLIENT = (byte)0x80;
  /** SSL server key. */
  public static final byte SSL_SERVER = (byte)0x40;
  /** S/MIME key. */
  public static final byte SMIME = (byte)0x20;
  /** Object signing key. */
  public static final byte OBJECT_SIGNING = (byte)0x10;
  /** Reserved. */
  public static final byte RESERVED = (byte)0x08;
  /** SSL server CA certificate. */
  public static final byte SSL_CA = (byte)0x04;
  /** S/MIME CA certificate. */
  public static final byte SMIME_CA = (byte)0x02;
  /** Object signing CA certificate. */
  public static final byte OBJECT_SIGNING_CA = (byte)0x01;

  private byte unusedBits = 0;                    // unused bits
  private byte usageBits = 0;                     // masked usage bits

  // helper list of masks for usage bits
  private static final byte[] UNUSED_BITS_MASKS = {
      (byte)0xFF, (byte)0xFE, (byte)0xFC, (byte)0xF8,
      (byte)0xF0, (byte)0xE0, (byte)0xC0, (byte)0x80,
      (byte)0x00
  };

/**
 * Construct empty Netscape Certificate Type
 */
public NetscapeCertType() {
    this(false, (byte)0);
}

/**
 * Construct Netscape Certificate Type extension with specifed values
 *
 * @param   critical            criticality flag.
 * @param   usage               bitmap to indicate what key usage types are
 *                              allowed.
 */
public NetscapeCertType(boolean critical, byte usage) {
    // set internal OID and criticality value.
    setExtensionID(OID);
    setCritical(critical);

    unusedBits = 0;

    usageBits = usage;
}

/**
 * Construct Netscape Certificate Type extension with specifed values
 *
 * @param   extVal              encoded byte-array.
 * @exception   com.lordara.asn1.ASN1Exception  When any decoding error occurs.
 */
public NetscapeCertType(byte[] extVal) throws ASN1Exception {
    this();

    this.extVal = extVal.clone();
    decodeExtValue0();
}


/**
 * Checks whether the usage bit pattern contains the given usage(s).
 *
 * @param   usage       usage bitmap to check
 * @return true if any of the given usage bits is set.
 */
public boolean isProperUsage(byte usage) {
    return ((usageBits & usage) != 0);
}

/**
 * Set the keyUsage of extension with given usage bitmask.
 *
 * @param   usage       usage bitmap to set new usage.
 */
public void setUsage(byte usage) {
    modified = true;

    unusedBits = 0x00;
    usageBits |= usage;
}

/**
 * Remove keyUsage from current keyUsage bitmap with given usage bitmap.
 *
 * @param   usage       usage bitmap to be removed.
 */
public void removeUsage(byte usage) {
    modified = true;
    unusedBits = 0x00;
    usageBits &= ~usage;
}

/**
 * {@inheritDoc}
 */
protected void encodeExtValue() throws ASN1Exception {
    byte[] bb = new byte[4];
    bb[0] = 0x03;
    bb[1] = 0x02;
    bb[2] = unusedBits;
    bb[3] = (byte)(usageBits & UNUSED_BITS_MASKS[unusedBits]);

    extVal = bb;
}

/**
 * {@inheritDoc}
 */
protected void decodeExtValue() throws ASN1Exception {
    int left = extVal[1];

    if (extVal[0] != 0x03) {
        throw new ASN1Exception("Illegal Encoding");
    }
    unusedBits = extVal[2];
    usageBits = extVal[3];
}

/**
 * {@inheritDoc}
 */
protected boolean shouldOmitted() {
    return (usageBits == 0);
}


/**
 * Sets usage bits from a list of usage names.
 *
 * @param   critical        criticality flag to set.
 * @param   usage           usage in string.
 * @param   parent          parent certificate. dummy parameter.
 */
public boolean loadExtension(boolean critical, String usage,
                             X509Certificate parent) {
    setCritical(critical);

    StringTokenizer st = new StringTokenizer(usage, "\t\n\r\f, ");

    while (st.hasMoreTokens()) {
        String token = st.nextToken().toLowerCase();

        if (token.equals("client")) usageBits |= SSL_CLIENT & 0x00FF;
        else if (token.equals("server")) usageBits |= SSL_SERVER & 0x00FF;
        else if (token.equals("email")) usageBits |= SMIME & 0x00FF;
        else if (token.equals("object")) usageBits |= OBJECT_SIGNING & 0x00FF;

        else if (token.equals("sslca")) usageBits |= SSL_CA & 0x00FF;
        else if (token.equals("emailca")) usageBits |= SMIME_CA & 0x00FF;
        else if (token.equals("objectca")) usageBits |= OBJECT_SIGNING_CA & 0x00FF;

        else if (token.equals("reserved")) usageBits |= RESERVED & 0x00FF;
    }

    return true;
}

}
