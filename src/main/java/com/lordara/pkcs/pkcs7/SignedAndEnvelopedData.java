package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.pki.util.ArrayComparator;
import com.lordara.x509.X509CRLImpl;
import com.lordara.x509.X509CertImpl;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The status field moves to 3 after signAndSeal or decode and to 2 after a successful decrypt in
 * openAndVerify.
 */
public class SignedAndEnvelopedData extends PKCS7EncryptedType
{
	private int version;

	private Vector digestAlgorithms;

	private Vector recipientInfos;

	private Vector signerInfos;

	private Vector certificates;

	private Vector crls;
	
	private SecretKey secretKey = null;

	public SignedAndEnvelopedData()
	{
		// certificates and crls stay null so that encode omits the optional fields until something
		// is added.
		version = 1;
		digestAlgorithms = new Vector();
		recipientInfos = new Vector();
		signerInfos = new Vector();
		encryptedContentInfo = new EncryptedContentInfo();
	}

	@Override
	public ASN1OID getType()
	{
		return PKCS7Factory.signedAndEnvelopedData;
	}

	/**
	 * Sorts a vector with ASN.1 DER encoded objects based on the
	 * encoded value.  This method relies on the ArrayComparator.compare()
	 * method to perform actual comparisons.  The purpose of this method
	 * is to get a vector of objects which can be encoded in a SET as directed
	 * by DER rules.  The results of this sort are returned in the Vector that is
	 * passed in.
	 * <p>
	 * <b>Parameters</b>:
	 * <TABLE BORDER="1" WIDTH="100%" CELLPADDING="3" CELLSPACING="0" SUMMARY="">
	 *	<TR>
	 *		<TD  WIDTH="40%"><p><b>Parameter(s)</p></td>
	 *		<TD  WIDTH="60%"><p><b>Description</p> </td>
	 *	</tr>
	 *	<TR>
	 *		<TD  WIDTH="40%"><p>V</p> </td>
	 *		<TD  WIDTH="60%"><p>The Vector read only so that one may
	 *							get the encoded value of the contained
	 *							objects.
	 *		</p> </td>
	 *	</tr>
	 * </TABLE>
	 *
	 * @param V       of ASN.1 encoded types.
	 * @param isDer   True if the encoder was a DER encoder.  This method only runs
	 *                when this param is true.
	 * @exception   ASN1Exception thrown by the
	 *              encode operation if the encoding fails.
	 **/
	public static void sortDERSet(Vector V, boolean isDer)
		throws ASN1Exception
	{
		// This does nothing for non-DER encoders, because only DER requires SET OF members in
		// encoded order.
		if (!isDer) return;
		byte[][] buff = new byte[V.size()][];
		for (int i=0; i < V.size(); i++)
		{
			DEREncoder enc = new DEREncoder();
			ASN1Type item = (ASN1Type) V.elementAt(i);
			try {
				item.encode(enc);
				buff[i] = enc.toByteArray();
			}
			catch (Exception e) {
				throw new ASN1Exception(e.toString());
			}
		}
		// The elements are swapped in place in the caller's vector, so after a DER encode the
		// getters return the sorted order. An empty or one-element vector is left unchanged.
		for (int i=0; i < V.size() -1; i++)
		{
			for (int j = i + 1; j < V.size(); j++)
			{
				if (ArrayComparator.compare(buff[i], buff[j]) > 0)
				{
					byte[] tmp = buff[i];
					buff[i] = buff[j];
					buff[j] = tmp;
					// The vector is swapped in step with the byte arrays, so each element keeps
					// its encoding.
					Object obj = V.elementAt(i);
					V.setElementAt(V.elementAt(j), i);
					V.setElementAt(obj, j);
				}
			}
		}
	}

