package com.lordara.pkcs.pkcs11.objects;

import java.math.BigInteger;

/**
 * A ByteArrayAttribute represents PKCS#11 attributes which are Byte Arrays -
 * such as arrays of bytes and big integers.
 */

public class ByteArrayAttribute extends PKCS11Attribute
{
   /**
    * Creates a ByteArray attribute specification.
    * @param type the attribute type, as in <code>CKA_*</code> in the PKCS#11 header file.
    */
   public ByteArrayAttribute( long type )
   {
      super(type);
   }

   /**
    * Gets the byte array value of this attribute.
    * @return the value of this attribute as a byte array.
    */
   public byte[] getBytes()
   {
      // Returns the stored array itself, not a copy, so changes the caller makes to it alter this
      // attribute.
      return (byte[])(ckAttribute.value);
   }

   /**
    * Sets the attribute as a byte array.
    * @param value the byte array value of this attribute. If this value is null,
    * the attribute is marked as not present.
    */
   public void setBytes( byte[] value )
   {
      // A null argument only clears the present flag. Any bytes stored earlier stay in
      // ckAttribute.value, and getBytes and getBigInteger still return them.
      if (value == null) setPresent(false);
      else
      {
         setPresent(true);
         // Kept by reference. Later changes to the caller's array show up in this attribute.
         ckAttribute.value = value;
      }
   }

   /**
    * Gets the BigInteger value of this attribute.
    * @return the attribute, interpreted as an unsigned big integer.
    */
   public BigInteger getBigInteger()
   {

      // Signum 1 reads the bytes as unsigned. For example, {0x80} gives 128, not -128.
      if ( ckAttribute.value == null) return null;
      else
         return new BigInteger( 1, (byte[])(ckAttribute.value) );
   }

   /**
    * Sets the BigInteger value of this attribute.
    * @param value the attribute value, a big integer interpreted as a byte array.
    */
   public void setBigInteger( BigInteger value )
   {

      if ( value == null)
         setPresent(false);
      else
      {
         setPresent(true);

         // toByteArray gives the shortest two's-complement form. It adds a zero byte in front when
         // the top bit of the magnitude is set: 128 becomes {0x00, 0x80}, which is stored as
         // {0x80}.
         byte[] valueBytes = value.toByteArray();

         // toByteArray never returns an empty array. Zero comes back as {0x00}, which this strips
         // to an empty array. A negative value starts with 0xFF and is stored as is, so
         // getBigInteger reads it back as positive; for example, -1 is stored as {0xFF} and
         // returns 255.
         if ( valueBytes.length > 0 && valueBytes[0] == 0 )  // There was a
         { // byte of Java two's complement prepended to the array, so get
              // rid of it.
            byte[] newValueBytes = new byte[valueBytes.length-1];
            System.arraycopy( valueBytes, 1, newValueBytes, 0, newValueBytes.length );
            ckAttribute.value = newValueBytes;
         }
         else
            ckAttribute.value = valueBytes;
      }


   }
}
