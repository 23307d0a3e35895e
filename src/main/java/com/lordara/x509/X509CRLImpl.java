/*
 * Wraps an X509CRL built by the JDK's X.509 CertificateFactory so that it can also be written and
 * read as one element inside a larger ASN.1 structure. The byte-array constructor or decode must
 * run first to set the wrapped CRL; until then every member that reads it throws
 * NullPointerException. Encoding writes back the parsed bytes as they were. All X509CRL queries go
 * to the wrapped object, and only getIssuerDN converts its result, building a Name from the
 * issuer's DER.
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
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 CRL that is also an ASN1Type. The JDK's CertificateFactory parses it and the standard
 * members hand on to that result; the issuer comes back as {@link Name}.
 */
public class X509CRLImpl extends X509CRL implements ASN1Type {
	/**
	 * Set by the byte-array constructor or by decode; each call to decode replaces it.
	 */
	private X509CRL crl;

	/** An empty CRL, to be filled by decode. */
	public X509CRLImpl() {
	}

	/** Parses a DER (or PEM) CRL. */
	public X509CRLImpl(byte[] encoded) throws CRLException {
		crl = parse(encoded);
	}

	private static X509CRL parse(byte[] b) throws CRLException {
		try {
			// A new factory is obtained per call; a CertificateException becomes a CRLException
			// carrying its text, so callers see only the CRL exception type.
			return (X509CRL) CertificateFactory.getInstance("X.509")
					.generateCRL(new ByteArrayInputStream(b));
		} catch (CertificateException e) {
			throw new CRLException(e.toString());
		}
	}

	/** Writes the CRL's DER unchanged. */
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		try {
			// encodeAny puts the bytes out as a complete element, so the output equals the
			// encoding that was parsed.
			enc.encodeAny(crl.getEncoded());
		} catch (CRLException e) {
			throw new ASN1Exception(e.toString());
		}
	}

	/** Reads one CertificateList from the stream. */
	public void decode(ASN1Decoder dec) throws ASN1Exception {
		try {
			// decodeAnyAsByteArray hands over the whole next element, tag and length included,
			// which is the form the factory parses.
			crl = parse(dec.decodeAnyAsByteArray());
		} catch (CRLException e) {
			throw new ASN1Exception(e.toString());
		}
	}

	/** The issuer as a {@link Name}. */
	public Principal getIssuerDN() {
		// Built from the issuer's DER encoding, giving a new Name object on each call.
		return new Name(crl.getIssuerX500Principal().getEncoded());
	}

	public X500Principal getIssuerX500Principal() {
		return crl.getIssuerX500Principal();
	}

	public byte[] getEncoded() throws CRLException {
		return crl.getEncoded();
	}

	public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		// Throws SignatureException when the signature does not match the key; the wrapped CRL
		// does the checking.
		crl.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CRLException,
			NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		crl.verify(key, sigProvider);
	}

	public void verify(PublicKey key, Provider sigProvider) throws CRLException,
			NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		crl.verify(key, sigProvider);
	}

	public int getVersion() {
		// One for a v1 CRL and two for a v2 CRL.
		return crl.getVersion();
	}

	public Date getThisUpdate() {
		return crl.getThisUpdate();
	}

	public Date getNextUpdate() {
		// Null when the CRL carries no nextUpdate field.
		return crl.getNextUpdate();
	}

	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		// Null when the serial number is not listed.
		return crl.getRevokedCertificate(serialNumber);
	}

	public Set<? extends X509CRLEntry> getRevokedCertificates() {
		// Null when the CRL lists no revoked certificates.
		return crl.getRevokedCertificates();
	}

	public byte[] getTBSCertList() throws CRLException {
		return crl.getTBSCertList();
	}

	public byte[] getSignature() {
		return crl.getSignature();
	}

	public String getSigAlgName() {
		return crl.getSigAlgName();
	}

	public String getSigAlgOID() {
		return crl.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return crl.getSigAlgParams();
	}

	public String toString() {
		return crl.toString();
	}

	public boolean isRevoked(Certificate cert) {
		return crl.isRevoked(cert);
	}

	public boolean hasUnsupportedCriticalExtension() {
		return crl.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return crl.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return crl.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		// Returns the DER OCTET STRING that wraps the extension value, or null when that extension
		// is absent.
		return crl.getExtensionValue(oid);
	}
}
