/*
 * Presents a KeyStore as a table of PKCS #11 objects, each kept under a numeric handle with its
 * attribute array and the alias it came from. init fills the table first. A certificate entry
 * becomes one object, while a key entry becomes one object per chain certificate followed by one
 * key object that takes its ID and subject from the chain's first certificate. createObject later
 * adds certificate objects to both the KeyStore and the table. The handles come from one counter,
 * nextHandle, that starts at 1.
 */
package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pkcs.pkcs11.PKCS11Constants;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;
import com.lordara.pkcs.pkcs11.objects.PKCS11Object;
import com.lordara.pkcs.pkcs11.objects.PrivateKey;
import com.lordara.pkcs.pkcs11.objects.PublicKey;
import com.lordara.pkcs.pkcs11.objects.Storage;
import com.lordara.pki.util.Hex;
import com.lordara.x509.X509CertImpl;

import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents the JCEObjectManager which translates KeyStore interface to object interface.
 *
 * @see     PKCS11Object
 */
public class JCEObjectManager implements PKCS11Constants {
    /**
     * Maps a Long handle to its ObjectEntry.
     */
    private Hashtable objectsByHandle = new Hashtable();
    private KeyStore keyStore;
    /**
     * The next handle to give out. init takes handles in sequence, and createObject searches
     * upward from here for one that is free.
     */
    private long nextHandle = 1;
	private char[] password;

    private class ObjectEntry {
        public long handle;
        public CK_ATTRIBUTE[] attributes;
        public String alias;

        public ObjectEntry(long handle, CK_ATTRIBUTE[] attributes, String alias) {
            this.handle = handle;
            this.attributes = attributes;
            this.alias = alias;
        }

        /**
         * A linear search where the first attribute of the type wins. Returns null when the type
         * is absent.
         */
        public CK_ATTRIBUTE findAttribute(long attributeType) {
            for(int i = 0; i < attributes.length; i++) {
                if(attributes[i].type == attributeType)
                    return attributes[i];
            }
            return null;
        }
    }

    /**
     * Returns the stored array itself, so changes the caller makes show up in the table. Returns
     * null for an unknown handle.
     */
    public CK_ATTRIBUTE[] getAttribute(long handle) {
        ObjectEntry objectEntry;
        objectEntry = (ObjectEntry)objectsByHandle.get(new Long(handle));
        
        if(objectEntry != null)
            return objectEntry.attributes;
        return null;
    }

    /**
     * The result has one slot per requested type, in request order; a type the object lacks
     * throws CKR_ATTRIBUTE_TYPE_INVALID. An unknown handle or an empty request gives an empty array.
     */
    public CK_ATTRIBUTE[] getAttribute(long handle, long[] types) throws PKCS11Exception {
        ObjectEntry objectEntry;
        objectEntry = (ObjectEntry)objectsByHandle.get(new Long(handle));
        Vector result;
        result = new Vector();
        if(objectEntry != null) {
            for(int i = 0; i < types.length; i++) {
                // A missing type aborts the whole request, with no partial result.
                if(objectEntry.findAttribute(types[i]) == null)
                    throw new PKCS11Exception(CKR_ATTRIBUTE_TYPE_INVALID);
                result.add(objectEntry.findAttribute(types[i]));
            }
        }
        return (CK_ATTRIBUTE[])result.toArray(new CK_ATTRIBUTE[result.size()]);
    }

    /**
     * Returns null for an unknown handle.
     */
    public String getAlias(long handle) {
        ObjectEntry objectEntry;
        objectEntry = (ObjectEntry)objectsByHandle.get(new Long(handle));

        if(objectEntry != null) {
            return objectEntry.alias;
        }
        return null;
    }

    public JCEObjectManager() {}

