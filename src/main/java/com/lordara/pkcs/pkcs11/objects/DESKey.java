/*
 * Holds a single-DES secret key whose raw bytes live in a CKA_VALUE attribute. A key can be built
 * empty, loaded from a token object by handle, or copied from a platform SecretKey. It can be
 * turned back into a platform key when the value is readable.
 */
package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.security.InvalidKeyException;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;

/**
 * A DES secret key object.
 */

public class DESKey extends SecretKey
{

   protected ByteArrayAttribute value;

   public DESKey()
   {
      super();

      setKeyType(PKCS11Constants.CKK_DES);

      value = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);
   }


   protected DESKey( PKCS11 pkcs, long sessionID, long objectID ) throws PKCS11Exception
   {
      super(pkcs, sessionID, objectID);

      setKeyType(PKCS11Constants.CKK_DES);

      value = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);

      getAttributeValue( pkcs, sessionID, objectID, value );
   }

   /**
    * The encoded bytes must be exactly 8 long, as setValue enforces, or the constructor throws
    * InvalidKeyException.
    */
   public DESKey(javax.crypto.SecretKey desKey) throws InvalidKeyException
   {
      this();

      setValue( desKey.getEncoded() );
   }


   public ByteArrayAttribute getValue()
   {
      return value;
   }

   public void setValue( byte[] keychars ) throws java.security.InvalidKeyException
   {
      // Any other length throws before the attribute is touched, so a failed call leaves the
      // previous value and presence flag in place.
      if ( keychars.length != 8)
         throw new java.security.InvalidKeyException();

      value.setBytes(keychars);
   }

   public Vector getCkAttributes()
   {
      Vector attrs = super.getCkAttributes();

      if ( value.isPresent())
         attrs.addElement( value.getCkAttribute());

      return attrs;
   }

   public static PKCS11Object getInstance( PKCS11 pkcs, long sessionID,
      long objectID  ) throws PKCS11Exception
   {
      return new DESKey(pkcs, sessionID, objectID );
   }

   public javax.crypto.SecretKey getAsSecretKey() throws java.security.InvalidKeyException,
      java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException
   {
      // Conversion needs the raw key bytes, so it throws when the value is absent or marked
      // sensitive.
      if ( value.isPresent() && !value.isSensitive() )
      {
         byte[] keyBytes = value.getBytes();

         return new SecretKeySpec(keyBytes, "DES");
      }
      else
         throw new java.security.InvalidKeyException("Can't convert to javax.crypto.SecretKey");
   }

}
