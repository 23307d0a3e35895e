package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.x509.X509CertImpl;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * This class represents a PKCS11 object, which is a certificate, a key,
 * or data.  Though this object could be considered abstract,
 * it actually can be instantiated.  When it is instantiated, it
 * just won't have any data in it.  In order get an actual data holding
 * instance, use getInstance.
 *
 */
public class PKCS11Object implements PKCS11Constants
{

  /**
   * Stays 0 unless the handle constructor or setObjectHandle sets it.
   */
  protected long objHandle = 0L;
  protected LongAttribute objClass;
  private Vector attributes = null;

  public PKCS11Object()
  {
    objClass = new LongAttribute( CKA_CLASS );
    // Holds the entries added through put. While it is non-empty, it replaces the attribute fields
    // as the template.
    attributes = new Vector(10);
  }

  public PKCS11Object( long objClass )
  {
    this();
    setObjectClass( objClass );
  }

  /**
   * The constructor that inits the data from the PKCS11 module opened up
   * as well the active session.
   */
  protected PKCS11Object( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception
  {
    this();
    this.objHandle = objHandle;

    // Reads CKA_CLASS into objClass. Subclass constructors may then overwrite it with a fixed
    // class.
    getAttributeValue( pkcs, sess, objHandle, objClass );
  }


  /**
   * Returns the object class of this instance.
   */
  public LongAttribute getObjectClass() {
   return objClass;
  }
  public void setObjectClass( long l ) {
   objClass.setLongValue( l );
  }



  /**
   * Returns the object handle for this object.
   *
   * @return The handle identifying the object.
   */
  public long getObjectHandle() { return objHandle; }
  /**
   * Sets the object handle for this object.
   *
   * @param h The handle identifying the object.
   */
  protected void setObjectHandle( long h ) { objHandle = h; }

  /**
   * This returns a Vector of all the CK_ATTRIBUTES that this
   * PKCS11Objects contains.
   *
   * @return The vector with all the attributes.
   */
  public Vector getCkAttributes()
  {
    // Once put has added anything, the put list itself is returned, not a copy, and objClass is
    // not added to it.
    if (attributes.size() > 0) return attributes;

    Vector
      v = new Vector(20);

    if (objClass.isPresent()) v.addElement( objClass.getCkAttribute() );

    return v;
  }


  /**
   * Returns the CK_ATTRIBUTE array built from the object's ckAttributes.
   *
   * @return The CK_ATTRIBUTE[] that represents the Vector contents.
   */
  public static CK_ATTRIBUTE[] getCkAttributes( PKCS11Object obj )
  {
    // A null object or a null list gives null rather than an empty array.
    Vector v = (obj != null) ? obj.getCkAttributes() : null;
    if (v == null) return null;

    CK_ATTRIBUTE[] ckAttributes = new CK_ATTRIBUTE[ v.size() ];
    for (int i=0; i<v.size(); i++) {
    	Object o = v.elementAt(i);
    	// Elements that are not CK_ATTRIBUTE become null slots, so the array length always equals
    	// the vector size.
    	ckAttributes[i] = (o instanceof CK_ATTRIBUTE) ? (CK_ATTRIBUTE) o : null;
    }
    return ckAttributes;
  }


  /**
   * This will retrieve the object class and then create the PKCS11Object
   * instance represented by the object class, pull all the attributes,
   * and then return that instance.
   *
   * @param pkcs The PKCS11 opened module.
   * @param sess The open pkcs11 session.
   * @param objHandle The object handle contained by the pkcs11.
   * @return A PKCS11Object with all the pkcs11 store attributes.
   * @exception PKCS11Exception If there is an error creating the object.
   */
  public static PKCS11Object getInstance( PKCS11 pkcs, long sess, long objHandle ) throws PKCS11Exception
  {
    long[] attrTypes = new long[1];
    attrTypes[0] = CKA_CLASS;

    // Only the class is fetched here, to choose which type to construct.
    CK_ATTRIBUTE[] ckAttrs = pkcs.C_GetAttributeValue( sess, objHandle, attrTypes );
    long objClass = ckAttrs[0].getLong();
    PKCS11Object obj = null;

    // Any class value not listed below falls through, and null is returned.
    if ( objClass == CKO_CERTIFICATE )
    {
	  obj = Certificate.getInstance( pkcs, sess, objHandle );
    }
    else if ( objClass == CKO_PRIVATE_KEY )
    {
	  obj = PrivateKey.getInstance( pkcs, sess, objHandle );
    }
    else if ( objClass == CKO_PUBLIC_KEY )
    {
	  obj = PublicKey.getInstance( pkcs, sess, objHandle );
    }
    else if ( objClass == CKO_DATA )
    {
	  obj = Data.getInstance(pkcs, sess, objHandle);
    }
	else if (objClass == CKO_SECRET_KEY)
	{
		obj = SecretKey.getInstance( pkcs, sess, objHandle );
	}
    // The handle is set here as well, whatever the type-specific factory did with it.
    if(obj!=null) obj.setObjectHandle( objHandle );
    return obj;
  }

  public static PKCS11Object getInstance( java.security.Key key ) throws PKCS11Exception
  {
    PKCS11Object obj = null;

    // Public is tested before private and secret. A key of none of these types, or null, gives
    // null.
    if ( key instanceof java.security.PublicKey )
        obj = PublicKey.getInstance( (java.security.PublicKey) key );
    else if ( key instanceof java.security.PrivateKey )
        obj = PrivateKey.getInstance( (java.security.PrivateKey) key );
    else if ( key instanceof javax.crypto.SecretKey )
        obj = SecretKey.getInstance( (javax.crypto.SecretKey) key );
    return obj;
  }

  public static PKCS11Object getInstance( java.security.cert.Certificate cert ) throws PKCS11Exception
  {
    PKCS11Object obj = null;
    // A null or non-X509 certificate gives null.
    if ( cert instanceof X509Certificate )
    {
      X509CertImpl x509 = null;
      // Other X509Certificate implementations are re-encoded and parsed into X509CertImpl. Any
      // exception from that becomes a PKCS11Exception.
      if(cert instanceof X509CertImpl)
    	  x509 = (X509CertImpl) cert;
      else {
		try {
			x509 = new X509CertImpl(cert.getEncoded());
		} catch (Exception ee) {
			throw new PKCS11Exception("X509 decoding fail!!");
		}
      }
      obj = X509PublicKeyCertificate.getInstance( x509 );
    }
    return obj;
  }


  protected static final void getAttributeValue( PKCS11 pkcs,
                                                 long sess, long objHandle,
                                                 PKCS11Attribute attr ) throws PKCS11Exception
  {

	// Both null checks run before the module is called.
	if (pkcs == null) throw new PKCS11Exception("PKCS11 module must not be null");
	if (attr == null) throw new PKCS11Exception("PKCS11Attribute must not be null");

    long[] attrTypes = new long[1];
    attrTypes[0] = attr.getType();

    try
	{
      // On success the token's type and value replace the attribute's own, and it is marked
      // present and not sensitive.
      attr.setCkAttribute( pkcs.C_GetAttributeValue( sess, objHandle, attrTypes )[0] );
      attr.setPresent( true );
      attr.setSensitive( false );
    }
    catch( PKCS11Exception e )
	{
      if ( e.getErrorCode() == CKR_ATTRIBUTE_TYPE_INVALID )
      {
        // Invalid attribute for this object: it is left absent, so getCkAttributes skips it.
        attr.setPresent( false );
        attr.setSensitive( false );
      }
      else if ( e.getErrorCode() == CKR_ATTRIBUTE_SENSITIVE )
      {
        // Sensitive: it counts as present, but its value is not copied and keeps whatever it held
        // before.
        attr.setPresent( true );
        attr.setSensitive( true );
      } else {
    	  // Any other error code propagates to the caller.
    	  throw e;
      }
    }
  }


  public void put(long id, boolean value)
  {
	  // Each put appends a new entry. Repeated ids are not merged, so one type can appear twice in
	  // the template.
	  CK_ATTRIBUTE _attr = new CK_ATTRIBUTE();
	  _attr.type = id;
	  _attr.value = new Boolean(value);
	  attributes.addElement(_attr);
  }

  public void put(long id, long value)
  {
	  CK_ATTRIBUTE _attr = new CK_ATTRIBUTE();
	  _attr.type = id;
	  _attr.value = new Long(value);
	  attributes.addElement(_attr);
  }
  public void put(long id, byte[] value)
  {
	  CK_ATTRIBUTE _attr = new CK_ATTRIBUTE();
	  _attr.type = id;
	  _attr.value = value;
	  attributes.addElement(_attr);
  }
  public void put(long id, String value)
  {
	  CK_ATTRIBUTE _attr = new CK_ATTRIBUTE();
	  _attr.type = id;
	  _attr.value = value;
	  attributes.addElement(_attr);
  }
  public void clear()
  {
	  // Empties the put list so getCkAttributes goes back to building from the attribute fields.
	  attributes.clear();
  }
}
