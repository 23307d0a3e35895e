package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.pki.util.ArrayComparator;
import com.lordara.x509.X509CRLImpl;
import com.lordara.x509.X509CertImpl;

import java.security.MessageDigest;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * signed data. <BR>
 * SignedData ::= SEQUENCE { <BR>
 * &nbsp;      version Version, <BR>
 * &nbsp;      digestAlgorithms DigestAlgorithmIdentifiers, <BR>
 * &nbsp;      contentInfo ContentInfo, <BR>
 * &nbsp;      certificates[0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL, <BR>
 * &nbsp;      crls[1] IMPLICIT CertificateRevocationLists OPTIONAL, <BR>
 * &nbsp;      signerInfos SignerInfos } <BR>
 * <BR>
 * DigestAlgorithmIdentifiers ::= SET OF DigestAlgorithmIdentifier <BR>
 * <BR>
 * SignerInfos ::= SET OF SignerInfo <BR>
 *
 */

public class SignedData
	implements PKCS7Type
{
// ============================================================================
// PRIVATE FIELDS
//
	private int					version = 1;
	private Vector				digestAlgorithms = new Vector();
	private ContentInfo			contentInfo;
	private Vector				certificates;
	private Vector				crls;
	private Vector				signerInfos = new Vector();
// ----------------------------------------------------------------------------


// ============================================================================
// CONSTRUCTORS
//
	/** Constructor */
	public SignedData()
	{
		// A new instance starts with an empty ContentInfo and version 1. certificates and crls
		// stay null until something is added or decoded.
		contentInfo = new ContentInfo();
	}
// ----------------------------------------------------------------------------


// ============================================================================
// PUBLIC METHODS :: Get, Set Methods
//
	public ASN1OID getType()
	{
		return PKCS7Factory.signedData;
	}

	public void setVersion(int version)
	{
		// The version selects the signing and verification path: 0 uses the raw content, otherwise
		// the digest. encode also copies it into every SignerInfo.
		this.version = version;
	}
// ----------------------------------------------------------------------------


// ============================================================================
// PUBLIC METHODS :: ASN1Type implementation
//
	public static void sortDERSet(Vector vector, boolean bDER) throws ASN1Exception
	{
		// DER requires SET OF elements in ascending order of their encodings. The caller's vector
		// is reordered in place by ArrayComparator.compare of each element's DER bytes and keeps
		// that order afterwards. BER output keeps the order in which elements were added.
		if (bDER)
		{
			byte[][] encodings;

			encodings = new byte[vector.size()][];

			// Each element is encoded only once, up front. The swap below moves the byte array and
			// the element together so the two indices stay paired.
			for (int i = 0; i < vector.size(); i++)
			{
				DEREncoder der = new DEREncoder();
				((ASN1Type)vector.elementAt(i)).encode(der);
				encodings[i] = der.toByteArray();
			}

			/* sort */
			for(int i = 0; i < vector.size() - 1; i++)
			{
				for(int j = i + 1; j < vector.size(); j++)
				{
					if (ArrayComparator.compare(encodings[i], encodings[j]) > 0)
					{
						byte[] tarr;
						Object obj;

						tarr = encodings[i];
						encodings[i] = encodings[j];
						encodings[j] = tarr;

						obj = vector.elementAt(i);
						vector.setElementAt(vector.elementAt(j),i);
						vector.setElementAt(obj,j);
					}
				}
			}
		}
	}

	public void encode(ASN1Encoder dest) throws ASN1Exception
	{
		// Passes useHashDigest as false to every SignerInfo.
		encode(dest, false);
	}

	public void encode(ASN1Encoder dest, boolean useHashDigest) throws ASN1Exception
	{
		int begin1 = 0, begin2 = 0, begin3 = 0, begin4 = 0, begin5 = 0;
		boolean bDER = false;

		if (dest instanceof DEREncoder)
			bDER = true;

		begin1 = dest.encodeSequence(true);
		{
			dest.encodeInteger( version );

			sortDERSet(digestAlgorithms, bDER);

			begin2 = dest.encodeSetOf();

			for (int i = 0; i < digestAlgorithms.size(); ++i)
			{
				AlgorithmID algid =
					(AlgorithmID) digestAlgorithms.elementAt(i);
				algid.encode( dest );
			}
			dest.endOf( begin2 );

			contentInfo.encode( dest );

			// A null list and an empty list both leave the optional [0] field out; the same holds
			// for crls and [1].
			if(certificates != null && certificates.size() != 0)
			{
				sortDERSet(certificates,bDER);

				dest.nextIsImplicit( ASN1Tag.makeContextTag(0) );
				begin3 = dest.encodeSetOf();
				for (int i = 0; i < certificates.size(); ++i)
				{
					X509CertImpl cert =
						(X509CertImpl) certificates.elementAt(i);
					cert.encode( dest );
				}
				dest.endOf( begin3 );
			}

			if(crls!= null && crls.size() != 0)
			{
				sortDERSet(crls,bDER);

				dest.nextIsImplicit( ASN1Tag.makeContextTag(1) );
				begin4 = dest.encodeSetOf();
				for (int i = 0; i < crls.size(); ++i)
				{
					X509CRLImpl crl =
						(X509CRLImpl) crls.elementAt(i);
					crl.encode( dest );
				}
				dest.endOf( begin4 );
			}

			sortDERSet(signerInfos,bDER);

			begin5 = dest.encodeSetOf();
			for (int i = 0; i < signerInfos.size(); ++i)
			{
				SignerInfo info =
					(SignerInfo)signerInfos.elementAt(i);
				// Each SignerInfo takes this object's version at encoding time, overwriting
				// whatever version it held.
				info.setVersion(version);
				info.encode(dest, useHashDigest);
			}
			dest.endOf( begin5 );
		}
		dest.endOf( begin1 );
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception
	{
		int begin1 = 0, begin2 = 0, begin3 = 0, begin4 = 0, begin5 = 0;
		begin1 = dec.decodeSequence();
		{
			version = dec.decodeIntegerAsInt();
			// Decoded digest algorithms replace the current list. addSignerInfo below then adds
			// only those signer algorithms not already listed.
			digestAlgorithms.removeAllElements();
			begin2 = dec.decodeSetOf();
			while (!dec.endOf(begin2))
			{
				AlgorithmID algid = new AlgorithmID();
				algid.decode( dec );
				digestAlgorithms.add( algid );
			}

			contentInfo.decode( dec );

			// A true result from nextIsOptional is treated as the [0] field being absent.
			if (dec.nextIsOptional( ASN1Tag.makeContextTag(0) ))
			{
				certificates = null;
			}
			else
			{
				dec.nextIsImplicit( ASN1Tag.makeContextTag(0) );
				begin3 = dec.decodeSetOf();
				while (!dec.endOf(begin3))
				{
					X509CertImpl cert = new X509CertImpl();
					cert.decode( dec );
					addCertificate(cert);
				}
			}

			if (dec.nextIsOptional( ASN1Tag.makeContextTag(1) ))
			{
				crls = null;
			}
			else
			{
				dec.nextIsImplicit( ASN1Tag.makeContextTag(1) );
				begin4 = dec.decodeSetOf();
				while (!dec.endOf(begin4))
				{
					X509CRLImpl crl = new X509CRLImpl();
					crl.decode( dec );
					addCRL(crl);
				}
			}

			begin5 = dec.decodeSetOf();
			while (!dec.endOf(begin5))
			{
				SignerInfo info = new SignerInfo();
				info.decode( dec );
				addSignerInfo(info);
			}
		}
	}
// ----------------------------------------------------------------------------


// ============================================================================
// PUBLIC METHODS :: Store/Retrieve Content Methods
//
	public int getVersion()
	{
		return version;
	}

	public ContentInfo getContentInfo()
	{
		return contentInfo;
	}

	/**
	 * Returns the signed content (usually, data) in the SignedData structure
	 * @return the signed content
	 */
	public PKCS7Type getContent() throws PKCS7Exception
	{
		//get ContentInfo content attribute
		return contentInfo.getContent();
	}

	/**
	 * gets the contentInfo's content type
	 */
	public ASN1OID getContentType()
	{
		return contentInfo.getContentType();
	}

	/**
	 * Sets the SignedData's contentInfo content.
	 */
	public void setContent(PKCS7Type type)
	{
		contentInfo.setContent(type);
	}

	/**
	 *Sets the signed content (data) in the SignedData structure with byte array.
	 *@param b the encoded ContentInfo, or raw data if it cannot be decoded as one
	 */
	public void setContent(byte[] b) 
	{
		// The bytes are first tried as an encoded ContentInfo. If that throws ASN1Exception, they
		// are wrapped unchanged in a Data and the content type becomes Data's.
		BERDecoder dec = new BERDecoder(b);
		ContentInfo cInfo = new ContentInfo();
		try
		{
			cInfo.decode(dec);	
			
			setContentType(cInfo.getContentType());
			setContent(cInfo.getContent());	
		}
		catch(ASN1Exception e)
		{
			Data data = new Data();
			data.setContent(b);	
			setContentType(data.getContentType());
			setContent(data);			
		}
		
	}


	/**
	 * sets the contentInfo's content type
	 */
	public void setContentType(ASN1OID oid)
	{
		contentInfo.setContentType(oid);
	}


	public void addMessageDigestAlgorithm(AlgorithmID algid)
	{
		// A null algorithm is reported on standard output and ignored.
		if( algid == null )
		{
			System.out.println("SignedData.addMessageDigestAlgorithm [algID == null]");
			return;
		}

		// Algorithms are matched by getAlg(). The first one added for an algorithm is kept, and
		// later ones, with whatever parameters they carry, are dropped.
		for (int i = 0; i < digestAlgorithms.size();++i)
		{
			AlgorithmID dAlg = (AlgorithmID)digestAlgorithms.elementAt(i);
			
			if(dAlg.getAlg().equals(algid.getAlg()))
				return;
		}
		digestAlgorithms.add( algid );
	}

	public Enumeration getMessageDigestAlgorithm()
	{
		return digestAlgorithms.elements();
	}

	protected Vector getMessageDigestAlgorithmAsVector()
	{
		// Returns the live vector, not a copy.
		return digestAlgorithms;
	}

	public void addSignerInfo(SignerInfo signer)
	{
		// Registering the signer's digest algorithm keeps digestAlgorithms covering every signer,
		// which sign relies on to find each signer's digest.
		addMessageDigestAlgorithm(signer.getDigestAlgorithm());
		signerInfos.add(signer);
	}

	public Enumeration getSignerInfos()
	{
		return signerInfos.elements();
	}

	//
	// PKIX round the X509Certificates to X509CertificatesImpls
	//
	public void addCertificate(X509Certificate cert)
		throws ASN1Exception
	{
		if (certificates == null)
			certificates = new Vector();
		// Other X509Certificate implementations are rebuilt from their encoding, because encode
		// casts every entry to X509CertImpl. Encoding or parsing failures surface as
		// ASN1Exception. The list is created on the first add, and duplicates are not filtered.
		if (!(cert instanceof X509CertImpl))
		{
			try
			{
				cert = new X509CertImpl(cert.getEncoded());
				certificates.add(cert);
			}
			catch (CertificateEncodingException cee)
			{
				throw new ASN1Exception(cee.toString());
			}
			catch (CertificateException ce)
			{
				throw new ASN1Exception(ce.toString());
			}
		}
		else
			certificates.add(cert);
	}

	public Enumeration getCertificates()
	{
		return certificates == null ? new Vector().elements() : certificates.elements();
	}

	public Vector getCertificatesAsVector()
	{
		// Returns the live vector, or null when no certificate was added or decoded. Changes made
		// by the caller show in the next encode.
		return certificates;
	}

	//
	// PKIX round the X509CRLs to X509CRLImpls
	//
	public void addCRL(X509CRL crl)
		throws ASN1Exception
	{
		if (crls == null) crls = new Vector();
		// CRLs of other implementations are rebuilt from their encoding for the same cast in
		// encode; failures surface as ASN1Exception.
		if (!(crl instanceof X509CRLImpl))
		{
			try
			{
				crl = new X509CRLImpl(crl.getEncoded());
				crls.add(crl);
			}
			catch (CRLException cre)
			{
				throw new ASN1Exception(cre.toString());
			}
		}
		else
			crls.add(crl);
	}

	public Enumeration getCRLs()
	{
		return crls == null ? new Vector().elements() : crls.elements();
	}

	public Vector getCRLsAsVector()
	{
		return crls;
	}

// ----------------------------------------------------------------------------


// ============================================================================
// PKCS#7 Sign, Verify PRIVATE Methods ...
//

	/** getHeaderLength */
	private int getHeaderLength(byte[] encoded_bytes) {
		// Counts the DER tag and length octets ahead of the content, assuming a one-byte tag. A
		// short-form header such as 04 05 gives 2. The long form 04 82 01 2C gives 2 + 2 = 4,
		// since the low seven bits of the second byte count the length octets that follow. The
		// indefinite form 0x80 also gives 2.
		int headerlen = 2;
		if (encoded_bytes[1] != (byte) 0x80) {
			if ((encoded_bytes[1] & 0x80) != 0)
			headerlen = headerlen + (encoded_bytes[1] & 0x7f);
		}
		return headerlen;
	}


	/** add MessageDigestAlgorithms */
	private void addDigestAlgorithms(Vector digestAlgs) {
		Enumeration elements = digestAlgs.elements();
		while (elements.hasMoreElements()) {
		AlgorithmID alg = (AlgorithmID) elements.nextElement();
		addMessageDigestAlgorithm(alg);
		}
	}

	/** add Certificates */
	private void addCertificates(Vector certs) throws ASN1Exception {

		// A null list, as from an inner SignedData without certificates, adds nothing.
		if (certs == null) return;

		Enumeration elements = certs.elements();
		while (elements.hasMoreElements()) {
			X509Certificate cert = (X509Certificate) elements.nextElement();
			addCertificate(cert);
		}
	}

	/** add CRLs */
	private void addCRLs(Vector crlVector) throws ASN1Exception {

		if (crlVector == null) return;

		Enumeration elements = crlVector.elements();
		while (elements.hasMoreElements()) {
			X509CRL crl = (X509CRL) elements.nextElement();
			addCRL(crl);
		}
	}

	/** add SignerInfos */
	private void addSignerInfos(Enumeration signers) {
		// Signers are added without their digest algorithms, so callers add those separately, as
		// sign does through addDigestAlgorithms first.
		while (signers.hasMoreElements()) {
			SignerInfo signer = (SignerInfo) signers.nextElement();
			signerInfos.add(signer);
		}
	}
//
// ============================================================================


// ============================================================================
// PUBLIC INTERFACE :: PKCS#7 Sign, Verify Methods ...
//
	/**
	 * Verifies the contained signer information.
	 *
	 * The verify is <b>not</b> an atomic action. If the signedData contains
	 * multiple signer info(s), each one is verified in turn and the first
	 * failure aborts the whole operation with an exception.
	 *
	 * @param signedDataKeyManager The key manager
	 * @return An array of the verifying signers
	 * @throws PKCS7Exception thrown if a failure occurred while verifying.
	 *
	 * @see com.lordara.pkcs.pkcs7.VerifyingSigner
	 * @see com.lordara.pkcs.pkcs7.PKCS7KeyManager
	 */
	public VerifyingSigner[] verify(PKCS7KeyManager signedDataKeyManager)
		throws PKCS7Exception
	{
		try
		{
			DEREncoder der = new DEREncoder();
			// The content is re-encoded and its header stripped the same way sign does, so the
			// bytes checked are the bytes that were hashed or signed.
			contentInfo.getContent().encode(der); // Data
			byte[] encoded_bytes = der.toByteArray();

			int headerlen = getHeaderLength(encoded_bytes);

			// The result lists signers in signerInfos order. An exception at any signer ends the
			// loop, and no array is returned.
			VerifyingSigner[] verifyingSigners = new VerifyingSigner[signerInfos.size()];

			for (int i = 0; i < signerInfos.size(); i++)
			{
				SignerInfo signerInfo = (SignerInfo)signerInfos.elementAt(i);
				verifyingSigners[i] = new VerifyingSigner(signerInfo);

				// Set the signer's certificate for the verification
				verifyingSigners[i].setCertificate(signedDataKeyManager,
					getCertificates());

				// the content type is the same as contentInfo's
				verifyingSigners[i].setContentType(contentInfo.getContentType());

				// Content Data = PKCS#7 Data Type - Total Encoded Contents - headerlen
				byte[] content = new byte[encoded_bytes.length - headerlen];
				System.arraycopy(encoded_bytes, headerlen, content, 0, encoded_bytes.length - headerlen);

				// The version must match the one used when signing: 0 checks the raw content, any
				// other value goes through verify.
				if( getVersion() == 0 )
				{
					verifyingSigners[i].Simple_verify(content);
				}
				else
				{
					verifyingSigners[i].verify(content);		//this does the signature check
				}
			}
			return verifyingSigners;
		}
		catch (PKCS7Exception pkce)
		{
			throw pkce;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new PKCS7Exception(e.toString());
		}
	}


	/**
	 * Verifies the contained signer information.
	 *
	 * The verify is <b>not</b> an atomic action. If the signedData contains
	 * multiple signer info(s), each one is verified in turn and the first
	 * failure aborts the whole operation with an exception.
	 *
	 * @param signedDataKeyManager The key manager
	 * @return An array of the verifying signers
	 * @throws PKCS7Exception thrown if a failure occurred while verifying.
	 *
	 * @see com.lordara.pkcs.pkcs7.VerifyingSigner
	 * @see com.lordara.pkcs.pkcs7.PKCS7KeyManager
	 */
	public VerifyingSigner[] verify(PKCS7KeyManager signedDataKeyManager, String lordara)
		throws PKCS7Exception
	{
		// Same steps as the one-argument verify.
		try
		{
			DEREncoder der = new DEREncoder();
			contentInfo.getContent().encode(der); // Data
			byte[] encoded_bytes = der.toByteArray();

			int headerlen = getHeaderLength(encoded_bytes);

			VerifyingSigner[] verifyingSigners = new VerifyingSigner[signerInfos.size()];

			for (int i = 0; i < signerInfos.size(); i++)
			{
				SignerInfo signerInfo = (SignerInfo) signerInfos.elementAt(i);
				verifyingSigners[i] = new VerifyingSigner(signerInfo);

				// Set the signer's certificate for the verification
				verifyingSigners[i].setCertificate(signedDataKeyManager, getCertificates());

				// the content type is the same as contentInfo's
				verifyingSigners[i].setContentType(contentInfo.getContentType());

				// Content Data = PKCS#7 Data Type - Total Encoded Contents - headerlen
				byte[] content = new byte[encoded_bytes.length - headerlen];
				System.arraycopy(encoded_bytes, headerlen, content, 0, encoded_bytes.length - headerlen);

				if( getVersion() == 0 )
				{
					verifyingSigners[i].Simple_verify(content);
				}
				else
				{
					verifyingSigners[i].verify(content);		//this does the signature check
				}
			}

			return verifyingSigners;
		}
		catch( PKCS7Exception pkce )
		{
			throw pkce;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			throw new PKCS7Exception(e.toString());
		}
	}


	/**
	 * Signs the contained content.
	 *
	 * <p>If the contained content is itself a SignedData, its digest
	 * algorithms, certificates, CRLs and signer infos are carried over and
	 * the new signers are appended to them.
	 *
	 * <p>In version 0 the signers sign the plain content; otherwise they sign
	 * the digest of the content computed with their digest algorithm.
	 *
	 * @param signers signers
	 * @throws PKCS7Exception thrown upon a signing failure.
	 */
	public void sign(SigningSigner[] signers) throws PKCS7Exception
	{
		DEREncoder der = null;
		byte[] encoded_bytes = null;
		try
		{
			// The content is encoded once before signerInfos is cleared, so an encoding failure
			// ends signing with the existing signers intact.
			der = new DEREncoder();
			contentInfo.encode(der);

			int headerlen = 0;

			//signerInfos
			signerInfos = new Vector();

			// signerInfos was just emptied. When the content is itself a PKCS#7 signedData, its
			// digest algorithms, certificates, CRLs and signers are merged into this object and
			// its inner content is what gets signed. The result is one flat SignedData holding the
			// old signers plus the new ones.
			if (contentInfo
				.getContentType()
				.get()
				.equals(PKCS7Factory.signedData.get()))
			{
				SignedData sdObject = (SignedData) contentInfo.getContent();
				addDigestAlgorithms(sdObject.getMessageDigestAlgorithmAsVector());
				addCertificates(sdObject.getCertificatesAsVector());
				addCRLs(sdObject.getCRLsAsVector());
				addSignerInfos(sdObject.getSignerInfos());

				der = new DEREncoder();
				sdObject.getContent().encode(der);		//get SignedData's content's content
				encoded_bytes = der.toByteArray();

				// From here on, contentInfo is the inner one, so encode writes the inner content
				// rather than the nested signedData.
				contentInfo = sdObject.getContentInfo();		//set contentInfo to the SignedData's contentInfo
				headerlen = getHeaderLength(encoded_bytes);
			}
			else
			{
				der = new DEREncoder();
				contentInfo.getContent().encode(der); // Data
				encoded_bytes = der.toByteArray();

				headerlen = getHeaderLength(encoded_bytes);
			}

			for (int i = 0; i < signers.length; i++)
			{
				// Adding the new signers before the digest loop puts each signer's digest
				// algorithm into digestAlgorithms, so the lookup by algorithm name further down
				// finds a digest.
				addSignerInfo(signers[i].getSignerInfo());
			}

			Hashtable digests = new Hashtable();
			// One digest is made per algorithm, over the content octets only. For a Data octet
			// string with header 04 82 01 2C and 300 content bytes, only those 300 bytes are
			// hashed. Signers with the same algorithm name share the result.
			for (int i = 0; i < digestAlgorithms.size(); ++i)
			{
				AlgorithmID algid = (AlgorithmID)digestAlgorithms.elementAt(i);
				MessageDigest md = MessageDigest.getInstance( algid.getAlgName(), "Lordara");

				md.update(encoded_bytes, headerlen, encoded_bytes.length - headerlen);
				byte[] digest = md.digest();
				
				digests.put(algid.getAlgName(), digest);
			}

			//
			// calculate signed data signature
			//
			for (int i = 0; i < signers.length; i++)
			{
				signers[i].setContentType(contentInfo.getContentType());

				// Version 0 signs the raw content octets; any other version signs the precomputed
				// digest for the signer's algorithm.
				if (getVersion() == 0)
				{
					byte[] content = new byte[encoded_bytes.length - headerlen];
					System.arraycopy(encoded_bytes, headerlen, content, 0, encoded_bytes.length - headerlen);
					signers[i].Simple_sign(content);
				}
				else
			    	{
					signers[i].sign((byte[])digests.get(signers[i].getDigestAlgorithm().getAlgName()));
				}
			
				// Signer certificates are added after signing, so they travel in the certificates
				// field of the encoding.
				if( signers[i].getCertificate() != null )
				{
					addCertificate(signers[i].getCertificate());
				}
			}
		}
		catch (PKCS7Exception pkce)
		{
			throw pkce;
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			throw new PKCS7Exception(exc.toString());
		}
	}


	/**
	 * Signs the contained content with the given SigningSigner(s)
	 * @param signers the signers
	 * @param adapter the pkcs7 sign adpater
	 * @throws PKCS7Exception thrown upon a failure.
	 */
	public void sign(SigningSigner[] signers, PKCS7SignAdapter adapter) throws PKCS7Exception
	{
		DEREncoder der = null;
		byte[] encoded_bytes = null;
		try
		{
			der = new DEREncoder();
			contentInfo.encode(der);

			int headerlen = 0;

			//signerInfos
			signerInfos = new Vector();

			if (contentInfo
				.getContentType()
				.get()
				.equals(PKCS7Factory.signedData.get()))
			{
				SignedData sdObject = (SignedData) contentInfo.getContent();
				addDigestAlgorithms(sdObject.getMessageDigestAlgorithmAsVector());
				addCertificates(sdObject.getCertificatesAsVector());
				addCRLs(sdObject.getCRLsAsVector());
				addSignerInfos(sdObject.getSignerInfos());

				der = new DEREncoder();
				sdObject.getContent().encode(der); // get SignedData's content's content
				encoded_bytes = der.toByteArray();

				contentInfo = sdObject.getContentInfo(); // set contentInfo to the SignedData's contentInfo
				headerlen = getHeaderLength(encoded_bytes);
			}
			else
			{
				der = new DEREncoder();
				contentInfo.getContent().encode(der);// Data
				encoded_bytes = der.toByteArray();
				headerlen = getHeaderLength(encoded_bytes);
			}

			//
			// calculate signed data signature
			//
			for (int i = 0; i < signers.length; i++)
			{
				addSignerInfo(signers[i].getSignerInfo());

					byte[] content = new byte[encoded_bytes.length - headerlen];
					System.arraycopy(encoded_bytes, headerlen, content, 0, encoded_bytes.length - headerlen);
					// The signer receives the raw content and the version and signs through the
					// adapter. No digest table is built, and the signer's content type is not set
					// here.
					signers[i].sign(getVersion(), content, adapter);

				if (signers[i].getCertificate() != null)
				{
					addCertificate(signers[i].getCertificate());
				}
			}

		}
		catch( Exception exc)
		{
			// Every exception, a PKCS7Exception included, is rewrapped in a new PKCS7Exception
			// that keeps only the toString text.
			exc.printStackTrace();
			throw new PKCS7Exception(exc.toString());
		}
	}


	/**
	 * <p>SignedData.sign(SigningSigner[] signers, String padding)</p>
	 * <p>이미 Signing 된 Signer 들을 가지고 있을 경우 대하여 Append 를 해주도록 처리함.</p>
	 * <p>중요한 것은 해당 Signer 들의 갖고 있는 Digest Algorithm 을 통하여 Content 에 대한 Digest 를
	 * 생성해내고 이 값을 이용하여 Signing 을 한다.
	 * <b>Content 에 대한 Digest 값을 먼저 해당 Hashtable 값으로 생성하여 가지고 있고 이 값을 이용하여 Signing</b>
	 * <br>
	 * @param  signers  Signer Object Array
	 * @param  padding the padding name (RSA15, PSS or KCDSA)
	 **/
	public void sign(SigningSigner[] signers, String padding) throws PKCS7Exception
	{
		// Passes signRawContent as false, so signers sign the computed digest.
		sign(signers,padding,false);
	}


	/**
	 * raw content를 받았을 때 digest 없이 바로 서명
	 * @param signers
	 * @param padding the padding name (RSA15, PSS or KCDSA)
	 * @param signRawContent true 이면 digest 대신 raw content 로 서명
	 */
	public void sign(SigningSigner[] signers, String padding, boolean signRawContent) throws PKCS7Exception
	{
		DEREncoder der = null;
		byte[] encoded_bytes = null;
		try
		{
			der = new DEREncoder();
			contentInfo.encode(der);

			int headerlen = 0;

			//signerInfos
			signerInfos = new Vector();

			if (contentInfo
				.getContentType()
				.get()
				.equals(PKCS7Factory.signedData.get()))
			{
				SignedData sdObject = (SignedData) contentInfo.getContent();
				addDigestAlgorithms(sdObject.getMessageDigestAlgorithmAsVector());
				addCertificates(sdObject.getCertificatesAsVector());
				addCRLs(sdObject.getCRLsAsVector());
				addSignerInfos(sdObject.getSignerInfos());

				der = new DEREncoder();
				sdObject.getContent().encode(der);		//get SignedData's content's content
				encoded_bytes = der.toByteArray();

				contentInfo = sdObject.getContentInfo();		//set contentInfo to the SignedData's contentInfo
				headerlen = getHeaderLength(encoded_bytes);
			}
			else
			{
				der = new DEREncoder();
				contentInfo.getContent().encode(der); // Data
				encoded_bytes = der.toByteArray();

				headerlen = getHeaderLength(encoded_bytes);
			}

			for (int i = 0; i < signers.length; i++)
			{
				addSignerInfo(signers[i].getSignerInfo());
			}

			Hashtable digests = new Hashtable();
			for (int i = 0; i < digestAlgorithms.size(); ++i)
			{
				AlgorithmID algid = (AlgorithmID)digestAlgorithms.elementAt(i);
				
				// With signRawContent set, the table holds the raw content under each algorithm name, so
				// the signer receives the content itself in place of a digest.
				if(signRawContent)
				{
					byte[] dgst = new byte[encoded_bytes.length - headerlen];
					System.arraycopy(encoded_bytes, headerlen, dgst, 0, encoded_bytes.length - headerlen);
					digests.put(algid.getAlgName(), dgst);
				}			
				else
				{
					MessageDigest md = MessageDigest.getInstance( algid.getAlgName(), "Lordara");	
					md.update(encoded_bytes, headerlen, encoded_bytes.length - headerlen);
					byte[] digest = md.digest();
				
					digests.put(algid.getAlgName(), digest);
				}
				
				
			}

			//
			// calculate signed data signature
			//
			for (int i = 0; i < signers.length; i++)
			{
				signers[i].setContentType(contentInfo.getContentType());

				if (getVersion() == 0)
				{
					byte[] content = new byte[encoded_bytes.length - headerlen];
					System.arraycopy(encoded_bytes, headerlen, content, 0, encoded_bytes.length - headerlen);
					signers[i].Simple_sign(content, padding);
				}
				else
			    {
					signers[i].sign((byte[])digests.get(signers[i].getDigestAlgorithm().getAlgName()), padding);
				}
			
				if( signers[i].getCertificate() != null )
				{
					addCertificate(signers[i].getCertificate());
				}
			}
		}
		catch (PKCS7Exception pkce)
		{
			throw pkce;
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			throw new PKCS7Exception(exc.toString());
		}
	}


	/**
	 * Plain MessageDigest를 인코딩 하지 않고 MessageDigest를 PKCS#7 Data로 인코딩 하여 서명 ...
	 * @param signers
	 * @param padding the padding name (RSA15, PSS or KCDSA)
	 * @param signRawContent true 이면 digest 대신 raw content 로 서명
	 */
	public void signWithOutPlainData(SigningSigner[] signers, String padding, boolean signRawContent) throws PKCS7Exception
	{
		DEREncoder der = null;
		byte[] encoded_bytes = null;
		try
		{
			der = new DEREncoder();
			contentInfo.encode(der);

			int headerlen = 0;

			//signerInfos
			signerInfos = new Vector();

			if (contentInfo
				.getContentType()
				.get()
				.equals(PKCS7Factory.signedData.get()))
			{
				SignedData sdObject = (SignedData) contentInfo.getContent();
				addDigestAlgorithms(sdObject.getMessageDigestAlgorithmAsVector());
				addCertificates(sdObject.getCertificatesAsVector());
				addCRLs(sdObject.getCRLsAsVector());
				addSignerInfos(sdObject.getSignerInfos());
				
				Enumeration enumer = sdObject.getSignerInfos();
				SignerInfo signInfo = null;
				
				if( enumer.hasMoreElements() )
				{
					signInfo = (SignerInfo)enumer.nextElement();
				}
				
				// The first inner signer's message-digest attribute becomes the content to be
				// signed, so the inner SignedData must hold at least one signer.
				byte[] md = signInfo.getAttrMessageDigest();
				SignedData content = (SignedData)contentInfo.getContent();
				
				// content and sdObject are the same object. Once setContent(byte[]) replaces its
				// content with the digest, sdObject.getContentInfo() below carries it too, and the
				// new signers sign the digest rather than the original data.
				content.setContent(md);
				
				der = new DEREncoder();
				content.getContent().encode(der);		//get SignedData's content's content
				encoded_bytes = der.toByteArray();

				contentInfo = sdObject.getContentInfo();		//set contentInfo to the SignedData's contentInfo
				headerlen = getHeaderLength(encoded_bytes);
			}
			else
			{
				der = new DEREncoder();
				contentInfo.getContent().encode(der); // Data
				encoded_bytes = der.toByteArray();

				headerlen = getHeaderLength(encoded_bytes);
			}

			for (int i = 0; i < signers.length; i++)
			{
				addSignerInfo(signers[i].getSignerInfo());
			}

			Hashtable digests = new Hashtable();
			for (int i = 0; i < digestAlgorithms.size(); ++i)
			{
				AlgorithmID algid = (AlgorithmID)digestAlgorithms.elementAt(i);
				
				if(signRawContent)
				{
					byte[] dgst = new byte[encoded_bytes.length - headerlen];
					System.arraycopy(encoded_bytes, headerlen, dgst, 0, encoded_bytes.length - headerlen);
					digests.put(algid.getAlgName(), dgst);
				}			
				else
				{
					MessageDigest md = MessageDigest.getInstance( algid.getAlgName(), "Lordara");	
					md.update(encoded_bytes, headerlen, encoded_bytes.length - headerlen);
					byte[] digest = md.digest();
				
					digests.put(algid.getAlgName(), digest);
				}
				
				
			}

			//
			// calculate signed data signature
			//
			for (int i = 0; i < signers.length; i++)
			{
				signers[i].setContentType(contentInfo.getContentType());

				if (getVersion() == 0)
				{
					byte[] content = new byte[encoded_bytes.length - headerlen];
					System.arraycopy(encoded_bytes, headerlen, content, 0, encoded_bytes.length - headerlen);
					signers[i].Simple_sign(content, padding);
				}
				else
			    {
					signers[i].sign((byte[])digests.get(signers[i].getDigestAlgorithm().getAlgName()), padding);
				}
			
				if( signers[i].getCertificate() != null )
				{
					addCertificate(signers[i].getCertificate());
				}
			}
		}
		catch (PKCS7Exception pkce)
		{
			throw pkce;
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			throw new PKCS7Exception(exc.toString());
		}
	}

}
