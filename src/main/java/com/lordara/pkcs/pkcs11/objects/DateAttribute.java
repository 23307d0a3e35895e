package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.data.CK_DATE;

import java.util.Calendar;
import java.util.Date;

/**
 * A PKCS#11 date attribute (CKA_START_DATE, CKA_END_DATE), held as a CK_DATE of ASCII digits
 * "yyyy", "MM" and "dd" in the local time zone.
 */
public class DateAttribute extends PKCS11Attribute
{
   public DateAttribute( long type )
   {
      super(type);
   }

   /**
    * Returns the date at midnight, or null when no value is held.
    */
   public Date getDate()
   {
      if (!(ckAttribute.value instanceof CK_DATE)) return null;
      CK_DATE d = (CK_DATE) ckAttribute.value;
      Calendar c = Calendar.getInstance();
      c.clear();
      c.set( Integer.parseInt(new String(d.year)), Integer.parseInt(new String(d.month)) - 1,
             Integer.parseInt(new String(d.day)) );
      return c.getTime();
   }

   /**
    * Stores the day of the date; a null date marks the attribute absent.
    */
   public void setDate( Date date )
   {
      if (date == null)
      {
         setPresent(false);
         return;
      }
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      CK_DATE d = new CK_DATE();
      d.year = String.format("%04d", c.get(Calendar.YEAR)).getBytes();
      d.month = String.format("%02d", c.get(Calendar.MONTH) + 1).getBytes();
      d.day = String.format("%02d", c.get(Calendar.DAY_OF_MONTH)).getBytes();
      ckAttribute.value = d;
      setPresent(true);
   }
}
