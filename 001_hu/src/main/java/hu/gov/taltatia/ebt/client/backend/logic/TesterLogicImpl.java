/*
 * Serves an automatic responder over the BUSINESSMESSAGES table. It lists downloaded, processed
 * messages on a channel that have no RECEIVED timestamp, and loads one through the storage's own
 * extractor. It builds a reply by filling an XML template through configured XPaths and wrapping
 * it in a new envelope header. Marking the request with RECEIVED removes it from later lists. The
 * JDBC template, storage, data source factory, folder and sender id come in through the setters
 * and must be set before the first call.
 */
package hu.gov.taltatia.ebt.client.backend.logic;

import hu.gov.taltatia.ebt.client.backend.BackendDbConstants;
import hu.gov.taltatia.ebt.client.backend.model.xml.tesztresponseparameters.Responseparametertype;
import hu.gov.taltatia.ebt.client.sdk.model.Attachment;
import hu.gov.taltatia.ebt.client.sdk.model.BusinessDataContainer;
import hu.gov.taltatia.ebt.client.sdk.model.VPEnvelopeHeader;
import hu.gov.taltatia.ebt.client.sdk.utils.DBUtils;
import hu.gov.taltatia.ebt.client.tools.DataSourceFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Automatikus válaszoló logika a Tester-hez: a letöltött, feldolgozott üzleti üzenetek közül a még
 * meg nem válaszoltakat adja (BUSINESSMESSAGES.RECEIVED üres), a megválaszoltakat RECEIVED időbélyeggel
 * jelöli, és a paraméterfájl sablonjából válaszüzenetet készít.
 */
public class TesterLogicImpl implements TesterLogic {

	private static final Log log = LogFactory.getLog(TesterLogicImpl.class);

	private JdbcTemplate jdbcTemplate;

	/** A letöltött üzenetet a tároló kiolvasójával töltjük be. */
	private ClientStorageImplDb clientStorage;

	private DataSourceFactory dataSourceFactory;

	/** FILESYSTEM tárolásnál itt vannak a feldolgozott letöltött üzenetek. */
	private String downloadProcessedFolder;

	/** A válaszoló azonosítója (a válasz bank azonosítója). */
	private String onBehalfOf;

	@Override
	public List<String> listDownloadedMessageIds(String channelid) {
		// Only rows with RECEIVED still null are returned, in ascending BUSINESSMESSAGEID order,
		// so an id drops out once setDownloadedMessageProcessed has run for it.
		return jdbcTemplate.queryForList(
				"SELECT B.ENVELOPE_MESSAGEID FROM BUSINESSMESSAGES B WHERE B.DIRECTION=? AND B.STATE=? AND B.CHANNELNAME=? AND B.RECEIVED IS NULL ORDER BY B.BUSINESSMESSAGEID ASC",
				String.class, BackendDbConstants.DIRECTION.DOWN.name(), BackendDbConstants.STATE.DOWNLOAD_PROCESSED.name(), channelid);
	}

	/**
	 * A tároló saját kiolvasójával (BusinessDataContainerExtractor): a tartalom átmeneti fájlba vagy
	 * a feldolgozott mappa fájljára mutat, így többször is olvasható.
	 */
	@Override
	public BusinessDataContainer loadDownloadedBusinessMessage(final String downloadedMessageId) {
		// The separator from DBUtils is placed on both sides of the stream column, so the same SQL
		// can wrap the blob column in whatever form this database needs.
		String blobSeparator = DBUtils.getBlobSeparator(jdbcTemplate);
		String sql = String.format(
				"SELECT B.BUSINESSMESSAGEID, B.CHANNELNAME, B.DIRECTION, B.STATE, B.CREATED, B.LAST_MODIFIED, B.ENVELOPE_MESSAGEID, B.ENVELOPE_RELATESTO,\n" +
				"B.ENVELOPE_MESSAGETYPE, B.ENVELOPE_FROM, B.ENVELOPE_TO, B.ENVELOPE_ONBEHALFOF, B.ENVELOPE_REPLYTO, B.ENVELOPE_CREATED, B.MESSAGEEXCEPTION_SUBCODE,\n" +
				"B.MESSAGEEXCEPTION_SUBCODEID, B.MESSAGEEXCEPTION_TOSTRING, B.FILENAME, %sBUSINESSMESSAGESTREAM%s AS BUSINESSMESSAGESTREAM\n" +
				"FROM BUSINESSMESSAGES B WHERE B.ENVELOPE_MESSAGEID=? AND B.DIRECTION=?",
				blobSeparator, blobSeparator);
		// The extractor is an inner class of clientStorage, created for each call with the
		// processed folder so that FILESYSTEM-stored content can be found. The lookup is by
		// message id and DOWN direction.
		return (BusinessDataContainer) jdbcTemplate.query(sql,
				new Object[] { downloadedMessageId, BackendDbConstants.DIRECTION.DOWN.name() },
				clientStorage.new BusinessDataContainerExtractor(downloadProcessedFolder));
	}

	@Override
	public void setDownloadedMessageProcessed(final String downloadedMessageId) {
		// This updates every DOWN row with that message id. The row count is not checked, so an
		// unknown id changes nothing and raises no error.
		jdbcTemplate.update("UPDATE BUSINESSMESSAGES SET RECEIVED=CURRENT_TIMESTAMP WHERE ENVELOPE_MESSAGEID=? AND DIRECTION=?",
				downloadedMessageId, BackendDbConstants.DIRECTION.DOWN.name());
	}

