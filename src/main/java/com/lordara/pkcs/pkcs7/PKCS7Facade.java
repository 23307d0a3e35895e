/*
 * Builds and parses PKCS#7 messages, each wrapped in a BER-encoded ContentInfo: plain data, signed
 * data, and data enveloped for one RSA recipient. Callers share one instance from getInstance().
 * Each create, parse or verify method also stores the structure it built or decoded in an instance
 * field, overwriting what the previous call left there. Decoding methods cast the decoded content
 * to the expected type. A message of another type fails with ClassCastException rather than
 * ASN1Exception.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.BEREncoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Random;

public class PKCS7Facade {
	
	private static boolean enabled = true;
	public static final String ASYMMETRIC_KEY_ALGORITHM = "RSA";
	/**
	 * Used as the content-encryption algorithm in createEnvelopedData, where a random 16-byte IV
	 * is attached as its parameter.
	 */
	public static final String SYMMETRIC_KEY_ALGORITHM = "SEEDcbc";
	
	private static PKCS7Facade instance = new PKCS7Facade();
	/**
	 * These fields hold the last structure built or decoded by this shared instance. Reading one
	 * after a call returns that call's result only if no other call has run since.
	 */
	private Data data = null;
	private SignedData signedData = null;
	private EnvelopedData envelopedData = null;
	private SignedAndEnvelopedData signedAndEnvelopedData = null;
	private EncryptedData encryptedData = null;
	private DigestedData digestedData = null;
	/**
	 * Set only by verifySignedData, one entry per signer in the last verified message.
	 */
	private VerifyingSigner[] verifyingSigners = null;
	
	public static PKCS7Facade getInstance() {
		return instance;
	}
	
	public byte[] createData( byte[] inData ) throws ASN1Exception {
		
		ByteArrayOutputStream baos = null;
		try {
			Data data = new Data();		
			data.setContent( inData );
			
			ContentInfo contentInfo = new ContentInfo();
			contentInfo.setContent( data );
			
			baos = new ByteArrayOutputStream();
			
			// The encoder writes straight into baos, so its bytes are read only after encode
			// returns.
			contentInfo.encode( new BEREncoder( baos ) );
			
			/* 내부 데이터 저장 */
			this.data = data;
			
			return baos.toByteArray();
			
		} finally {
			try{
				if( baos != null ) { baos.close(); }
			} catch ( Exception ex ) {}
		}
	}
	
	public byte[] parseData( Data data ) throws ASN1Exception {
		
		ByteArrayInputStream bais = null;
		try {
			// The raw content of the given Data must itself be a complete encoded ContentInfo,
			// such as the bytes returned by createData, not the plain payload.
			bais = new ByteArrayInputStream( data.getRawContent() );
			BERDecoder decoder = new BERDecoder( bais );
			
			ContentInfo contentInfo = new ContentInfo();
			
			/* ContentInfo 객체에 대해 파싱 */
			contentInfo.decode( decoder );
			
			Data inner  = (Data)contentInfo.getContent();
			if ( inner == null ) {
				throw new ASN1Exception( "ContentInfo\uc758 Date\uac00 null\uc785\ub2c8\ub2e4" );
			}
			
			return inner.getRawContent();
			
		} finally {
			try {
				if( bais != null ){ bais.close(); }
			} catch ( Exception ex ) {}
		}
	}
	
	public byte[] createSignedData( X509Certificate  cert, PrivateKey signingKey , byte[] data) throws ASN1Exception, PKCS7Exception{
		
		Data inData = null;
		SignedData signedData           = null;
		ByteArrayOutputStream baos      = null;
		SigningSigner[] signSigner    = null;
		SigningSigner signer          = null;
		try{
			inData = new Data();		
			inData.setContent( data );
			
			/* 서명키와 서명자 인증서 저장 */
			signer = new SigningSigner();
			signer.setSigningKey( signingKey, cert );
			signSigner  = new SigningSigner[]{ signer };
			
			AlgorithmID digestAlgorithm = new AlgorithmID("SHA256");
			// The signer and the SignedData's digest-algorithm list get the same SHA256
			// AlgorithmID, so the algorithm the signer digests with is the one the message
			// declares.
			signer.setDigestAlgorithm(digestAlgorithm);
			
			signedData = new SignedData();
			signedData.addMessageDigestAlgorithm(digestAlgorithm);
			signedData.setContent(inData);
			// Signing must come before the SignedData is wrapped and encoded, so the encoded
			// output includes the signature.
			signedData.sign(signSigner);
			ContentInfo info  = new ContentInfo();
			info.setContent(signedData);
			baos = new ByteArrayOutputStream();
			info.encode(new BEREncoder(baos));
			
			this.signedData = signedData;
		}
		finally{
			try{
				if( baos != null)baos.close();
				
			}catch( Exception ex ){}	
		}
		// Runs after the finally block has closed baos; closing a ByteArrayOutputStream does not
		// discard its buffer, so the bytes are still returned.
		return baos.toByteArray();
	}
	
	public boolean verifySignedData( byte[] signedData ) throws ASN1Exception, PKCS7Exception {
		
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream( signedData );
			return verifySignedData( bais );
		} finally {
			try{
				if( bais != null )bais.close();
			} catch ( Exception ex ) {} 
		}
	}
	
	public boolean verifySignedData( ByteArrayInputStream bais )  throws ASN1Exception, PKCS7Exception{
		
		PKCS7RSAKey manageKey = null;
		boolean result = false;
		try{
			BERDecoder pkcsDecoder   = new BERDecoder(bais);
			ContentInfo contentInfo  = new ContentInfo();
			
			contentInfo.decode( pkcsDecoder );
			
			// Built without keys or certificates, so verification works only from what the decoded
			// SignedData carries.
			manageKey  = new PKCS7RSAKey(); 
			
			SignedData signedData = (SignedData) contentInfo.getContent();
			ContentInfo content  = signedData.getContentInfo();
			Data inputData = (Data)content.getContent();
			this.data = inputData;
				
			VerifyingSigner[] verifyResult = signedData.verify( manageKey );
			this.verifyingSigners = verifyResult;
			
			// Returns false at the first signer that fails. With zero signers the loop never runs
			// and result stays false, so a message with no signers does not verify.
			for( int i=0; i< verifyResult.length; i++){
				result = verifyResult[i].getVerifyResult();
				if (!result) {
					return false;
				}
			}
		}
		finally{
			try{
				if( bais != null ) bais.close();
			}catch(Exception e){}
		}
		return result;
	}
	
	public byte[] createEnvelopedData( X509Certificate cert, byte[] data ) throws PKCS7Exception, ASN1Exception {
		
		ByteArrayOutputStream baos = null;
		try{
			AlgorithmID keyAlgorithmID = new AlgorithmID( ASYMMETRIC_KEY_ALGORITHM );
			AlgorithmID contentAlgorithmID = new AlgorithmID( SYMMETRIC_KEY_ALGORITHM );
			DEREncoder derEncoder = new DEREncoder();
			Random rand = new Random();
			// A fresh 16-byte IV is drawn per message and DER-encoded as an OCTET STRING. That
			// encoding becomes the content algorithm's parameter, so the recipient can read the IV
			// back from the message.
			byte[] contentAlgorithmIV = new byte[16];
				
			rand.nextBytes( contentAlgorithmIV );
			derEncoder.encodeOctetString( contentAlgorithmIV );
			contentAlgorithmID.setParameter( derEncoder.toByteArray() );
				
			baos = new ByteArrayOutputStream();
		    BEREncoder ber= new BEREncoder( baos );
					
			Data inData = new Data();
			inData.setContent( data);
				
			Sealer sealer = new Sealer();
			sealer.setKeyEncryptionAlgorithm( keyAlgorithmID );
			sealer.setCertificate( cert );
			Sealer[] sealers= new Sealer[1];
			sealers[0]=sealer;
			EnvelopedData envData = new EnvelopedData();
			envData.setContent(inData);
			// Sealing needs both the content and the recipient list set first, so setContent comes
			// before seal.
			envData.seal( contentAlgorithmID, sealers );
		
			ContentInfo pkcsContentInfo = new ContentInfo();
			pkcsContentInfo.setContent( envData );
			pkcsContentInfo.encode( ber );
			this.envelopedData = envData;
		
			return baos.toByteArray();
		}
		finally{
			try{
				if( baos != null ) baos.close();
			}catch(Exception ex){}	
		}
	}
	
	public byte[] parseEnvelopedData( X509Certificate  cert, PrivateKey priKey, byte[] data ) throws PKCS7Exception, ASN1Exception {
		
		ByteArrayInputStream bais = null;
		ContentInfo contentInfo = null;
		try{
			bais = new ByteArrayInputStream( data );
			BERDecoder ber = new BERDecoder( bais );
			contentInfo = new ContentInfo();
			contentInfo.decode(ber);
			
			String name = contentInfo.getContentType().getName();
			
			PrivateKey[] priKeys = new PrivateKey[]{priKey};
			X509Certificate[] certs = new X509Certificate[]{cert};
			// The key holder takes parallel arrays. A single key and its certificate go in as
			// one-element arrays at the same index.
			PKCS7RSAKey rsaKey = new PKCS7RSAKey(priKeys, certs);
			
		   	EnvelopedData envData = (EnvelopedData)contentInfo.getContent();
		   	if( envData == null ) {
		   		throw new PKCS7Exception( "ContentInfo\uc5d0 EnvelopDate\uac00 null \uc785\ub2c8\ub2e4." );
		   	}
		   	
		   	envData.open(rsaKey);
			  
			// The check is on the content type recovered after open. The error message shows the
			// outer ContentInfo type read earlier, not the inner type.
			if( !envData.getContentType().equals( PKCS7Factory.data )) {
				throw new PKCS7Exception( "getContentType isn't Data : ["+name+"]" );
			}
			  
			this.data = (Data) envData.getContent();
			return this.data.getRawContent();
			
		} finally {
			try{
				if( bais != null ) bais.close();
			}catch(Exception ex){}
		}
	}
	
	public void getEncryptedData() {
	}
	
	public void openEncryptedData() {
	}
	
	public void getDigestedData() {
	}
	
	public void verifyDigestedData() {
	}
	public void getSigendAndEnvelopedData() {
	}
	
	public void verifySignedAndEnvelopedData() {
	}
}
