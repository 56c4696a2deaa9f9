/*
 * Creates decrypters that read CMS-encrypted input with a private key taken from a keystore
 * described by the injected KeystoreManager. The keystore file, passwords, type, key alias and
 * provider all come from that manager, so the keystore type is whatever the manager reports.
 */
package hu.gov.taltatia.ebt.common.logic.decrypt;

import hu.gov.taltatia.ebt.common.dss.CMSDecrypterInputStream;
import hu.gov.taltatia.ebt.common.security.KeystoreManager;

import java.io.InputStream;

public class Pkcs12DecrypterFactory implements DecrypterFactory {
    /**
     * Must be set before decryptStream is called; createDecrypter itself does not read it.
     */
    private KeystoreManager ebtDecrypterKeystoreManager;

    public Decrypter createDecrypter() {
        return new Decrypter() {
            // The manager's values are read on each call rather than when the decrypter is
            // created, so a decrypter always uses the manager's current settings.
            public InputStream decryptStream(InputStream cmsEncryptedInput) throws Exception {
                return new CMSDecrypterInputStream(cmsEncryptedInput,
                                getEbtDecrypterKeystoreManager().getKeystoreFile(),
                                getEbtDecrypterKeystoreManager().getKeystorePassword(),
                                getEbtDecrypterKeystoreManager().getKeystoreType(),
                                getEbtDecrypterKeystoreManager().getPrivateKeyAlias(),
                                getEbtDecrypterKeystoreManager().getPrivateKeyPassword(),
                                getEbtDecrypterKeystoreManager().getProvider()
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
