/*
 * Declares a format check on an ASiC signature XML stream that reports rejection as an
 * AsicFormatError kind.
 */
package hu.gov.taltatia.ebt.common.validation.asic;

import java.io.InputStream;

/**
 * ASiC formátum ellenőrzése.
 */
public interface AsicFormatCheck {

	enum AsicFormatError {
		EMPTY_XML,
		MISSING_XADESSIGNATURES,
		MISSING_SIGNATURE,
		XML_FORMAT_ERROR,
		NOT_ACCEPTED_CANONICALIZATION
	}

	AsicFormatError checkAsicFormat(final InputStream signature);

}
