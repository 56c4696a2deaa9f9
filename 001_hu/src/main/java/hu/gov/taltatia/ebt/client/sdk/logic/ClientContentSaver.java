package hu.gov.taltatia.ebt.client.sdk.logic;

import eu.europa.esig.dss.model.DSSDocument;

import hu.gov.taltatia.ebt.client.sdk.SdkConstants;
import hu.gov.taltatia.ebt.client.sdk.model.Attachment;
import hu.gov.taltatia.ebt.client.tools.DataSourceFactory;
import hu.gov.taltatia.ebt.common.dss.DataSourceDocument;
import hu.gov.taltatia.ebt.common.logic.ContentSaver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Az aláírt konténer (zip) bejegyzéseit menti a DataSourceFactory által adott adatforrásokba.
 * content.xml a tartalom, META-INF/signatures.xml az aláírás, a mimetype kimarad, minden más
 * bejegyzés csatolmány (teljes bejegyzésnévvel). Az aláírt dokumentumok a tartalom és a csatolmányok.
 */
public class ClientContentSaver implements ContentSaver {

	private static final Log log = LogFactory.getLog(ClientContentSaver.class);

	private static final String TOKEN_ID = "zipentry";

	private DataSourceFactory dataSourceFactory;
	private DataSource content;
	private DataSource signature;
	private List<Attachment> attachments = new ArrayList<Attachment>();
	private List<DSSDocument> documents = new ArrayList<DSSDocument>();

	public ClientContentSaver(DataSourceFactory dataSourceFactory) {
		this.dataSourceFactory = dataSourceFactory;
	}

	/**
	 * Az aktuális bejegyzést adatforrásba másolja; a kapott stream-et nem zárja le.
	 */
	@Override
	public void handleContent(String name, InputStream stream) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("handleContent: " + name);
		}
		if (SdkConstants.MIMETYPE_FILE_NAME.equals(name)) {
			return;
		}
		DataSource dataSource = dataSourceFactory.createDataSource(TOKEN_ID, name);
		OutputStream out = null;
		try {
			out = dataSource.getOutputStream();
			IOUtils.copy(stream, out);
		} finally {
			IOUtils.closeQuietly(out);
		}
		if (SdkConstants.SIGNATURE_FILE_NAME.equals(name)) {
			signature = dataSource;
			return;
		}
		if (SdkConstants.CONTENT_FILE_NAME.equals(name)) {
			content = dataSource;
		} else {
			Attachment attachment = new Attachment();
			attachment.setFileName(name);
			attachment.setContentStream(dataSource);
			attachments.add(attachment);
		}
		documents.add(new DataSourceDocument(dataSource, name));
	}

	/**
	 * @return content.xml, vagy null
	 */
	public DataSource getContent() {
		return content;
	}

	/**
	 * @return META-INF/signatures.xml, vagy null
	 */
	public DataSource getSignature() {
		return signature;
	}

	/**
	 * @return a csatolmányok (üres lista, ha nincs)
	 */
	public List<Attachment> getAttachments() {
		return attachments;
	}

	/**
	 * @return az aláírt dokumentumok (tartalom és csatolmányok) az ellenőrzéshez
	 */
	public List<DSSDocument> getDocuments() {
		return documents;
	}

	@Override
	public String toString() {
		return "ClientContentSaver [content=" + content + ", signature=" + signature + ", attachments=" + attachments + "]";
	}
}
