package com.lordara.pkcs.pkcs11.objects;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.Name;
import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.x509.X509CertImpl;
import com.lordara.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Represents a PKCS#11 CKO_X_509 object.
 *
 * PKCS#11 - X.509 Public Key Certificate Objects
 *
 * An X.509 public key certificate object holds a public-key certificate.
 *  It has the following attributes, in addition to the common
 *  attributes defined for this object class:
 *   Attribute               Data Type    Meaning
 *   CKA_CERTIFICATE_TYPE   CK_CERTIFICATE_TYPE The certificate's type
 *   CKA_SUBJECT            Byte array   DER-encoding of the certificate
 * subject name
 *   CKA_ID                 Byte array   Key identifier of the certificate
 *   CKA_ISSUER             Byte array   DER-encoding of the certificate
 * issuer name
 *   CKA_SERIAL_NUMBER      Byte array   DER-encoding of the certificate
 * serial number
 *   CKA_VALUE              Byte array   Encoding of the certificate
 */
public class X509PublicKeyCertificate extends Certificate
{
    protected ByteArrayAttribute subject;
    protected ByteArrayAttribute kid;
    protected ByteArrayAttribute issuer;
    protected ByteArrayAttribute serial;
    protected ByteArrayAttribute value;
	
	/**
	 * Constructor
	 */
	public X509PublicKeyCertificate()
	{
		super();
		// Certificate type 0 is set after super() so it replaces the type set by the base
		// constructor.
		setCertificateType( 0L );	// CKC_X_509
		subject = new ByteArrayAttribute( PKCS11Constants.CKA_SUBJECT );
		kid = new ByteArrayAttribute( PKCS11Constants.CKA_ID );
		issuer = new ByteArrayAttribute( PKCS11Constants.CKA_ISSUER );
		serial = new ByteArrayAttribute( PKCS11Constants.CKA_SERIAL_NUMBER );
		value = new ByteArrayAttribute( PKCS11Constants.CKA_VALUE );
	}

	/**
	 * Reads the attributes of an existing object from the token.
	 */
	protected X509PublicKeyCertificate( PKCS11 token, long hSession,
										long hObject )
        throws PKCS11Exception
    {
        super( token, hSession, hObject );
		setCertificateType( 0L );	// CKC_X_509
		subject = new ByteArrayAttribute( PKCS11Constants.CKA_SUBJECT );
		kid = new ByteArrayAttribute( PKCS11Constants.CKA_ID );
		issuer = new ByteArrayAttribute( PKCS11Constants.CKA_ISSUER );
		serial = new ByteArrayAttribute( PKCS11Constants.CKA_SERIAL_NUMBER );
		value = new ByteArrayAttribute( PKCS11Constants.CKA_VALUE );

		// The attribute objects must exist before these reads, which fill them in place.
		getAttributeValue( token, hSession, hObject, subject );
		getAttributeValue( token, hSession, hObject, kid );
		getAttributeValue( token, hSession, hObject, issuer );
		getAttributeValue( token, hSession, hObject, serial );
		getAttributeValue( token, hSession, hObject, value );
    }

    /**
     * Builds every attribute from a parsed certificate: subject, key id, issuer, DER serial and
     * full encoding. The subject and issuer principals must be Name instances, or the casts throw
     * ClassCastException.
     */
    public X509PublicKeyCertificate( X509CertImpl aCert )
		throws java.security.cert.CertificateException
    {
		this();
		
        Name name = ( Name ) aCert.getSubjectDN();
        this.subject.setBytes( name.getEncoded() );

        // try getting the subject key identifier from the cert
        // extension.
        byte[] extValue = aCert.getExtensionValue( "2.5.29.14" );

        SubjectKeyIdentifier kidExt = null;
        // The key id comes from the extension when it decodes, and otherwise from the public key.
        // An ASN1Exception while decoding falls back to the key, and an InvalidKeyException from
        // either path becomes a CertificateException.
        try
        {
            // If there is no existing cert extension get key identifier
            // from public key.
            //   ............or....
            // If there is a cert extension, but can't decode the value.
            if( extValue == null )
            {
                kidExt = new SubjectKeyIdentifier( aCert.getPublicKey() );
            }
            else
            {
                try
                {
                    kidExt = new SubjectKeyIdentifier( extValue );
                }
                catch( ASN1Exception aEx )
                {
                    kidExt = new SubjectKeyIdentifier( aCert.getPublicKey() );
                }
            }
        }
        catch( InvalidKeyException ex )
        {
            throw new CertificateException("Certificate contains invalid public key");
        }

        this.kid.setBytes( kidExt.getKID() );

        // Issuer
        name = ( Name ) aCert.getIssuerDN();
        this.issuer.setBytes( name.getEncoded() );

        // Serial number
        try
        {
            // The serial is stored as a DER INTEGER encoding rather than raw BigInteger bytes,
            // matching the DER serial number that CKA_SERIAL_NUMBER holds.
            DEREncoder enc = new DEREncoder();
            enc.encodeInteger( aCert.getSerialNumber() );
            this.serial.setBytes( enc.toByteArray() );
        }
        catch( ASN1Exception ex )
        {
            throw new CertificateException("Failed to encode serial number");
        }


        // CKA_VALUE holds the whole certificate encoding, which getAsX509Certificate parses again
        // later.
        this.value.setBytes( aCert.getEncoded() );
    }


