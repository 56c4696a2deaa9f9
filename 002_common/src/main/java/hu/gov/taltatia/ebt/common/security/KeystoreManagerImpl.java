package hu.gov.taltatia.ebt.common.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

/**
 * KeystoreManagerImpl
 */
public class KeystoreManagerImpl implements KeystoreManager {
	/** The Constant log. */
	private static final Log log = LogFactory.getLog(KeystoreManagerImpl.class);

	/**
	 * Filename keystorena'.
	 */
	private String keystoreFile;

	/**
	 * Keystore jelszava.
	 */
	private String keystorePassword;

	/**
	 * Keystore típusa.
	 */
	private String keystoreType;

	/**
	 * Keyhez tartozo alias.
	 */
	private String privateKeyAlias;
	
	/**
	 * Keyhez tartozo jelszo.
	 */
	private String privateKeyPassword;

	/**
	 * Stores the preferred provider's name used for loading the keystore.
	 */
	private String provider;

	@Override
	public KeyStore getKeyStore() throws KeystoreException {
		// Declared outside the try so that the finally block can close it.
		FileInputStream fis = null;
		try {
			KeyStore ks = null;
			// A blank provider name uses the default lookup for the keystore type; otherwise only
			// the named provider is asked.
			if (!StringUtils.hasText(this.provider)) {
				ks = KeyStore.getInstance(this.keystoreType);
			} else {
				ks = KeyStore.getInstance(this.keystoreType, this.provider);
			}

			// With no file configured the stream stays null, and load(null, ...) then initialises
			// an empty keystore or lets the provider supply its own contents.
			if (StringUtils.hasText(this.keystoreFile)) {
				fis = new FileInputStream(this.keystoreFile);
			}

			// A null password is passed on as null, not as an empty char array.
			ks.load(fis, this.keystorePassword == null ? null : this.keystorePassword.toCharArray());
			if (ks == null) {
				throw new NullPointerException("Keystore is null.");
			}
			log.debug("Keystore (" + this.keystoreType + ") loaded: " + keystoreFile);
			return ks;

		} catch (Exception ex) {
			// Any failure is logged and wrapped in KeystoreException: an unknown type or provider,
			// a missing file or a wrong password.
			log.error("An error occured getting key, " + ex.getMessage(), ex);
			throw new KeystoreException(ex);
		} finally {
			// The stream is closed on success and on failure. Close errors are swallowed so they
			// cannot replace the result or the original exception.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Gets the keystore file.
	 *
	 * @return the keystore file
	 */
	@Override
	public String getKeystoreFile() {
		return keystoreFile;
	}

	/**
	 * Gets the keystore jelszava.
	 *
	 * @return the keystore jelszava
	 */
	@Override
	public String getKeystorePassword() {
		return keystorePassword;
	}

	/**
	 * Gets the keystore típusa.
	 *
	 * @return keystore típusa
	 */
	@Override
	public String getKeystoreType() {
		return keystoreType;
	}

	/**
	 * Gets the private key alias.
	 *
	 * @return the private key alias
	 */
	@Override
	public String getPrivateKeyAlias() {
		return privateKeyAlias;
	}

	/**
	 * Sets the keystore file.
	 *
	 * @param keystoreFile
	 *            the keystore file
	 */
	public void setKeystoreFile(String keystoreFile) {
		this.keystoreFile = keystoreFile;
	}

	/**
	 * Sets the keystore jelszava.
	 *
	 * @param keystorePassword
	 *            the keystore jelszava
	 */
	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	/**
	 * Sets the keystore típusa.
	 *
	 * @param keystoreType
	 *            the keystore típusa
	 */
	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}

	/**
	 * Sets the private key alias.
	 *
	 * @param privateKeyAlias
	 *            the private key alias
	 */
	public void setPrivateKeyAlias(String privateKeyAlias) {
		this.privateKeyAlias = privateKeyAlias;
	}

	/**
	 * Sets the private key password.
	 *
	 * @param privateKeyPassword the privateKeyPassword
	 */
	public void setPrivateKeyPassword(String privateKeyPassword) {
		this.privateKeyPassword = privateKeyPassword;
	}

	/**
	 * Gets the private key password.
	 *
	 * @return privateKeyPassword the privateKeyPassword
	 */
	@Override
	public String getPrivateKeyPassword() {
		return privateKeyPassword;
	}

	/**
	 * Sets the preferred provider used for loading the keystore.
	 *
	 * @param preferredProvider
	 *            The preferredProvider to set.
	 */
	public void setProvider(String preferredProvider) {
		this.provider = preferredProvider;
	}

	/**
	 * @see hu.gov.taltatia.ebt.common.security.KeystoreManager#getProvider()
	 */
	@Override
	public String getProvider() {
		return this.provider;
	}

}
