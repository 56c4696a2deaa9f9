/*
 * Checks that AsicFormatCheckImpl, set up with one accepted root name and one accepted signature
 * name, reports a missing signature for a signatures document that holds only an empty root.
 */
package hu.gov.taltatia.ebt.common.validation.asic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.gov.taltatia.ebt.common.validation.asic.AsicFormatCheck.AsicFormatError;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Az ASiC aláírásfájl formai ellenőrzése az applicationContext.xml beállításaival.
 */
class AsicFormatCheckImplTest {

	/** Gyermek nélküli XAdESSignatures gyökér: hiányzó aláírás, nem kivétel. */
	@Test
	void rootWithoutSignatureIsMissingSignature() {
		AsicFormatCheckImpl check = new AsicFormatCheckImpl();
		// Names are written as {namespace URI}local name; the root below declares this namespace
		// as its default, so it has the same namespace and local name as the accepted root.
		check.setAcceptedXadesSignaturesNames("{http://uri.etsi.org/02918/v1.2.1#}XAdESSignatures");
		check.setAcceptedSignatureNames("{http://www.w3.org/2000/09/xmldsig#}Signature");
		byte[] signatures = "<XAdESSignatures xmlns=\"http://uri.etsi.org/02918/v1.2.1#\"/>".getBytes(StandardCharsets.UTF_8);

		assertEquals(AsicFormatError.MISSING_SIGNATURE, check.checkAsicFormat(new ByteArrayInputStream(signatures)));
	}
}
