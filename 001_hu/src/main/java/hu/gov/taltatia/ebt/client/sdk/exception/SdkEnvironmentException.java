package hu.gov.taltatia.ebt.client.sdk.exception;

import hu.gov.taltatia.ebt.client.sdk.exception.base.EnvironmentException;

/**
 * SDK hívás során lokálisan fellépő környezeterőforrás kivételosztály. 
 */
public class SdkEnvironmentException extends EnvironmentException {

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
	public SdkEnvironmentException(String message, String subCode) {
		super(message, subCode);
	}

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 * @param throwable a kiváltó ok
	 */
	public SdkEnvironmentException(String message, String subCode, Throwable throwable) {
		super(message, subCode, throwable);
	}

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 * @param detail a hiba részletei
	 */
	public SdkEnvironmentException(String message, String subCode, String detail) {
		// A String detail, not a Throwable. A literal null third argument is ambiguous between
		// this overload and the Throwable one, and will not compile.
		super(message, subCode, detail);
	}

}
