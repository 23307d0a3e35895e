package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.util.Vector;

/**
 * This PKCS11Object extension class represents a PKCS11 data object.
 *
 */
public class Data extends Storage {

	protected StringAttribute application;
	protected ByteArrayAttribute oid;
	protected ByteArrayAttribute value;

	/**
	 * Constructor, which initializes all the attributes.
	 */
	public Data() {
		super();
		setObjectClass( PKCS11Constants.CKO_DATA );

		application = new StringAttribute( PKCS11Constants.CKA_APPLICATION );
		oid = new ByteArrayAttribute( PKCS11Constants.CKA_OBJECT_ID );
		value = new ByteArrayAttribute( PKCS11Constants.CKA_VALUE );

	}

	/**
	 * This will create a new Data object that contains the contents
	 * of the pkcs11 object represented by the object handle.
	 */
	protected Data( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception {
		super( pkcs, sess, objHandle );
		// Sets CKO_DATA after the superclass has read the class from the token.
		setObjectClass( PKCS11Constants.CKO_DATA );

		// These fields are assigned after super() returns and must exist before the reads below.
		application = new StringAttribute( PKCS11Constants.CKA_APPLICATION );
		oid = new ByteArrayAttribute( PKCS11Constants.CKA_OBJECT_ID );
		value = new ByteArrayAttribute( PKCS11Constants.CKA_VALUE );

		// The three attributes are read in order. An invalid one is left absent; any error other
		// than invalid or sensitive attribute stops construction.
		getAttributeValue( pkcs, sess, objHandle, application );
		getAttributeValue( pkcs, sess, objHandle, oid );
		getAttributeValue( pkcs, sess, objHandle, value );
	}


	/**
	 * Returns a reference to the Application attribute.
	 */
	public StringAttribute getApplication() { return application; }


	/**
	 * Returns a reference to the ObjectID attribute.
	 */
	public ByteArrayAttribute getObjectID() { return oid; }


	/**
	 * Returns a reference to the Value attribute.
	 */
	public ByteArrayAttribute getValue() { return value; }


	/**
	 * Sets the Application attribute value.
	 *
	 * @param s The String to use.
	 */
	public void setApplication( String s ) { application.setStringValue( s ); }


	/**
	 * Sets the ObjectID attribute value.
	 *
	 * @param b The byte[] to use.
	 */
	public void setObjectID( byte[] b ) { oid.setBytes( b ); }


	/**
	 * Sets the Value attribute.
	 *
	 * @param b The byte[] to use.
	 */
	public void setValue( byte[] b ) { value.setBytes( b ); }


	/**
	 * This returns a Vector of all the CK_ATTRIBUTES that this
	 * PKCS11Objects contains.
	 *
	 * @return The vector with all the attributes.
	 */
	public Vector getCkAttributes() {
		// Superclass attributes come first, then application, oid and value, each only if present.
		Vector v = super.getCkAttributes();
		if (application.isPresent()) v.addElement( application.getCkAttribute() );
		if (oid.isPresent()) v.addElement( oid.getCkAttribute() );
		if (value.isPresent()) v.addElement( value.getCkAttribute() );

		return v;
	}

	/**
	 * The create instance method, which will be called to create an
	 * instance when an object handle is used.
	 *
	 * @param pkcs The PKCS11 module to use.
	 * @param sess An open PKCS11 session to use.
	 * @param objHandle The PKCS11 handle for this object.
	 * @return A PKCS11Object that represents this data object.
	 * @exception PKCS11Exception If there is trouble with the PKCS11
	 * module.
	 */
	public static PKCS11Object getInstance( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception {
		// PKCS11Object.getInstance calls this only for CKO_DATA, but this method does not check
		// the class itself.
		return new Data( pkcs, sess, objHandle );
	}
}