	/**
	 * ScheduledTester a csatornát és a kérés azonosítóját adja át az első két paraméterben.
	 */
	@Override
	public BusinessDataContainer makeReplyContainer(String channel, String messageIDRaw, BusinessDataContainer container, Responseparametertype param)
			throws ParserConfigurationException, IOException, XPathExpressionException, SAXException,
			TransformerConfigurationException, TransformerException {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed because the configured XPaths use prefixes resolved by
		// xpath().
		builderFactory.setNamespaceAware(true);
		builderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

		Document request;
		// The request stream is closed right after parsing; the template is parsed separately
		// below.
		try (InputStream in = container.getBusinessMessageStream().getInputStream()) {
			request = builderFactory.newDocumentBuilder().parse(in);
		}
		// With an empty request XPath, requestId stays null and that null is what gets written
		// into the reply's request-id node.
		String requestId = StringUtils.isEmpty(param.getKeresMegkeresesAzonositoXPath()) ? null
				: xpath(param.getKeresXPathNamespaces()).evaluate(param.getKeresMegkeresesAzonositoXPath(), request);

		// The same upper-cased random UUID goes into the reply body and the header message id, so
		// the two match.
		String replyId = UUID.randomUUID().toString().toUpperCase();
		// The template file is parsed again on each call, so values filled for one reply never
		// carry over to the next.
		Document reply = builderFactory.newDocumentBuilder().parse(new File(param.getValaszXmlSablonFajl()));
		XPath replyPath = xpath(param.getValaszXPathNamespaces());
		// Each fill is skipped when its XPath is empty, but throws when a non-empty XPath matches
		// no node.
		setText(replyPath, reply, param.getValaszMegkeresesAzonositoXPath(), requestId);
		setText(replyPath, reply, param.getValaszUzenetAzonositoXPath(), replyId);
		setText(replyPath, reply, param.getValaszBankAzonositoXPath(), onBehalfOf);

		List<Attachment> attachments = new ArrayList<Attachment>();
		if (StringUtils.isNotEmpty(param.getCsatolmanyFajl())) {
			final String mimeType = param.getCsatolmanyMimeType();
			File file = new File(param.getCsatolmanyFajl());
			Attachment attachment = new Attachment();
			// a kategória a csatolmány mappája a konténerben
			attachment.setFileName(StringUtils.isEmpty(param.getCsatolmanyCategory()) ? file.getName() : param.getCsatolmanyCategory() + "/" + file.getName());
			attachment.setContentStream(new FileDataSource(file) {
				@Override
				public String getContentType() {
					// A configured MIME type overrides FileDataSource's own guess; an empty one
					// keeps that guess.
					return StringUtils.isEmpty(mimeType) ? super.getContentType() : mimeType;
				}
			});
			attachments.add(attachment);
			// The reply element receives the full name, category prefix included.
			setText(replyPath, reply, param.getValaszValaszElemXPath(), attachment.getFileName());
		}

		// a válasz a melléklet nevének beírása után kerül a tartalomba
		DataSource replyStream = dataSourceFactory.createDataSource("reply.xml", "content.xml");
		try (OutputStream out = replyStream.getOutputStream()) {
			// The default transformer copies the DOM unchanged into the data source;
			// try-with-resources closes the stream before the container is built.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(reply), new StreamResult(out));
		}

		VPEnvelopeHeader header = new VPEnvelopeHeader();
		header.setMessageIDRaw(replyId);
		// RelatesTo uses the raw envelope id of the request, not the id read from its body.
		header.setRelatesToRaw(messageIDRaw);
		header.setMessageType(param.getValaszMessageType());
		// The reply goes to the request's channel, and both From and OnBehalfOf are the configured
		// onBehalfOf.
		header.setTo(channel);
		header.setFrom(onBehalfOf);
		header.setOnBehalfOf(onBehalfOf);
		header.setCreated(new Date());
		if (log.isInfoEnabled()) {
			log.info("Reply " + replyId + " to " + messageIDRaw + " (" + requestId + ")");
		}
		return new BusinessDataContainer(header, replyStream, attachments, channel);
	}

	/** Üres XPath esetén nincs mit beírni. */
	private static void setText(XPath xpath, Document doc, String expression, String value) throws XPathExpressionException {
		if (StringUtils.isNotEmpty(expression)) {
			// NODE evaluation returns only the first match in document order, so only that node's
			// text is replaced.
			org.w3c.dom.Node node = (org.w3c.dom.Node) xpath.evaluate(expression, doc, javax.xml.xpath.XPathConstants.NODE);
			if (node == null) {
				throw new XPathExpressionException("No node for " + expression);
			}
			node.setTextContent(value);
		}
	}

	private static XPath xpath(final Map<String, String> namespaces) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {
			@Override
			public String getNamespaceURI(String prefix) {
				// A null map or an unknown prefix resolves to no namespace instead of failing.
				return namespaces != null && namespaces.containsKey(prefix) ? namespaces.get(prefix) : XMLConstants.NULL_NS_URI;
			}

			@Override
			public String getPrefix(String namespaceURI) {
				// Only the prefix-to-URI direction is supported; the reverse lookups return null.
				return null;
			}

			@Override
			public Iterator<String> getPrefixes(String namespaceURI) {
				return null;
			}
		});
		return xpath;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void setClientStorage(ClientStorageImplDb clientStorage) {
		this.clientStorage = clientStorage;
	}

	public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
		this.dataSourceFactory = dataSourceFactory;
	}

	public void setDownloadProcessedFolder(String downloadProcessedFolder) {
		this.downloadProcessedFolder = downloadProcessedFolder;
	}

	public void setOnBehalfOf(String onBehalfOf) {
		this.onBehalfOf = onBehalfOf;
	}
}
