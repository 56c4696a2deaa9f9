package hu.gov.taltatia.ebt.client.sdk.exception;

import hu.gov.taltatia.ebt.client.sdk.exception.base.UserException;

/**
 * SDK hívás során fellépő, osztályspecifikus végfelhasználói hiba kivételosztály. 
 */
public class SdkUserException extends UserException {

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
	public SdkUserException(String message, String subCode) {
		super(message, subCode);
	}

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 * @param throwable a kiváltó ok
	 */
	public SdkUserException(String message, String subCode, Throwable throwable) {
		// Passes the message, subCode and cause unchanged to UserException.
		super(message, subCode, throwable);
	}
}
