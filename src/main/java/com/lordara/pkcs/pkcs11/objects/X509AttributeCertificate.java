package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.util.Vector;

/**
 * Represents a PKCS#11 CKO_X_509_ATTR_CERT
 *
 * PKCS#11, X.509 Attribute Certificate Objects
 *
 * An X.509 attribute certificate object holds an attribute certificate.
 *  It has the following attributes, in addition to the common
 *  attributes defined for this object class:
 *   Attribute               Data Type    Meaning
 *   CKA_CERTIFICATE_TYPE   CK_CERTIFICATE_TYPE The certificate's type
 *   CKA_OWNER              Byte array   DER-encoding of the certificate
 * owner
 *   CKA_ATTR_TYPES         Byte array   Encoding of a sequence of
 * object identifier values corresponding to the attribute types
 * contained in the certificate
 *   CKA_VALUE              Byte array   Encoding of the certificate
 *   CKA_AC_ISSUER          Byte array   DER-encoding of the certificate
 * issuer name
 *   CKA_SERIAL_NUMBER      Byte array   DER-encoding of the certificate
 * serial number
 */
public class X509AttributeCertificate extends Certificate
{

    protected ByteArrayAttribute owner;
    protected ByteArrayAttribute attrTypes;
    protected ByteArrayAttribute issuer;
    protected ByteArrayAttribute serial;
    protected ByteArrayAttribute value;

    /**
     * Constructor
     */
    public X509AttributeCertificate()
	{
        super();
        // Certificate type 1 is written after super() so it replaces whatever type the base
        // constructor set.
        setCertificateType( 1L );	// CKC_X_509_ATTR_CERT
		// Both constructors must create the same five attributes with the same type codes, because
		// getCkAttributes and the getters read these fields.
		owner = new ByteArrayAttribute( PKCS11Constants.CKA_OWNER );
		attrTypes = new ByteArrayAttribute( PKCS11Constants.CKA_ATTR_TYPES );
		issuer = new ByteArrayAttribute( PKCS11Constants.CKA_AC_ISSUER );
		serial = new ByteArrayAttribute( PKCS11Constants.CKA_SERIAL_NUMBER );
		value = new ByteArrayAttribute( PKCS11Constants.CKA_VALUE );
	}

	/**
	 * Reads the attributes of an existing object from the token.
	 */
	protected X509AttributeCertificate( PKCS11 token, long hSession,
										long hObject )
		throws PKCS11Exception

	{
		// The attribute objects are created before any getAttributeValue call, which fills them in
		// place; reversing the order would read into null fields.
		super( token, hSession, hObject );
		setCertificateType( 1L );	// CKC_X_509_ATTR_CERT
		owner = new ByteArrayAttribute( PKCS11Constants.CKA_OWNER );
		attrTypes = new ByteArrayAttribute( PKCS11Constants.CKA_ATTR_TYPES );
		issuer = new ByteArrayAttribute( PKCS11Constants.CKA_AC_ISSUER );
		serial = new ByteArrayAttribute( PKCS11Constants.CKA_SERIAL_NUMBER );
		value = new ByteArrayAttribute( PKCS11Constants.CKA_VALUE );

		// Each attribute is read with its own call, so a PKCS11Exception from any one of them
		// stops the constructor and no object is returned.
		getAttributeValue( token, hSession, hObject, owner );
		getAttributeValue( token, hSession, hObject, attrTypes );
		getAttributeValue( token, hSession, hObject, issuer );
		getAttributeValue( token, hSession, hObject, serial );
		getAttributeValue( token, hSession, hObject, value );
	}

	/// Getters

	public ByteArrayAttribute getOwner()
		{ return owner;}
	public ByteArrayAttribute getIssuer()
		{ return issuer;}
	public ByteArrayAttribute getSerial()
		{ return serial;}
	public ByteArrayAttribute getAttributeTypes()
		{ return attrTypes;}
	public ByteArrayAttribute getValue()
		{ return value;}


	// Setters
	public void setOwner( byte[] aBytes )
	{
		// Replaces the bytes held by the attribute object that was created in the constructor,
		// which stays the same object.
		owner.setBytes( aBytes );
	}
	public void setIssuer( byte[] aBytes )
	{
		issuer.setBytes( aBytes );
	}
	public void setSerial( byte[] aBytes )
	{
		serial.setBytes( aBytes );
	}
	public void setAttributeTypes( byte[] aBytes )
	{
		attrTypes.setBytes( aBytes );
	}
	public void setValue( byte[] aBytes )
	{
		value.setBytes( aBytes );
	}


	/**
	 * Returns a Vector of attributes to be used in object searches.
	 */
    @Override
    public Vector getCkAttributes()
	{
		// Only attributes marked present are added after the base class attributes, so an
		// attribute that was never set or read does not narrow a search.
		Vector vect = super.getCkAttributes();

		if( owner.isPresent() )
			vect.addElement( owner.getCkAttribute() );
		if( issuer.isPresent() )
			vect.addElement( issuer.getCkAttribute() );
		if( serial.isPresent() )
			vect.addElement( serial.getCkAttribute() );
		if( attrTypes.isPresent() )
			vect.addElement( attrTypes.getCkAttribute() );
		if( value.isPresent() )
			vect.addElement( value.getCkAttribute() );

		return vect;
	}


	/**
	 * Factory for an object that already exists on the token; all attributes are read from it
	 * right away.
	 */
	public static PKCS11Object getInstance( PKCS11 token, long hSession, long hObject )
		throws PKCS11Exception
	{
		return new X509AttributeCertificate( token, hSession, hObject );
	}


}
