/*
 * Represents a Diffie-Hellman private key as four attributes: the prime, the base, the private
 * value and a long attribute for the value's bit count. A key is built empty, loaded from a token
 * object by handle, or filled from a platform DH private key. getCkAttributes turns the set
 * attributes into a template, and getAsPrivateKey rebuilds a platform key through a DH KeyFactory.
 */
package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.util.Vector;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;

/**
 * A DHPrivateKey represents a Diffie-Hellman private key as defined
 * by the PKCS #11 Cryptographic Token Interface Standard.
 */

public class DHPrivateKey extends PrivateKey
{

   protected ByteArrayAttribute P;
   protected ByteArrayAttribute G;
   protected ByteArrayAttribute X;

   protected LongAttribute bits;

	/**
    * Creates a DH private key with the type field set to CKK_DH.
    */
   public DHPrivateKey()
   {
      super();

      setKeyType(PKCS11Constants.CKK_DH);

      P = new ByteArrayAttribute(PKCS11Constants.CKA_PRIME);
      G = new ByteArrayAttribute(PKCS11Constants.CKA_BASE);
      X = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);

      // The bit count attribute type is given as a literal; its value is filled only from a token
      // object or through setPrivateValueBits.
      bits = new LongAttribute(0x00000160L);
   }


	/**
    * Creates a DH private key that represents an existing object
    * in the given session.
    * @param pkcs the PKCS#11 reference.
    * @param sessionID the PKCS#11 session ID.
    * @param objectID the PKCS#11 object ID.
    * @exception com.lordara.pkcs.pkcs11.PKCS11Exception if the given attribute could
    * not be obtained.
    */
   protected DHPrivateKey( PKCS11 pkcs, long sessionID, long objectID ) throws PKCS11Exception
   {
      super(pkcs, sessionID, objectID);

      setKeyType(PKCS11Constants.CKK_DH);

      P = new ByteArrayAttribute(PKCS11Constants.CKA_PRIME);
      G = new ByteArrayAttribute(PKCS11Constants.CKA_BASE);
      X = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);

      bits = new LongAttribute(0x00000160L);

      // All four attributes are read one by one after they are created, since the super
      // constructor runs before these fields exist.
      getAttributeValue( pkcs, sessionID, objectID, P );
      getAttributeValue( pkcs, sessionID, objectID, G );
      getAttributeValue( pkcs, sessionID, objectID, X );
      getAttributeValue( pkcs, sessionID, objectID, bits );
   }


   public DHPrivateKey( java.security.PrivateKey jsKey) throws InvalidKeyException
   {
      this();

      // Only a javax.crypto DH private key carries the parameters read below, so any other key is
      // rejected.
      if ( ! (jsKey instanceof javax.crypto.interfaces.DHPrivateKey))
         throw new InvalidKeyException("Not DH PrivateKey");

      javax.crypto.interfaces.DHPrivateKey dhKey =
         (javax.crypto.interfaces.DHPrivateKey)jsKey;

      DHParameterSpec dhSpec = dhKey.getParams();

      // setBigInteger drops a leading sign byte. For example, a value whose top bit is set, such
      // as 255, is encoded by Java as 00 FF and stored as the single byte FF.
      P.setBigInteger(dhSpec.getP());
      G.setBigInteger(dhSpec.getG());
      X.setBigInteger(dhKey.getX());

      // The platform key gives no bit count, so that attribute is marked absent and left out of
      // the template.
      bits.setPresent(false);

   }

   public ByteArrayAttribute getP()
   {
      return P;
   }

   public ByteArrayAttribute getG()
   {
      return G;
   }

   public ByteArrayAttribute getX()
   {
      return X;
   }

   public LongAttribute getPrivateValueBits()
   {
      return bits;
   }


   public void setP( BigInteger value )
   {
      P.setBigInteger(value);
   }

   public void setG( BigInteger value )
   {
      G.setBigInteger(value);
   }

   public void setX( BigInteger value )
   {
      X.setBigInteger(value);
   }

   public void setPrivateValueBits(long value)
   {
      bits.setLongValue(value);
   }

   /**
    * Attributes are appended after those of the superclass, in the order P, G, X, bits, and only
    * when present.
    */
   public Vector getCkAttributes()
   {
      Vector attrs = super.getCkAttributes();

      if ( P.isPresent() )
         attrs.addElement( P.getCkAttribute());
      if ( G.isPresent() )
         attrs.addElement( G.getCkAttribute());
      if ( X.isPresent() )
         attrs.addElement( X.getCkAttribute());
      if ( bits.isPresent() )
         attrs.addElement( bits.getCkAttribute());

      return attrs;
   }


   public static PKCS11Object getInstance( PKCS11 pkcs, long sessionID,
      long objectID  ) throws PKCS11Exception
   {
      return new DHPrivateKey(pkcs, sessionID, objectID );
   }

    public java.security.PrivateKey getAsPrivateKey() throws
      java.security.InvalidKeyException, java.security.NoSuchAlgorithmException,
      java.security.spec.InvalidKeySpecException
   {

      // The bit count is not required here, because the three numbers are enough for the key spec.
      if ( P.isPresent() && G.isPresent() && X.isPresent() )
      {
         BigInteger p_val = P.getBigInteger();
         BigInteger g_val = G.getBigInteger();
         BigInteger x_val = X.getBigInteger();

         DHPrivateKeySpec specs = new DHPrivateKeySpec(x_val,
            p_val, g_val);

         // The factory comes from whichever installed provider first supplies DH, unlike the
         // public key class, which names its provider.
         KeyFactory factory = KeyFactory.getInstance("DH");

         return factory.generatePrivate(specs);

      }
      else
         throw new java.security.InvalidKeyException("Can't convert to java.security.PrivateKey");


   }

}
