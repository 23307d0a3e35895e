package com.lordara.pkcs.pkcs11.objects;

/**
 * A PKCS#11 attribute whose value is text (CKA_LABEL, CKA_APPLICATION), held as a String.
 */
public class StringAttribute extends PKCS11Attribute
{
   public StringAttribute( long type )
   {
      super(type);
   }

   public String getStringValue()
   {
      return ckAttribute.getString();
   }

   /**
    * Stores the value; a null value marks the attribute absent, as ByteArrayAttribute does.
    */
   public void setStringValue( String value )
   {
      if (value == null) setPresent(false);
      else
      {
         ckAttribute.value = value;
         setPresent(true);
      }
   }
}
