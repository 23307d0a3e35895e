package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents a generic Secret key object holder.
 *
 */
public class GenericSecretKey extends SecretKey {

	protected ByteArrayAttribute value;
	protected LongAttribute len;

	/**
	 * The constructor, which initializes the attributes.
	 */
	public GenericSecretKey() {
		super();
		setKeyType( PKCS11Constants.CKK_GENERIC_SECRET );

		value = new ByteArrayAttribute( PKCS11Constants.CKA_VALUE );
		len   = new LongAttribute( PKCS11Constants.CKA_VALUE_LEN );
	}

	/**
	 * The constructor, which initializes the attributes and also initializes
	 * data from the object retrieved from the PKCS11 module.
	 *
	 * @param pkcs An opened PKCS11 module instance.
	 * @param sess A open PKCS11 session to use for retrieval.
	 * @param objHandle The handle of this key object in the PKCS11 module.
	 * @exception PKCS11Exception This exception can occur in two scenarios:
	 * a) the PKCS11 module can't be null, b) any error getting the attributes.
	 */
	protected GenericSecretKey( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception {
		super( pkcs, sess, objHandle );
		// Sets the generic secret key type after the superclass constructors have read the object.
		setKeyType( PKCS11Constants.CKK_GENERIC_SECRET );

		// The fields must exist before the reads below, which reject a null attribute.
		value = new ByteArrayAttribute( PKCS11Constants.CKA_VALUE );
		len   = new LongAttribute( PKCS11Constants.CKA_VALUE_LEN );

		// If the token marks CKA_VALUE sensitive, it is counted present and sensitive but no bytes
		// are copied in.
		getAttributeValue( pkcs, sess, objHandle, value );
		getAttributeValue( pkcs, sess, objHandle, len );
	}

	/**
	 * The constructor, which initializes the attributes using a
	 * javax.crypto.SecretKey object.
	 * @param key A SecretKey to use for initializing the PKCS11 attributes.
	 */
	public GenericSecretKey( javax.crypto.SecretKey key ) throws InvalidKeyException {

		// getEncoded() returns null for keys that do not support encoding. That null is passed
		// straight to setBytes.
		this();
		value.setBytes( key.getEncoded() );
		// CKA_VALUE_LEN is marked absent, so getCkAttributes sends only the key bytes.
		len.setPresent( false );
	}


	/**
	 * Returns a reference to the value Attribute.
	 *
	 * @return A reference to the value Attribute.
	 */
	public ByteArrayAttribute getValue() { return value; }

	/**
	 * Returns a reference to the value len Attribute.
	 *
	 * @return A reference to the value len Attribute.
	 */
	public LongAttribute getLen() { return len; }

	/**
	 * The value setter.
	 *
	 * @param v The byte[] to use.
	 */
	public void setValue( byte[] v  ) { this.value.setBytes( v ); }

	/**
	 * The len setter.
	 *
	 * @param l The long value to use.
	 */
	public void setLen( long l ) { this.len.setLongValue( l ); }


	/**
	 * This returns a Vector of all the CK_ATTRIBUTES that this
	 * PKCS11Objects contains.
	 *
	 * @return The vector with all the attributes.
	 */
	public Vector getCkAttributes() {
		// Superclass attributes come first, then value and len, each only if present.
		Vector v = super.getCkAttributes();
		if (value.isPresent()) v.addElement( value.getCkAttribute() );
		if (len.isPresent()) v.addElement( len.getCkAttribute() );

		return v;
	}

	/**
	 * The create instance method, which will be called to create an
	 * instance when an object handle is used.
	 *
	 * @param pkcs The PKCS11 module to use.
	 * @param sess An open PKCS11 session to use.
	 * @param objHandle The PKCS11 handle for this object.
	 * @return A PKCS11Object that represents this generic secret key.
	 * @exception PKCS11Exception If there is trouble with the PKCS11
	 * module.
	 */
	public static PKCS11Object getInstance( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception {
		return new GenericSecretKey( pkcs, sess, objHandle );
	}


	/**
	 * Converts this PKCS11 implementation's stored secret key to a
	 * javax.crypto.SecretKey object.
	 *
	 * @return A SecretKeySpec object, which represents this secret key.
	 * @exception InvalidKeySpecException If the key material is not valid
	 * for the type of object being converted to.
	 * @exception NoSuchAlgorithmException If the algorithm is not found.
	 * @exception InvalidKeyException If there is trouble converting this object
	 * to the javax.crypto.SecretKey object.
	 */
	public javax.crypto.SecretKey getAsSecretKey() throws InvalidKeyException,
		NoSuchAlgorithmException,
		InvalidKeySpecException {

		// An attribute the token reported as invalid is refused here, and so is a sensitive value,
		// of which nothing was copied in.
		if ( !value.isPresent() || value.isSensitive() ) throw new InvalidKeyException("Can't convert to javax.crypto.SecretKey");

		byte[] k = value.getBytes();
		// "GENERIC" is only the algorithm label. SecretKeySpec throws IllegalArgumentException for
		// a null or empty array.
		return new SecretKeySpec( k, "GENERIC" );
	}
}
