/*
 * Keeps an in-memory PKCS#12 key store. Key pairs (a certificate plus a private key) are held
 * under an alias, and lone certificates under generated "special<n>" aliases. load decodes a PFX,
 * checks its MAC with the password, decrypts password-protected SafeContents and shrouded key
 * bags, and joins each private key with the certificate that carries the same localKeyId alias.
 * store reverses this: each private key is PBE-encrypted with triple DES into one SafeContents,
 * the certificates go into a second SafeContents encrypted with 40-bit RC2 PBE, and the PFX is
 * MACed with SHA1 before DER encoding.
 */
package com.lordara.pki.pkcs12;

import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.OIDDictionary;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.Attributes;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.pkcs.pkcs8.spec.EnhancedPKCS8EncodedKeySpec;
import com.lordara.pki.INISAFEPKI;
import com.lordara.pki.util.Hex;
import com.lordara.provider.crypto.spec.PBEKeySpec16;
import com.lordara.provider.pkcs.pkcs5.PBEKey;
import com.lordara.x509.X509CRLImpl;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.spec.PBEParameterSpec;

public class PKCS12 {
    /**
     * Maps an alias to a CertificateAndPrivateKey.
     */
    private Hashtable keyPairs = new Hashtable();
    /**
     * Maps an alias to a certificate that has no matching private key.
     */
    private Hashtable certificates = new Hashtable();
    /**
     * Shared by addCertificate and load to number generated aliases within one instance.
     */
    private int specialCounter = 0;
    /**
     * File that load writes CRL bags to; when null, CRL bags are skipped.
     */
    private String crlPath = null;

    static {
        // The PKCS#12 PBE names, which the provider's constructor would load otherwise.
        try {
            // Failures are swallowed, so loading this class never fails at this step.
            OIDDictionary.loadDictionary(LordaraPKCS12Provider.class, "PKCS12OIDS.properties");
        } catch (Exception e) {
        }
    }

    public PKCS12() {
    	this(null);
    }

    public PKCS12(String crlPath) {
    	this.crlPath = crlPath;
    }

    /**
     * An existing entry with the same alias is replaced; store later writes the alias bytes as the
     * localKeyId of both the key and the certificate.
     */
    public void addKeyPair(String alias, PrivateKey privateKey,
                           Certificate certificate) {
        keyPairs.put(alias, new CertificateAndPrivateKey(certificate,
                                                         privateKey));
    }

    public void addCertificate(Certificate certificate) {
        // Generates aliases such as "special0", then "special1", advancing the shared counter each
        // time.
        String alias = "special" + Integer.toString(specialCounter++);
        certificates.put(alias, certificate);
    }

    /**
     * Returns null for aliases of lone certificates as well as unknown ones, since only key pairs
     * hold keys.
     */
    public PrivateKey getPrivateKey(String alias) {
        return keyPairs.containsKey(alias) ? ((CertificateAndPrivateKey) keyPairs.get(alias)).getPrivateKey() : null;
    }

    public Certificate getCertificate(String alias) {
        // Checks key pairs first, then lone certificates; returns null if the alias is in neither.
        return keyPairs.containsKey(alias) ? ((CertificateAndPrivateKey) keyPairs.get(alias)).getCertificate() : (Certificate) certificates.get(alias);
    }

    public Enumeration getKeyPairs() {
        return keyPairs.elements();
    }

    public Enumeration getCertificates() {
        return certificates.elements();
    }

    /** The aliases of the key pairs, then those of the lone certificates. */
    public Enumeration aliases() {
        // Order within each group follows the Hashtable's enumeration order.
        java.util.Vector aliases = new java.util.Vector(keyPairs.keySet());
        aliases.addAll(certificates.keySet());
        return aliases.elements();
    }

