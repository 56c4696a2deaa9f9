/*
 * Presents a javax.activation DataSource as a DSS document. Content is re-opened from the data
 * source on each openStream call. The MIME type is set from the name's file extension.
 */
package hu.gov.taltatia.ebt.common.dss;

import eu.europa.esig.dss.enumerations.MimeType;
import eu.europa.esig.dss.model.CommonDocument;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataSource;

public class DataSourceDocument extends CommonDocument {

	/**
	 * Source
	 */
	private DataSource dataSource;

	/**
	 * Name
	 */
	private String name;

	public DataSourceDocument(DataSource dataSource) {
		// Takes the name from the data source, so dataSource must be non-null here.
		this(dataSource, dataSource.getName());
	}

	public DataSourceDocument(DataSource dataSource, String name) {
		this.dataSource = dataSource;
		this.name = name;

		// A null name leaves mimeType unset.
		if (this.name != null) {
			this.mimeType = MimeType.fromFileName(this.name);
		}
	}

	@Override
	public String toString() {
		return "DataSourceDocument [dataSource=" + dataSource + ", name=" + name + "]";
	}

	@Override
	public InputStream openStream() {
		try {
			return dataSource.getInputStream();
		} catch (IOException ioEx) {
			// openStream cannot throw checked exceptions, so an IOException is rethrown unchecked
			// with its cause kept.
			throw new RuntimeException(ioEx.getMessage(), ioEx);
		}
	}

	@Override
	public String getName() {
		return name;
	}

}
