package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * A key object of class CKO_SECRET_KEY. The DES, DESede, RC2, RC4, RC5 and generic subclasses
 * hold the key value.
 */
public class SecretKey extends Key
{
   public SecretKey()
   {
      super();
      setObjectClass( PKCS11Constants.CKO_SECRET_KEY );
   }

   protected SecretKey( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception
   {
      super( pkcs, sess, objHandle );
      setObjectClass( PKCS11Constants.CKO_SECRET_KEY );
   }

   /**
    * Reads only CKA_KEY_TYPE and lets the matching subclass read the rest. An unknown type gives
    * null.
    */
   public static PKCS11Object getInstance( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception
   {
      long[] attrTypes = { PKCS11Constants.CKA_KEY_TYPE };
      long keyType = pkcs.C_GetAttributeValue( sess, objHandle, attrTypes )[0].getLong();

      if ( keyType == PKCS11Constants.CKK_GENERIC_SECRET ) return GenericSecretKey.getInstance( pkcs, sess, objHandle );
      if ( keyType == PKCS11Constants.CKK_RC2 ) return RC2Key.getInstance( pkcs, sess, objHandle );
      if ( keyType == PKCS11Constants.CKK_RC4 ) return RC4Key.getInstance( pkcs, sess, objHandle );
      if ( keyType == PKCS11Constants.CKK_DES ) return DESKey.getInstance( pkcs, sess, objHandle );
      if ( keyType == PKCS11Constants.CKK_DES2 || keyType == PKCS11Constants.CKK_DES3 )
         return DESedeKey.getInstance( pkcs, sess, objHandle, keyType );
      if ( keyType == PKCS11Constants.CKK_RC5 ) return RC5Key.getInstance( pkcs, sess, objHandle );
      return null;
   }

   /**
    * Converts a JCA secret key by its algorithm name; other names become a generic secret key.
    */
   public static PKCS11Object getInstance( javax.crypto.SecretKey key ) throws PKCS11Exception
   {
      String alg = key.getAlgorithm();
      try
      {
         if ( alg.equalsIgnoreCase("DES") ) return new DESKey( key );
         if ( alg.equalsIgnoreCase("DESede") ) return new DESedeKey( key );
         if ( alg.equalsIgnoreCase("RC2") ) return new RC2Key( key );
         if ( alg.equalsIgnoreCase("RC4") || alg.equalsIgnoreCase("ARCFOUR") ) return new RC4Key( key );
         if ( alg.equalsIgnoreCase("RC5") ) return new RC5Key( key );
         return new GenericSecretKey( key );
      }
      catch ( InvalidKeyException ike )
      {
         throw new PKCS11Exception( "Invalid " + alg + " Secret Key : " + ike.getMessage() );
      }
   }

   /**
    * Returns this key as a JCA key; the subclasses that hold a value override it.
    */
   public javax.crypto.SecretKey getAsSecretKey() throws InvalidKeyException,
      NoSuchAlgorithmException, InvalidKeySpecException
   {
      return null;
   }
}
