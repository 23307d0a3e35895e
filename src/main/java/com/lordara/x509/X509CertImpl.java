/*
 * Wraps an X509Certificate built by the JDK's X.509 CertificateFactory so that it can also be
 * written and read as one element inside a larger ASN.1 structure. The byte-array constructor or
 * decode must set the wrapped certificate first; until then every member that reads it throws
 * NullPointerException. Encoding writes back the parsed bytes as they were. All X509Certificate
 * queries go to the wrapped object, and only getSubjectDN and getIssuerDN convert their results,
 * building a Name from the principal's DER.
 */
package com.lordara.x509;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate that is also an ASN1Type. The JDK's CertificateFactory parses it and the
 * standard members hand on to that result; the subject and issuer come back as {@link Name}.
 */
public class X509CertImpl extends X509Certificate implements ASN1Type {
	/**
	 * Set by the byte-array constructor or by decode; each call to decode replaces it.
	 */
	private X509Certificate cert;

	/** An empty certificate, to be filled by decode. */
	public X509CertImpl() {
	}

	/** Parses a DER (or PEM) certificate. */
	public X509CertImpl(byte[] encoded) throws CertificateException {
		cert = parse(encoded);
	}

	private static X509Certificate parse(byte[] b) throws CertificateException {
		// Unlike the CRL parser, a CertificateException passes through unchanged here; decode is
		// the caller that turns it into ASN1Exception.
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(b));
	}

	/** Writes the certificate's DER unchanged. */
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		try {
			// encodeAny puts the bytes out as a complete element, so the output equals the
			// encoding that was parsed.
			enc.encodeAny(cert.getEncoded());
		} catch (CertificateEncodingException e) {
			throw new ASN1Exception(e.toString());
		}
	}

	/** Reads one Certificate from the stream. */
	public void decode(ASN1Decoder dec) throws ASN1Exception {
		try {
			// decodeAnyAsByteArray hands over the whole next element, tag and length included,
			// which is the form the factory parses.
			cert = parse(dec.decodeAnyAsByteArray());
		} catch (CertificateException e) {
			throw new ASN1Exception(e.toString());
		}
	}

	/** The subject as a {@link Name}. */
	public Principal getSubjectDN() {
		// Built from the subject's DER encoding, giving a new Name object on each call.
		return new Name(cert.getSubjectX500Principal().getEncoded());
	}

	/** The issuer as a {@link Name}. */
	public Principal getIssuerDN() {
		return new Name(cert.getIssuerX500Principal().getEncoded());
	}

	public X500Principal getSubjectX500Principal() {
		return cert.getSubjectX500Principal();
	}

	public X500Principal getIssuerX500Principal() {
		return cert.getIssuerX500Principal();
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		// Compares against the current time and throws the expired or not-yet-valid exception when
		// it lies outside notBefore..notAfter.
		cert.checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	public int getVersion() {
		return cert.getVersion();
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	public byte[] getSignature() {
		return cert.getSignature();
	}

	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		// Null when the certificate has no issuerUniqueID.
		return cert.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		// Null when there is no keyUsage extension; otherwise each array position is one key usage
		// bit.
		return cert.getKeyUsage();
	}

	public int getBasicConstraints() {
		// Minus one when the certificate is not a CA; for a CA, the path length constraint, or
		// Integer.MAX_VALUE when no limit is set.
		return cert.getBasicConstraints();
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		// Throws SignatureException when the signature does not match the key.
		cert.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException,
			NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key, sigProvider);
	}

	public void verify(PublicKey key, Provider sigProvider) throws CertificateException,
			NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		cert.verify(key, sigProvider);
	}

	public String toString() {
		return cert.toString();
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		// Returns the DER OCTET STRING that wraps the extension value, the double wrapping that
		// SubjectKeyIdentifier's byte-array constructor strips, or null when absent.
		return cert.getExtensionValue(oid);
	}
}
