package hu.gov.taltatia.ebt.client.sdk.exception;

import hu.gov.taltatia.ebt.client.sdk.exception.base.MessageException;

/**
 * Az SDK felé küldött üzenetek feldolgozása közben fellépő, osztályspecifikus hiba kivételosztály.  
 */
public class ClientMessageException extends MessageException {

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
	public ClientMessageException(String message, String subCode) {
		super(message, subCode);
	}

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 * @param throwable a kiváltó ok
	 */
	public ClientMessageException(String message, String subCode, Throwable throwable) {
		// Passes the message, subCode and cause unchanged to MessageException.
		super(message, subCode, throwable);
	}
}
