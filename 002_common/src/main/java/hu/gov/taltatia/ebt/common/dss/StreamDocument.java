/*
 * Wraps a caller-supplied InputStream and name as a DSSDocument without reading or buffering the
 * data. openStream hands back the same stream object on every call, so once one reader has
 * consumed it, later callers get it at its current position. The MIME type is derived from the
 * name through MimeType.fromFileName. Writing, saving, digesting and the two setters throw
 * IllegalStateException, so only the name, stream and MIME type can be used.
 */
package hu.gov.taltatia.ebt.common.dss;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.MimeType;
import eu.europa.esig.dss.model.DSSDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Document backed by an input stream.
 */
public class StreamDocument implements DSSDocument {

	private InputStream inputStream;
	private String name;

	/**
	 * Creates new Document from given input stream.
	 *
	 * @param inputStream
	 * @param name
	 */
	public StreamDocument(final InputStream inputStream, final String name) {
		this.inputStream = inputStream;
		this.name = name;
	}

	@Override
	public String toString() {
		return "StreamDocument [inputStream=" + inputStream + ", name=" + name + "]";
	}

	@Override
	public InputStream openStream() {
		return inputStream;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public MimeType getMimeType() {
		return MimeType.fromFileName(this.name);
	}

	public void writeTo(final OutputStream stream) throws IOException {
		throw new IllegalStateException("Method not implemented!");		
	}

	public void setName(String name) {
		throw new IllegalStateException("Method not implemented!");
	}

	@Override
	public void setMimeType(MimeType mimeType) {
		throw new IllegalStateException("Method not implemented!");		
	}

	public void save(String filePath) throws IOException {
		throw new IllegalStateException("Method not implemented!");		
	}

	public String getDigest(DigestAlgorithm digestAlgorithm) {
		throw new IllegalStateException("Method not implemented!");		
	}
	
}
