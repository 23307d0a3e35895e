/*
 * Represents a Diffie-Hellman public key as the prime, base and public value attributes. It can
 * start empty, load those three values from a token object by handle, or copy them from a platform
 * DH public key. getAsPublicKey rebuilds a platform key from them through a DH KeyFactory of a
 * named provider.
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
import javax.crypto.spec.DHPublicKeySpec;

/**
 * A DHPublicKey represents a Diffie-Hellman public key as defined
 * by the PKCS #11 Cryptographic Token Interface Standard.
 */

public class DHPublicKey extends PublicKey
{

   protected ByteArrayAttribute P;
   protected ByteArrayAttribute G;
   protected ByteArrayAttribute Y;

	/**
    * Creates a DH public key with the type field set to CKK_DH.
    */
   public DHPublicKey()
   {
      super();

      setKeyType(PKCS11Constants.CKK_DH);

      P = new ByteArrayAttribute(PKCS11Constants.CKA_PRIME);
      G = new ByteArrayAttribute(PKCS11Constants.CKA_BASE);
      Y = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);
   }


	/**
    * Creates a DH public key that represents an existing object
    * in the given session.
    * @param pkcs the PKCS#11 reference.
    * @param sessionID the PKCS#11 session ID.
    * @param objectID the PKCS#11 object ID.
    * @exception com.lordara.pkcs.pkcs11.PKCS11Exception if the given attribute could
    * not be obtained.
    */
   protected DHPublicKey( PKCS11 pkcs, long sessionID, long objectID ) throws PKCS11Exception
   {
      super(pkcs, sessionID, objectID);

      setKeyType(PKCS11Constants.CKK_DH);

      P = new ByteArrayAttribute(PKCS11Constants.CKA_PRIME);
      G = new ByteArrayAttribute(PKCS11Constants.CKA_BASE);
      Y = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);

      // Values are read after the attribute objects exist, and each read fills one CKA_* attribute
      // from the token object.
      getAttributeValue( pkcs, sessionID, objectID, P );
      getAttributeValue( pkcs, sessionID, objectID, G );
      getAttributeValue( pkcs, sessionID, objectID, Y );
   }

   /**
    * this() first sets key type CKK_DH and creates the empty attributes that the values below then
    * fill.
    */
   public DHPublicKey( java.security.PublicKey jsKey) throws InvalidKeyException
   {
      this();

      // P and G are only reachable through the javax.crypto DH interface, so other key types are
      // rejected.
      if ( ! (jsKey instanceof javax.crypto.interfaces.DHPublicKey))
         throw new InvalidKeyException("Not DH PublicKey");

      javax.crypto.interfaces.DHPublicKey dhKey =
         (javax.crypto.interfaces.DHPublicKey)jsKey;

      DHParameterSpec dhSpec = dhKey.getParams();

      // Each BigInteger is stored as unsigned big-endian bytes with any leading zero sign byte
      // removed, so getBigInteger later reads it back as positive.
      P.setBigInteger(dhSpec.getP());
      G.setBigInteger(dhSpec.getG());
      Y.setBigInteger(dhKey.getY());

   }

   public ByteArrayAttribute getP()
   {
      return P;
   }

   public ByteArrayAttribute getG()
   {
      return G;
   }

   public ByteArrayAttribute getY()
   {
      return Y;
   }


   public void setP( BigInteger value )
   {
      P.setBigInteger(value);
   }

   public void setG( BigInteger value )
   {
      G.setBigInteger(value);
   }

   public void setY( BigInteger value )
   {
      Y.setBigInteger(value);
   }

   /**
    * Only attributes that have been set join the template, after the superclass entries.
    */
   public Vector getCkAttributes()
   {
      Vector attrs = super.getCkAttributes();

      if ( P.isPresent() )
         attrs.addElement( P.getCkAttribute());
      if ( G.isPresent() )
         attrs.addElement( G.getCkAttribute());
      if ( Y.isPresent() )
         attrs.addElement( Y.getCkAttribute());

      return attrs;
   }


   public static PKCS11Object getInstance( PKCS11 pkcs, long sessionID,
      long objectID  ) throws PKCS11Exception
   {
      return new DHPublicKey(pkcs, sessionID, objectID );
   }

    public java.security.PublicKey getAsPublicKey() throws
      java.security.InvalidKeyException, java.security.NoSuchAlgorithmException,
      java.security.spec.InvalidKeySpecException
   {

      // All three numbers are needed for DHPublicKeySpec, so a missing one means the key cannot be
      // rebuilt.
      if ( P.isPresent() && G.isPresent() && Y.isPresent() )
      {
         BigInteger p_val = P.getBigInteger();
         BigInteger g_val = G.getBigInteger();
         BigInteger y_val = Y.getBigInteger();

         DHPublicKeySpec specs = new DHPublicKeySpec(y_val,
            p_val, g_val);

         try
         {
            // The factory is tied to one named provider. If that provider is not installed, the
            // NoSuchProviderException is rethrown as a NoSuchAlgorithmException with the same
            // message, so callers only handle the exceptions this method declares.
            KeyFactory factory = KeyFactory.getInstance("DH", "Lordara");
            return factory.generatePublic(specs);
         }
         catch ( java.security.NoSuchProviderException nspe )
         {
            throw new java.security.NoSuchAlgorithmException(nspe.getMessage());
         }
      }
      else
         throw new java.security.InvalidKeyException("Can't convert to java.security.PublicKey");

   }

}
