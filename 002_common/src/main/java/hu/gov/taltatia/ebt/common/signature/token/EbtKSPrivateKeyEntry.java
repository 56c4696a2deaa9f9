/*
 * Holds a signing certificate, its chain as DSS CertificateToken objects, an optional private key
 * and a caller-given alias. One constructor takes a KeyStore.PrivateKeyEntry, which supplies the
 * key and certificates. The other takes a bare certificate and chain, and leaves the private key
 * null until setPrivateKey is called. getEncryptionAlgorithm uses the private key when there is
 * one, and otherwise the certificate's public key.
 */
package hu.gov.taltatia.ebt.common.signature.token;

import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.x509.CertificateToken;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * KeyStore-ból készült kulcsrapár
 */
public class EbtKSPrivateKeyEntry implements EbtDSSPrivateKeyEntry {

  /**
   * The certificate.
   */
  private CertificateToken certificate;

  /**
   * The certificate chain.
   */
  private CertificateToken[] certificateChain;

  /**
   * The private key.
   */
  private PrivateKey privateKey;
  
  /**
   * Comes only from a constructor argument or setAlias and is not taken from the keystore entry;
   * getAlias returns it.
   */
  private String alias;
  
  /**
   * Constructor
   *
   * @param privateKeyEntry  the keystore private key entry as {@link KeyStore.PrivateKeyEntry}
   */
  public EbtKSPrivateKeyEntry(KeyStore.PrivateKeyEntry privateKeyEntry, String alias) {

    // The leaf certificate is cast to X509Certificate, so a certificate of any other type makes
    // construction throw ClassCastException.
    this.certificate = new CertificateToken((X509Certificate) privateKeyEntry.getCertificate());
    setCertificateChain(privateKeyEntry.getCertificateChain());
    this.privateKey = privateKeyEntry.getPrivateKey();
    this.alias = alias;
  }

  /**
   * Constructor
   *
   * @param certificate the certificate
   * @param certChain   the certificate chain
   */
  public EbtKSPrivateKeyEntry(X509Certificate certificate, Certificate[] certChain, String alias) {

    // No private key is set here, so getEncryptionAlgorithm works from this certificate's public
    // key until setPrivateKey supplies one.
    this.certificate = new CertificateToken(certificate);
    setCertificateChain(certChain);
    this.alias = alias;
  }

  /**
   * This method returns the signing certificate.
   *
   * @return the signing certificate
   */
  @Override
  public CertificateToken getCertificate() {

    return certificate;
  }

  /**
   * This method set the cert
   *
   * @param certificate cert
   */
  public void setCertificate(X509Certificate certificate) {

    this.certificate = new CertificateToken(certificate);
  }

  /**
   * This method returns the certificate chain.
   *
   * @return the certificate chain
   */
  @Override
  public CertificateToken[] getCertificateChain() {

    return certificateChain;
  }

  /**
   * This methods initializes the certificate chain.
   *
   * @param certChain the certificates chain
   */
  public void setCertificateChain(Certificate[] certChain) {

    // Replaces any earlier chain with a fresh array of the same length; a null argument throws
    // NullPointerException, and an empty array gives an empty chain.
    certificateChain = new CertificateToken[certChain.length];
    for (int ii = 0; ii < certChain.length; ii++) {

      // Each element must be an X509Certificate or the cast throws ClassCastException, leaving the
      // new array filled only up to that index.
      certificateChain[ii] = new CertificateToken((X509Certificate) certChain[ii]);
    }
  }

  /**
   * Gets the pvt key.
   *
   * @return the private key
   */
  public PrivateKey getPrivateKey() {

    return privateKey;
  }

  /**
   * Sets the pvt key.
   *
   * @param privateKey
   *          the new private key
   */
  public void setPrivateKey(final PrivateKey privateKey) {

    this.privateKey = privateKey;
  }

  /**
   * Checks the key's Java interface type first and falls back to the name from getAlgorithm for
   * keys that implement none of the three interfaces; for example, such a key whose getAlgorithm
   * returns "DSA" still yields DSA.
   */
  public EncryptionAlgorithm getEncryptionAlgorithm() throws DSSException {
    // A set private key takes precedence, and the certificate is consulted only when no key is
    // present.
    if (privateKey != null) {
      if (getPrivateKey() instanceof RSAPrivateKey) {
        return EncryptionAlgorithm.RSA;
      } else if (getPrivateKey() instanceof DSAPrivateKey) {
        return EncryptionAlgorithm.DSA;
      } else if (getPrivateKey() instanceof ECPrivateKey) {
        return EncryptionAlgorithm.ECDSA;
      }
      else if ("RSA".equals(getPrivateKey().getAlgorithm())) {
        return EncryptionAlgorithm.RSA;
      } else if ("DSA".equals(getPrivateKey().getAlgorithm())) {
        return EncryptionAlgorithm.DSA;
      } else if ("ECDSA".equals(getPrivateKey().getAlgorithm())) {
        return EncryptionAlgorithm.ECDSA;
      } else {
        throw new DSSException("Don't find algorithm for PrivateKey of type " + privateKey.getClass());
      }
    } else {
      // Applies the same order of checks to the certificate's public key.
      if (getCertificate().getPublicKey() instanceof RSAPublicKey) {
        return EncryptionAlgorithm.RSA;
      } else if (getCertificate().getPublicKey() instanceof DSAPublicKey) {
        return EncryptionAlgorithm.DSA;
      } else if (getCertificate().getPublicKey() instanceof ECPublicKey) {
        return EncryptionAlgorithm.ECDSA;
      }
      else if ("RSA".equals(getCertificate().getPublicKey().getAlgorithm())) {
        return EncryptionAlgorithm.RSA;
      } else if ("DSA".equals(getCertificate().getPublicKey().getAlgorithm())) {
        return EncryptionAlgorithm.DSA;
      } else if ("ECDSA".equals(getCertificate().getPublicKey().getAlgorithm())) {
        return EncryptionAlgorithm.ECDSA;
      } else {
        throw new DSSException("Don't find algorithm for PublicKey of type " + getCertificate().getPublicKey().getClass());
      }
    }
  }
  
  /**
   * Returns whatever alias was last given, which may be null.
   */
  @Override
  public String getAlias() {
    return this.alias;
  }
  
  public void setAlias(String alias) {
    this.alias = alias;
  }

}
