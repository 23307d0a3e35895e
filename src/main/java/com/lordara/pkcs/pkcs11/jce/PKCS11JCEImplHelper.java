package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pki.util.XmlMapper;

import java.io.File;

public class PKCS11JCEImplHelper {
  private XmlMapper xmlMapper = new XmlMapper();
  private PKCS11JCEImpl impl;

  public PKCS11JCEImplHelper(PKCS11JCEImpl impl){
    // Rules map elements under jpkcs11-jce/ to the impl's setTokenManager and setSessionManager,
    // which are called during parse.
    registerRules();
    this.impl = impl;
  }

  public void parse(File file) throws Exception {
    xmlMapper.readXml(file, impl);
  }

  private void registerRules() {
    JCETokenManager.addRules("jpkcs11-jce/", "setTokenManager", xmlMapper);
    JCESessionManager.addRules("jpkcs11-jce/", "setSessionManager", xmlMapper);
  }
}
