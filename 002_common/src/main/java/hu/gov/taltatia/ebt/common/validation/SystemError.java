/*
 * Enumerates failure kinds that a SystemException carries as its code.
 */
package hu.gov.taltatia.ebt.common.validation;

/**
 * SystemError
 */
public enum  SystemError {
	CERTIFICATE_PARSE_ERROR,
	TRUSTED_LIST_NOT_LOADED,
	UNKNOWN_IO
}