	@Override
	public void encode(ASN1Encoder enc)
		throws ASN1Exception
	{
		boolean isDer = enc instanceof DEREncoder;
		int mark = enc.encodeSequence(true);
			enc.encodeInteger(version);
			int mark1 = enc.encodeSetOf(true);
			for (int idx = 0; idx < recipientInfos.size(); idx++)
			{
				RecipientInfo rec = (RecipientInfo) recipientInfos.elementAt(idx);
				rec.encode(enc);
			}
			enc.endOf(mark1);
			// Sorting happens before the SET is written, because element order is fixed once
			// encoding starts.
			if (isDer) sortDERSet(digestAlgorithms, isDer);
			mark1 = enc.encodeSetOf();
			for (int idx = 0; idx < digestAlgorithms.size(); idx++)
			{
				AlgorithmID id = (AlgorithmID) digestAlgorithms.elementAt(idx);
				id.encode(enc);
			}
			enc.endOf(mark1);
			encryptedContentInfo.encode(enc);

			// A null list omits the optional [0] field entirely, while an empty vector still
			// writes an empty [0] SET.
			if (certificates != null) {
				if (isDer) sortDERSet(certificates, isDer);
				enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
				mark1 = enc.encodeSetOf();
				{
					for (int idx = 0; idx < certificates.size(); idx++)
					{
						X509CertImpl x = (X509CertImpl) certificates.elementAt(idx);
						x.encode(enc);
					}
				}
				enc.endOf(mark1);
			}

			if (crls != null) {
				if (isDer) sortDERSet(crls, isDer);
				enc.nextIsImplicit(ASN1Tag.makeContextTag(1));
				mark1 = enc.encodeSetOf();
				{
					for (int idx = 0; idx < crls.size(); idx++)
					{
						X509CRLImpl x = (X509CRLImpl) crls.elementAt(idx);
						x.encode(enc);
					}
				}
				enc.endOf(mark1);
			}
			if (isDer) sortDERSet(signerInfos, isDer);
			mark1 = enc.encodeSetOf();
			for (int idx = 0; idx < signerInfos.size(); idx++)
			{
				SignerInfo si = (SignerInfo) signerInfos.elementAt(idx);
				si.encode(enc);
			}
			enc.endOf(mark1);
		enc.endOf(mark);
	}

	@Override
	public void decode(ASN1Decoder dec)
		throws ASN1Exception
	{
		int mark = dec.decodeSequence();
			version = dec.decodeIntegerAsInt();
			int mark1 = dec.decodeSetOf();
			while (!dec.endOf(mark1))
			{
				RecipientInfo rec = new RecipientInfo();
				rec.decode(dec);
				recipientInfos.add(rec);
			}
			// Only digestAlgorithms is cleared before decoding. The recipient, certificate, CRL
			// and signer lists append to whatever they already hold.
			digestAlgorithms.removeAllElements();
			mark1 = dec.decodeSetOf();
			while (!dec.endOf(mark1))
			{
				AlgorithmID id = new AlgorithmID();
				id.decode(dec);
				digestAlgorithms.add(id);
			}
			encryptedContentInfo.decode(dec);
			// A true result is taken to mean the [0] field is absent, so certificates is left
			// null.
			if (dec.nextIsOptional(ASN1Tag.makeContextTag(0)))
			{
				certificates = null;
			}
			else
			{
				dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
				mark1 = dec.decodeSetOf();
				while (!dec.endOf(mark1))
				{
					X509CertImpl cert = new X509CertImpl();
					cert.decode(dec);
					addCertificate(cert);
				}
			}
			if (dec.nextIsOptional(ASN1Tag.makeContextTag(1)))
			{
				crls = null;
			}
			else
			{
				dec.nextIsImplicit(ASN1Tag.makeContextTag(1));
				mark1 = dec.decodeSetOf();
				while (!dec.endOf(mark1))
				{
					X509CRLImpl crl = new X509CRLImpl();
					crl.decode(dec);
					addCRL(crl);
				}
			}
			mark1 = dec.decodeSetOf();
			while (!dec.endOf(mark1))
			{
				SignerInfo si = new SignerInfo();
				si.decode(dec);
				addSignerInfo(si);
			}
		// After this, the decoded envelope counts as sealed, so openAndVerify accepts it.
		dec.endOf(mark);
		status = STAT_ENCRYPTED_CONTENT;
	}

