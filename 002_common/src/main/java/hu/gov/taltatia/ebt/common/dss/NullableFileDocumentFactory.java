/*
 * Spring factory bean that produces a DSS FileDocument for the configured filename. It produces
 * null when the filename is unset or blank, so a document property can be left out of
 * configuration.
 */
package hu.gov.taltatia.ebt.common.dss;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;

import org.springframework.beans.factory.FactoryBean;

public class NullableFileDocumentFactory  implements FactoryBean<DSSDocument> {
	
	private String filename;

	@Override
	public DSSDocument getObject() throws Exception {
		// Whitespace counts as blank: a filename of "  " yields null.
		if (filename != null && filename.trim().length() != 0) {
			return new FileDocument(filename);
		}
		
		return null;
	}

	@Override
	public Class<?> getObjectType() {
		// The declared type stays DSSDocument even when getObject returns null.
		return DSSDocument.class;
	}

	/**
	 * @return the filename
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * @param filename the filename to set
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
}
