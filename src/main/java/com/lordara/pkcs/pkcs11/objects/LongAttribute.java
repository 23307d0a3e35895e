package com.lordara.pkcs.pkcs11.objects;

/**
 * A PKCS#11 attribute whose value is a CK_ULONG, held as a Long.
 */
public class LongAttribute extends PKCS11Attribute
{
   public LongAttribute( long type )
   {
      super(type);
   }

   /**
    * Returns the value; throws NullPointerException when no value was set or read.
    */
   public long getLongValue()
   {
      return ckAttribute.getLong();
   }

   /**
    * Stores the value and marks the attribute present.
    */
   public void setLongValue( long value )
   {
      ckAttribute.value = Long.valueOf(value);
      setPresent(true);
   }
}
