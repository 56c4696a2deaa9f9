/*
 * Finds the single CipherValue element in the encrypted-content namespace and base64-decodes its
 * text as a stream. That stream passes through a Decrypter from the injected DecrypterFactory, and
 * the plaintext is copied to the output. The factory must be set before decryptDocument is called.
 * A missing or empty CipherValue ends in NoEncryptedDataException, an ASN.1 parse failure in
 * UnableToDecryptException, and a repeated CipherValue in XMLStreamException.
 */
package hu.gov.taltatia.ebt.common.logic;

import hu.gov.taltatia.ebt.common.dss.NoEncryptedDataException;
import hu.gov.taltatia.ebt.common.dss.ReaderToStream;
import hu.gov.taltatia.ebt.common.dss.UnableToDecryptException;
import hu.gov.taltatia.ebt.common.dss.XmlStreamReaderToReader;
import hu.gov.taltatia.ebt.common.logic.decrypt.Decrypter;
import hu.gov.taltatia.ebt.common.logic.decrypt.DecrypterFactory;
import hu.gov.taltatia.ebt.common.utils.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1ParsingException;
import org.xml.sax.InputSource;

public class DecrypterLogicImpl implements DecrypterLogic, CipherXmlConstants {
	@SuppressWarnings("unused")
	private static final Log log = LogFactory.getLog(DecrypterLogicImpl.class);

	private DecrypterFactory decrypterFactory;

	@Override
	public void decryptDocument(InputStream input, OutputStream output)
			throws Exception {

		boolean cipherValueFound = false;
		CountingInputStream countingInput = null;

		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader reader = factory.createXMLStreamReader(new SAXSource(
				new InputSource(input)));

		QName cipherValueElement = new QName(ENC_NAMESPACE, CIPHERVALUE);

		while (reader.hasNext()) {
			int event = reader.next();
			if (event == XMLStreamReader.START_ELEMENT
					&& cipherValueElement.equals(reader.getName())) {
				if (cipherValueFound)
					throw new XMLStreamException("Duplan szerepel a titkositott tartalom!");
				
				// Breaking here leaves cipherValueFound false, so the call ends in
				// NoEncryptedDataException.
				if (!reader.hasNext()) {
					// nincs CipherValue, break kell
					break;
				}
				// Steps past the start tag onto its content, so the reader adapter begins at the
				// base64 text.
				reader.next();
				XmlStreamReaderToReader textReader = new XmlStreamReaderToReader(reader);
				ReaderToStream readerInputStream = new ReaderToStream(textReader);
				Base64InputStream b64Inp = new Base64InputStream(readerInputStream);
				// Counts decoded bytes so that a decryption failure can be told apart from an
				// empty CipherValue.
				countingInput = new CountingInputStream(b64Inp); 

				Decrypter decrypter = getDecrypterFactory().createDecrypter();
				InputStream decrypterStream = null;
				try {
					decrypterStream = decrypter.decryptStream(countingInput);
					IOUtils.copyStream(decrypterStream, output);
				} catch (ASN1ParsingException parsEx) {
					throw new UnableToDecryptException(parsEx);
				} catch (Exception ex) {
					// Zero bytes consumed means the element had no base64 content, as in an empty
					// CipherValue tag. The failure is then reported as missing data instead of
					// being rethrown unchanged.
					if (countingInput.getByteCount() == 0L) {
						throw new NoEncryptedDataException("Hianyzik a titkositott tartalom!", ex);
					}
					throw ex;
				} finally {
					if (decrypterStream != null) {
						decrypterStream.close();
					}
				}
				cipherValueFound = true;
			}
		}
		if (!cipherValueFound) {
			// we did not find the CipherValue
			throw new NoEncryptedDataException("Hianyzik a titkositott tartalom!");
		}
	}

	public void setDecrypterFactory(DecrypterFactory decrypterFactory) {
		this.decrypterFactory = decrypterFactory;
	}

	public DecrypterFactory getDecrypterFactory() {
		return decrypterFactory;
	}

}
