/*
 * Holds the configuration and loaded state of one slot: the keystore location and algorithm, seven
 * JCA provider class names with their instances, the loaded KeyStore, the object manager built
 * from it, the PIN, and the token-wide login flag. The set methods are called by the Digester
 * rules in JCETokenManager. init then creates and registers the providers, loads the keystore with
 * the PIN and builds the object manager, and finalize writes the keystore back to the same path.
 * The PIN given to init serves as the keystore password, the key password for signing, and the
 * value that session login compares against.
 */
package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pkcs.pkcs11.PKCS11Exception;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

public class JCEToken {

    public long                 slotID;

    /**
     * Read by init and overwritten by finalize.
     */
    public String               keyStorePath;
    public String               keyStoreAlg;
    /**
     * Provider class names from the configuration; initProvider sets each one to null once its
     * class has loaded.
     */
    public String               keyStoreProviderName;
    public String               signatureProviderName;
    public String               messageDigestProviderName;
    public String               keyPairGeneratorProviderName;
    public String               cipherProviderName;
    public String               keyGeneratorProviderName;
    public String               secureRandomProviderName;

    public Provider             keyStoreProvider;
    public Provider             signatureProvider;
    public Provider             messageDigestProvider;
    public Provider             keyPairGeneratorProvider;
    public Provider             cipherProvider;
    public Provider             keyGeneratorProvider;
    public Provider             secureRandomProvider;

    public KeyStore             keyStore;

    public JCEObjectManager     objManager;

    /**
     * One value used three ways: keystore password, private key password, and login PIN.
     */
    public char[]               pin;

    /** Set by a session's login and cleared by logout: a user logs in to the token, for all its sessions. */
    public boolean              loggedIn;

    public void init(char[] pin) throws PKCS11Exception {

        FileInputStream inputStream = null;
        try {
            // Stored before the keystore loads, so a failed load still leaves this PIN on the
            // token.
            this.pin = pin;

            /* initialize; the providers of an earlier try, e.g. with a wrong pin, are kept */
            if (keyStoreProvider == null) {
                initProvider();
            }
            // Must come before KeyStore.getInstance, which looks the provider up by name among
            // those registered with Security.
            checkAndSetProvider();

            /* init keystore */
            keyStore = KeyStore.getInstance(keyStoreAlg, keyStoreProvider.getName());
            inputStream = new FileInputStream(keyStorePath);
            // A wrong PIN makes load throw, and init then fails with a PKCS11Exception.
            keyStore.load(inputStream, pin);

            /* init objects */
            objManager = new JCEObjectManager();
            // Each successful init builds a new object manager, so object handles come from the
            // keystore as it is now loaded.
            objManager.init(keyStore, pin);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new PKCS11Exception(ex.toString());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Writes the keystore back over keyStorePath with the same pin. Because this overrides
     * Object.finalize, the garbage collector can also run it. A keystore that init did not load
     * fails before the file is opened, so the file is left as it was.
     */
    public void finalize() throws PKCS11Exception {
        FileOutputStream    os = null;
        try {
            keyStore.size();
            os = new FileOutputStream(keyStorePath);
            // Saved with the same PIN, so the file keeps its password.
            keyStore.store(os, pin);
        } catch (Exception ex) {
            throw new PKCS11Exception(ex.toString());
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception ex) {}
        }
    }

    public void initProvider() throws Exception {

        Class               tmpClass;

        // Loads each configured class by name and instantiates it through its public no-argument
        // constructor, in the same order as the fields.
        tmpClass = Class.forName(keyStoreProviderName);
        keyStoreProviderName = null;
        keyStoreProvider = (Provider)tmpClass.newInstance();

        tmpClass = Class.forName(signatureProviderName);
        signatureProviderName = null;
        signatureProvider = (Provider)tmpClass.newInstance();

        tmpClass = Class.forName(messageDigestProviderName);
        messageDigestProviderName = null;
        messageDigestProvider = (Provider)tmpClass.newInstance();

        tmpClass = Class.forName(keyPairGeneratorProviderName);
        keyPairGeneratorProviderName = null;
        keyPairGeneratorProvider = (Provider)tmpClass.newInstance();

        tmpClass = Class.forName(cipherProviderName);
        cipherProviderName = null;
        cipherProvider = (Provider)tmpClass.newInstance();

        tmpClass = Class.forName(keyGeneratorProviderName);
        keyGeneratorProviderName = null;
        keyGeneratorProvider = (Provider)tmpClass.newInstance();

        tmpClass = Class.forName(secureRandomProviderName);
        secureRandomProviderName = null;
        secureRandomProvider = (Provider)tmpClass.newInstance();
    }

    /**
     * Requires initProvider to have set all seven providers; a provider whose name is not yet
     * registered is added at the lowest priority.
     */
    public void checkAndSetProvider() {

        if (Security.getProvider(keyStoreProvider.getName()) == null) {
            Security.addProvider(keyStoreProvider);
        }

        if (Security.getProvider(signatureProvider.getName()) == null) {
            Security.addProvider(signatureProvider);
        }

        if (Security.getProvider(messageDigestProvider.getName()) == null) {
            Security.addProvider(messageDigestProvider);
        }

        if (Security.getProvider(keyPairGeneratorProvider.getName()) == null) {
            Security.addProvider(keyPairGeneratorProvider);
        }

        if (Security.getProvider(cipherProvider.getName()) == null) {
            Security.addProvider(cipherProvider);
        }

        if (Security.getProvider(keyGeneratorProvider.getName()) == null) {
            Security.addProvider(keyGeneratorProvider);
        }

        if (Security.getProvider(secureRandomProvider.getName()) == null) {
            Security.addProvider(secureRandomProvider);
        }
    }

    public void setSlotID(String s) {
        // The text comes from the body of the slot element; non-numeric text throws
        // NumberFormatException.
        slotID = Long.parseLong(s);
    }

    public void setKeyStore(String providerName, String path, String algorithm) {
        keyStoreProviderName = providerName;
        keyStorePath = path;
        keyStoreAlg = algorithm;
    }

    public void setSignature(String s) {
        signatureProviderName = s;
    }

    public void setMessageDigest(String s) {
        messageDigestProviderName = s;
    }

    public void setKeyPairGenerator(String s) {
        keyPairGeneratorProviderName = s;
    }

    public void setCipher(String s) {
        cipherProviderName = s;
    }

    public void setKeyGenerator(String s) {
        keyGeneratorProviderName = s;
    }

    public void setSecureRandom(String s) {
        secureRandomProviderName = s;
    }
}
