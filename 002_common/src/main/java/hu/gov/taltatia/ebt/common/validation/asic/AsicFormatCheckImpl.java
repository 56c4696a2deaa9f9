/*
 * Streams a signature XML document with StAX and checks it against three configurable lists:
 * allowed root names, allowed names for the root's first child, and allowed Algorithm values of a
 * CanonicalizationMethod under SignedInfo. Each setter fills its list from a comma-separated
 * string, and an empty list accepts anything. checkAsicFormat returns the first broken rule,
 * XML_FORMAT_ERROR on a parse error, or null if the whole document passes. A stack of open element
 * names supplies the current parent for the canonicalization check.
 */
package hu.gov.taltatia.ebt.common.validation.asic;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AsicFormatCheckImpl
 */
public class AsicFormatCheckImpl implements AsicFormatCheck {

	private static final Log log = LogFactory.getLog(AsicFormatCheckImpl.class);

	public static final String SIGNEDINFO = "SignedInfo";
	public static final String CANONICALIZATION_METHOD = "CanonicalizationMethod";
	public static final QName CANONICALIZATION_ALGORITHM = new QName("Algorithm");

	private List<QName> acceptedXadesSignaturesNames = new ArrayList<>();
	private List<QName> acceptedSignatureNames = new ArrayList<>();
	private List<String> acceptedCanonicalizations = new ArrayList<>();

	@Override
	public AsicFormatError checkAsicFormat(InputStream signature) {
		Stack<QName> elements = new Stack<>();
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
			// no DTDs or external entities in untrusted signature XML
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLEventReader reader = factory.createXMLEventReader(signature);
			XMLEvent event;
			if (reader.hasNext() && (event = reader.nextTag()) != null) {
				// With a non-empty list, the root's full QName must match an entry: a list built
				// from "{urn:x}A" accepts only local name A in namespace urn:x.
				if (acceptedXadesSignaturesNames.size() > 0 && !acceptedXadesSignaturesNames.contains(event.asStartElement().getName())) {
					log.warn("Wrong start element: " + event.asStartElement().getName() + "\nAllowed elements: " + listAsString(acceptedXadesSignaturesNames));
					return AsicFormatError.MISSING_XADESSIGNATURES;
				}
				// The root sits at the bottom of the stack, so peek always has a parent while
				// descendants are read.
				elements.push(event.asStartElement().getName());

				// The first child of the root must be an accepted signature element; an empty list
				// accepts any. A root without children gives its end tag here, a missing signature.
				if (reader.hasNext() && (event = reader.nextTag()) != null && event.isStartElement()
						&& (acceptedSignatureNames.size() <= 0 || acceptedSignatureNames.contains(event.asStartElement().getName()))) {
					// After the first child is pushed, the rest of the document, including later
					// siblings of that child, is scanned event by event.
					elements.push(event.asStartElement().getName());
					while (reader.hasNext()) {
						event = reader.nextEvent();
						if (event.isStartElement()) {
							QName startElemName = event.asStartElement().getName();
							if (log.isDebugEnabled()) {
								log.debug("Start element: " + startElemName);
							}
							// Only a CanonicalizationMethod whose direct parent is SignedInfo is
							// checked, and both are matched by local name alone, so any namespace
							// passes.
							if (CANONICALIZATION_METHOD.equals(startElemName.getLocalPart()) && SIGNEDINFO.equals(elements.peek().getLocalPart())) {
								log.debug("Canon!!!!!!!");
								final Attribute attr = event.asStartElement().getAttributeByName(CANONICALIZATION_ALGORITHM);
								// A missing Algorithm attribute gives null, which the setters
								// never store, so it fails whenever the accepted list is
								// non-empty.
								final String canon = attr == null?null:attr.getValue();
								log.debug("canon: " + canon);
								// Returns at the first rejected value, and later
								// CanonicalizationMethod elements are not examined.
								if (acceptedCanonicalizations.size() > 0 && !acceptedCanonicalizations.contains(canon)) {
									return AsicFormatError.NOT_ACCEPTED_CANONICALIZATION;
								}
							}
							elements.push(startElemName);
						} else if (event.isEndElement()) {
							if (log.isDebugEnabled()) {
								log.debug("End element: " + event.asEndElement().getName());
							}
							// Pops the matching start element; the root's end tag finally empties
							// the stack.
							elements.pop();
						}
					}
				} else {
					log.warn("Wrong signature element: " + event + "\nAllowed elements: " + listAsString(acceptedSignatureNames));
					return AsicFormatError.MISSING_SIGNATURE;
				}
			} else {
				return AsicFormatError.EMPTY_XML;
			}

		} catch (XMLStreamException xmlEx) {
			log.warn("Error while checking asic format: " + xmlEx.getMessage(), xmlEx);
			return AsicFormatError.XML_FORMAT_ERROR;
		}
		// Null means success: the whole document was read and no rule was broken.
		return null;
	}

	/**
	 * Replaces the accepted root names rather than adding to them.
	 */
	public void setAcceptedXadesSignaturesNames(String acceptedXadesSignaturesList) {
		setNames(acceptedXadesSignaturesList, acceptedXadesSignaturesNames);
	}

	public void setAcceptedSignatureNames(String acceptedSignatureList) {
		setNames(acceptedSignatureList, acceptedSignatureNames);
	}

	/**
	 *
	 * @param acceptedNames vesszővel elválasztott név lista
	 * @param list a lista amiben tárolni akarjuk
	 */
	@SuppressWarnings("unchecked")
	private void setNames(String acceptedNames, @SuppressWarnings("rawtypes") List list) {
		// Clearing first makes each call replace the list; a null argument throws
		// NullPointerException at split.
		list.clear();
		String[] names = acceptedNames.split(",");
		for (String s : names) {
			// Blank entries, as in "A,,B" or a trailing comma, are skipped; an all-blank string
			// leaves the list empty, which accepts any name.
			if (s.trim().length() > 0) {
				list.add(QName.valueOf(s));
			}
		}
	}

	/**
	 * Stores raw strings rather than QNames, which are compared exactly with the Algorithm
	 * attribute value.
	 */
	public void setAcceptedCanonicalizations(String acceptedCanonicalizationList) {
		acceptedCanonicalizations.clear();
		String[] names = acceptedCanonicalizationList.split(",");
		for (String s : names) {
			if (s.trim().length() > 0) {
				acceptedCanonicalizations.add(s);
			}
		}
	}

	/**
	 *
	 * @param list
	 *
	 * @return a list elemei vesszővel elválasztva a toString-jükkel
	 */
	@SuppressWarnings("rawtypes")
	private String listAsString(List list) {
		// Joins the entries' toString values with commas and no spaces, so two QNames without a
		// namespace print as "A,B".
		StringBuilder sb = new StringBuilder();
		for (Object obj : list) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(obj.toString());
		}
		return sb.toString();
	}
}
