/*
 * Runs the config file through digester rules so that the token and session managers it describes
 * reach the PKCS11JCEImpl setters. The constructor registers the rules, and parse pushes the impl
 * as the stack root before reading the file.
 */
package com.lordara.pkcs.pkcs11.jce;

import org.apache.commons.digester.Digester;

import java.io.File;

public class PKCS11JCEImplHelper {
  private Digester digester = new Digester();
  private PKCS11JCEImpl impl;

  public PKCS11JCEImplHelper(PKCS11JCEImpl impl){
    registerRules();
    this.impl = impl;
  }

  public void parse(File file) throws Exception {
    digester.push(impl);
    digester.parse(file);
  }

  private void registerRules() {
    JCETokenManager.addRules("jpkcs11-jce/", "setTokenManager", digester);
    JCESessionManager.addRules("jpkcs11-jce/", "setSessionManager", digester);
  }
}
