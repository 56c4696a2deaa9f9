/*
 * Runs one automatic test cycle on a channel. It first downloads and processes incoming messages,
 * then answers each downloaded message using a JAXB parameter file, and finally prepares and
 * uploads the answers. The parameter file maps a request message type to the settings for its
 * reply. Each message is handled in its own transaction, wrapped by dataSourceFactory.init and
 * release. A message that fails is rolled back and logged, and the remaining messages are still
 * handled.
 */
package hu.gov.taltatia.ebt.client.backend.run;

import hu.gov.taltatia.ebt.client.backend.logic.ClientExample;
import hu.gov.taltatia.ebt.client.backend.logic.TesterLogic;
import hu.gov.taltatia.ebt.client.backend.model.xml.tesztresponseparameters.Responseparametertype;
import hu.gov.taltatia.ebt.client.backend.model.xml.tesztresponseparameters.TesztResponseParameters;
import hu.gov.taltatia.ebt.client.sdk.logic.ClientStorage;
import hu.gov.taltatia.ebt.client.sdk.model.BusinessDataContainer;
import hu.gov.taltatia.ebt.client.sdk.utils.XmlUtils;
import hu.gov.taltatia.ebt.client.tools.DataSourceFactory;

import java.io.File;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class ScheduledTester {

	private final static Log log = LogFactory.getLog(ScheduledTester.class);

	private ClientStorage clientStorage;
	private DataSourceFactory dataSourceFactory;
	private PlatformTransactionManager platformTransactionManager;
	private TesterLogic tesztLogic;
	private ClientExample clientExample;

	public ScheduledTester( //
			ClientStorage clientStorage, //
			TesterLogic tesztLogic, //
			DataSourceFactory dataSourceFactory, //
			PlatformTransactionManager platformTransactionManager, //
			ClientExample clientExample) {
		super();

		this.clientStorage = clientStorage;
		this.tesztLogic = tesztLogic;
		this.dataSourceFactory = dataSourceFactory;
		this.platformTransactionManager = platformTransactionManager;
		this.clientExample = clientExample;
	}

	/**
	 * Download and processing run before the parameter file is read, so a missing or invalid file
	 * throws only after they have finished. The status codes these calls return are not used.
	 */
	public void process(String parameterFilePath, String channel) throws Exception {
		clientExample.download(channel);
		clientExample.processDownloaded(channel);

		TesztResponseParameters responseParameters = readResponseParameters(parameterFilePath);

		List<String> ids = tesztLogic.listDownloadedMessageIds(channel);
		if (CollectionUtils.isNotEmpty(ids)) {
			// With PROPAGATION_REQUIRED, each getTransaction call joins a transaction already
			// active on the thread or starts a new one.
			DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
			transactionDefinition.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

			for (String messageIDRaw : ids) {
				TransactionStatus status = null;

				try {
					status = platformTransactionManager.getTransaction(transactionDefinition);
					// Bound to this message id. It is released on both the commit path and the
					// failure path before the next message is handled.
					dataSourceFactory.init(messageIDRaw);

					if (log.isInfoEnabled())
						log.info("Processing message: " + messageIDRaw);
					BusinessDataContainer businessDataContainer = tesztLogic.loadDownloadedBusinessMessage( //
							messageIDRaw);

					String messageType = XmlUtils.getMessageType(businessDataContainer.getBusinessMessageStream());

					Responseparametertype responseParameter = null;
					// Matching ignores case and the first match wins. A message of type ABC picks
					// the first entry whose keresMessageType is abc, and any later entry with the
					// same type is never used.
					for (Responseparametertype param : responseParameters.getTesztResponseParameter()) {
						if (messageType.equalsIgnoreCase(param.getKeresMessageType())) {
							responseParameter = param;
							break;
						}
					}

					// An unconfigured type gets no reply but is still marked processed, inside the
					// same transaction.
					if (responseParameter == null) {
						log.info("MessageType not configured: " + messageType);
						tesztLogic.setDownloadedMessageProcessed(messageIDRaw);
					} else {
						BusinessDataContainer replyContainer = tesztLogic.makeReplyContainer( //
								channel, //
								messageIDRaw, //
								businessDataContainer, //
								responseParameter);

						clientStorage.saveUploadableBusinessMessage(replyContainer);

						tesztLogic.setDownloadedMessageProcessed(messageIDRaw);
					}

					platformTransactionManager.commit(status);
					dataSourceFactory.release();

				} catch (Exception e) {
					log.error("Exception occured while processing message: " + messageIDRaw, e);
					// status is null when getTransaction itself failed, in which case there is
					// nothing to roll back.
					if (status != null)
						platformTransactionManager.rollback(status);
					dataSourceFactory.release();
				}
			}
		}

		clientExample.prepareForUpload(channel);
		clientExample.upload(channel);
	}

	/**
	 * Throws an unchecked exception if the file is absent or cannot be unmarshalled into the
	 * TesztResponseParameters root element. A new JAXBContext is created on every call.
	 */
	private static TesztResponseParameters readResponseParameters(String parameterFilePath) {
		File parameterFile = new File(parameterFilePath);
		if (!parameterFile.exists())
			throw new RuntimeException("parameter file not exists!");

		try {
			JAXBContext context = JAXBContext.newInstance(TesztResponseParameters.class);
			Unmarshaller um = context.createUnmarshaller();
			return (TesztResponseParameters) um.unmarshal(parameterFile);
		} catch (Exception e) {
			throw new RuntimeException("Unable to parse parameter file!", e);
		}
	}

}
