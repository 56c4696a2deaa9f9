/*
 * Supplies encryption recipient certificates from a keystore described by the injected
 * KeystoreManager and creates encrypters that wrap an output stream in CMSEncrypterOutputStream.
 * Certificate lookup and encryption are independent steps: getEncrypterCertificates returns a
 * list, and the caller passes that list or any other to encryptStream along with an algorithm. The
 * manager is only used for certificate lookup; encrypters do not touch it.
 */
package hu.gov.taltatia.ebt.common.logic.decrypt;

import hu.gov.taltatia.ebt.common.dss.CMSEncrypterOutputStream;
import hu.gov.taltatia.ebt.common.dss.KeyStoreUtil;
import hu.gov.taltatia.ebt.common.security.KeystoreException;
import hu.gov.taltatia.ebt.common.security.KeystoreManager;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Pkcs12EncrypterFactory implements EncrypterFactory {
    private static final Log log = LogFactory.getLog(Pkcs12EncrypterFactory.class);

    /**
     * Must be set before getEncrypterCertificates; createEncrypter does not use it.
     */
    private KeystoreManager ebtDecrypterKeystoreManager;

    /**
     * Each call loads the keystore again, so the result reflects the file's current content.
     */
    public Collection<X509Certificate> getEncrypterCertificates() throws KeystoreException {
        try {
            //TODO: keystore cache...
            Collection<X509Certificate> certList = new ArrayList<X509Certificate>();

            KeyStore ks = KeyStoreUtil.getKeystore(
                    getEbtDecrypterKeystoreManager().getKeystoreFile(),
                    getEbtDecrypterKeystoreManager().getKeystorePassword(),
                    getEbtDecrypterKeystoreManager().getKeystoreType());

            for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                // Only key entries count, and trusted-certificate-only entries are skipped. For
                // example, a keystore with one private-key entry and two trusted-certificate
                // entries yields a one-element list. A keystore without key entries yields an
                // empty list, not an exception.
                if (ks.isKeyEntry(alias)) {
                    Certificate cert = ks.getCertificate(alias);
                    // A certificate that is not X.509 is logged at info level and left out of the
                    // list.
                    if (cert instanceof X509Certificate) {
                        log.debug("Encrypter certificate casted to X509Certificate: " + cert.toString());
                        certList.add((X509Certificate) cert);
                    } else {
                        log.info("Encrypter certificate can not be cast to X509Certificate: " + cert.toString());
                    }
                }
            }

            return certList;
        } catch (KeyStoreException ksEx) {
            throw new KeystoreException(ksEx);
        } catch (NoSuchAlgorithmException nsaEx) {
            throw new KeystoreException(nsaEx);
        } catch (CertificateException certEx) {
            throw new KeystoreException(certEx);
        } catch (IOException ioEx) {
            throw new KeystoreException(ioEx);
        }
    }

    public Encrypter createEncrypter() {
        return new Encrypter() {
            // The encrypter holds no state of its own; the target stream, recipients and algorithm
            // are all supplied per call and handed to CMSEncrypterOutputStream.
            public OutputStream encryptStream(OutputStream output, Collection<X509Certificate> certs, EncryptionAlgorithm algorithm) throws Exception {
                return new CMSEncrypterOutputStream(
                        output,
                        certs,
                        algorithm
                );
            }
        };
    }



    public void setEbtDecrypterKeystoreManager(KeystoreManager ebtDecrypterKeystoreManager) {
        this.ebtDecrypterKeystoreManager = ebtDecrypterKeystoreManager;
    }

    public KeystoreManager getEbtDecrypterKeystoreManager() {
        return ebtDecrypterKeystoreManager;
    }
}
