/*
 * Adds the token, private, label and modifiable attributes shared by certificates, keys and data.
 * An empty instance serves as a template whose setters mark attributes present. The
 * session-and-handle constructor lets the base read its part first and then reads these four.
 * getCkAttributes builds on the parent's list, so each subclass level appends its own present
 * attributes after the levels above it.
 */
package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.util.Vector;

/**
 * A storage object: the common parent of certificates, keys and data. It adds the CKA_TOKEN,
 * CKA_PRIVATE, CKA_LABEL and CKA_MODIFIABLE attributes.
 */
public class Storage extends PKCS11Object
{
   protected BooleanAttribute token;
   protected BooleanAttribute privateObject;
   protected StringAttribute label;
   protected BooleanAttribute modifiable;

   public Storage()
   {
      super();
      token = new BooleanAttribute( PKCS11Constants.CKA_TOKEN );
      privateObject = new BooleanAttribute( PKCS11Constants.CKA_PRIVATE );
      label = new StringAttribute( PKCS11Constants.CKA_LABEL );
      modifiable = new BooleanAttribute( PKCS11Constants.CKA_MODIFIABLE );
   }

   /**
    * Reads the four storage attributes of an existing object, one call each.
    */
   protected Storage( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception
   {
      // The base constructor runs first, so the attribute objects are created here before the four
      // reads below fill them; a failing read throws PKCS11Exception and no object is returned.
      super( pkcs, sess, objHandle );
      token = new BooleanAttribute( PKCS11Constants.CKA_TOKEN );
      privateObject = new BooleanAttribute( PKCS11Constants.CKA_PRIVATE );
      label = new StringAttribute( PKCS11Constants.CKA_LABEL );
      modifiable = new BooleanAttribute( PKCS11Constants.CKA_MODIFIABLE );

      getAttributeValue( pkcs, sess, objHandle, token );
      getAttributeValue( pkcs, sess, objHandle, privateObject );
      getAttributeValue( pkcs, sess, objHandle, label );
      getAttributeValue( pkcs, sess, objHandle, modifiable );
   }

   public StringAttribute getLabel() { return label; }

   public void setTokenObject( boolean b ) { token.setBooleanValue( b ); }

   public void setPrivateObject( boolean b ) { privateObject.setBooleanValue( b ); }

   public void setLabel( String s ) { label.setStringValue( s ); }

   public void setModifiable( boolean b ) { modifiable.setBooleanValue( b ); }

   /**
    * Appends the present storage attributes after the object class.
    */
   public Vector getCkAttributes()
   {
      // The parent's entries, including the object class, come first; attributes that are not
      // present are left out, so setLabel plus setTokenObject(true) adds exactly two entries here.
      Vector v = super.getCkAttributes();

      if ( token.isPresent() )         v.addElement( token.getCkAttribute() );
      if ( privateObject.isPresent() ) v.addElement( privateObject.getCkAttribute() );
      if ( label.isPresent() )         v.addElement( label.getCkAttribute() );
      if ( modifiable.isPresent() )    v.addElement( modifiable.getCkAttribute() );

      return v;
   }
}
