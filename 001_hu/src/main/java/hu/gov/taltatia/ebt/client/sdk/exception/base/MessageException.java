package hu.gov.taltatia.ebt.client.sdk.exception.base;

/**
 * Üzenethiba: egy adott üzenet feldolgozása nem sikerült; a többi üzenet feldolgozása folytatható.
 */
public class MessageException extends BaseException {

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
	public MessageException(String message, String subCode) {
		super(message, subCode);
	}

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 * @param throwable a kiváltó ok
	 */
	public MessageException(String message, String subCode, Throwable throwable) {
		super(message, subCode, throwable);
	}

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 * @param detail a hiba részletei
	 */
	public MessageException(String message, String subCode, String detail) {
		super(message, subCode, detail);
	}
}