	/**
	 * Adds the passed in message digest algorithm to the list of Algorithm Id's
	 * that can be used for getting signed attributes.  The algorithm id is not
	 * added to the list if it already exists.
	 * <p>
	 * <b>Parameters</b>:
	 * <TABLE BORDER="1" WIDTH="100%" CELLPADDING="3" CELLSPACING="0" SUMMARY="">
	 *	<TR>
	 *		<TD  WIDTH="40%"><p><b>Parameter(s)</p></td>
	 *		<TD  WIDTH="60%"><p><b>Description</p> </td>
	 *	</tr>
	 *	<TR>
	 *		<TD  WIDTH="40%"><p>alg</p> </td>
	 *		<TD  WIDTH="60%"><p>The Algorithm identifier to
	 *							add to the list of digest algorithms.
	 *		</p> </td>
	 *	</tr>
	 * </TABLE>
	 **/
	public void addMessageDigestAlgorithm(AlgorithmID alg)
	{
		if (digestAlgorithms == null)
		{
			digestAlgorithms = new Vector();
			digestAlgorithms.add(alg);
			return;
		}
		for (int c=0; c < digestAlgorithms.size(); c++)
		{
			// Duplicates are detected with AlgorithmID.equals, so each algorithm is hashed only
			// once per sign or verify.
			if (((AlgorithmID) digestAlgorithms.elementAt(c)).equals(alg))
				return;
		}
		digestAlgorithms.add(alg);
	}

	/**
	 * Returns a list (Enumeration) of message digest algorithms's available in the envelope
	 * to be used for adding Signed attributes.
	 **/
	public Enumeration getMessageDigestAlgorithm()
	{
		return digestAlgorithms.elements();
	}

	protected Vector getMessageDigestAlgorithmAsVector()
	{
		return digestAlgorithms;
	}

	/**
	 * Adds a signer info to the envelope.
	 * <p>
	 * <b>Parameters</b>:
	 * <TABLE BORDER="1" WIDTH="100%" CELLPADDING="3" CELLSPACING="0" SUMMARY="">
	 *	<TR>
	 *		<TD  WIDTH="40%"><p><b>Parameter(s)</p></td>
	 *		<TD  WIDTH="60%"><p><b>Description</p> </td>
	 *	</tr>
	 *	<TR>
	 *		<TD  WIDTH="40%"><p>info</p> </td>
	 *		<TD  WIDTH="60%"><p>The SignerInfo object to be added to
	 *							the signed and enveloped object.
	 *		</p> </td>
	 *	</tr>
	 * </TABLE>
	 **/
	public void addSignerInfo(SignerInfo info)
	{
		signerInfos.add(info);
	}

	/**
	 * Returns an enumeration over the SignerInfo objects of the signed and
	 * enveloped object.
	 **/
	public Enumeration getSignerInfos()
	{
		return signerInfos.elements();
	}

	/**
	 * Adds a certificate to the envelope.
	 * <p>
	 * <b>Parameters</b>:
	 * <TABLE BORDER="1" WIDTH="100%" CELLPADDING="3" CELLSPACING="0" SUMMARY="">
	 *	<TR>
	 *		<TD  WIDTH="40%"><p><b>Parameter(s)</p></td>
	 *		<TD  WIDTH="60%"><p><b>Description</p> </td>
	 *	</tr>
	 *	<TR>
	 *		<TD  WIDTH="40%"><p>cert</p> </td>
	 *		<TD  WIDTH="60%"><p>The certificate that is to be added to
	 *							the list of certificates.
	 *		</p> </td>
	 *	</tr>
	 * </TABLE>
	 * @exception   ASN1Exception DER encoding of the certificate will be
	 *                            performed.  This method may throw an
	 *                            exception if this could not be done.
	 **/
	public void addCertificate(X509Certificate cert)
		throws ASN1Exception
	{
		if (certificates == null)
		{
			certificates = new Vector();
		}
		// Other implementations are re-parsed from their encoding so that the cast to X509CertImpl
		// in encode holds.
		if (!(cert instanceof X509CertImpl))
		{
			try
			{
				X509CertImpl imp = new X509CertImpl(cert.getEncoded());
				certificates.add(imp);
			}
			catch (java.security.cert.CertificateEncodingException ex)
			{
				throw new ASN1Exception(ex.toString());
			}
			catch (java.security.cert.CertificateException ex)
			{
				throw new ASN1Exception(ex.toString());
			}
		}
		else
		{
			certificates.add(cert);
		}
	}

