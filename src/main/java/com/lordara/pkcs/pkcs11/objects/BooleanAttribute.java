package com.lordara.pkcs.pkcs11.objects;

/**
 * A PKCS#11 attribute whose value is a CK_BBOOL, held as a Boolean.
 */
public class BooleanAttribute extends PKCS11Attribute
{
   public BooleanAttribute( long type )
   {
      super(type);
   }

   /**
    * Returns the value; throws NullPointerException when no value was set or read.
    */
   public boolean getBooleanValue()
   {
      return ckAttribute.getBoolean();
   }

   /**
    * Stores the value and marks the attribute present.
    */
   public void setBooleanValue( boolean value )
   {
      ckAttribute.value = Boolean.valueOf(value);
      setPresent(true);
   }
}
