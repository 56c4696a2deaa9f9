/*
 * Wraps a payload in a VPEnvelope XML document and extracts it again, streaming StAX events
 * through the injected factories. makeEnvelope writes the Header children from a
 * HeaderInformation, adds optional segment Properties, then writes the body either as Base64 text
 * inside BinaryData or as copied XML events. getVPEnvelopeHeader scans an envelope by element
 * local name to rebuild a HeaderInformation, and removeEnvelope copies out only what lies inside
 * vp:Body. Each DataSource overload opens the streams, delegates to its stream overload and wraps
 * failures in SdkMessageException. The stream overloads close the streams they are given, so
 * callers cannot reuse them afterwards.
 */
package hu.gov.taltatia.ebt.client.sdk.xml.envelope;

import hu.gov.taltatia.ebt.client.sdk.exception.SdkMessageException;
import hu.gov.taltatia.ebt.client.sdk.exception.base.BaseException;
import hu.gov.taltatia.ebt.client.sdk.model.SegmentHeader;
import hu.gov.taltatia.ebt.client.sdk.model.VPEnvelopeHeader;
import hu.gov.taltatia.ebt.client.sdk.utils.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.util.Locale;

import javax.activation.DataSource;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.BaseNCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;

public class VPEnveloper {
	private static final Log log = LogFactory.getLog(VPEnveloper.class);

	/**
	 * Every element written here uses this namespace with the vp prefix, and removeEnvelope
	 * matches vp:Body by it; getVPEnvelopeHeader compares local names only and ignores it.
	 */
	private static final String NAMESPACE = "http://schemas.vam.gov.hu/VPEnvelope/1.0";
	private static final String VP_PREFIX = "vp";

	private static final String VPENVELOPE = "VPEnvelope";
	private static final String VPHEADER = "Header";
	private static final String VPBODY = "Body";

	private static final String MESSAGEID = "MessageID";
	private static final String MESSAGETYPE = "MessageType";
	private static final String FROM = "From";
	private static final String TO = "To";
	private static final String RELATESTO = "RelatesTo";
	private static final String REPLYTO = "ReplyTo";
	private static final String ONBEHALFOF = "OnBehalfOf";
	private static final String CREATED = "Created";
	private static final String VPBODY_BINARYDATA = "BinaryData";
	private static final String PROPERTIES = "Properties";
	private static final String PROPERTY = "Property";
	/**
	 * The Property attribute that carries OrderTag, Ordinal or LastMessage; it is written and
	 * looked up with no namespace.
	 */
	private static final String NAME = "name";
	private static final String ORDERTAG = "OrderTag";
	private static final String ORDINAL = "Ordinal";
	private static final String LASTMESSAGE = "LastMessage";

	/**
	 * Used only to build localized log and exception texts.
	 */
	private MessageSource messageSource;

	/**
	 * The factories are set once in the constructor and shared by every call; each call creates
	 * its own readers and writers from them.
	 */
	private XMLInputFactory inputFactory;

	private XMLOutputFactory outputFactory;

	private XMLEventFactory eventFactory;

	public VPEnveloper(MessageSource messageSource,
			XMLInputFactory inputFactory, XMLOutputFactory outputFactory,
			XMLEventFactory eventFactory) {
		this.messageSource = messageSource;
		this.inputFactory = inputFactory;
		this.outputFactory = outputFactory;
		this.eventFactory = eventFactory;
	}