    /**
     * Adds to the existing maps rather than replacing them. Returns false without adding anything
     * if the MAC check fails, and true otherwise. Any exception is rethrown as IOException.
     */
    public boolean load(char[] pass, InputStream in) throws IOException {
        PBEKeySpec16 spec = null;

        try {
            PFX pfx = new PFX();
            pfx.decode(new BERDecoder(in));
            // The MAC is checked before anything is decrypted, so a wrong password stops here.
            boolean result = pfx.verify(pass);
            if (!result) return false;
            Enumeration elements = pfx.elements();
            Hashtable privateKeys = new Hashtable();

            while (elements.hasMoreElements()) {
                SafeContents safeContents = (SafeContents) elements.nextElement();
                // mode 2: password-encrypted safe contents
                switch (safeContents.getMode()) {
                    // Decrypts the SafeContents in place, so its bags can be read below like those
                    // of plain contents.
                    case 2: safeContents.decrypt(pass); break;
                }
                Enumeration bagElements = safeContents.elements();

                while (bagElements.hasMoreElements()) {
                    SafeBag safeBag = (SafeBag) bagElements.nextElement();
                    Object bagValue = safeBag.getBagValue();
                    // for bagId == certBag && certId == x509Certificate
                    if (bagValue instanceof X509Certificate) {
                        String alias;
                        Attributes attrList = safeBag.getBagAttr();

                        // get localKeyId
                        if (attrList != null) {
                            Enumeration attrs = attrList.elements();
                            if (attrs.hasMoreElements()) {
                                // Prefers the localKeyId attribute. Otherwise the first attribute
                                // is taken, which then fails the name check and leads to a
                                // generated alias.
                                Attribute attr = attrList.get("localKeyId") != null ? attrList.get("localKeyId") : (Attribute) attrs.nextElement();
                                if (attr.getAttrName().equals("localKeyId")) {
                                    // The first value is a DER OCTET STRING whose content is
                                    // hex-dumped into the alias, so a key bag with the same id
                                    // gets the same alias.
                                    byte[] bytes = attr.attributeAt(0);
                                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                                    alias = Hex.dumpHex(new BERDecoder(bais).
                                                        decodeOctetString());
                                } else {
                                    // A certificate without localKeyId gets a generated alias and
                                    // stays a lone certificate.
                                    alias = "special" + Integer.toString(specialCounter++);
                                }
                            } else {
                                alias = "special" + Integer.toString(specialCounter++);
                            }
                        } else {
                            alias = "special" + Integer.toString(specialCounter++);
                        }
                        certificates.put(alias, bagValue);
                    } else if (bagValue instanceof PrivateKeyInfo) {
                        String alias;
                        Attributes attrList = safeBag.getBagAttr();
                        // get localKeyId
                        if (attrList != null) {
                            Enumeration attrs = attrList.elements();
                            if (attrs.hasMoreElements()) {
                                Attribute attr = attrList.get("localKeyId") != null ? attrList.get("localKeyId") : (Attribute) attrs.nextElement();
                                if (attr.getAttrName().equals("localKeyId")) {
                                    byte[] bytes = attr.attributeAt(0);
                                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                                    alias = Hex.dumpHex(new BERDecoder(bais).decodeOctetString());
                                } else {
                                    // A key without localKeyId gets the empty alias. The pairing
                                    // loop skips it, and because privateKeys is local, it is not
                                    // kept after load.
                                    alias = "";
                                }
                            } else {
                                alias = "";
                            }
                        } else {
                            alias = "";
                        }

                        PrivateKeyInfo keyInfo = (PrivateKeyInfo) bagValue;

                        // The bag already holds a plain PKCS#8 PrivateKeyInfo, so its encoding is
                        // turned directly into a key.
                        EnhancedPKCS8EncodedKeySpec keySpec =
                            new EnhancedPKCS8EncodedKeySpec(keyInfo.getEncoded());

                        PrivateKey privateKey = keySpec.getKeyFactory().generatePrivate(keySpec);
                        privateKeys.put(alias, privateKey);
                    } else if (bagValue instanceof EncryptedPrivateKeyInfo) {
                        // for pkcs8ShroudedKeyBag

                        String alias;
                        Attributes attrList = safeBag.getBagAttr();

                        if (attrList != null) {
                            Enumeration attrs = attrList.elements();
                            if (attrs.hasMoreElements()) {
                                Attribute attr = attrList.get("localKeyId") != null ? attrList.get("localKeyId") : (Attribute) attrs.nextElement();
                                if (attr.getAttrName().equals("localKeyId")) {
                                    byte[] bytes = attr.attributeAt(0);
                                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                                    alias = Hex.dumpHex(new BERDecoder(bais).decodeOctetString());
                                } else {
                                    alias = "";
                                }
                            } else {
                                alias = "";
                            }
                        } else {
                            alias = "";
                        }

                        EncryptedPrivateKeyInfo keyInfo = (EncryptedPrivateKeyInfo) bagValue;
                        AlgorithmID alg = keyInfo.getAlgorithmID();
                        String algName = alg.getAlgName();
                        // The parameters are SEQUENCE { salt OCTET STRING, iterations INTEGER },
                        // the same layout that store writes.
                        byte[] params = alg.getParameter();
                        DERDecoder decoder = new DERDecoder(params);

                        int tag = decoder.decodeSequence();
                        byte[] salt = decoder.decodeOctetString();
                        int iteration = decoder.decodeIntegerAsInt();
                        decoder.endOf(tag);

                        spec = new PBEKeySpec16(pass);
                        // The key is derived with the PBE algorithm named in the bag, so the same
                        // password works for whatever scheme the writer chose.
                        SecretKey key = SecretKeyFactory.getInstance(algName).generateSecret(spec);
                        PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iteration);

                        Cipher cipher = Cipher.getInstance(algName);
                        cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
                        // The decrypted bytes are a PKCS#8 encoding; the key factory is chosen
                        // from the encoding itself.
                        byte[] encoded = cipher.doFinal(keyInfo.getEncryptedData());
                        ((PBEKey)key).zeroize();
                        EnhancedPKCS8EncodedKeySpec encodedKeySpec =
                            new EnhancedPKCS8EncodedKeySpec(encoded);
                        PrivateKey privateKey = encodedKeySpec.getKeyFactory().
                            generatePrivate(encodedKeySpec);
                        privateKeys.put(alias, privateKey);
                    }
                    else if (bagValue instanceof CRL) {
                    	// A new FileOutputStream truncates the file for each CRL bag, so when
                    	// there are several, only the last one remains.
                    	if (crlPath == null) continue;
                    	X509CRLImpl crl = (X509CRLImpl)bagValue;
                    	FileOutputStream fos = new FileOutputStream(crlPath);
                    	fos.write(crl.getEncoded());
                    	fos.close();
                    } else {
                    	// Other bag types are ignored; their id is printed only when the global
                    	// print flag is set.
                    	if (INISAFEPKI.getInstance().isPrint)
                    		System.out.println("Unknown: " + safeBag.getBagId());
                    }
                }
            }
            // A key pair needs a key and a certificate with the same non-empty alias; the
            // certificate moves from certificates into keyPairs. Example: both bags carry
            // localKeyId bytes 01 02, so both get the hex dump of those bytes as alias and become
            // one pair. Keys without such a certificate are dropped.
            Enumeration privateKeyEnumeration = privateKeys.keys();

            while (privateKeyEnumeration.hasMoreElements()) {
                String alias = (String) privateKeyEnumeration.nextElement();
                if (alias.equals("") || certificates.get(alias) == null) continue;
                Certificate certificate =
                    (Certificate) certificates.remove(alias);
                PrivateKey privateKey = (PrivateKey) privateKeys.remove(alias);
                keyPairs.put(alias, new CertificateAndPrivateKey(certificate, privateKey));
            }
            // Always true at this point, since a false MAC result returned earlier.
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new java.io.IOException(e.toString());
        } finally {
            if (spec != null)
                spec.clearPassword();
        }
    }

    /**
     * Writes every key pair and lone certificate to out without changing the in-memory maps; any
     * exception is rethrown as IOException.
     */
    public void store(char[] pass, OutputStream out) throws IOException {
        PBEKeySpec16 safeContentsSpec = null;

        try {
            SecureRandom random = new SecureRandom();
            SafeContents keySafeContents= new SafeContents();
            SafeContents certSafeContents = new SafeContents();

            // Add private key and certificate
            Enumeration keys = keyPairs.keys();
            while (keys.hasMoreElements()) {
                String alias = (String) keys.nextElement();
                CertificateAndPrivateKey entry =
                    (CertificateAndPrivateKey) keyPairs.get(alias);

                PrivateKey privateKey = entry.getPrivateKey();

                // Encrypted Private Key
                byte[] salt = new byte[8];
                random.nextBytes(salt);
                int iteration = 2048;

                DEREncoder der = new DEREncoder();
                int tag = der.encodeSequence();
                der.encodeOctetString(salt);
                der.encodeInteger(iteration);
                der.endOf(tag);
                String algName = "PBEWithSHAAnd3-KeyTripleDES-CBC";
                // The key's standard encoding is what gets encrypted; load rebuilds the key from
                // it with EnhancedPKCS8EncodedKeySpec.
                byte[] pkcs8 = privateKey.getEncoded();
                safeContentsSpec = new PBEKeySpec16(pass);
                SecretKey key =
                    SecretKeyFactory.getInstance(algName).
                    generateSecret(safeContentsSpec);

                AlgorithmID enc_alg = new AlgorithmID(algName, der.toByteArray());

                PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iteration);
                Cipher cipher = Cipher.getInstance(algName);
                cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
                byte[] encoded = cipher.doFinal(pkcs8);
                ((PBEKey)key).zeroize();
                key = null;

                EncryptedPrivateKeyInfo keyInfo = new EncryptedPrivateKeyInfo();
                keyInfo.setEncryptedData(encoded);
                keyInfo.setAlgorithmID(enc_alg);

                // localKeyId is the alias bytes in the platform default charset, wrapped in an
                // OCTET STRING. After a reload the alias becomes the hex dump of those bytes, not
                // the original string.
                DEREncoder der1 = new DEREncoder();
                der1.encodeOctetString(alias.getBytes());
                Attribute attribute = new Attribute("localKeyId");
                attribute.add(der1.toByteArray());

                Attributes attributes = new Attributes();
                attributes.add(attribute);
                keySafeContents.addEncryptedPrivateKey(keyInfo, attributes);

                // The certificate shares the key's attributes object, so both carry the same
                // localKeyId and load pairs them again.
                certSafeContents.addCertificate(entry.getCertificate(), attributes);
            }

            // Add certificate
            Enumeration certificateEnumeration = certificates.elements();
            while (certificateEnumeration.hasMoreElements()) {
                Certificate certificate = (Certificate) certificateEnumeration.nextElement();
                // Lone certificates carry no attributes, so load gives them new generated aliases.
                certSafeContents.addCertificate(certificate, null);
            }

            // Only the certificate SafeContents is encrypted as a whole; the key SafeContents
            // stays plain because each key inside it is already encrypted.
            certSafeContents.setAlgorithm("PBEWithSHAAnd40BitRC2", pass);

            PFX pfx = new PFX();
            pfx.addSafeContents(keySafeContents);
            pfx.addSafeContents(certSafeContents);
            byte[] macSalt = new byte[8];
            random.nextBytes(macSalt);
            // Parameters are set before mac so it uses them instead of its defaults; a new random
            // 8-byte MAC salt is drawn for every store.
            pfx.setMacParameter("SHA1", 2048, macSalt);
            // Must follow both addSafeContents calls, because mac encodes the authSafe bytes that
            // encode then writes unchanged.
            pfx.mac(pass);

            DEREncoder encoder = new DEREncoder();
            pfx.encode(encoder);
            // The whole DER encoding is written at once; out is left open for the caller.
            out.write(encoder.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            throw new java.io.IOException(e.toString());
        } finally {
            if (safeContentsSpec != null)
                safeContentsSpec.clearPassword();
        }
    }
}
