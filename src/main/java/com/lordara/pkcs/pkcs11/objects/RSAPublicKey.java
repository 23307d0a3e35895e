/*
 * Models a PKCS#11 RSA public key object with modulus, public exponent and modulus-bits attributes
 * on top of the inherited key attributes. It can start empty as a template, be read from a token
 * object given a session and object handle, or be filled from a JCA RSA public key. getAsPublicKey
 * turns the modulus and exponent back into a JCA key. Every constructor sets the key type to
 * CKK_RSA and creates the three attributes before anything fills them, and getCkAttributes extends
 * the parent's list with only the attributes marked present.
 */
package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Vector;

/**
 * An RSA public key object: CKA_MODULUS, CKA_PUBLIC_EXPONENT and, for key pair generation
 * templates, CKA_MODULUS_BITS.
 */
public class RSAPublicKey extends PublicKey
{
   protected ByteArrayAttribute modulus;
   protected ByteArrayAttribute publicExponent;
   protected LongAttribute modulusBits;

   public RSAPublicKey()
   {
      super();
      setKeyType( PKCS11Constants.CKK_RSA );
      modulus = new ByteArrayAttribute( PKCS11Constants.CKA_MODULUS );
      publicExponent = new ByteArrayAttribute( PKCS11Constants.CKA_PUBLIC_EXPONENT );
      modulusBits = new LongAttribute( PKCS11Constants.CKA_MODULUS_BITS );
   }

   protected RSAPublicKey( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception
   {
      super( pkcs, sess, objHandle );
      setKeyType( PKCS11Constants.CKK_RSA );
      modulus = new ByteArrayAttribute( PKCS11Constants.CKA_MODULUS );
      publicExponent = new ByteArrayAttribute( PKCS11Constants.CKA_PUBLIC_EXPONENT );
      modulusBits = new LongAttribute( PKCS11Constants.CKA_MODULUS_BITS );

      // Each attribute is fetched with its own call after super has read the inherited ones, so
      // the attribute objects must already exist here because the reads fill them in place.
      getAttributeValue( pkcs, sess, objHandle, modulus );
      getAttributeValue( pkcs, sess, objHandle, publicExponent );
      getAttributeValue( pkcs, sess, objHandle, modulusBits );
   }

   /**
    * Takes the modulus and public exponent of a JCA RSA public key.
    */
   public RSAPublicKey( java.security.PublicKey key ) throws InvalidKeyException
   {
      // Chaining to the empty constructor supplies the key type and the attribute objects before
      // the JCA values are copied in; modulusBits is not set from the JCA key.
      this();
      if ( !(key instanceof java.security.interfaces.RSAPublicKey) )
         throw new InvalidKeyException("Not RSA PublicKey");
      java.security.interfaces.RSAPublicKey rsaKey = (java.security.interfaces.RSAPublicKey) key;
      modulus.setBigInteger( rsaKey.getModulus() );
      publicExponent.setBigInteger( rsaKey.getPublicExponent() );
   }

   public ByteArrayAttribute getModulus() { return modulus; }

   public void setPublicExponent( BigInteger e ) { publicExponent.setBigInteger( e ); }

   public void setModulusBits( long bits ) { modulusBits.setLongValue( bits ); }

   public Vector getCkAttributes()
   {
      Vector v = super.getCkAttributes();
      // Attributes that are not present are skipped, so a template built with only setModulusBits
      // and setPublicExponent sends just those two after the parent's entries.
      if ( modulus.isPresent() )        v.addElement( modulus.getCkAttribute() );
      if ( publicExponent.isPresent() ) v.addElement( publicExponent.getCkAttribute() );
      if ( modulusBits.isPresent() )    v.addElement( modulusBits.getCkAttribute() );
      return v;
   }

   public static PKCS11Object getInstance( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception
   {
      return new RSAPublicKey( pkcs, sess, objHandle );
   }

   /**
    * Builds a JCA RSA public key from the modulus and public exponent.
    */
   public java.security.PublicKey getAsPublicKey() throws InvalidKeyException,
      NoSuchAlgorithmException, InvalidKeySpecException
   {
      BigInteger n = modulus.getBigInteger();
      BigInteger e = publicExponent.getBigInteger();
      // If either value is missing, conversion stops with InvalidKeyException before any spec is
      // built.
      if ( n == null || e == null )
         throw new InvalidKeyException("Can't convert to java.security.PublicKey");
      return KeyFactory.getInstance("RSA").generatePublic( new RSAPublicKeySpec( n, e ) );
   }
}
