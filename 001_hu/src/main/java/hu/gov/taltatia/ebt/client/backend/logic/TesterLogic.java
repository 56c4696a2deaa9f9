/*
 * Declares what a tester uses on downloaded messages: listing their IDs for a channel, loading one
 * into a BusinessDataContainer, marking it processed, and building a reply container.
 */
package hu.gov.taltatia.ebt.client.backend.logic;

import hu.gov.taltatia.ebt.client.backend.model.xml.tesztresponseparameters.Responseparametertype;
import hu.gov.taltatia.ebt.client.sdk.model.BusinessDataContainer;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public interface TesterLogic {
	List<String> listDownloadedMessageIds(String channelid);
	
	BusinessDataContainer loadDownloadedBusinessMessage(final String downloadedMessageId);
	
	void setDownloadedMessageProcessed(final String downloadedMessageId);
	
	/**
	 * Builds a reply for a channel from a received container and response parameters; callers must
	 * handle the XML parser, SAX, XPath, transformer and IO exceptions it declares.
	 */
	BusinessDataContainer makeReplyContainer(String channel, String messageIDRaw, BusinessDataContainer container, Responseparametertype param)
			throws ParserConfigurationException, IOException,
			XPathExpressionException, SAXException,
			TransformerConfigurationException, TransformerException;
}
