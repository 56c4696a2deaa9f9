package hu.gov.taltatia.ebt.client.sdk.exception;

import hu.gov.taltatia.ebt.client.sdk.exception.base.EnvironmentException;

/**
 * Szerver oldali HTTP szintű, környezeti jellegű hiba kivételosztály.
 */
public class ServerHttpEnvironmentException extends EnvironmentException {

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
	public ServerHttpEnvironmentException(String message, String subCode) {
		super(message, subCode);
	}

	/**
	 * Exception konstruktor.
	 *
	 * @param message hibaüzenet
	 * @param subCode hibakód
	 * @param throwable a kiváltó ok
	 */
	public ServerHttpEnvironmentException(String message, String subCode, Throwable throwable) {
		// Passes the message, subCode and cause unchanged to EnvironmentException.
		super(message, subCode, throwable);
	}
}
