/*
 * Models a certificate object. One built locally starts with class CKO_CERTIFICATE and no type
 * set; one loaded from a token reads its CKA_CERTIFICATE_TYPE through the PKCS11 binding. The
 * static getInstance reads that type first and hands construction to the matching certificate
 * subclass.
 */
package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.PKCS11;
import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.util.Vector;

public class Certificate extends Storage
{

   protected LongAttribute certificateType;

   public Certificate()
   {
      super();

      setObjectClass(PKCS11Constants.CKO_CERTIFICATE);
      certificateType = new LongAttribute(PKCS11Constants.CKA_CERTIFICATE_TYPE);
   }

protected Certificate( PKCS11 pkcs, long sessionID,
      long objectID  ) throws PKCS11Exception
   {
      super(pkcs, sessionID, objectID);

            setObjectClass(PKCS11Constants.CKO_CERTIFICATE);
      certificateType = new LongAttribute(PKCS11Constants.CKA_CERTIFICATE_TYPE);

      // The attribute is created just above because it must exist before the token value can be
      // read into it.
      getAttributeValue( pkcs, sessionID, objectID, certificateType );
   }

   public LongAttribute getCertificateType()
   {
      return certificateType;
   }

   public void setCertificateType( long value )
   {
      certificateType.setLongValue(value);
   }

   public Vector getCkAttributes()
   {
      Vector attrs = super.getCkAttributes();

      // An unset type is left out, so the template only carries values that were actually given.
      if ( certificateType.isPresent())
         attrs.addElement( certificateType.getCkAttribute());

      return attrs;
   }

   public static PKCS11Object getInstance( PKCS11 pkcs, long sessionID,
      long objectID  ) throws PKCS11Exception
   {
      long[] certTypeAttr = new long[1];
      certTypeAttr[0] = PKCS11Constants.CKA_CERTIFICATE_TYPE;


      // Only one attribute type is requested, so the first returned entry holds the certificate
      // type.
      long certType = pkcs.C_GetAttributeValue(sessionID,objectID,certTypeAttr)[0].getLong();

      PKCS11Object result = null;

      // Any type other than the two handled here leaves result null.
      if ( certType == 0x00000000L) // CKC_X_509
         result = X509PublicKeyCertificate.getInstance(pkcs, sessionID, objectID);
      else if ( certType == 0x00000001L)
         result = X509AttributeCertificate.getInstance(pkcs, sessionID, objectID);

      return result;

   }



}
