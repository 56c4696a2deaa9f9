/*
 * Declares a source of KeyStore instances with getters for keystore file, password, type, private
 * key alias and password, and provider.
 */
package hu.gov.taltatia.ebt.common.security;

import java.security.KeyStore;

public interface KeystoreManager {
  public KeyStore getKeyStore() throws KeystoreException;

  public String getKeystoreFile();

  public String getKeystorePassword();

  public String getKeystoreType();

  public String getPrivateKeyAlias();

  public String getPrivateKeyPassword();

  public String getProvider();
}
