package hu.gov.taltatia.ebt.common.dss;

/**
 * A titkosított tartalom nem fejthető vissza (pl. hibás CMS szerkezet).
 */
public class UnableToDecryptException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnableToDecryptException(Throwable cause) {
		super(cause);
	}
}
