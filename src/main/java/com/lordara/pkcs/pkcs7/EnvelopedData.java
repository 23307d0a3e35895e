/*
 * Builds and opens a PKCS #7 enveloped-data structure. Each seal overload takes the inner content
 * set through the base class and reduces it to plaintext octets. It encrypts them under a
 * generated or supplied content key and has every Sealer wrap that key, appending one
 * RecipientInfo per sealer. open finds the first RecipientInfo whose issuer and serial number the
 * key manager knows, unwraps the content key with that private key and decrypts the content.
 * encode and decode handle version, the RecipientInfo SET OF and the EncryptedContentInfo, and the
 * inherited status decides whether encode and open are allowed.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.pki.util.ArrayComparator;
import com.lordara.pki.util.Hex;
import com.lordara.provider.crypto.spec.RSAOAEPParameterSpec;

import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EnvelopedData extends PKCS7EncryptedType
{
	/**
	 * Written as the first INTEGER of the encoding; starts at 0 and is replaced by whatever decode
	 * reads.
	 */
	private int version;

	/**
	 * Holds RecipientInfo entries, one per sealer per seal call or one per element read by decode;
	 * encode reorders this vector in place when given a DEREncoder.
	 */
	private Vector recipientInfos;

	private SecretKey secretKey = null;

	/**
	 * When true, seal and open print algorithm names, IVs, key lengths and the plaintext itself to
	 * standard output.
	 */
	public static boolean debug = false;

	public EnvelopedData()
	{
		version 		= 0;
		recipientInfos 	= new Vector();		

		// Every seal, encode and decode call goes through this object, so it has to exist from
		// construction.
		encryptedContentInfo = new EncryptedContentInfo();
	}

	public AlgorithmID getContentEncAlg() {
		return this.encryptedContentInfo.getContentEncryptionAlgorithm();
	}
	
	public ASN1OID getType()
	{
		return PKCS7Factory.envelopedData;
	}

	/**
	Enveloped a PKCS 7 data with the PKCS7Type object contained in the instance.
	<p>
	To enveloped-data, the contents must be one of type <i>PKCS7Type</i> interface.
	*/
	public void seal(AlgorithmID algID, Sealer[] sealers , String OAEPDigestName ,String OAEPMGFDigestName ) throws PKCS7Exception
	{
		// Passes null for both IV and content key, so the central overload generates a fresh key
		// and encrypts without an explicit IV.
		seal(algID, null, null, sealers , OAEPDigestName , OAEPMGFDigestName);
	}

	public void seal(AlgorithmID algID, Sealer[] sealers ) throws PKCS7Exception
	{
		if(EnvelopedData.debug) System.out.print("[EnvelopedData] seal contentAlg:[" + algID.getAlgName() + "], IV:[");
		if(EnvelopedData.debug){
			if(algID.getParameter() == null) System.out.println("[null]");
			else System.out.println(Hex.dumpHex(algID.getParameter()) + "]");
		}

		// Recorded before encryption because encrypt takes no algorithm argument and works from
		// the identifier stored here.
		encryptedContentInfo.setContentEncryptionAlgorithm(algID);
		
		try
		{
			// create content encryption key
			KeyGenerator keygen = KeyGenerator.getInstance(algID.getAlgName(), "Lordara");
			// The generator is looked up by algID's algorithm name in the library's provider and
			// is never given a size, so the key length is that generator's default.
			SecretKey contentKey = keygen.generateKey();          // generate content encryption key

			// get userContent from encryptedData member variable
			PKCS7Type inner = this.getContent();                  // inner type
			// getContent throws while the status is STAT_NONE, so setContent or setPlainContent
			// must come before seal. Non-Data content is encrypted as its DER body without the
			// outer tag and length.
			byte[] plainContent = contentOctets(inner);

			// Data content replaces that with its raw octets, so the ciphertext covers the user
			// bytes themselves.
			if(inner instanceof Data) {
				plainContent  = ((Data)inner).getRawContent();
			}

			if(EnvelopedData.debug) System.out.println("[EnvelopedData] seal plainContent Length : " + inner.toString().length() );
			if(EnvelopedData.debug) System.out.println("[EnvelopedData] seal plainContent : " + inner.toString() );

			// encrypt plainText and set; without an IV in algID a random one is stored there
			encryptedContentInfo.encrypt(contentKey, plainContent);

			// get key encryption key and encrypt content encryption key

			status = PKCS7EncryptedType.STAT_ENCRYPTED_CONTENT;

			// The same encoded key bytes go to every sealer, so all recipients unwrap one content
			// key.
			byte[] keyEncoded = contentKey.getEncoded();

			for(int i=0; i<sealers.length; i++)
			{
				// This overload calls encryptKey without OAEP digest names, unlike the overloads
				// that take OAEPDigestName and OAEPMGFDigestName.
				sealers[i].encryptKey(keyEncoded);
				// Entries are appended, not replaced: sealing twice leaves the earlier
				// RecipientInfo entries in the set alongside the new ones.
				recipientInfos.add(sealers[i].getRecipientInfo());
			}
		} catch(PKCS7Exception e) {
			// A PKCS7Exception passes through unchanged; any other failure, such as an unknown
			// algorithm name, is printed and rewrapped with only its toString text.
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
			throw new PKCS7Exception(e.toString());
		}
	}

	public void seal(AlgorithmID algID, byte[] iv, Sealer[] sealers ,String OAEPDigestName ,String OAEPMGFDigestName ) throws PKCS7Exception
	{
		seal(algID, iv, null, sealers , OAEPDigestName , OAEPMGFDigestName);
	}	
	
	/**
	 * Central overload: a null contentKey is generated here, a null iv means encrypting without an
	 * explicit IV, and both OAEP names are handed to every sealer's encryptKey.
	 */
	public void seal(AlgorithmID algID, byte[] iv, SecretKey contentKey, Sealer[] sealers, String OAEPDigestName ,String OAEPMGFDigestName ) throws PKCS7Exception
	{
		if(EnvelopedData.debug) System.out.print("[EnvelopedData] seal contentAlg:[" + algID.getAlgName() + "], IV:[");
		if(EnvelopedData.debug){
			if(algID.getParameter() == null) System.out.println("null]");
			else System.out.println(Hex.dumpHex(algID.getParameter()) + "]");
		}

		encryptedContentInfo.setContentEncryptionAlgorithm(algID);

		try {
			if(contentKey == null)
				contentKey = KeyGenerator.getInstance(algID.getAlgName(), "Lordara").generateKey();
			// get userContent from encryptedData member variable
			PKCS7Type inner = this.getContent();
			byte[] plainContent = contentOctets(inner);
			if(inner instanceof Data) plainContent = ((Data)inner).getRawContent();
			
			if(EnvelopedData.debug) System.out.println("[EnvelopedData] seal plainContent Length : " + inner.toString().length() );
			if(EnvelopedData.debug) System.out.println("[EnvelopedData] seal plainContent : " + inner.toString() );
			if(EnvelopedData.debug) System.out.println("[EnvelopedData] seal keys length : " + contentKey.getEncoded().length );

			// encrypt plainText and set
			IvParameterSpec ivSpec = null;

			// Both branches set STAT_ENCRYPTED_CONTENT and wrap the key the same way; they differ
			// only in whether an IV is given to encrypt.
			if(iv == null)
			{
				// without an IV in algID a random one is stored there
				encryptedContentInfo.encrypt(contentKey, plainContent);
				status = PKCS7EncryptedType.STAT_ENCRYPTED_CONTENT;


				byte[] keyEncoded = contentKey.getEncoded();



				// encrypt the content key for each recipient
				for(int i=0; i<sealers.length; i++)
				{
					sealers[i].encryptKey(keyEncoded, OAEPDigestName, OAEPMGFDigestName);
					recipientInfos.add(sealers[i].getRecipientInfo());
				}
				
			} else {
				// The caller's IV bytes go to encrypt as they are; this method does not check
				// their length.
				ivSpec = new IvParameterSpec(iv);
				encryptedContentInfo.encrypt(contentKey, ivSpec, plainContent);
				status = PKCS7EncryptedType.STAT_ENCRYPTED_CONTENT;


				byte[] keyEncoded = contentKey.getEncoded();

				// encrypt the content key for each recipient
				for(int i=0; i<sealers.length; i++)
				{									
					sealers[i].encryptKey(keyEncoded, OAEPDigestName, OAEPMGFDigestName);
					recipientInfos.add(sealers[i].getRecipientInfo());
				}
			}
		} catch(PKCS7Exception e) {
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
			throw new PKCS7Exception(e.toString());
		}
	}

	/**
	 * Like the central overload with a generated key, but iv is always wrapped in an
	 * IvParameterSpec and sealers get encryptKey without OAEP names.
	 */
	public void seal(AlgorithmID algID, byte[] iv, Sealer[] sealers ) throws PKCS7Exception
	{
		if(EnvelopedData.debug) System.out.print("[EnvelopedData] seal contentAlg:[" + algID.getAlgName() + "], IV:[");
		if(EnvelopedData.debug){
			if(algID.getParameter() == null) System.out.println("null]");
			else System.out.println(Hex.dumpHex(algID.getParameter()) + "]");
		}
		encryptedContentInfo.setContentEncryptionAlgorithm(algID);

		try {
			SecretKey contentKey = KeyGenerator.getInstance(algID.getAlgName(), "Lordara").generateKey();

			// get userContent from encryptedData member variable
			PKCS7Type inner = this.getContent();
			byte[] plainContent = contentOctets(inner);
			if(inner instanceof Data) plainContent = ((Data)inner).getRawContent();

			if(EnvelopedData.debug) System.out.println("[EnvelopedData] seal plainContent Length : " + inner.toString().length() );
			if(EnvelopedData.debug) System.out.println("[EnvelopedData] seal plainContent : " + inner.toString() );

			// encrypt plainText and set
			IvParameterSpec ivSpec = null;
		
			ivSpec = new IvParameterSpec(iv);
			encryptedContentInfo.encrypt(contentKey, ivSpec, plainContent);
			status = PKCS7EncryptedType.STAT_ENCRYPTED_CONTENT;

			byte[] keyEncoded = contentKey.getEncoded();

			// encrypt the content key for each recipient
			for(int i=0; i<sealers.length; i++)
			{									
				sealers[i].encryptKey(keyEncoded);
				recipientInfos.add(sealers[i].getRecipientInfo());
			}

		} catch(PKCS7Exception e) {
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
			throw new PKCS7Exception(e.toString());
		}
	}

	/**
	 * No key is generated here, so a null contentKey makes encrypt or getEncoded fail, and that
	 * failure surfaces as a PKCS7Exception.
	 */
	public void seal(AlgorithmID algID, SecretKey contentKey, Sealer[] sealers ) throws PKCS7Exception
	{

		
		if(EnvelopedData.debug) System.out.println("[EnvelopedData] contentAlg:[" + algID.getAlgName() + "]");
		encryptedContentInfo.setContentEncryptionAlgorithm(algID);

		try {
			
			// get userContent from encryptedData member variable
			PKCS7Type inner = this.getContent();
			byte[] plainContent = contentOctets(inner);
			
			if(inner instanceof Data) {
				plainContent  = ((Data)inner).getRawContent();
			}

			if(EnvelopedData.debug) System.out.println("[EnvelopedData] seal plainContent Length : " + inner.toString().length() );
			if(EnvelopedData.debug) System.out.println("[EnvelopedData] seal plainContent : " + inner.toString() );

			// encrypt plainText and set; without an IV in algID a random one is stored there
			encryptedContentInfo.encrypt(contentKey, plainContent);
			status = PKCS7EncryptedType.STAT_ENCRYPTED_CONTENT;

			byte[] keyEncoded = contentKey.getEncoded();

			// encrypt the content key for each recipient
			for(int i=0; i<sealers.length; i++)
			{
				sealers[i].encryptKey(keyEncoded);
				recipientInfos.add(sealers[i].getRecipientInfo());
			}		
		} catch(PKCS7Exception e) {
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
			throw new PKCS7Exception(e.toString());
		}
	}

	/** The content's DER encoding without its outer tag and length octets, as open reads it back. */
	private static byte[] contentOctets(PKCS7Type inner) throws ASN1Exception
	{
		DEREncoder enc = new DEREncoder();
		inner.encode(enc);
		byte[] der = enc.toByteArray();
		// The tag is taken as one octet. A second octet with bit 7 clear is a short-form length;
		// otherwise its low seven bits count the length octets that follow. For 30 82 01 F4 ...,
		// 0x82 has bit 7 set and low bits 2, so headerLen is 2 + 2 = 4 and the 500-byte body is
		// returned.
		int headerLen = (der[1] & 0x80) == 0 ? 2 : 2 + (der[1] & 0x7f);
		return Arrays.copyOfRange(der, headerLen, der.length);
	}

	/**
	Open the enveloped data. If open the builded envelop, you can get the plain content
	from enveloped data by using getPlainContent or the PKCS7Type by using getContent.
	*/

	public void open(PKCS7KeyManager km) throws PKCS7Exception
	{
		// Defaults the OAEP digest to SHA1.
		open(km,"SHA1");
	}

	public void open2(PKCS7KeyManager km,byte[] iv) throws PKCS7Exception
	{
		// A null padding means the key encryption algorithm name is used with no suffix.
		open(km,iv,null);
	}

	/**
	*@param km PKCS7KeyManager Object
	*@param digestName Recipient Use Digest Algorithm
	*/
	public void open(PKCS7KeyManager km, String digestName) throws PKCS7Exception
	{
		// Only an envelope still in the encrypted state can be opened; success sets
		// STAT_PLAIN_CONTENT, so a second open throws.
		if(status!=PKCS7EncryptedType.STAT_ENCRYPTED_CONTENT)
			throw new PKCS7Exception("The envelope is opened");

		try
		{
			PrivateKey pri = null;
			byte[] rawKey = null;

			// Recipients are tried in order; the first whose issuer and serial number yield a
			// private key is used, and the break skips the rest.
			for(int i=0; i<recipientInfos.size(); i++) {
				RecipientInfo ri = (RecipientInfo)recipientInfos.elementAt(i);

				pri =  km.getPrivateKey(ri.getIssuerAndSerialNumber());

				if (pri == null) {
					// A missing key is reported only when the last entry also has none. An empty
					// recipient list skips the loop, leaves rawKey null, and fails at
					// SecretKeySpec, which rejects a null key; that failure becomes a
					// PKCS7Exception.
					if(recipientInfos.size()-1 == i) {
						throw new PKCS7Exception("KeyManager have no PrivateKey for any recipient");
					} else {
						continue;
					}
				}

				// The transformation is the recipient's key encryption algorithm name with ECB and
				// the provider's AutoPadding, initialised with OAEP parameters naming digestName.
				Cipher cipher = Cipher.getInstance(ri.getKeyEncryptionAlgorithm().getAlgName() + "/ECB/AutoPadding", "Lordara");
				cipher.init(Cipher.DECRYPT_MODE, pri, new RSAOAEPParameterSpec(digestName,null));

				rawKey = cipher.doFinal(ri.getEncryptedKey());
				// The unwrapped key is also stored on the RecipientInfo itself.
				ri.setRawKey(rawKey);

				if(EnvelopedData.debug) System.out.println("[EnvelopedData] RecipientInfo decrypted rawKey size :[" + rawKey.length + "]");

				break;
			}
			String algorithm = encryptedContentInfo.getContentEncryptionAlgorithm().getAlgName();

			if(EnvelopedData.debug) System.out.println("[EnvelopedData] EncryptedContentInfo.Algorithm[" + algorithm + "]");
			// The raw key bytes are labelled with the content encryption algorithm name, then
			// converted through the provider's SecretKeyFactory into the library SecretKey type
			// that decrypt takes.
			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, algorithm);

			if(EnvelopedData.debug) System.out.println("[EnvelopedData] open method SecretKeySpec Created!" );

			SecretKeyFactory skeyfactory;
			skeyfactory = SecretKeyFactory.getInstance(algorithm, "Lordara");

			if(EnvelopedData.debug) System.out.println("[EnvelopedData] open method SecretKeyFactory Created!" );

			com.lordara.cryptox.SecretKey contentKey = skeyfactory.generateSecret(skeySpec);

			if(EnvelopedData.debug) System.out.println("[EnvelopedData] open method SecretKey Created!" );
			byte[] parameter = encryptedContentInfo.getContentEncryptionAlgorithm().getParameter();

			if(EnvelopedData.debug){
				if(parameter == null ) System.out.println("[EnvelopedData] open method AlgorithmIDParameter [null]");
				else System.out.println("[EnvelopedData] open method AlgorithmIDParameter [" + Hex.dumpHex(parameter) + "]");
			}
			// no usable IV in the algorithm parameters (absent or ASN.1 NULL): use the default IV
			if(parameter == null || "0500".equals(Hex.dumpHex(parameter)) )
			{
				// A fixed 16-byte string serves as the IV in that case, so content sealed without
				// IV parameters must have been encrypted with the same bytes.
				byte[] iv = "LORDARA PKCS7LIB".getBytes();
				IvParameterSpec ivSpec = new IvParameterSpec(iv);
				plainContent = encryptedContentInfo.decrypt(contentKey,ivSpec);
			}
			else plainContent = encryptedContentInfo.decrypt(contentKey);

			if(EnvelopedData.debug) System.out.println("[EnvelopedData] plainContent Hex:[" + Hex.dumpHex(plainContent) + "]");
			// Set only after decryption succeeds; getContent can then decode plainContent into the
			// inner PKCS7Type by content type.
			status = PKCS7EncryptedType.STAT_PLAIN_CONTENT;
		} catch (PKCS7Exception e) {
			// Failures are printed to both standard error and standard output before being
			// rethrown.
			e.printStackTrace();
			e.printStackTrace(System.out);
			throw e;
		} catch (Exception e) {
				e.printStackTrace();
				e.printStackTrace(System.out);
			throw new PKCS7Exception(e.toString());
		}
	}

	/**
	*@param km PKCS7KeyManager Object
	*@param iv Initial vector of the content encryption
	*@param padding Suffix appended to the key encryption algorithm name
	*/
	public void open(PKCS7KeyManager km, byte[] iv, String padding) throws PKCS7Exception
	{
		if(status!=PKCS7EncryptedType.STAT_ENCRYPTED_CONTENT)
			throw new PKCS7Exception("The envelope is opened");

		try
		{
			PrivateKey pri =  null;
			byte[] rawKey = null;

			for(int i=0; i<recipientInfos.size(); i++) {
				RecipientInfo ri = (RecipientInfo)recipientInfos.elementAt(i);

				pri =  km.getPrivateKey(ri.getIssuerAndSerialNumber());

				if (pri == null) {
					if(recipientInfos.size()-1 == i) {
						throw new PKCS7Exception("KeyManager have no PrivateKey for any recipient");
					}
					else {
						continue;
					}
				}

                // padding is appended directly to the algorithm name, so it carries its own
                // separators. If the name is RSA and padding is /ECB/PKCS1Padding, the
                // transformation is RSA/ECB/PKCS1Padding. No OAEP parameters are passed here.
                Cipher cipher = Cipher.getInstance(ri.getKeyEncryptionAlgorithm().getAlgName() + ((padding != null) ? padding : ""),"Lordara");
                cipher.init(Cipher.DECRYPT_MODE, pri);
                rawKey = cipher.doFinal(ri.getEncryptedKey());
				ri.setRawKey(rawKey);

				if(EnvelopedData.debug) System.out.println("[EnvelopedData] RecipientInfo decrypted rawKey size :[" + rawKey.length + "]");

				break;
			}
			String algorithm = encryptedContentInfo.getContentEncryptionAlgorithm().getAlgName();

			if(EnvelopedData.debug) System.out.println("[EnvelopedData] EncryptedContentInfo.Algorithm[" + algorithm + "]");
			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, algorithm);

			if(EnvelopedData.debug) System.out.println("[EnvelopedData] open method SecretKeySpec Created!" );

			com.lordara.cryptox.SecretKeyFactory skeyfactory;

			skeyfactory = com.lordara.cryptox.SecretKeyFactory.getInstance(algorithm, "Lordara");

			if(EnvelopedData.debug) System.out.println("[EnvelopedData] open method SecretKeyFactory Created!" );

			com.lordara.cryptox.SecretKey contentKey = skeyfactory.generateSecret(skeySpec);

			if(EnvelopedData.debug) System.out.println("[EnvelopedData] open method SecretKey Created!" );

			// The caller's iv is always used; the algorithm identifier's parameters are not
			// consulted.
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			plainContent = encryptedContentInfo.decrypt(contentKey,ivSpec);

			if(EnvelopedData.debug) System.out.println("[EnvelopedData] plainContent Hex:[" + Hex.dumpHex(plainContent) + "]");
			status = PKCS7EncryptedType.STAT_PLAIN_CONTENT;
		} catch (PKCS7Exception e) {
			e.printStackTrace();
			e.printStackTrace(System.out);	
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			e.printStackTrace(System.out);
			throw new PKCS7Exception(e.toString());
		}
	}	

	/**
	 Sorts the elements of a SET OF by their DER encodings when isDer is true.
	*/
	public static void sortDERSet(Vector vec, boolean isDer) 
		throws ASN1Exception
	{
		// With isDer false the vector keeps its current order.
		if (isDer)
		{
			// Each element is DER-encoded once up front, and encodings are swapped in step with
			// the elements, so byteEncoding[k] always belongs to vec element k.
			byte[][] byteEncoding = new byte[vec.size()][];
			DEREncoder enc;
			for(int i=0;i<vec.size();i++)
			{
				enc = new DEREncoder();
				((ASN1Type)vec.elementAt(i)).encode(enc);
				byteEncoding[i] = enc.toByteArray();
			}	
			// Exchange sort: each position i is compared with every later j and swapped when
			// ArrayComparator ranks it greater, giving ascending order in n(n-1)/2 comparisons,
			// for example 3 comparisons for three entries.
			for(int i=0;i<vec.size()-1;i++)
			{
				for(int j=i+1;j<vec.size();j++)
				{			
					if(ArrayComparator.compare(byteEncoding[i],byteEncoding[j]) > 0)
					{
						byte[] tempenc;
						tempenc = byteEncoding[i];
						byteEncoding[i] = byteEncoding[j];
						byteEncoding[j] = tempenc;
										
						Object temp;
						temp = vec.elementAt(i);					
						vec.setElementAt(vec.elementAt(j), i);
						vec.setElementAt(temp, j);				
					}
				}
			}
		}
	}

	public void encode(ASN1Encoder encoder) throws ASN1Exception {
		// Only the encrypted state can be encoded, so encode must follow seal, decode or
		// setEncryptedContent.
		if(status != PKCS7EncryptedType.STAT_ENCRYPTED_CONTENT)
			throw new ASN1Exception("not enveloped for plain content");
			
		// DER requires SET OF members in ascending order of their encodings, so recipientInfos is
		// reordered in place first; other encoders keep insertion order.
		sortDERSet(recipientInfos, (encoder instanceof DEREncoder));

		// Writes SEQUENCE { version INTEGER, SET OF RecipientInfo, EncryptedContentInfo }, each
		// container closed by endOf with the handle its opening call returned.
		int seq	= encoder.encodeSequence(true);

		encoder.encodeInteger(version);

		int set	= encoder.encodeSetOf(true);

		for(int i=0; i<recipientInfos.size(); i++)
			((RecipientInfo)recipientInfos.elementAt(i)).encode(encoder);

		encoder.endOf(set);

		encryptedContentInfo.encode(encoder);

		encoder.endOf(seq);
	}

	public void decode(ASN1Decoder decoder) throws ASN1Exception {
		int seq = decoder.decodeSequence();

		version = decoder.decodeIntegerAsInt();

		int set = decoder.decodeSetOf();

		while(!decoder.endOf(set))
		{
			RecipientInfo ri = new RecipientInfo();
			ri.decode(decoder);
			// Entries are added to whatever recipientInfos already holds, so decoding into a fresh
			// instance gives exactly the entries read.
			recipientInfos.add(ri);
		}

		encryptedContentInfo.decode(decoder);

		decoder.endOf(seq);

		// A decoded envelope is left ready for open.
		status = PKCS7EncryptedType.STAT_ENCRYPTED_CONTENT;
	}

	public Vector getRecipientInfos()
	{
		return recipientInfos;
	}

	public EncryptedContentInfo getEncryptedContentInfo()
	{
		return encryptedContentInfo;
	}

	public SecretKey getSecretKey()
	{
		return secretKey;
	}

}
