/*
 * Holds a triple-DES secret key in a CKA_VALUE attribute and keeps the key type in step with the
 * key length: 24 bytes map to CKK_DES3 and 16 bytes to CKK_DES2. Keys come empty, from a token
 * object, or from a platform SecretKey, and convert back to a DESede SecretKeySpec when readable.
 */
package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.security.InvalidKeyException;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;

/**
 * A DESedeKey secret key object (16-byte DESEDE-2 or 24-byte DESEDE-3)
 */

public class DESedeKey extends SecretKey
{

   protected ByteArrayAttribute value;

   public DESedeKey()
   {
      super();

      setKeyType(PKCS11Constants.CKK_DES3);

      value = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);
   }


   /**
    * The key type is taken from the caller instead of being fixed, so a token object of either
    * triple-DES type keeps its own type.
    */
   protected DESedeKey( PKCS11 pkcs, long sessionID, long objectID, long p11KeyType ) throws PKCS11Exception
   {
      super(pkcs, sessionID, objectID);

      setKeyType(p11KeyType);

      value = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);

      getAttributeValue( pkcs, sessionID, objectID, value );
   }

   public DESedeKey(javax.crypto.SecretKey desKey) throws InvalidKeyException
   {
      // this() presets CKK_DES3, and setValue then switches it to CKK_DES2 when the encoded key is
      // 16 bytes.
      this();

      setValue( desKey.getEncoded() );
   }


   public ByteArrayAttribute getValue()
   {
      return value;
   }

   public void setValue( byte[] keychars ) throws java.security.InvalidKeyException
   {
      // The type is set before the bytes are stored. For example, a 16-byte array sets CKK_DES2,
      // while a 20-byte array throws and changes nothing.
      if ( keychars.length == 24 )
         setKeyType(PKCS11Constants.CKK_DES3);
      else if ( keychars.length == 16 )
         setKeyType(PKCS11Constants.CKK_DES2);
      else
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
      long objectID, long p11KeyType  ) throws PKCS11Exception
   {
      return new DESedeKey(pkcs, sessionID, objectID, p11KeyType );
   }

	public javax.crypto.SecretKey getAsSecretKey() throws java.security.InvalidKeyException,
      java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException
   {
      if ( value.isPresent() && !value.isSensitive() )
      {
         byte[] keyBytes = value.getBytes();

         return new SecretKeySpec(keyBytes, "DESede");
      }
      else
         throw new java.security.InvalidKeyException("Can't convert to javax.crypto.SecretKey");
   }

}
