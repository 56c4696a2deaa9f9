/*
 * Unchecked exception tagging a failure with a SystemError code, read back through getError.
 */
package hu.gov.taltatia.ebt.common.validation;

/**
 * SystemException
 */
public class SystemException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private SystemError error;

	public SystemException(SystemError error) {
		// Uses the constant's name as the message, or null for a null code, and no cause.
		this(error, error != null? error.toString(): null, null);
	}

	public SystemException(SystemError error, String message, Exception cause) {
		super(message, cause);

		this.error = error;
	}

	public SystemError getError() {
		return error;
	}

}
