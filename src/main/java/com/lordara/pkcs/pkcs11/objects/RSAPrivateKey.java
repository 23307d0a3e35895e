/*
 * Holds an RSA private key as eight byte-array attributes and converts it between JCA keys, token
 * objects and attribute templates. A key is built empty, read from a token object by session and
 * handle, or copied from a java.security RSA key, and each path sets the key type to CKK_RSA
 * before creating the attributes. getCkAttributes emits only the values that are present, after
 * the superclass entries, and getAsPrivateKey turns the values back into a JCA key.
 */
package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Vector;

/**
 * An RSA private key object: the modulus, both exponents and, when known, the CRT values.
 */
public class RSAPrivateKey extends PrivateKey
{
   /**
    * Created by createAttributes, which every constructor runs, so these fields are never null
    * even when a value is absent.
    */
   protected ByteArrayAttribute modulus;
   protected ByteArrayAttribute publicExponent;
   protected ByteArrayAttribute privateExponent;
   protected ByteArrayAttribute prime1;
   protected ByteArrayAttribute prime2;
   protected ByteArrayAttribute exponent1;
   protected ByteArrayAttribute exponent2;
   protected ByteArrayAttribute coefficient;

   public RSAPrivateKey()
   {
      super();
      setKeyType( PKCS11Constants.CKK_RSA );
      createAttributes();
   }

   protected RSAPrivateKey( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception
   {
      super( pkcs, sess, objHandle );
      setKeyType( PKCS11Constants.CKK_RSA );
      createAttributes();

      // Each of the eight values is read from the token object in the order that values() gives.
      ByteArrayAttribute[] all = values();
      for ( int i = 0; i < all.length; i++ )
         getAttributeValue( pkcs, sess, objHandle, all[i] );
   }

   /**
    * Takes the values of a JCA RSA private key; the CRT values only from an RSAPrivateCrtKey.
    */
   public RSAPrivateKey( java.security.PrivateKey key ) throws InvalidKeyException
   {
      // this() must run first, since it creates the attributes that the setters below write into.
      this();
      if ( !(key instanceof java.security.interfaces.RSAPrivateKey) )
         throw new InvalidKeyException("Not RSA PrivateKey");
      java.security.interfaces.RSAPrivateKey rsaKey = (java.security.interfaces.RSAPrivateKey) key;
      modulus.setBigInteger( rsaKey.getModulus() );
      privateExponent.setBigInteger( rsaKey.getPrivateExponent() );
      // A plain RSAPrivateKey supplies only n and d, so the public exponent and the CRT values
      // stay unset and getAsPrivateKey later takes the non-CRT path.
      if ( key instanceof RSAPrivateCrtKey )
      {
         RSAPrivateCrtKey crt = (RSAPrivateCrtKey) key;
         publicExponent.setBigInteger( crt.getPublicExponent() );
         prime1.setBigInteger( crt.getPrimeP() );
         prime2.setBigInteger( crt.getPrimeQ() );
         exponent1.setBigInteger( crt.getPrimeExponentP() );
         exponent2.setBigInteger( crt.getPrimeExponentQ() );
         coefficient.setBigInteger( crt.getCrtCoefficient() );
      }
   }

   private void createAttributes()
   {
      modulus = new ByteArrayAttribute( PKCS11Constants.CKA_MODULUS );
      publicExponent = new ByteArrayAttribute( PKCS11Constants.CKA_PUBLIC_EXPONENT );
      privateExponent = new ByteArrayAttribute( PKCS11Constants.CKA_PRIVATE_EXPONENT );
      prime1 = new ByteArrayAttribute( PKCS11Constants.CKA_PRIME_1 );
      prime2 = new ByteArrayAttribute( PKCS11Constants.CKA_PRIME_2 );
      exponent1 = new ByteArrayAttribute( PKCS11Constants.CKA_EXPONENT_1 );
      exponent2 = new ByteArrayAttribute( PKCS11Constants.CKA_EXPONENT_2 );
      coefficient = new ByteArrayAttribute( PKCS11Constants.CKA_COEFFICIENT );
   }

   /** The value attributes in template order. */
   private ByteArrayAttribute[] values()
   {
      // A new array on each call; its order fixes both the read order in the token constructor and
      // the template order in getCkAttributes.
      return new ByteArrayAttribute[] { modulus, publicExponent, privateExponent, prime1, prime2,
                                        exponent1, exponent2, coefficient };
   }

   public ByteArrayAttribute getPrivateExponent() { return privateExponent; }

   public Vector getCkAttributes()
   {
      Vector v = super.getCkAttributes();
      ByteArrayAttribute[] all = values();
      // Absent values are skipped, so a key copied from a non-CRT JCA key contributes only the
      // modulus and the private exponent.
      for ( int i = 0; i < all.length; i++ )
         if ( all[i].isPresent() ) v.addElement( all[i].getCkAttribute() );
      return v;
   }

   public static PKCS11Object getInstance( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception
   {
      return new RSAPrivateKey( pkcs, sess, objHandle );
   }

   /**
    * Builds a JCA RSA private key: a CRT key when every CRT value is readable, else from the
    * modulus and private exponent.
    */
   public java.security.PrivateKey getAsPrivateKey() throws InvalidKeyException,
      NoSuchAlgorithmException, InvalidKeySpecException
   {
      BigInteger n = modulus.getBigInteger();
      BigInteger d = privateExponent.getBigInteger();
      if ( n == null || d == null )
         throw new InvalidKeyException("Can't convert to java.security.PrivateKey");

      KeySpec spec;
      BigInteger e = publicExponent.getBigInteger(), p = prime1.getBigInteger(),
         q = prime2.getBigInteger(), dp = exponent1.getBigInteger(),
         dq = exponent2.getBigInteger(), qinv = coefficient.getBigInteger();
      // All six extra values must be readable; if only prime2 is missing, for example, the key is
      // built from n and d alone.
      if ( e != null && p != null && q != null && dp != null && dq != null && qinv != null )
         spec = new RSAPrivateCrtKeySpec( n, e, d, p, q, dp, dq, qinv );
      else
         spec = new RSAPrivateKeySpec( n, d );
      return KeyFactory.getInstance("RSA").generatePrivate( spec );
   }
}