	/**
	 *
	 * Embed the body in a VPEnvelope.
	 *
	 * @param headerInformation
	 * @param body input stream of the body
	 * @param isBinaryData if body is binary or xml.
	 * @param out the output xml
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	public void makeEnvelope(HeaderInformation headerInformation,
			InputStream body, final boolean isBinaryData,
			OutputStream out)
			throws IOException, XMLStreamException {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "makeEnvelope" }, Locale.getDefault()));
		}
		try {
			// headerInformation and its envelope header must be non-null, because header getters
			// are called directly; the segment header may be null.
			final VPEnvelopeHeader header = headerInformation
					.getVpEnvelopeHeader();
			final SegmentHeader segmentHeader = headerInformation
					.getSegmentHeader();
			// The writer encodes in UTF-8 to match the encoding declared by the start-document
			// event below.
			final OutputStreamWriter sw = new OutputStreamWriter(out, "UTF-8");
			final XMLEventWriter ew = outputFactory.createXMLEventWriter(sw);

			ew.add(eventFactory.createStartDocument("UTF-8"));
			ew.add(eventFactory.createStartElement(VP_PREFIX, NAMESPACE,
					VPENVELOPE));
			// The namespace event must directly follow the root start element so that xmlns:vp is
			// attached to the root.
			ew.add(eventFactory.createNamespace(VP_PREFIX, NAMESPACE));
			ew.add(eventFactory.createStartElement(VP_PREFIX, NAMESPACE,
					VPHEADER));
			// A null header value still yields an empty element, except ReplyTo; the element order
			// here is the order readers will see.
			addElement(ew, eventFactory, MESSAGEID, header.getMessageID());
			addElement(ew, eventFactory, RELATESTO, header.getRelatesTo());
			addElement(ew, eventFactory, MESSAGETYPE, header.getMessageType());
			addElement(ew, eventFactory, FROM, header.getFrom());
			addElement(ew, eventFactory, TO, header.getTo());
			// ReplyTo is written only when set; without it the element is left out.
			if (header.getReplyTo() != null) {
				addElement(ew, eventFactory, REPLYTO, header.getReplyTo());
			}
			addElement(ew, eventFactory, ONBEHALFOF, header.getOnBehalfOf());
			// Created is turned into xsd:dateTime text, which getVPEnvelopeHeader reads back with
			// DateUtils.parseXsdDateTime.
			addElement(ew, eventFactory, CREATED,
					DateUtils.toXsdDateTime(header.getCreated()));
			// segmentation
			if ((segmentHeader != null) && segmentHeader.isSegmented()) {
				if (log.isDebugEnabled()) {
					log.debug("Adding  segmentHeader data.");
				}
				ew.add(eventFactory.createStartElement(VP_PREFIX, NAMESPACE,
						PROPERTIES));
				{
					ew.add(eventFactory.createStartElement(VP_PREFIX, NAMESPACE,
							PROPERTY));
					// The attribute must come before the characters so the writer attaches it to
					// the open Property start tag.
					ew.add(eventFactory.createAttribute(NAME, ORDERTAG));
					ew.add(eventFactory.createCharacters(segmentHeader
							.getOrderTag()));
					ew.add(eventFactory.createEndElement(VP_PREFIX, NAMESPACE,
							PROPERTY));

					ew.add(eventFactory.createStartElement(VP_PREFIX, NAMESPACE,
							PROPERTY));
					ew.add(eventFactory.createAttribute(NAME, ORDINAL));
					// String.valueOf turns an ordinal of 3 into "3" and the flag into "true" or
					// "false", which are the forms Integer.parseInt and BooleanUtils.toBoolean
					// accept on reading.
					ew.add(eventFactory.createCharacters(String.valueOf(segmentHeader.getOrdinal())));
					ew.add(eventFactory.createEndElement(VP_PREFIX, NAMESPACE,
							PROPERTY));

					ew.add(eventFactory.createStartElement(VP_PREFIX, NAMESPACE,
							PROPERTY));
					ew.add(eventFactory.createAttribute(NAME, LASTMESSAGE));
					ew.add(eventFactory.createCharacters(String.valueOf(segmentHeader.getLastMessage())));
					ew.add(eventFactory.createEndElement(VP_PREFIX, NAMESPACE,
							PROPERTY));
				}
				ew.add(eventFactory.createEndElement(VP_PREFIX, NAMESPACE,
						PROPERTIES));

			}

			ew.add(eventFactory
					.createEndElement(VP_PREFIX, NAMESPACE, VPHEADER));

			// Embedding the body.
			ew.add(eventFactory.createStartElement(VP_PREFIX, NAMESPACE,
					VPBODY));
			// Pushes the header and the open vp:Body tag through to the underlying writer before
			// the body is streamed.
			ew.flush();

			if (isBinaryData) {
				if (log.isDebugEnabled()) {
					log.debug("Embedding binary data to the envelope body.");
				}
				ew.add(eventFactory.createStartElement(VP_PREFIX, NAMESPACE,
						VPBODY_BINARYDATA));
				// The newline puts the Base64 text on its own line after the BinaryData start tag.
				ew.add(eventFactory.createCharacters("\n"));

				// In encode mode (true) the stream yields Base64 of the raw body, broken every
				// MIME_CHUNK_SIZE (76) characters with "\n".
				Base64InputStream b64input = new Base64InputStream(body, true, BaseNCodec.MIME_CHUNK_SIZE, "\n".getBytes());
				try {
					byte buf[] = new byte[1024];
					int read = -1;
					// Base64 output is one byte per character, so cutting it into 1024-byte chunks
					// never splits a character across two character events.
					while ((read = b64input.read(buf, 0, buf.length)) > 0) {
						ew.add(eventFactory.createCharacters(new String(buf,0,read)));
					}
				} finally {
					// Closing the Base64 stream also closes body; the outer finally closes body
					// again quietly.
					IOUtils.closeQuietly(b64input);
				}
				ew.add(eventFactory.createEndElement(VP_PREFIX, NAMESPACE,
						VPBODY_BINARYDATA));
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Embedding XML data to the envelope body.");
				}
				// The body bytes are always decoded as UTF-8, whatever encoding its own prolog
				// declares.
				XMLEventReader reader = inputFactory.createXMLEventReader(new InputStreamReader(body,
						"UTF-8"));
				// count is the element depth, so only events from the root start tag through its
				// end tag are copied. For "<?xml?><a><b/></a>", StartDocument is skipped at depth
				// 0, <a> (1), <b> (2), </b> and </a> are copied, and EndDocument is skipped once
				// the depth is back to 0.
				int count = 0;
				while (reader.hasNext()) {
					XMLEvent ev = reader.nextEvent();
					if (ev.isStartElement()) {
						count++;
					}
					if (count > 0) {
						ew.add(ev);
					}
					if (ev.isEndElement()) {
						count--;
					}
				}
				reader.close();
			}
			log.debug("Embedding OK.");

			ew.add(eventFactory.createEndElement(VP_PREFIX, NAMESPACE, VPBODY));
			ew.add(eventFactory
					.createEndElement(VP_PREFIX, NAMESPACE, VPENVELOPE));
			// The event writer is flushed and closed before the OutputStreamWriter, so its
			// buffered text reaches the writer first; closing sw then also closes out.
			ew.add(eventFactory.createEndDocument());
			ew.flush();
			ew.close();
			sw.flush();
			sw.close();
		} finally {
			// close the streams.
			IOUtils.closeQuietly(body);
			// out is closed even on success, so a caller cannot append anything after the
			// envelope.
			IOUtils.closeQuietly(out);
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "makeEnvelope" }, Locale.getDefault()));
			}
		}
	}

	/**
	 *
	 * Embed the body in a VPEnvelope.
	 *
	 * @param headerInformation
	 * @param body
	 * @param isBinaryData if body is binary or xml.
	 * @param xmlOutputStream the output xml
	 */
	public void makeEnvelope(HeaderInformation headerInformation,
			DataSource body, final boolean isBinaryData,
			DataSource xmlOutputStream) {
		if (log.isDebugEnabled()) {
			log.debug(messageSource
					.getMessage(
							"message.method_called",
							new Object[] { "makeEnvelopeFromDataSource" },
							Locale.getDefault()));
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = body.getInputStream();
			out = xmlOutputStream.getOutputStream();

			// The stream overload closes both streams itself; the quiet closes below are a second,
			// harmless close.
			makeEnvelope(headerInformation, in, isBinaryData, out);
		} catch (Exception e) {
			// Any exception, including IOException, XMLStreamException or a runtime exception from
			// the stream overload, becomes one SdkMessageException with this key and the original
			// as its cause.
			throw new SdkMessageException(
					messageSource.getMessage(
							"error.sdk_vpenveloper.makeenvelope_error", null,
							Locale.getDefault()),
							"sdk_vpenveloper.makeenvelope_error", e);
		} finally {
			// close the streams.
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
			if (log.isDebugEnabled()) {
				log.debug(messageSource
						.getMessage(
								"message.method_finished",
								new Object[] { "makeEnvelopeFromDataSource" },
								Locale.getDefault()));
			}
		}
	}