	/**
	 * Returns a list of certificates contained in the
	 * signed and enveloped object.  This involves a type cast into the
	 * X509Certificate interface if the returned object is required to be of
	 * that type.
	 * <p>
	 * <b>Returns</b>:
	 * <TABLE BORDER="1" WIDTH="100%" CELLPADDING="3" CELLSPACING="0" SUMMARY="">
	 *	<TR>
	 *		<TD  WIDTH="25%"><p><b>Type</p></td>
	 *		<TD  WIDTH="75%"><p><b>Description</p> </td>
	 *	</tr>
	 *	<TR>
	 *		<TD  WIDTH="25%"><p>Enumeration</p></td>
	 *		<TD  WIDTH="75%"><p>The enumeration contains certificates of
	 *							type X509CertImpl.
	 *							</p></td>
	 *	</tr>
	 * </TABLE>
	 **/
	public Enumeration getCertificates()
	{
		// certificates starts null and is set only by addCertificate or by decoding a [0] field.
		return certificates == null ? new Vector().elements() : certificates.elements();
	}

	protected Vector getCertificatesAsVector()
	{
		return certificates;
	}

	/**
	 * Adds a CRL to the envelope.
	 * <p>
	 * <b>Parameters</b>:
	 * <TABLE BORDER="1" WIDTH="100%" CELLPADDING="3" CELLSPACING="0" SUMMARY="">
	 *	<TR>
	 *		<TD  WIDTH="40%"><p><b>Parameter(s)</p></td>
	 *		<TD  WIDTH="60%"><p><b>Description</p> </td>
	 *	</tr>
	 *	<TR>
	 *		<TD  WIDTH="40%"><p>crl</p> </td>
	 *		<TD  WIDTH="60%"><p>The crl that is to be added to
	 *							the list of crls.
	 *		</p> </td>
	 *	</tr>
	 * </TABLE>
	 * @exception   ASN1Exception DER encoding of the crl will be
	 *                            performed.  This method may throw an
	 *                            exception if this could not be done.
	 **/
	public void addCRL(X509CRL crl)
		throws ASN1Exception
	{
		if (crls == null)
		{
			crls = new Vector();
		}
		// Other implementations are re-parsed so that the cast to X509CRLImpl in encode holds.
		if (!(crl instanceof X509CRLImpl))
		{
			try
			{
				X509CRLImpl imp = new X509CRLImpl(crl.getEncoded());
				crls.add(imp);
			}
			catch (java.security.cert.CRLException ex)
			{
				throw new ASN1Exception(ex.toString());
			}
		}
		else
		{
			crls.add(crl);
		}
	}

	/**
	 * Returns a enumeration (list) of crls contained in the
	 * signed and enveloped object.  This involves a type cast into the
	 * X509CRL class if the returned object is required to be of that type.
	 **/
	public Enumeration getCRLs()
	{
		return crls == null ? new Vector().elements() : crls.elements();
	}

	public Vector getCRLsAsVector()
	{
		return crls;
	}

	/**
	 * Returns the size of the DER tag-and-length header at the start of buff, assuming a one-byte
	 * tag. It needs at least two bytes. Example: 30 82 01 F4 gives 2 + 2 = 4, while 30 45 gives 2.
	 */
	private int headerLength(byte[] buff)
	{
		int ret = 2;
		// 0x80 is the indefinite-length form, which has no extra length bytes, so the header stays
		// at 2.
		if (buff[1] != (byte) 0x80)
		{
			// In the long form the low seven bits count the length bytes that follow. In the short
			// form the header is just the tag and length bytes.
			if ((buff[1] & 0x80) != 0)
			{
				ret += buff[1] & 0x7F;
			}
		}
		return ret;
	}
	
	/**
	 * Signs and seals the content without a key algorithm suffix.
	 * @param signers
	 * @param contentEncAlg
	 * @param sealers
	 * @exception PKCS7Exception Thrown if signing or sealing fails.
	 */	
	public void signAndSeal(SigningSigner[] signers, AlgorithmID contentEncAlg, Sealer[] sealers) throws PKCS7Exception 	{
		signAndSeal(signers, contentEncAlg, sealers, null);
	}	
	
	/**
	 * Signs and seals the content with a newly generated content encryption key.
	 * @param signers
	 * @param contentEncAlg
	 * @param sealers
	 * @param keySuffix
	 * @exception PKCS7Exception Thrown if signing or sealing fails.
	 */	
	public void signAndSeal(SigningSigner[] signers, AlgorithmID contentEncAlg, Sealer[] sealers, String keySuffix) throws PKCS7Exception 	{
		signAndSeal(signers, null, contentEncAlg, sealers, keySuffix);
	}		
	
