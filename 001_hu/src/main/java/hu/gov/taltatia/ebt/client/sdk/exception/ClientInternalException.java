package hu.gov.taltatia.ebt.client.sdk.exception;

import hu.gov.taltatia.ebt.client.sdk.exception.base.InternalException;

/**
 * SDK hívás során fellépő, osztályspecifikus hiba kivételosztály. 
 */
public class ClientInternalException extends InternalException {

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
	public ClientInternalException(String message, String subCode) {
		super(message, subCode);
	}

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 * @param throwable a kiváltó ok
	 */
	public ClientInternalException(String message, String subCode, Throwable throwable) {
		// Passes the message, subCode and cause unchanged to InternalException.
		super(message, subCode, throwable);
	}
}
