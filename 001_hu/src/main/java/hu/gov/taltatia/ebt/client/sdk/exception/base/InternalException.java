package hu.gov.taltatia.ebt.client.sdk.exception.base;

/**
 * Belső (program) hiba.
 */
public class InternalException extends BaseException {

	/**
	 * Kept fixed so serialized instances remain compatible while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 */
	public InternalException(String message, String subCode) {
		super(message, subCode);
	}

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 * @param throwable a kiváltó ok
	 */
	public InternalException(String message, String subCode, Throwable throwable) {
		super(message, subCode, throwable);
	}
}
