package hu.gov.taltatia.ebt.client.sdk.exception.base;

/**
 * Felhasználói hiba: beavatkozást igényel (pl. hibás beállítás, kulcstár, tanúsítvány).
 */
public class UserException extends BaseException {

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
	public UserException(String message, String subCode) {
		super(message, subCode);
	}

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 * @param throwable a kiváltó ok
	 */
	public UserException(String message, String subCode, Throwable throwable) {
		super(message, subCode, throwable);
	}
}
