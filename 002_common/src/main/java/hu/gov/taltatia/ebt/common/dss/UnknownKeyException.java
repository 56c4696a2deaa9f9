package hu.gov.taltatia.ebt.common.dss;

/**
 * Az üzenet egyik címzettjéhez sincs használható privát kulcs.
 */
public class UnknownKeyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnknownKeyException(String message) {
		super(message);
	}
}
