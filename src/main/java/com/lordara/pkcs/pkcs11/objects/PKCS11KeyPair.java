package com.lordara.pkcs.pkcs11.objects;

/**
 * A public key object and its private key object, as made by Session.generateKeyPair.
 */
public class PKCS11KeyPair
{
   private PublicKey publicKey;
   private PrivateKey privateKey;

   public PKCS11KeyPair( PublicKey publicKey, PrivateKey privateKey )
   {
      this.publicKey = publicKey;
      this.privateKey = privateKey;
   }

   public PublicKey getPublicKey() { return publicKey; }

   public PrivateKey getPrivateKey() { return privateKey; }
}
