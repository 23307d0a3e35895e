package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

/**
 * This class represents a DSA Public key object holder.
 *
 */
public class DSAPublicKey extends PublicKey {

	/*==========================================================
	 * protected members
	 *==========================================================*/
	protected ByteArrayAttribute p;
	protected ByteArrayAttribute q;
	protected ByteArrayAttribute g;
	protected ByteArrayAttribute y;

	/*==========================================================
	 * public methods
	 *==========================================================*/
	/**
	 * The constructor, which initializes the attributes.
	 */
	public DSAPublicKey() {
		super();
		setKeyType( PKCS11Constants.CKK_DSA );

		p = new ByteArrayAttribute( PKCS11Constants.CKA_PRIME );
		q = new ByteArrayAttribute( PKCS11Constants.CKA_SUBPRIME );
		g = new ByteArrayAttribute( PKCS11Constants.CKA_BASE );
		y = new ByteArrayAttribute( PKCS11Constants.CKA_VALUE );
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
	protected DSAPublicKey( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception {
		super( pkcs, sess, objHandle );
		// Sets DSA as the key type after the superclass constructors have read the object from the
		// token.
		setKeyType( PKCS11Constants.CKK_DSA );

		// The fields are assigned only after super() returns, and they must exist before the reads
		// below.
		p = new ByteArrayAttribute( PKCS11Constants.CKA_PRIME );
		q = new ByteArrayAttribute( PKCS11Constants.CKA_SUBPRIME );
		g = new ByteArrayAttribute( PKCS11Constants.CKA_BASE );
		y = new ByteArrayAttribute( PKCS11Constants.CKA_VALUE );

		// An invalid attribute stays absent, and a sensitive one is marked present without a
		// value. Any other error aborts construction.
		getAttributeValue( pkcs, sess, objHandle, p );
		getAttributeValue( pkcs, sess, objHandle, q );
		getAttributeValue( pkcs, sess, objHandle, g );
		getAttributeValue( pkcs, sess, objHandle, y );
	}

	/**
	 * The constructor, which initializes the attributes using a
	 * java.security.interfaces.DSAPublicKey object.
	 * @param key A DSAPublicKey to use for initializing the PKCS11 attributes.
	 * @exception InvalidKeyException If key is not
	 * java.security.interfaces.DSAPublicKey.
	 */
	public DSAPublicKey( java.security.PublicKey key ) throws InvalidKeyException {
		// this() must be the first statement, so the attributes are created even when the type
		// check below rejects the key.
		this();
		// A null key also fails this instanceof test and gets InvalidKeyException.
		if ( !(key instanceof java.security.interfaces.DSAPublicKey) ) {
			throw new InvalidKeyException("Not DSA PublicKey");
		}
		java.security.interfaces.DSAPublicKey pubKey = (java.security.interfaces.DSAPublicKey) key;
		// A key whose getParams() returns null ends in NullPointerException on the next line.
		DSAParams params = pubKey.getParams();
		p.setBigInteger( params.getP() );
		q.setBigInteger( params.getQ() );
		g.setBigInteger( params.getG() );
		y.setBigInteger( pubKey.getY() );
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
	 * Returns a reference to the Y Attribute.
	 *
	 * @return A reference to the Y Attribute.
	 */
	public ByteArrayAttribute getValue() { return y; }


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
	 * The Y setter.
	 *
	 * @param y The BigInteger to use.
	 */
	public void setValue( BigInteger y ) { this.y.setBigInteger( y ); }


	/**
	 * This returns a Vector of all the CK_ATTRIBUTES that this
	 * PKCS11Objects contains.
	 *
	 * @return The vector with all the attributes.
	 */
	public Vector getCkAttributes() {
		// Superclass attributes come first, then p, q, g and y, each only if present.
		Vector v = super.getCkAttributes();
		if (p.isPresent()) v.addElement( p.getCkAttribute() );
		if (q.isPresent()) v.addElement( q.getCkAttribute() );
		if (g.isPresent()) v.addElement( g.getCkAttribute() );
		if (y.isPresent()) v.addElement( y.getCkAttribute() );

		return v;
	}

	/**
	 * The create instance method, which will be called to create an
	 * instance when an object handle is used.
	 *
	 * @param pkcs The PKCS11 module to use.
	 * @param sess An open PKCS11 session to use.
	 * @param objHandle The PKCS11 handle for this object.
	 * @return A PKCS11Object that represents this DSA public key.
	 * @exception PKCS11Exception If there is trouble with the PKCS11
	 * module.
	 */
	public static PKCS11Object getInstance( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception {
		return new DSAPublicKey( pkcs, sess, objHandle );
	}


	/**
	 * This method should take the stored values in this object and then
	 * return a java.security.PublicKey object, which represents this key.
	 *
	 * @return An java.security.PublicKey instance.
	 * @exception InvalidKeyException If the conversion fails.
	 */
	public java.security.PublicKey getAsPublicKey() throws InvalidKeyException,
		NoSuchAlgorithmException,
		InvalidKeySpecException {

		// All four values are needed to build the spec, so a missing one is reported before any
		// provider lookup. A sensitive attribute counts as present for this check.
		if ( !(p.isPresent()) || !(q.isPresent()) || !(g.isPresent()) || !(y.isPresent()) ) {
			throw new InvalidKeyException("Can't convert to java.security.PublicKey");
		}

		BigInteger pVal = p.getBigInteger();
		BigInteger qVal = q.getBigInteger();
		BigInteger gVal = g.getBigInteger();
		BigInteger yVal = y.getBigInteger();

		try {

			// DSAPublicKeySpec takes y first, then p, q and g.
			DSAPublicKeySpec ks = new DSAPublicKeySpec( yVal, pVal, qVal, gVal );
			// Only the named provider is asked. If it is not registered, the
			// NoSuchProviderException is rethrown below as NoSuchAlgorithmException with the same
			// message.
			KeyFactory kf = KeyFactory.getInstance("DSA", "Lordara");
			return kf.generatePublic( ks );
		}
		catch(NoSuchProviderException nspe) {
			throw new NoSuchAlgorithmException( nspe.getMessage() );
		}
	}
}
