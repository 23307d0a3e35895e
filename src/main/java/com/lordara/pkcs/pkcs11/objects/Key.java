package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.util.Date;
import java.util.Vector;

/**
 * This class represents a key PKCS11Object instance.
 * It provides a lot of common functionality that extended classes
 * can use.
 *
 */
public class Key extends Storage {


	/*==========================================================
	 * protected members
	 *==========================================================*/
	protected LongAttribute keyType;
	protected ByteArrayAttribute kid;
	protected DateAttribute startDate;
	protected DateAttribute endDate;
	protected BooleanAttribute derive;
	protected BooleanAttribute local;

	/*==========================================================
	 * constructors
	 *==========================================================*/
	public Key() {
		super();
		keyType = new LongAttribute( PKCS11Constants.CKA_KEY_TYPE );
		kid = new ByteArrayAttribute( PKCS11Constants.CKA_ID );
		startDate = new DateAttribute( PKCS11Constants.CKA_START_DATE );
		endDate = new DateAttribute( PKCS11Constants.CKA_END_DATE );
		derive = new BooleanAttribute( PKCS11Constants.CKA_DERIVE );
		local = new BooleanAttribute( PKCS11Constants.CKA_LOCAL );
	}

	protected Key( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception {
		// The key fields are assigned only after super() returns and must be non-null before the
		// reads below.
		super( pkcs, sess, objHandle );
		keyType = new LongAttribute( PKCS11Constants.CKA_KEY_TYPE );
		kid = new ByteArrayAttribute( PKCS11Constants.CKA_ID );
		startDate = new DateAttribute( PKCS11Constants.CKA_START_DATE );
		endDate = new DateAttribute( PKCS11Constants.CKA_END_DATE );
		derive = new BooleanAttribute( PKCS11Constants.CKA_DERIVE );
		local = new BooleanAttribute( PKCS11Constants.CKA_LOCAL );

		// One C_GetAttributeValue call per attribute, so a sensitive or invalid attribute does not
		// stop the others being read. Any other error aborts the whole construction.
		getAttributeValue( pkcs, sess, objHandle, keyType );
		getAttributeValue( pkcs, sess, objHandle, kid );
		getAttributeValue( pkcs, sess, objHandle, startDate );
		getAttributeValue( pkcs, sess, objHandle, endDate );
		getAttributeValue( pkcs, sess, objHandle, derive );
		getAttributeValue( pkcs, sess, objHandle, local );
	}

	/*==========================================================
	 * public methods
	 *==========================================================*/

	/**
	 * Returns a reference to the keyType attribute.
	 */
	public LongAttribute getKeyType() { return keyType; }


	/**
	 * Returns a reference to the keyID attribute.
	 */
	public ByteArrayAttribute getKeyID() { return kid; }



	/**
	 * Returns a reference to the startDate attribute.
	 */
	public DateAttribute getStartDate() { return startDate; }


	/**
	 * Returns a reference to the endDate attribute.
	 */
	public DateAttribute getEndDate() { return endDate; }


	/**
	 * Returns a reference to the derive attribute.
	 */
	public BooleanAttribute canDerive() { return derive; }


	/**
	 * Returns a reference to the local attribute.
	 */
	public BooleanAttribute isLocal() { return local; }


	/**
	 * Sets the keyType attribute.
	 *
	 * @param l The long to use.
	 */
	public void setKeyType( long l ) { keyType.setLongValue( l ); }


	/**
	 * Sets the keyID attribute.
	 *
	 * @param b The byte[] to use.
	 */
	public void setKeyID( byte[] b ) { kid.setBytes( b ); }


	/**
	 * Sets the startDate attribute.
	 *
	 * @param d The Date to use.
	 */
	public void setStartDate( Date d ) { startDate.setDate( d ); }


	/**
	 * Sets the endDate attribute.
	 *
	 * @param d The Date to use.
	 */
	public void setEndDate( Date d ) { endDate.setDate( d ); }


	/**
	 * Sets the derive attribute.
	 *
	 * @param b The boolean setting to use.
	 */
	public void setCanDerive( boolean b ) { derive.setBooleanValue( b ); }


	/**
	 * Sets the local attribute.
	 *
	 * @param b The boolean setting to use.
	 */
	public void setLocal( boolean b ) { local.setBooleanValue( b ); }


	/**
	 * This returns a Vector of all the CK_ATTRIBUTES that this
	 * PKCS11Objects contains.
	 *
	 * @return The vector with all the attributes.
	 */
	public Vector getCkAttributes() {
		// Subclasses append their own attributes after these. The template order is therefore
		// superclass attributes, then these common key attributes, then the type-specific ones.
		Vector v = super.getCkAttributes();

		if ( keyType.isPresent() )    v.addElement( keyType.getCkAttribute() );
		if ( kid.isPresent() )        v.addElement( kid.getCkAttribute() );
		if ( startDate.isPresent() )  v.addElement( startDate.getCkAttribute() );
		if ( endDate.isPresent() )    v.addElement( endDate.getCkAttribute() );
		if ( derive.isPresent() )     v.addElement( derive.getCkAttribute() );
		if ( local.isPresent() )      v.addElement( local.getCkAttribute() );

		return v;
	}
}
