/*
 * Unchecked exception built from a message, a cause or both; as a RuntimeException it needs no
 * throws clause.
 */
package vpop.kkk.kozvetito;

/**
 * Közvetítő (titkosítás / visszafejtés) hiba.
 */
public class KozvetitoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KozvetitoException(String message) {
		super(message);
	}

	public KozvetitoException(String message, Throwable cause) {
		super(message, cause);
	}

	public KozvetitoException(Throwable cause) {
		super(cause);
	}
}
