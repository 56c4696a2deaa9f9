/*
 * Presents the text of a run of consecutive CHARACTERS events from an XMLStreamReader as a Reader.
 * It works on the cursor: it takes getText of the current event and then advances with next, so
 * when one event's text is used up the cursor already sits on the following event, which is tested
 * by type. The cursor ends on the first non-character event, left as the current event for the
 * caller. close does nothing and leaves the XMLStreamReader open.
 */
package hu.gov.taltatia.ebt.common.dss;

import java.io.IOException;
import java.io.Reader;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Reader over the consecutive character events of an XMLStreamReader.
 */
public class XmlStreamReaderToReader extends Reader {

	private static final Log log = LogFactory.getLog(XmlStreamReaderToReader.class);

	private XMLStreamReader reader;

	private char cbuf[];

	private int coff;

	private int clen;

	private boolean initialized = false;

	public XmlStreamReaderToReader(XMLStreamReader reader) {
		this.reader = reader;
	}

	@Override
	public void close() throws IOException {

	}

	public int available() throws IOException {
		if (!initialized)
			return 0;
		return clen - coff;
	}

	@Override
	public int read(char[] buffer, int off, int len) throws IOException {
		try {
			if (buffer == null)
				throw new NullPointerException("Buffer must not be null");
			if (log.isDebugEnabled())
				log.debug("b.length: " + buffer.length + ", off: " + off + ", len: " + len);

			if (off < 0 || len < 0 || off + len > buffer.length)
				throw new IndexOutOfBoundsException("Invalid parameters, off:" + off + ", len: " + len
						+ ", buffer length: " + buffer.length);
			if (len == 0)
				return 0;

			if (!initialized) {
				int event = reader.getEventType();
				if (event == XMLStreamConstants.CHARACTERS) {
					// The text is taken before next is called, since next moves the cursor and
					// getText would then refer to the new event.
					String s = reader.getText();
					if (reader.hasNext())
						reader.next();
					cbuf = s.toCharArray();
					clen = cbuf.length;
				} else
					clen = 0;
				coff = 0;
				initialized = true;
			}
			if (clen <= 0)
				return -1;

			// Same copy loop as the event-reader variant: minlen of -1 means nothing was left, so
			// a call that copies nothing returns -1, while a partial fill returns the count
			// copied.
			int minlen = -1;
			int numread = 0;
			while (numread < len) {
				minlen = Math.min(clen - coff, len - numread);
				if (minlen <= 0) {
					minlen = -1;
					break;
				}
				if (log.isDebugEnabled())
					log.debug("arraycopy, minlen: " + minlen + ", numread: " + numread);
				System.arraycopy(cbuf, coff, buffer, off + numread, minlen);
				numread += minlen;
				coff += minlen;
				if (coff == clen) {
					int event = reader.getEventType();
					if (event == XMLStreamConstants.CHARACTERS) {
						String s = reader.getText();
						if (reader.hasNext())
							reader.next();
						cbuf = s.toCharArray();
						clen = cbuf.length;
						if (clen == 0)
							break;
						coff = 0;
					} else
						break;
				}
			}

			int retVal = 0;
			if (numread == 0 && minlen == -1)
				retVal = -1;
			else
				retVal = numread;
			if (log.isDebugEnabled())
				log.debug("returning: " + retVal);
			return retVal;
		} catch (XMLStreamException xmlEx) {
			// An XMLStreamException from next is wrapped in an IOException to fit the Reader
			// contract.
			throw new IOException(xmlEx.getMessage(), xmlEx);
		}
	}

}
