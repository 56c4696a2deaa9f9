/*
 * Reads and validates XML messages given as streams, DataSources or Spring Resources.
 * getRootElementName and getMessageType use StAX and stop at the first start element, while
 * validateXml runs a SAX parse against an XSD. All three wrap any failure in SdkMessageException
 * with their own message keys. The DataSource and Resource overloads only open streams and
 * delegate to the InputStream versions, which close the streams they receive on success and on
 * failure.
 */
package hu.gov.taltatia.ebt.client.sdk.utils;

import hu.gov.taltatia.ebt.client.sdk.exception.SdkMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.activation.DataSource;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XmlUtils {

	private static final Log log = LogFactory.getLog(XmlUtils.class);

	/**
	 * Returns the local name of the first start element, or null if the stream ends before one;
	 * the stream is closed on return, so the caller cannot reuse it.
	 */
	public static String getRootElementName(InputStream inputStream) {
		try {
			XMLInputFactory inFactory = XMLInputFactory.newInstance();
			// external entities are not resolved
			inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			// The reader detects the encoding from the raw bytes, unlike getMessageType, which
			// strips a BOM and forces UTF-8.
			XMLEventReader reader = inFactory.createXMLEventReader(inputStream);
			XMLEvent ev;
			do {
				if (!reader.hasNext()) {
					return null;
				}
				ev = reader.nextEvent();
			} while (!ev.isStartElement());
			return ev.asStartElement().getName().getLocalPart();
		} catch (final Exception e) {
			throw new SdkMessageException("errors.sdk_xmlutils.getrootelementname_error", "sdk_xmlutils.getrootelementname_error", e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	public static void validateXml(InputStream xml, InputStream xsd) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// This turns off DTD validation only; the schema set below still validates every
			// element during the parse.
			factory.setValidating(false);
			factory.setNamespaceAware(true);
			// external entities and DTDs are not loaded
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

			factory.setSchema(schemaFactory.newSchema(new Source[]{new StreamSource(xsd)}));

			SAXParser parser = factory.newSAXParser();

			XMLReader reader = parser.getXMLReader();
			reader.setErrorHandler(new ErrorHandler() {
				@Override
				public void warning(SAXParseException e) throws SAXException {
					// Warnings are rethrown too, so any schema warning fails validation just as an
					// error does.
					throw e;
				}

				@Override
				public void error(SAXParseException e) throws SAXException {
					throw e;
				}

				@Override
				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});

			// Példányosítás BOMInputStream
			BOMInputStream in = new BOMInputStream(xml);

			// Because the parser gets a character stream, the encoding named in the XML
			// declaration is ignored and the bytes must be UTF-8. The BOMInputStream first drops a
			// leading UTF-8 byte order mark that would otherwise reach the parser as a character.
			InputSource source = new InputSource(new InputStreamReader(in, "UTF-8"));

			// Returns normally only when the document is well formed and valid against the schema.
			reader.parse(source);

		} catch (Exception e) {
			throw new SdkMessageException("errors.sdk_xmlutils.validatexml_error", "sdk_xmlutils.validatexml_error", e);
		} finally {
			IOUtils.closeQuietly(xml);
			IOUtils.closeQuietly(xsd);
		}
	}

	public static void validateXml(DataSource xmlStream, Resource xsdStream) {
		InputStream xmlIn = null;
		InputStream xsdIn = null;

		try {
			xmlIn = xmlStream.getInputStream();
			xsdIn = xsdStream.getInputStream();
			// If opening the XSD fails, the XML stream opened first is still closed in the finally
			// block.
			validateXml(xmlIn, xsdIn);
		} catch (IOException e) {
			throw new SdkMessageException("errors.sdk_xmlutils.validatexml_error", "sdk_xmlutils.validatexml_error", e);
		} finally {
			IOUtils.closeQuietly(xmlIn);
			IOUtils.closeQuietly(xsdIn);
		}
	}

	public static String getMessageType(InputStream xmlStream) {
		try {
			BOMInputStream in = new BOMInputStream(xmlStream);

			Reader reader = new InputStreamReader(in, "UTF-8");

			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// external entities are not resolved
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLEventReader eventReader = inputFactory.createXMLEventReader(reader);

			XMLEvent event;
			do {
				if (!eventReader.hasNext()) {
					return null;
				}
				event = (XMLEvent) eventReader.next();
			} while (!event.isStartElement());

			StartElement startElement = event.asStartElement();

			QName qname = startElement.getName();
			String ns = qname.getNamespaceURI();
			String rootElementName = qname.getLocalPart();

			// For a root <Foo xmlns="urn:a"> the result is "urn:a#Foo"; for a root with no
			// namespace it is just "Foo".
			if (!StringUtils.isEmpty(ns)) {
				return ns + "#" + rootElementName;
			}
			return rootElementName;
		} catch (final Exception e) {
			throw new SdkMessageException("errors.sdk_xmlutils.getmessagetype_error", "sdk_xmlutils.getmessagetype_error", e);
		} finally {
			IOUtils.closeQuietly(xmlStream);
		}
	}

	public static String getMessageType(DataSource messageStream) {
		InputStream in = null;
		try {
			in = messageStream.getInputStream();
			return getMessageType(in);
		} catch (IOException e) {
			throw new SdkMessageException("errors.sdk_xmlutils.getmessagetype_error", "sdk_xmlutils.getmessagetype_error", e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