	/**
	 * Always writes a start and end tag pair in the vp namespace; a null value gives an empty
	 * element rather than leaving it out.
	 */
	protected void addElement(XMLEventWriter ew,
			XMLEventFactory eventFactory, String elementName, String value)
			throws XMLStreamException {
		ew.add(eventFactory.createStartElement(VP_PREFIX, NAMESPACE,
				elementName));
		if (value != null) {
			ew.add(eventFactory.createCharacters(value));
		}
		ew.add(eventFactory.createEndElement(VP_PREFIX, NAMESPACE, elementName));
	}

	/**
	 * Same as the other overload, but with the caller's prefix and namespace in place of vp.
	 */
	protected void addElement(XMLEventWriter ew, XMLEventFactory eventFactory,
			String prefix, String namespace, String element, String value)
			throws XMLStreamException {
		ew.add(eventFactory.createStartElement(prefix, namespace, element));
		if (value != null) {
			ew.add(eventFactory.createCharacters(value));
		}
		ew.add(eventFactory.createEndElement(prefix, namespace, element));
	}

	public HeaderInformation getVPEnvelopeHeader(InputStream xmlStream)
			throws UnsupportedEncodingException, XMLStreamException,
			ParseException {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "getVPEnvelopeHeader" },
					Locale.getDefault()));
		}
		// Both parts are created up front, so the result never holds null parts; segment fields
		// stay null unless Property elements set them.
		final HeaderInformation headerInformation = new HeaderInformation();

		final VPEnvelopeHeader vpEnvelopeHeader = new VPEnvelopeHeader();
		headerInformation.setVpEnvelopeHeader(vpEnvelopeHeader);

		final SegmentHeader segmentHeader = new SegmentHeader();
		headerInformation.setSegmentHeader(segmentHeader);

		InputStream in = null;

		try {
			// create an EventReader...
			XMLEventReader eventReader = null;

			in = new BOMInputStream(xmlStream);

			final Reader reader = new InputStreamReader(in, "UTF-8");
			eventReader = inputFactory.createXMLEventReader(reader);

			// Start elements are matched anywhere in the document by local name alone, so a
			// same-named element inside the body also sets a field, and a later match overwrites
			// an earlier one.
			while (eventReader.hasNext()) {
				XMLEvent event = (XMLEvent) eventReader.next();

				if (event.isStartElement()) {
					StartElement element = event.asStartElement();

					if (element.getName().getLocalPart().equals(MESSAGEID)) {
						// Only the single event right after the start tag is read; an empty
						// element (next event is an end tag) leaves the field unset, and text
						// split into several character events keeps only the first piece.
						event = (XMLEvent) eventReader.next();
						if (event.isCharacters()) {
							final String messageID = event.asCharacters()
									.getData();
							vpEnvelopeHeader.setMessageIDRaw(messageID);
						}
					} else if (element.getName().getLocalPart()
							.equals(RELATESTO)) {
						event = (XMLEvent) eventReader.next();
						if (event.isCharacters()) {
							final String relatesTo = event.asCharacters()
									.getData();
							vpEnvelopeHeader.setRelatesToRaw(relatesTo);
						}
					} else if (element.getName().getLocalPart()
							.equals(MESSAGETYPE)) {
						event = (XMLEvent) eventReader.next();
						if (event.isCharacters()) {
							final String messageType = event.asCharacters()
									.getData();
							vpEnvelopeHeader.setMessageType(messageType);
						}
					} else if (element.getName().getLocalPart().equals(FROM)) {
						event = (XMLEvent) eventReader.next();
						if (event.isCharacters()) {
							final String from = event.asCharacters().getData();
							vpEnvelopeHeader.setFrom(from);
						}
					} else if (element.getName().getLocalPart().equals(TO)) {
						event = (XMLEvent) eventReader.next();
						if (event.isCharacters()) {
							final String to = event.asCharacters().getData();
							vpEnvelopeHeader.setTo(to);
						}
					} else if (element.getName().getLocalPart().equals(REPLYTO)) {
						event = (XMLEvent) eventReader.next();
						if (event.isCharacters()) {
							final String replyTo = event.asCharacters()
									.getData();
							vpEnvelopeHeader.setReplyTo(replyTo);
						}
					} else if (element.getName().getLocalPart()
							.equals(ONBEHALFOF)) {
						event = (XMLEvent) eventReader.next();
						if (event.isCharacters()) {
							final String onBehalfOf = event.asCharacters()
									.getData();
							vpEnvelopeHeader.setOnBehalfOf(onBehalfOf);
						}
					} else if (element.getName().getLocalPart().equals(CREATED)) {
						event = (XMLEvent) eventReader.next();
						if (event.isCharacters()) {
							final String created = event.asCharacters()
									.getData();
							// A ParseException from a malformed Created value propagates out of
							// this method.
							vpEnvelopeHeader
									.setCreated(DateUtils
											.parseXsdDateTime(created));
						}
					} else if (element.getName().getLocalPart()
							.equals(PROPERTIES)) {
						// nothing
					} else if (element.getName().getLocalPart()
							.equals(PROPERTY)) {
						// A Property without a name attribute aborts the read; a name other than
						// the three known ones is skipped.
						final Attribute attribute = element
								.getAttributeByName(new QName(NAME));
						if (attribute == null) {
							throw new SdkMessageException(
									messageSource
											.getMessage(
													"error.sdk_vpenveloper.getvpenvelopeheader_attribute_not_found_error",
													null, Locale.getDefault()),
									"sdk_vpenveloper.getvpenvelopeheader_attribute_not_found_error");
						}
						final String attributeValue = attribute.getValue();
						event = (XMLEvent) eventReader.next();
						if (event.isCharacters()) {
							final String data = event.asCharacters().getData();
							if (ORDERTAG.equals(attributeValue)) {
								segmentHeader.setOrderTag(data);
							} else if (ORDINAL.equals(attributeValue)) {
								try {
									// Ordinal must be a decimal int, for example "3"; text such as
									// "3.0" or "three" throws NumberFormatException, which is
									// rethrown as SdkMessageException.
									segmentHeader.setOrdinal(Integer.parseInt(data));
								} catch (NumberFormatException e) {
									throw new SdkMessageException(
											messageSource
													.getMessage(
															"error.sdk_vpenveloper.getvpenvelopeheader_error",
															null,
															Locale.getDefault()),
					"sdk_vpenveloper.getvpenvelopeheader_error", e);
								}
							} else if (LASTMESSAGE.equals(attributeValue)) {
								try {
									// The three-argument BooleanUtils.toBoolean compares
									// case-sensitively and throws IllegalArgumentException on any
									// other text, so "True" fails just as "yes" does.
									segmentHeader.setLastMessage(BooleanUtils.toBoolean(data, "true", "false"));
								} catch(IllegalArgumentException e) {
									throw new SdkMessageException(
											messageSource
													.getMessage(
															"error.sdk_vpenveloper.getvpenvelopeheader_error",
															null,
															Locale.getDefault()),
					"sdk_vpenveloper.getvpenvelopeheader_error", e);
								}
							}
						}
					}
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("headerInformation: " + headerInformation);
			}

			// The segment header must be all unset or all set. For example, OrderTag and Ordinal
			// present with LastMessage missing throws here.
			if (!(((segmentHeader.getLastMessage() == null) && (segmentHeader.getOrderTag() == null) && (segmentHeader.getOrdinal() == null))
				|| ((segmentHeader.getLastMessage() != null) && (segmentHeader.getOrderTag() != null) && (segmentHeader.getOrdinal() != null)))) {
				throw new SdkMessageException(
					messageSource
							.getMessage(
									"error.sdk_vpenveloper.getvpenvelopeheader_segmentheader_inconsistent_error",
									null, Locale.getDefault()),
					"sdk_vpenveloper.getvpenvelopeheader_segmentheader_inconsistent_error");
			}

			return headerInformation;
		} finally {
			// Closing the BOM wrapper also closes the caller's xmlStream.
			IOUtils.closeQuietly(in);
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "getVPEnvelopeHeader" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Opens the DataSource stream and delegates to the stream overload, closing the stream again
	 * afterwards.
	 */
	public HeaderInformation getVPEnvelopeHeader(DataSource xmlStream) {

		InputStream in = null;

		if (log.isDebugEnabled()) {
			log.debug(messageSource
					.getMessage(
							"message.method_called",
							new Object[] { "getVPEnvelopeHeaderFromDataSource" },
							Locale.getDefault()));
		}
		try {
			in = xmlStream.getInputStream();
			return getVPEnvelopeHeader(in);
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new SdkMessageException(
					messageSource.getMessage(
							"error.sdk_vpenveloper.getvpenvelopeheader_error",
							null, Locale.getDefault()),
							"sdk_vpenveloper.getvpenvelopeheader_error", e);
		} finally {
			IOUtils.closeQuietly(in);
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "getVPEnvelopeHeaderFromDataSource" }, Locale.getDefault()));
			}
		}

	}

	/**
	 *
	 * Removes VPEnvelope.
	 *
	 * @param xmlInputStream
	 * @param xmlOutputStream
	 * 
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	public void removeEnvelope(InputStream xmlInputStream,
			OutputStream xmlOutputStream) throws IOException,
			XMLStreamException {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "removeEnvelope" }, Locale.getDefault()));
		}
		try {
			// Output is always UTF-8, matching the start-document event written next.
			Writer outputWriter = new OutputStreamWriter(xmlOutputStream, "UTF-8");

			XMLEventWriter xmlEventWriter = outputFactory
					.createXMLEventWriter(outputWriter);
			xmlEventWriter.add(eventFactory.createStartDocument("UTF-8"));

			// Read through a StreamSource, the input is not forced to UTF-8, unlike the other
			// readers in this class.
			XMLEventReader xmlEventReader = inputFactory
					.createXMLEventReader(new StreamSource(xmlInputStream));

			// We keep only the content of the vp:Body element.
			QName vpBodyQName = new QName(NAMESPACE, VPBODY);

			// doFilter turns on after the vp:Body start tag and stays on. The loop stops at the
			// first vp:Body end tag, so the body's content, including surrounding whitespace, is
			// copied. A binary body comes out as the vp:BinaryData element with its Base64 text,
			// not as decoded bytes, and without any vp:Body only the document start and end are
			// written.
			boolean doFilter = false;

			// filter itself.
			while (xmlEventReader.hasNext()) {
				XMLEvent xmlEvent = xmlEventReader.nextEvent();

				// vp:Body is matched by full QName, namespace and local name together, so a Body
				// element in another namespace does not start the copy.
				if ((xmlEvent.getEventType() == XMLStreamConstants.START_ELEMENT)
						&& xmlEvent.isStartElement()
						&& vpBodyQName.equals(xmlEvent.asStartElement()
								.getName())) {
					doFilter = true;
					continue;
				}
				if ((xmlEvent.getEventType() == XMLStreamConstants.END_ELEMENT)
						&& xmlEvent.isEndElement()
						&& vpBodyQName
								.equals(xmlEvent.asEndElement().getName())) {
					break;
				}
				if (doFilter) {
					xmlEventWriter.add(xmlEvent);
				}
			}

			xmlEventReader.close();
			// The end document is written before the writers are closed; closing outputWriter also
			// closes xmlOutputStream.
			xmlEventWriter.add(eventFactory.createEndDocument());
			xmlEventWriter.close();
			outputWriter.close();
		} finally {
			// Both caller streams are closed on success and on failure alike.
			IOUtils.closeQuietly(xmlInputStream);
			IOUtils.closeQuietly(xmlOutputStream);
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "removeEnvelope" }, Locale.getDefault()));
			}
		}
	}

	/**
	 *
	 * Removes the Envelope.
	 *
	 * @param xmlInputStream
	 * @param xmlOutputStream
	 */
	public void removeEnvelope(DataSource xmlInputStream,
			DataSource xmlOutputStream) {
		if (log.isDebugEnabled()) {
			log.debug(messageSource
					.getMessage(
							"message.method_called",
							new Object[] { "removeEnvelopeFromDataSource" },
							Locale.getDefault()));
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = xmlInputStream.getInputStream();
			out = xmlOutputStream.getOutputStream();
			removeEnvelope(in, out);
		} catch (Exception e) {
			// Any failure in opening the DataSource streams or in removeEnvelope becomes one
			// SdkMessageException with this key and the original as its cause.
			throw new SdkMessageException(
					messageSource.getMessage(
							"error.sdk_vpenveloper.removevpenvelope_error",
							null, Locale.getDefault()),
							"sdk_vpenveloper.removevpenvelope_error", e);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
			if (log.isDebugEnabled()) {
				log.debug(messageSource
						.getMessage(
								"message.method_finished",
								new Object[] { "removeEnvelopeFromDataSource" },
								Locale.getDefault()));
			}
		}
	}
}
