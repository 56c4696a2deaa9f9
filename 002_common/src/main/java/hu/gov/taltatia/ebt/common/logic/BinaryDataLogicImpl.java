/*
 * Moves a document into and out of a BinaryData element as base64 text. extractBinaryData scans
 * the envelope with a non-coalescing StAX event reader and streams the element's text through a
 * base64 decoder into the output. createBinaryData writes the start tag, streams the input through
 * a base64 encoder, then writes the end tag. PreventFinalNewLineOutputStream sits under the
 * encoder so that a line break at the very end of the encoded text is held back and never written.
 */
package hu.gov.taltatia.ebt.common.logic;

import hu.gov.taltatia.ebt.common.dss.ReaderToStream;
import hu.gov.taltatia.ebt.common.dss.XmlEventReaderToReader;
import hu.gov.taltatia.ebt.common.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.xml.sax.InputSource;

/**
 * A befoglaló xml tartalmát <code>isCoalescing</code> = false beállítással olvassuk, a BinaryData tartalmát
 * streamelve base64 dekódoljuk.
 */

public class BinaryDataLogicImpl implements BinaryDataLogic {
	public static final QName BINARY_DATA = new QName(
			"http://schemas.vam.gov.hu/VPEnvelope/1.0", "BinaryData");

	@Override
	public boolean extractBinaryData(InputStream inp, OutputStream out)
			throws Exception {
		boolean binaryDataFound = false;

		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Non-coalescing keeps long base64 text as separate character events so it can be decoded
		// piece by piece.
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLEventReader reader = factory.createXMLEventReader(new SAXSource(
				new InputSource(inp)));

		while (reader.hasNext()) {
			XMLEvent ev = reader.nextEvent();
			if (ev.isStartElement()
					&& BINARY_DATA.equals(ev.asStartElement().getName())) {
				// A second BinaryData fails the call after the first one's bytes were already
				// written to out.
				if (binaryDataFound) {
					throw new XMLStreamException("Duplan szerepel a binaryData!");
				}
				
				XmlEventReaderToReader textReader = new XmlEventReaderToReader(reader);
				ReaderToStream readerInputStream = new ReaderToStream(textReader);
				Base64InputStream b64Inp = new Base64InputStream(readerInputStream);
				IOUtils.copyStream(b64Inp, out);
				binaryDataFound = true;
			}
		}
		// False when no BinaryData element was found; out then receives nothing.
		return binaryDataFound;
	}

	/**
	 * Holds back a CR, LF or CRLF that ends a write and writes it only when later data arrives.
	 * Bytes still held at close are dropped, so writing "QUJD\r\n" and then closing yields "QUJD".
	 */
	public static class PreventFinalNewLineOutputStream extends OutputStream {
		protected static final byte CR = 0x0D;
		protected static final byte LF = 0x0A;
		
		private byte[] retainedBuff = new byte[2];
		private int blen = 0;
		private OutputStream out;

		public PreventFinalNewLineOutputStream(OutputStream out) {
			super();
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException {
			byte[] buffer = new byte[1];
			buffer[0] = (byte) b;
			write(buffer);
		}
		
		@Override
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (len > 0) {
				if (b[off + len - 1] == LF) {
					if (len > 1) {
						if (b[off + len - 2] == CR) {
							flushRetainedBuffer();
							retainedBuff[0] = CR;
							retainedBuff[1] = LF;
							blen = 2;
							len -= 2;
						} else {
							flushRetainedBuffer();
							retainedBuff[0] = LF;
							blen = 1;
							len--;
						}
					} else {
						// A lone LF after a held CR joins it as CRLF. After a held LF or CRLF, the
						// held bytes go out first, so only the newest line break is kept.
						if (blen > 1) {
							flushRetainedBuffer();
						} else if (blen == 1 && retainedBuff[0] == LF) {
							flushRetainedBuffer();
						}
						retainedBuff[blen] = LF;
						blen++;
						len--;
					}
				} else if (b[off + len - 1] == CR) {
					if (blen > 0) {
						flushRetainedBuffer();
					}
					retainedBuff[blen] = CR;
					blen++;
					len--;
				} else {
					if (blen > 0) {
						flushRetainedBuffer();
					}
				}
			}
			if (len > 0) {
				out.write(b, off, len);
			}
		}
		
		protected void flushRetainedBuffer() throws IOException {
			out.write(retainedBuff, 0, blen);
			blen = 0;
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		@Override
		public void close() throws IOException {
			out.close();
		}
	}


	@Override
	public void createBinaryData(InputStream inp, OutputStream out)
			throws UnsupportedEncodingException, IOException {
		Formatter writer = new Formatter(out, "UTF-8");
		writer.format("<%s xmlns=\"%s\">", BINARY_DATA.getLocalPart(),
				BINARY_DATA.getNamespaceURI());
		// Flushing here sends the start tag to out before the encoded bytes are written directly
		// to it.
		writer.flush();
		OutputStream b64Out = new Base64OutputStream(
				CloseShieldOutputStream.wrap(new PreventFinalNewLineOutputStream(out)));
		IOUtils.copyStream(inp, b64Out);
		b64Out.close();
		writer.format("</%s>", BINARY_DATA.getLocalPart());
		writer.flush();
	}
	
}
