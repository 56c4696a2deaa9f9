package hu.gov.taltatia.ebt.common.dss;

/**
 * Érvénytelen tanúsítvány. The cause tells why, e.g. CertificateExpiredException or
 * CertificateNotYetValidException.
 */
public class InvalidCertificateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidCertificateException(Throwable cause) {
		super(cause);
	}
}