	/// Getters

	// Get all the attributes
	public ByteArrayAttribute getSubject()
		{ return subject;}
	public ByteArrayAttribute getKeyID()
		{ return kid;}
	public ByteArrayAttribute getIssuer()
		{ return issuer;}
	public ByteArrayAttribute getSerial()
		{ return serial;}
	public ByteArrayAttribute getValue()
		{ return value;}


	// Setters
	public void setSubject( byte[] aBytes )
	{
		subject.setBytes( aBytes );
	}
	public void setKeyID( byte[] aBytes )
	{
		kid.setBytes( aBytes );
	}
	public void setIssuer( byte[] aBytes )
	{
		issuer.setBytes( aBytes );
	}
	public void setSerial( byte[] aBytes )
	{
		serial.setBytes( aBytes );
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
		Vector vect = super.getCkAttributes();

		if( subject.isPresent() )
			vect.addElement( subject.getCkAttribute() );
		// Present attributes are added in the order subject, id, issuer, serial, value, after
		// those of the base class.
		if( kid.isPresent() )
			vect.addElement( kid.getCkAttribute() );
		if( issuer.isPresent() )
			vect.addElement( issuer.getCkAttribute() );
		if( serial.isPresent() )
			vect.addElement( serial.getCkAttribute() );
		if( value.isPresent() )
			vect.addElement( value.getCkAttribute() );

		return vect;
	}


	public static PKCS11Object getInstance( PKCS11 token, long hSession, long hObject )
		throws PKCS11Exception
	{
		return new X509PublicKeyCertificate( token, hSession, hObject );
	}

	/**
	 * Any certificate that is not an X509CertImpl is parsed again from its encoding. Every
	 * failure, including a decode error or a cast failure in the constructor, is reported as one
	 * PKCS11Exception with a fixed message.
	 */
	public static PKCS11Object getInstance( java.security.cert.X509Certificate aCert )
		throws PKCS11Exception
	{
		try
		{
			// is the cert a com.lordara.x509.X509CertImpl?
			if( aCert instanceof com.lordara.x509.X509CertImpl )
			{
				return new X509PublicKeyCertificate( ( X509CertImpl ) aCert );
			}
			else
			{
				return new X509PublicKeyCertificate( new X509CertImpl( aCert.getEncoded() ) );
			}
		}
		catch( Exception ex )
		{
			throw new PKCS11Exception("X509 decoding fail!!");
		}
	}


	/**
	 * Returns this cert as a java.security.cert.X509Certificate
	 * using the default X.509 cert factory.
	 */
	public java.security.cert.X509Certificate getAsX509Certificate()
		throws java.security.cert.CertificateException
	{
		// Without CKA_VALUE there are no bytes to parse, so this fails before any factory is
		// created.
		if( !value.isPresent() )
			throw new CertificateException( "Unable to convert to java.security.X509Certificate");

		CertificateFactory factory = CertificateFactory.getInstance( "X.509" );
		ByteArrayInputStream is = new ByteArrayInputStream( value.getBytes() );

		java.security.cert.X509Certificate cert =
			( java.security.cert.X509Certificate )factory.generateCertificate( is );
		// Closing a ByteArrayInputStream has no effect; any exception from it is ignored.
		try{ is.close(); } catch( Exception ex ){}
		return cert;
	}
	
	
	/**
	 * Returns this cert as a java.security.cert.X509Certificate
	 * INPUT: provider name which supports X509 cert factory
	 */
	public java.security.cert.X509Certificate getAsX509Certificate( String aProvider )
		throws java.security.cert.CertificateException, java.security.NoSuchProviderException
	{
		if( !value.isPresent() )
			throw new CertificateException( "Unable to convert to java.security.X509Certificate");

		// Same as the method above, but an unknown provider name raises NoSuchProviderException.
		CertificateFactory factory = CertificateFactory.getInstance( "X.509", aProvider );
		ByteArrayInputStream is = new ByteArrayInputStream( value.getBytes() );

		java.security.cert.X509Certificate cert =
			( java.security.cert.X509Certificate )factory.generateCertificate( is );
		try{ is.close(); } catch( Exception ex ){}
		return cert;
	}

}
