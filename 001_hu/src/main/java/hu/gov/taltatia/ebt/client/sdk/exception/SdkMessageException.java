package hu.gov.taltatia.ebt.client.sdk.exception;

import hu.gov.taltatia.ebt.client.sdk.exception.base.MessageException;

/**
 * Az SDK üzenet feldolgozása közben lokálisan, kliens oldali üzenethiba fellépése.  
 */
public class SdkMessageException extends MessageException {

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
	public SdkMessageException(String message, String subCode) {
		super(message, subCode);
	}

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 * @param throwable a kiváltó ok
	 */
	public SdkMessageException(String message, String subCode, Throwable throwable) {
		super(message, subCode, throwable);
	}

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 * @param detail a hiba részletei
	 */
	public SdkMessageException(String message, String subCode, String detail) {
		// Takes a String detail instead of a cause. Passing a literal null as the third argument
		// is ambiguous and does not compile.
		super(message, subCode, detail);
	}
}