	/**
	 * Signs and seals the content; a content encryption key is generated when secretKey is null.
	 * @param signers
	 * @param secretKey
	 * @param contentEncAlg
	 * @param sealers
	 * @param keySuffix
	 * @exception PKCS7Exception Thrown if signing or sealing fails.
	 */	
	public void signAndSeal(SigningSigner[] signers, SecretKey secretKey, AlgorithmID contentEncAlg, Sealer[] sealers, String keySuffix) throws PKCS7Exception 	{
		try
		{
			DEREncoder enc = new DEREncoder();
			getContent().encode(enc);
			byte[] plain = enc.toByteArray();
			int hl = headerLength(plain);

			Hashtable digests = new Hashtable();
			
			for (int x=0; x<digestAlgorithms.size(); x++) {
				AlgorithmID digestAlgo = (AlgorithmID) digestAlgorithms.elementAt(x);
				java.security.MessageDigest md = java.security.MessageDigest.getInstance(digestAlgo.getAlgName(), "Lordara");
				// The digest covers only the content octets and skips the outer header.
				// openAndVerify skips the same header, so both sides hash identical bytes.
				md.update(plain, hl, plain.length - hl);
				digests.put(digestAlgo.getAlgName(), md.digest());
			}	
			
			// generate a content encryption key when none is given
			if(secretKey == null){
				KeyGenerator kg = KeyGenerator.getInstance(contentEncAlg.getAlgName(), "Lordara");
				secretKey = kg.generateKey();
			}			
			// Kept so getSecretKey can return the key, whether it was passed in or generated.
			this.secretKey = secretKey;
			
			// Earlier signer and recipient infos are discarded on every call: they hold an earlier
			// key.
			signerInfos = new Vector();
			recipientInfos = new Vector();
			encryptedContentInfo.setContentEncryptionAlgorithm(contentEncAlg);
			plain = getPlainContent();
			hl = headerLength(plain);
			// The header offset comes from the same plain content, so only the content octets are
			// encrypted. The content goes first: without an IV in contentEncAlg, the random one it
			// gets is stored in the identifier that the signers encrypt their digests under.
			encryptedContentInfo.encrypt(secretKey, getPlainContent(), hl, plain.length - hl);
			for (int x=0; x<signers.length; x++)
			{
				signers[x].setContentType(encryptedContentInfo.getContentType());
				// The digest is looked up by the signer's algorithm name. A signer whose algorithm
				// was never passed to addMessageDigestAlgorithm gets null here.
				signers[x].encryptAndSign((byte[])digests.get(signers[x].getDigestAlgorithm().getAlgName()), secretKey, encryptedContentInfo.getContentEncryptionAlgorithm());
				addCertificate(signers[x].getCertificate());
				signerInfos.add(signers[x].getSignerInfo());
			}
			status = STAT_ENCRYPTED_CONTENT;
			// Each sealer receives the raw encoded key bytes and adds its own recipient info.
			byte[] keyBytes = secretKey.getEncoded();
			for (int x=0; x<sealers.length; x++) {
				sealers[x].encryptKey(keyBytes, keySuffix);
				recipientInfos.add(sealers[x].getRecipientInfo());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new PKCS7Exception(ex.toString());
		}
	}	
	
	/**
	 * Opens the envelope and verifies its signers without a key algorithm suffix.
	 * @param vMan
	 * @param pKeyManager
	 * @param cKeyManager
	 * @return VerifyingSigner[]
	 * @exception PKCS7Exception Thrown if the envelope cannot be opened or verified.
	 */	
	public VerifyingSigner[] openAndVerify(PKCS7TrustManager vMan, PKCS7KeyManager pKeyManager, PKCS7KeyManager cKeyManager) throws PKCS7Exception {
		return openAndVerify(vMan, pKeyManager, cKeyManager, null);
	}	
	
	/**
	 * Opens the envelope with the first recipient key found and verifies its signers.
	 * @param vMan
	 * @param pKeyManager
	 * @param cKeyManager
	 * @param keySuffix
	 * @return VerifyingSigner[]
	 * @exception PKCS7Exception Thrown if the envelope is not sealed or cannot be opened or verified.
	 */		
	public VerifyingSigner[] openAndVerify(PKCS7TrustManager vMan, PKCS7KeyManager pKeyManager, PKCS7KeyManager cKeyManager, String keySuffix) throws PKCS7Exception 	{
		// Only sealed envelopes can be opened. Both signAndSeal and decode set status 3.
		if (STAT_ENCRYPTED_CONTENT != status) throw new PKCS7Exception("The envelope is opened");
		try
		{
			byte[] rawKey = null;
			// The first recipient whose private key is held wins; later recipients are not tried.
			for (int x=0; x<recipientInfos.size(); x++)
			{
				RecipientInfo rec = (RecipientInfo) recipientInfos.elementAt (x);
				PrivateKey pk = pKeyManager.getPrivateKey (rec.getIssuerAndSerialNumber ());
				if (pk != null)
				{
					Cipher cipher = Cipher.getInstance(rec.getKeyEncryptionAlgorithm().getAlgName() + ((keySuffix != null) ? keySuffix : ""), "Lordara");
					cipher.init(Cipher.DECRYPT_MODE, pk);
					rawKey = cipher.doFinal (rec.getEncryptedKey());
					break;
				}
				else
				{
					// This throws only when the last recipient also has no key. With no recipients
					// at all, rawKey stays null and SecretKeySpec rejects it below.
					if ((recipientInfos.size() - 1) == x) throw new PKCS7Exception("KeyManager have no PrivateKey for any recipient");
				}
			}
			
			// The recovered bytes are rebuilt as a key of the content encryption algorithm through
			// the provider's factory.
			SecretKeySpec ks = new SecretKeySpec (rawKey, encryptedContentInfo.getContentEncryptionAlgorithm().getAlgName());
			SecretKeyFactory skf = SecretKeyFactory.getInstance(encryptedContentInfo.getContentEncryptionAlgorithm().getAlgName(), "Lordara");
			com.lordara.cryptox.SecretKey sk = skf.generateSecret(ks);
			plainContent = encryptedContentInfo.decrypt(sk);
			status = STAT_PLAIN_CONTENT;
			// Status is already 2 at this point, so if verification below throws, a second
			// openAndVerify call is refused.
			DEREncoder enc = new DEREncoder();
			getContent().encode(enc);
			byte[] buff = enc.toByteArray();
			int len = headerLength(buff);
			Hashtable digests = new Hashtable();
			for (int x=0; x<digestAlgorithms.size(); x++) {
				AlgorithmID digestAlgo = (AlgorithmID) digestAlgorithms.elementAt(x);
				MessageDigest md = MessageDigest.getInstance (digestAlgo.getAlgName(), "Lordara");
				md.update(buff, len, buff.length - len);
				byte[] digest = md.digest();
				digests.put(digestAlgo.getAlgName(), digest);
			}
			VerifyingSigner[] ret = new VerifyingSigner[signerInfos.size()];
			for (int x=0; x<signerInfos.size(); x++)
			{
				ret[x] = new VerifyingSigner ((SignerInfo) signerInfos.elementAt(x));
				// Without a [0] certificates field getCertificates is empty and the key manager
				// gives the certificate.
				ret[x].setCertificate(cKeyManager, getCertificates());
				ret[x].setContentType(encryptedContentInfo.getContentType());
				// The content digests are recomputed over the decrypted content, using the same
				// header skip as in signAndSeal.
				ret[x].decryptAndVerify((byte[])digests.get(ret[x].getDigestAlgorithm().getAlgName()), sk, encryptedContentInfo.getContentEncryptionAlgorithm());
			}
			return ret;
		}
		catch (Exception ex)
		{
			// Every failure, including checked crypto exceptions, reaches the caller as a
			// PKCS7Exception carrying only the message text.
			ex.printStackTrace();
			throw new PKCS7Exception(ex.toString());
		}
	}
	
	/**
	 * Returns the content encryption key used by the last signAndSeal call.
	 * @return SecretKey
	 */	
	public SecretKey getSecretKey() {
		// This is null until signAndSeal runs; openAndVerify does not set it.
		return secretKey;		
	}
}
