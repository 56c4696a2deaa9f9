/*
 * Declares validation of a signed DSSDocument against one or several original documents,
 * optionally with a caller-supplied SignedDocumentValidator; every overload returns a
 * ValidationResult and may throw IOException.
 */
package hu.gov.taltatia.ebt.common.logic;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.validation.SignedDocumentValidator;

import java.io.IOException;
import java.util.List;

public interface ValidationLogic {  

	ValidationResult validate(DSSDocument document, DSSDocument originalDocument) throws IOException;

	ValidationResult validate(DSSDocument document, DSSDocument originalDocument, SignedDocumentValidator validator) throws IOException;

    ValidationResult validate(DSSDocument document, List<DSSDocument> originalDocuments) throws IOException;

    ValidationResult validate(DSSDocument document,  List<DSSDocument> originalDocuments, SignedDocumentValidator validator) throws IOException;

}
