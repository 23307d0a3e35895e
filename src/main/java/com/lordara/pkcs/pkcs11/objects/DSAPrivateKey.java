package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.util.Vector;

/**
 * This class represents a DSA Private key object holder.
 *
 */
public class DSAPrivateKey extends PrivateKey {

	/*==========================================================
	 * protected members
	 *==========================================================*/
	protected ByteArrayAttribute p;
	protected ByteArrayAttribute q;
	protected ByteArrayAttribute g;
	protected ByteArrayAttribute x;

	/*==========================================================
	 * public methods
	 *==========================================================*/
	/**
	 * The constructor, which initializes the attributes.
	 */
	public DSAPrivateKey() {
		// PrivateKey's no-argument constructor runs first. The key type is then fixed to DSA.
		super();
		setKeyType( PKCS11Constants.CKK_DSA );

		p = new ByteArrayAttribute( PKCS11Constants.CKA_PRIME );
		q = new ByteArrayAttribute( PKCS11Constants.CKA_SUBPRIME );
		g = new ByteArrayAttribute( PKCS11Constants.CKA_BASE );
		x = new ByteArrayAttribute( PKCS11Constants.CKA_VALUE );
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
	protected DSAPrivateKey( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception {
		super( pkcs, sess, objHandle );
		// Sets DSA as the key type after the superclass constructors have read the object from the
		// token.
		setKeyType( PKCS11Constants.CKK_DSA );

		// The attribute fields are assigned only after super() returns. They must be non-null
		// before the reads below, because getAttributeValue rejects a null attribute.
		p = new ByteArrayAttribute( PKCS11Constants.CKA_PRIME );
		q = new ByteArrayAttribute( PKCS11Constants.CKA_SUBPRIME );
		g = new ByteArrayAttribute( PKCS11Constants.CKA_BASE );
		x = new ByteArrayAttribute( PKCS11Constants.CKA_VALUE );

		// Each value is read with its own call. An attribute the token calls invalid is left
		// absent. A sensitive one is marked present and sensitive, but no value is copied into it.
		// Any other error aborts construction.
		getAttributeValue( pkcs, sess, objHandle, p );
		getAttributeValue( pkcs, sess, objHandle, q );
		getAttributeValue( pkcs, sess, objHandle, g );
		getAttributeValue( pkcs, sess, objHandle, x );
	}

	/**
	 * The constructor, which initializes the attributes using a
	 * java.security.interfaces.DSAPrivateKey object.
	 * @param key A DSAPrivateKey to use for initializing the PKCS11 attributes.
	 */
	public DSAPrivateKey( java.security.interfaces.DSAPrivateKey key ) {
		// this() must create the attributes before they are filled. A null key, or a key whose
		// getParams() returns null, ends in NullPointerException.
		this();
		DSAParams params = key.getParams();
		p.setBigInteger( params.getP() );
		q.setBigInteger( params.getQ() );
		g.setBigInteger( params.getG() );
		x.setBigInteger( key.getX() );
	}

	/**
	 * Returns a reference to the P Attribute.
	 *
	 * @return A reference to the P Attribute.
	 */
	public ByteArrayAttribute getPrime() { return p; }

	/**
	 * Returns a reference to the Q Attribute.
	 *
	 * @return A reference to the Q Attribute.
	 */
	public ByteArrayAttribute getSubPrime() { return q; }

	/**
	 * Returns a reference to the G Attribute.
	 *
	 * @return A reference to the G Attribute.
	 */
	public ByteArrayAttribute getBase() { return g; }

	/**
	 * Returns a reference to the X Attribute.
	 *
	 * @return A reference to the X Attribute.
	 */
	public ByteArrayAttribute getValue() { return x; }



	/**
	 * The P setter.
	 *
	 * @param p The BigInteger to use.
	 */
	public void setPrime( BigInteger p ) { this.p.setBigInteger( p ); }

	/**
	 * The Q setter.
	 *
	 * @param q The BigInteger to use.
	 */
	public void setSubPrime( BigInteger q ) { this.q.setBigInteger( q ); }

	/**
	 * The G setter.
	 *
	 * @param g The BigInteger to use.
	 */
	public void setBase( BigInteger g ) { this.g.setBigInteger( g ); }

	/**
	 * The X setter.
	 *
	 * @param x The BigInteger to use.
	 */
	public void setValue( BigInteger x ) { this.x.setBigInteger( x ); }


	/**
	 * This returns a Vector of all the CK_ATTRIBUTES that this
	 * PKCS11Objects contains.
	 *
	 * @return The vector with all the attributes.
	 */
	public Vector getCkAttributes() {
		// Superclass attributes come first in the list. Only attributes marked present are
		// appended, so absent values are left out of the template.
		Vector v = super.getCkAttributes();
		if (p.isPresent()) v.addElement( p.getCkAttribute() );
		if (q.isPresent()) v.addElement( q.getCkAttribute() );
		if (g.isPresent()) v.addElement( g.getCkAttribute() );
		if (x.isPresent()) v.addElement( x.getCkAttribute() );

		return v;
	}

	/**
	 * A create instance method, which is to be used when you do not know
	 * the PKCS11 Object type.
	 *
	 * @param pkcs An opened PKCS11 module instance to use.
	 * @param sess An opened PKCS11 session to use.
	 * @param objHandle The PKCS11 handle to the object.
	 * @exception PKCS11Exception This exception can occur in two scenarios:
	 * a) the PKCS11 module can't be null, b) any error getting the attributes.
	 */
	public static PKCS11Object getInstance( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception {
		// Builds a DSA private key from the handle without checking the object's class or key
		// type.
		return new DSAPrivateKey( pkcs, sess, objHandle );
	}
}
