/*
 * Holds one message attachment as a relative file name and a DataSource for its content, both set
 * through setters after the no-argument constructor.
 */
package hu.gov.taltatia.ebt.client.sdk.model;

import javax.activation.DataSource;

/**
 * Az üzenet csatolmánya.
 */
public class Attachment {

	/** A csatolmány relatív útvonala, "/" elválasztóval (pl. "dir/file.pdf"). */
	private String fileName;
	/**
	 * toString prints this DataSource object itself, not the bytes it supplies.
	 */
	private DataSource contentStream;

	public Attachment() {
	}

	@Override
	public String toString() {
		return "Attachment [fileName=" + fileName + ", contentStream=" + contentStream + "]";
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public DataSource getContentStream() {
		return contentStream;
	}

	public void setContentStream(DataSource contentStream) {
		this.contentStream = contentStream;
	}
}
