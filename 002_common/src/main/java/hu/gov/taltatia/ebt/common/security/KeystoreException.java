package hu.gov.taltatia.ebt.common.security;

/**
 * Kulcstár betöltési vagy olvasási hiba.
 */
public class KeystoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KeystoreException(Throwable cause) {
		super(cause);
	}
}