    public void init(KeyStore keyStore, char[] password) throws PKCS11Exception {
        try {
            this.keyStore = keyStore;
			this.password = password;

            String alias;
            Enumeration aliases;

            // Read the entries stored in the KeyStore.
            aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                alias = (String) aliases.nextElement();
                // Certificate entries are checked first. Any other entry that is not a key entry
                // is skipped and consumes no handle.
                if (keyStore.isCertificateEntry(alias)) {
                    // If getInstance returns something other than a Storage, the
                    // ClassCastException is turned into a PKCS11Exception by the catch at the end.
                    Storage p11Obj = (Storage)PKCS11Object.getInstance(
                                         keyStore.getCertificate(alias));

                    if(p11Obj == null)
                        throw new PKCS11Exception("Storage 객체 생성 중 에러 발생");

                    // Every object built here is a token object that is not private, is modifiable
                    // and is labeled with its alias.
                    p11Obj.setTokenObject(true);
                    p11Obj.setPrivateObject(false);
                    p11Obj.setLabel(alias);
                    p11Obj.setModifiable(true);
                
                    CK_ATTRIBUTE[] attributes;
                    attributes = PKCS11Object.getCkAttributes(p11Obj);

                    objectsByHandle.put(new Long(nextHandle),
                                        new ObjectEntry(nextHandle, attributes, alias));
                    nextHandle++;
                }
                else if (keyStore.isKeyEntry(alias)) {
                    // read certificate
                    Certificate[] chain =
                        keyStore.getCertificateChain(alias);

                    // Remembers the handle the chain's first certificate will get. For example,
                    // with nextHandle at 5 and a two-certificate chain, the certificates take 5
                    // and 6, the key takes 7, and handle 5 supplies the key's ID and subject.
                    int firstCertHandle = (int)nextHandle;

                    if(chain != null) {
                        for (int i = 0; i < chain.length; i++) {
                            Storage p11Obj = (Storage)PKCS11Object.getInstance(chain[i]);

                            if(p11Obj == null)
                                throw new PKCS11Exception("p11obj is null");

                            p11Obj.setTokenObject(true);
                            p11Obj.setPrivateObject(false);
                            p11Obj.setLabel(alias);
                            p11Obj.setModifiable(true);
                
                            CK_ATTRIBUTE[] attributes;
                            attributes = PKCS11Object.getCkAttributes(p11Obj);

                            objectsByHandle.put(new Long(nextHandle),
                                                new ObjectEntry(nextHandle, attributes, alias)); 
                            nextHandle++;
                        }
                    }
                    
                    // read the key
                    Key key = keyStore.getKey(alias, password);

                    // the first certificate of the chain supplies subject and id
                    ObjectEntry objEntry = (ObjectEntry)
                                           objectsByHandle.get(new Long(firstCertHandle));
                    // A key entry needs a non-empty certificate chain; otherwise nothing is stored
                    // at firstCertHandle and init fails here.
                    if(objEntry == null)
                        throw new PKCS11Exception("JCSPKCS11Object 객체 생성 중 에러 발생");

                    // The subject is read now, but it is required only for private and public key
                    // objects below.
                    CK_ATTRIBUTE subjAttr = objEntry.findAttribute(CKA_SUBJECT);
                    CK_ATTRIBUTE idAttr = objEntry.findAttribute(CKA_ID);

                    // Every key object needs the certificate's CKA_ID, since it becomes the key ID
                    // that links the key to its certificate.
                    if(idAttr == null)
                        throw new PKCS11Exception("id is null");

                    // Create the PKCS #11 object for the key.
                    com.lordara.pkcs.pkcs11.objects.Key p11obj =
                        (com.lordara.pkcs.pkcs11.objects.Key)PKCS11Object.getInstance(key);
                    if(p11obj == null)
                        throw new PKCS11Exception("Key 객체 생성 중 에러 발생");

                    p11obj.setTokenObject(true);
                    p11obj.setPrivateObject(false);
                    p11obj.setLabel(alias);
                    p11obj.setModifiable(true);

                    // Set additional key information in the PKCS #11 object.
                    p11obj.setKeyID((byte[])idAttr.value);
                    // The start and end dates are both set to the moment init runs.
                    p11obj.setStartDate(new Date());
                    p11obj.setEndDate(new Date());
                    p11obj.setCanDerive(false);
                    p11obj.setLocal(true);

                    // Set any key information that is specific to Private/Public keys.
                    if(p11obj instanceof PrivateKey) {
                        PrivateKey privKey = (PrivateKey)p11obj;
                        // A private key takes the certificate subject and is marked usable for
                        // decrypt, sign, sign-recover and unwrap, as well as extractable and not
                        // sensitive.
                        if(subjAttr == null)
                            throw new PKCS11Exception("subj is null");
                        privKey.setSubject((byte[])subjAttr.value);
                        privKey.setSensitive(false);
                        privKey.setSecondaryAuth(false);
                        privKey.setAuthPINFlags(0);
                        privKey.setDecrypt(true);
                        privKey.setSign(true);
                        privKey.setSignRecover(true);
                        privKey.setUnwrap(true);
                        privKey.setExtractable(true);
                        privKey.setAlwaysSensitive(false);
                        privKey.setNeverExtractable(false);
                    }
                    else if(p11obj instanceof PublicKey) {
                        // A public key takes the certificate subject and is marked usable for
                        // encrypt, verify, verify-recover and wrap.
                        PublicKey pubKey = (PublicKey)p11obj;
                        if(subjAttr == null)
                            throw new PKCS11Exception("subj is null");
                        pubKey.setSubject((byte[])subjAttr.value);
                        pubKey.setEncrypt(true);
                        pubKey.setVerify(true);
                        pubKey.setVerifyRecover(true);
                        pubKey.setWrap(true);
                    }

                    CK_ATTRIBUTE[] attributes;
                    attributes = PKCS11Object.getCkAttributes(p11obj);

                    // The key object goes in at the handle right after the last certificate of its
                    // chain.
                    objectsByHandle.put(new Long(nextHandle),
                                        new ObjectEntry(nextHandle, attributes, alias)); 
                    nextHandle++;
                }
            }

        }
        catch (Exception ex) {

            // Any exception, including those thrown above, becomes a PKCS11Exception carrying only
            // its text. Objects stored before the failure stay in the table.
            throw new PKCS11Exception(ex.toString());
        }
    }

    /**
     * Only the certificate class is handled: attributes[0] must hold the class as a Long. Any
     * other class returns -1, and an empty array or a non-Long value surfaces as a
     * PKCS11Exception.
     */
    public synchronized long createObject(CK_ATTRIBUTE[] attributes) throws PKCS11Exception {
        try {
            if(attributes[0].getLong() == CKO_CERTIFICATE) {
                byte[] cert = null;
                for(int i = 0; i < attributes.length; i++) {
                    // The first CKA_VALUE supplies the certificate's DER bytes. Without one, the
                    // method returns -1 and nothing is stored.
                    if(attributes[i].type == CKA_VALUE) {
                        cert = (byte[])attributes[i].value;
                        break;
                    }
                }
                if(cert == null)
                    return -1;

                // The counter wraps back to 1 before it reaches Long.MAX_VALUE, and the loop below
                // then skips any handles that are taken.
                if(nextHandle >= Long.MAX_VALUE)
                    nextHandle = 1;

                // find a free handle
                while(objectsByHandle.get(new Long(nextHandle)) != null) {
					nextHandle++;
                    if(nextHandle >= Long.MAX_VALUE)
                        nextHandle = 1;
                }

                // The alias is the hex dump of the certificate bytes, so identical certificates
                // map to the same KeyStore alias even though each call takes a new handle.
                String alias = Hex.dumpHex(cert);
                keyStore.setCertificateEntry(alias, new X509CertImpl(cert));
                // The caller's attribute array is stored as given, not rebuilt from the
                // certificate.
                objectsByHandle.put(new Long(nextHandle), new ObjectEntry(nextHandle, attributes, alias));
                // Returns the handle just used and then moves the counter past it.
                return nextHandle++;
            }
        }
        catch (Exception ex) {
            throw new PKCS11Exception(ex.toString());
        }
        return -1;
    }

    /**
     * The keys are the Long handles, in the Hashtable's unspecified order.
     */
    public Enumeration getObjectEnum() {
        return objectsByHandle.keys();
    }

}
