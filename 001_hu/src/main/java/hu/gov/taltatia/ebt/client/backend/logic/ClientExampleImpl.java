/*
 * Runs the client's batch and test operations as a Spring bean and turns each outcome into a
 * BackendConstants.StatusCode. The download, processing, prepare, upload and import batches share
 * one pattern. Each lists or fetches messages one at a time, checks the volatile shutdown flag
 * before each one, and counts a MessageException against that message and goes on. Any other
 * exception ends the whole batch and is logged by handleException and mapped by
 * getStatusCode(Exception). Except for download, the batches run each message in its own
 * transaction through platformTransactionManager. afterPropertiesSet must have passed before any
 * operation runs, since every log line is read through messageSource.
 */
package hu.gov.taltatia.ebt.client.backend.logic;

import hu.gov.taltatia.ebt.client.backend.BackendConstants;
import hu.gov.taltatia.ebt.client.sdk.exception.ClientInternalException;
import hu.gov.taltatia.ebt.client.sdk.exception.ClientMessageException;
import hu.gov.taltatia.ebt.client.sdk.exception.SdkEnvironmentException;
import hu.gov.taltatia.ebt.client.sdk.exception.SdkInternalException;
import hu.gov.taltatia.ebt.client.sdk.exception.SdkMessageException;
import hu.gov.taltatia.ebt.client.sdk.exception.SdkUserException;
import hu.gov.taltatia.ebt.client.sdk.exception.ServerHttpEnvironmentException;
import hu.gov.taltatia.ebt.client.sdk.exception.ServerHttpUserException;
import hu.gov.taltatia.ebt.client.sdk.exception.ServerStatusEnvironmentException;
import hu.gov.taltatia.ebt.client.sdk.exception.ServerStatusInternalException;
import hu.gov.taltatia.ebt.client.sdk.exception.ServerStatusMessageException;
import hu.gov.taltatia.ebt.client.sdk.exception.ServerStatusUserException;
import hu.gov.taltatia.ebt.client.sdk.exception.base.EnvironmentException;
import hu.gov.taltatia.ebt.client.sdk.exception.base.InternalException;
import hu.gov.taltatia.ebt.client.sdk.exception.base.MessageException;
import hu.gov.taltatia.ebt.client.sdk.exception.base.UserException;
import hu.gov.taltatia.ebt.client.sdk.logic.ClientBackend;
import hu.gov.taltatia.ebt.client.sdk.logic.ClientStorage;
import hu.gov.taltatia.ebt.client.sdk.logic.EbtTransfer;
import hu.gov.taltatia.ebt.client.sdk.model.VPEnvelopeHeader;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Implementacio a példához.
 * <p/>
 * A logolás során <a
 * href="http://commons.apache.org/logging/">commons-logging</a> API -t
 * használunk, a MessageSource -ból kiolvasott üzeneteket logoljuk.
 */
public class ClientExampleImpl implements ClientExample, InitializingBean {

	/**
	 * Logger
	 */
	private static final Log log = LogFactory.getLog(ClientExampleImpl.class);

	/**
	 * Üzenetek lekérésére, pl i18n okból.
	 */
	private MessageSource messageSource;

	/**
	 * Backend üzleti logika.
	 */
	private EbtTransfer ebtTransfer;

	/**
	 * ClientStorage üzleti logika.
	 */
	private ClientStorage clientStorage;

	/**
	 * Kliens backend.
	 */
	private ClientBackend clientBackend;

	/**
	 * Import logika.
	 */
	private ImportBusinessMessageForUploadLogic compatibilityLogic;

	/**
	 * Migrálás logika.
	 */
	private MigrationLogic migrationLogic;

	/**
	 * Csomagküldő azonosító
	 */
	private String from;

	/**
	 * Nevében küld azonosító.
	 */
	private String onBehalfOf;

	/**
	 * Tranzakciókezelő az üzenetenkénti tranzakciókhoz.
	 */
	private PlatformTransactionManager platformTransactionManager;

	/**
	 * Leállítási jelzés. Ha igaz, a feldolgozó ciklusok a következő üzenet
	 * előtt kilépnek.
	 */
	private volatile boolean shutdown = false;

	/**
	 * Lásd {@link #messageSource}.
	 *
	 * @param messageSource
	 * 		lásd {@link #messageSource}
	 */
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * Lásd {@link #messageSource}.
	 *
	 * @return {@link #messageSource}
	 */
	public MessageSource getMessageSource() {
		return messageSource;
	}

	/**
	 * Lásd {@link #clientStorage}.
	 *
	 * @param clientStorage
	 * 		lásd {@link #clientStorage}
	 */
	public void setClientStorage(ClientStorage clientStorage) {
		this.clientStorage = clientStorage;
	}

	/**
	 * Lásd {@link #clientStorage}.
	 *
	 * @return lásd {@link #clientStorage}
	 */
	public ClientStorage getClientStorage() {
		return clientStorage;
	}

	/**
	 * Lásd {@link #clientBackend}.
	 *
	 * @param clientBackend
	 * 		lásd {@link #clientBackend}
	 */
	public void setClientBackend(ClientBackend clientBackend) {
		this.clientBackend = clientBackend;
	}

	/**
	 * Lásd {@link #clientBackend}.
	 *
	 * @return lásd {@link #clientBackend}
	 */
	public ClientBackend getClientBackend() {
		return this.clientBackend;
	}

	/**
	 * Lásd {@link #ebtTransfer}.
	 *
	 * @param ebtTransfer
	 * 		lásd {@link #ebtTransfer}
	 */
	public void setEbtTransfer(EbtTransfer ebtTransfer) {
		this.ebtTransfer = ebtTransfer;
	}

	/**
	 * Lásd {@link #ebtTransfer}.
	 *
	 * @return lásd {@link #ebtTransfer}
	 */
	public EbtTransfer getEbtTransfer() {
		return this.ebtTransfer;
	}

	/**
	 * Lásd {@link #from}.
	 *
	 * @param from
	 * 		lásd {@link #from}
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Lásd {@link #from}.
	 *
	 * @return lásd {@link #from}
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * Lásd {@link #onBehalfOf}.
	 *
	 * @param onBehalfOf
	 * 		lásd {@link #onBehalfOf}
	 */
	public void setOnBehalfOf(String onBehalfOf) {
		this.onBehalfOf = onBehalfOf;
	}

	/**
	 * Lásd {@link #onBehalfOf}.
	 *
	 * @return lásd {@link #onBehalfOf}
	 */
	public String getOnBehalfOf() {
		return this.onBehalfOf;
	}

	/**
	 * Lásd {@link #platformTransactionManager}.
	 *
	 * @param platformTransactionManager
	 * 		lásd {@link #platformTransactionManager}
	 */
	public void setPlatformTransactionManager(PlatformTransactionManager platformTransactionManager) {
		this.platformTransactionManager = platformTransactionManager;
	}

	/**
	 * Lásd {@link #platformTransactionManager}.
	 *
	 * @return lásd {@link #platformTransactionManager}
	 */
	public PlatformTransactionManager getPlatformTransactionManager() {
		return this.platformTransactionManager;
	}

	/**
	 * Lásd {@link #compatibilityLogic}.
	 *
	 * @param compatibilityLogic
	 * 		lásd {@link #compatibilityLogic}
	 */
	public void setCompatibilityLogic(ImportBusinessMessageForUploadLogic compatibilityLogic) {
		this.compatibilityLogic = compatibilityLogic;
	}

	/**
	 * Lásd {@link #compatibilityLogic}.
	 *
	 * @return lásd {@link #compatibilityLogic}
	 */
	public ImportBusinessMessageForUploadLogic getCompatibilityLogic() {
		return this.compatibilityLogic;
	}

	/**
	 * Lásd {@link #migrationLogic}.
	 *
	 * @param migrationLogic
	 * 		lásd {@link #migrationLogic}
	 */
	public void setMigrationLogic(MigrationLogic migrationLogic) {
		this.migrationLogic = migrationLogic;
	}

	/**
	 * Lásd {@link #migrationLogic}.
	 *
	 * @return lásd {@link #migrationLogic}
	 */
	public MigrationLogic getMigrationLogic() {
		return this.migrationLogic;
	}

	/**
	 * Lásd {@link #shutdown}.
	 *
	 * @param shutdown
	 * 		lásd {@link #shutdown}
	 */
	public void setShutdown(boolean shutdown) {
		// Setting true makes a running batch loop leave before its next message; the message
		// already in progress is finished first. The field is volatile, so a call from another
		// thread is seen by the loop without locking.
		this.shutdown = shutdown;
	}

	/**
	 * Lásd {@link #shutdown}.
	 *
	 * @return lásd {@link #shutdown}
	 */
	public boolean isShutdown() {
		return this.shutdown;
	}

	/**
	 * Bean definíció ellenőrzése.
	 * <p/>
	 * A messageSource, ebtTransfer, from és onBehalfOf megadása kötelező;
	 * hiányzó érték esetén kivételt dobunk az üzenet szótárból kiolvasott
	 * üzenettel.
	 */
	@Override
	public void afterPropertiesSet() {
		// messageSource is checked first because the later checks read their error text through
		// it; its own error can therefore only use a literal text.
		if (this.messageSource == null) {
			throw new ClientInternalException("messageSource not set!", "error.property_not_set");
		}
		if (this.ebtTransfer == null) {
			throw new ClientInternalException(this.messageSource.getMessage("error.property_not_set", new Object[]{ "ebtTransfer" }, Locale.getDefault()), "error.property_not_set");
		}
		// StringUtils.isEmpty rejects both null and "", but a whitespace-only value such as " "
		// passes this check.
		if (StringUtils.isEmpty(this.from)) {
			throw new ClientInternalException(this.messageSource.getMessage("error.property_not_set", new Object[]{ "from" }, Locale.getDefault()), "error.property_not_set");
		}
		if (StringUtils.isEmpty(this.onBehalfOf)) {
			throw new ClientInternalException(this.messageSource.getMessage("error.property_not_set", new Object[]{ "onBehalfOf" }, Locale.getDefault()), "error.property_not_set");
		}
	}

	/**
	 * Lásd {@link ClientExample#connectionTest()}.
	 */
	@Override
	public BackendConstants.StatusCode connectionTest() {
		// A single call with no counting: any exception is logged by its concrete type and
		// returned as the status of its base category.
		if (log.isInfoEnabled()) {
			log.info(this.messageSource.getMessage("message.connection_test_started", null, Locale.getDefault()));
		}
		try {
			getEbtTransfer().connectionTest();
		} catch (Exception ex) {
			handleException(ex);
			return getStatusCode(ex);
		}
		return BackendConstants.StatusCode.NO_ERROR;
	}

	/**
	 * Lásd {@link ClientExample#download(String)}.
	 */
	@Override
	public BackendConstants.StatusCode download(String channelName) {
		if (log.isInfoEnabled()) {
			log.info(this.messageSource.getMessage("message.download_started", new Object[]{ channelName }, Locale.getDefault()));
		}
		// cnt counts every message handled, successful or not, and failedCnt counts only those
		// that threw MessageException. Both are read in the finally block, so the summary line is
		// written even when the batch ends early.
		int cnt = 0;
		int failedCnt = 0;
		try {
			// One header template, carrying the sender and the on-behalf-of id, is built once and
			// passed to every download call in the loop.
			VPEnvelopeHeader replyHeaderTemplate = new VPEnvelopeHeader();
			replyHeaderTemplate.setFrom(this.from);
			replyHeaderTemplate.setOnBehalfOf(this.onBehalfOf);

			// The loop has three exits: the shutdown flag, a null id meaning nothing more to
			// fetch, or an exception that is not a MessageException, which leaves through the
			// outer catch.
			while (true) {
				if (isShutdown()) {
					if (log.isInfoEnabled()) {
						log.info("shutdown called");
					}
					break;
				}
				try {
					if (log.isDebugEnabled()) {
						log.debug("downloading message");
					}
					String messageIDRaw = getEbtTransfer().download(channelName, replyHeaderTemplate);
					// The break comes before cnt++, so the final empty poll is not counted as a
					// processed message.
					if (messageIDRaw == null) {
						break;
					}
					if (log.isInfoEnabled()) {
						log.info(this.messageSource.getMessage("message.message_arrived", new Object[]{ messageIDRaw }, Locale.getDefault()));
					}
				} catch (MessageException me) {
					// A MessageException fails only this message, and the loop goes on to the next
					// download. The log argument is empty because no message id was returned for
					// the failed download.
					failedCnt++;
					log.error(this.messageSource.getMessage("error.downloading_message", new Object[]{ "" }, Locale.getDefault()), me);
				}
				// Reached after both a successful and a failed message, so cnt minus failedCnt is
				// the number of successes.
				cnt++;
				if (log.isInfoEnabled()) {
					log.info(this.messageSource.getMessage("message.message_processed", null, Locale.getDefault()));
				}
			}
		} catch (Exception ex) {
			// Exception catch: the status comes from the exception, not from the counts, so
			// earlier per-message failures do not affect the returned code.
			handleException(ex);
			return getStatusCode(ex);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(this.messageSource.getMessage("message.cnt_messages_processed", new Object[]{ cnt, failedCnt }, Locale.getDefault()));
			}
		}
		// For example, 5 messages with 2 failures gives MESSAGE_ERROR. Zero failures gives
		// NO_ERROR, including a run that found no message at all.
		return getStatusCode(failedCnt);
	}

	/**
	 * Lásd {@link ClientExample#processDownloaded(String)}.
	 * <p/>
	 * Tranzakció kezelés alkalmazása, egy üzeneten egy tranzakció,
	 * propagation REQUIRED, isolation DEFAULT.
	 */
	@Override
	public BackendConstants.StatusCode processDownloaded(String channelName) {
		if (log.isInfoEnabled()) {
			log.info(this.messageSource.getMessage("message.processing_started", null, Locale.getDefault()));
		}
		int cnt = 0;
		int failedCnt = 0;
		try {
			VPEnvelopeHeader replyHeaderTemplate = new VPEnvelopeHeader();
			replyHeaderTemplate.setFrom(this.from);
			replyHeaderTemplate.setOnBehalfOf(this.onBehalfOf);

			// The ids are read once before the loop, so messages stored while the batch runs are
			// left for a later call.
			List<String> ids = getClientStorage().listDownloadedMessageIds(channelName);

			for (String messageIDRaw : ids) {
				if (isShutdown()) {
					if (log.isInfoEnabled()) {
						log.info("shutdown called");
					}
					break;
				}
				// A fresh DefaultTransactionDefinition has Spring's defaults, propagation REQUIRED
				// and isolation DEFAULT. Each message therefore gets its own transaction, unless
				// the caller already has one, which REQUIRED would join.
				DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
				TransactionStatus status = null;
				try {
					// status is assigned inside the try, so the finally block rolls back only a
					// transaction that was actually obtained.
					status = this.platformTransactionManager.getTransaction(transactionDefinition);
					if (log.isInfoEnabled()) {
						log.info(this.messageSource.getMessage("message.processing_message", new Object[]{ messageIDRaw }, Locale.getDefault()));
					}
					try {
						getEbtTransfer().processDownloaded(messageIDRaw, replyHeaderTemplate);
						// The processed mark is written in the same transaction as the processing,
						// so both are committed or rolled back together.
						getClientStorage().setDownloadedMessageProcessed(messageIDRaw, true, null);
					} catch (MessageException me) {
						failedCnt++;
						// On a MessageException the failure and its exception are recorded, and
						// the transaction is still committed below so that this failure mark is
						// kept.
						getClientStorage().setDownloadedMessageProcessed(messageIDRaw, false, me);
						log.error(this.messageSource.getMessage("error.processing_message_msgid", new Object[]{ messageIDRaw }, Locale.getDefault()), me);
					}
					// A commit that completes marks the status completed, so on the normal path
					// the finally block does nothing.
					this.platformTransactionManager.commit(status);
				} finally {
					// An incomplete status here means an exception other than MessageException
					// escaped. The rollback discards this message's work, and the exception then
					// goes on to the outer catch, so the remaining ids are skipped.
					if (status != null && !status.isCompleted()) {
						this.platformTransactionManager.rollback(status);
					}
				}
				// Not reached when an exception aborts the batch, so the message in progress is
				// left out of cnt.
				cnt++;
				if (log.isInfoEnabled()) {
					log.info(this.messageSource.getMessage("message.message_processed", null, Locale.getDefault()));
				}
			}
		} catch (Exception ex) {
			handleException(ex);
			return getStatusCode(ex);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(this.messageSource.getMessage("message.cnt_messages_processed", new Object[]{ cnt, failedCnt }, Locale.getDefault()));
			}
		}
		return getStatusCode(failedCnt);
	}

	/**
	 * Lásd {@link ClientExample#prepareForUpload(String)}.
	 * <p/>
	 * Tranzakció kezelés alkalmazása, egy üzeneten egy tranzakció,
	 * propagation REQUIRED, isolation DEFAULT.
	 */
	@Override
	public BackendConstants.StatusCode prepareForUpload(String channelName) {
		if (log.isInfoEnabled()) {
			log.info(this.messageSource.getMessage("message.prep_started", null, Locale.getDefault()));
		}
		int cnt = 0;
		int failedCnt = 0;
		try {
			// The ids are uploadable business messages from client storage; the header template
			// below is shared by all of them, as in processDownloaded.
			List<String> ids = getClientStorage().listUploadableBusinessMessageIds(channelName);
			VPEnvelopeHeader replyHeaderTemplate = new VPEnvelopeHeader();
			replyHeaderTemplate.setFrom(this.from);
			replyHeaderTemplate.setOnBehalfOf(this.onBehalfOf);
			for (String messageIDRaw : ids) {
				if (isShutdown()) {
					if (log.isInfoEnabled()) {
						log.info("shutdown called");
					}
					break;
				}
				DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
				TransactionStatus status = null;
				try {
					status = this.platformTransactionManager.getTransaction(transactionDefinition);
					if (log.isInfoEnabled()) {
						log.info(this.messageSource.getMessage("message.processing_message", new Object[]{ messageIDRaw }, Locale.getDefault()));
					}
					try {
						// Preparation and its processed mark share the message's transaction. A
						// MessageException is recorded through
						// setUploadableBusinessMessageProcessed with false and then committed, the
						// same as in processDownloaded.
						getEbtTransfer().prepareForUpload(messageIDRaw, replyHeaderTemplate);
						getClientStorage().setUploadableBusinessMessageProcessed(messageIDRaw, true, null);
					} catch (MessageException me) {
						failedCnt++;
						getClientStorage().setUploadableBusinessMessageProcessed(messageIDRaw, false, me);
						log.error(this.messageSource.getMessage("error.preparing_message_msgid", new Object[]{ messageIDRaw }, Locale.getDefault()), me);
					}
					// Committed on both the success and the MessageException path; other
					// exceptions skip this and are rolled back in the finally block.
					this.platformTransactionManager.commit(status);
				} finally {
					if (status != null && !status.isCompleted()) {
						this.platformTransactionManager.rollback(status);
					}
				}
				cnt++;
				if (log.isInfoEnabled()) {
					log.info(this.messageSource.getMessage("message.message_processed", null, Locale.getDefault()));
				}
			}
		} catch (Exception ex) {
			handleException(ex);
			return getStatusCode(ex);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(this.messageSource.getMessage("message.cnt_messages_processed", new Object[]{ cnt, failedCnt }, Locale.getDefault()));
			}
		}
		return getStatusCode(failedCnt);
	}

	/**
	 * Lásd {@link ClientExample#upload(String)}.
	 * <p/>
	 * Tranzakció kezelés alkalmazása, egy üzeneten egy tranzakció,
	 * propagation REQUIRED, isolation DEFAULT.
	 */
	@Override
	public BackendConstants.StatusCode upload(String channelName) {
		if (log.isInfoEnabled()) {
			log.info(this.messageSource.getMessage("message.upload_started", null, Locale.getDefault()));
		}
		int cnt = 0;
		int failedCnt = 0;
		try {
			// The ids are enveloped messages ready to send. No header template is built because
			// upload takes only the message id.
			List<String> ids = getClientStorage().listUploadableEnvelopedMessageIds(channelName);
			for (String messageIDRaw : ids) {
				if (isShutdown()) {
					if (log.isInfoEnabled()) {
						log.info("shutdown called");
					}
					break;
				}
				DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
				TransactionStatus status = null;
				try {
					status = this.platformTransactionManager.getTransaction(transactionDefinition);
					if (log.isInfoEnabled()) {
						log.info(this.messageSource.getMessage("message.processing_message", new Object[]{ messageIDRaw }, Locale.getDefault()));
					}
					try {
						// A false result is treated as an already-uploaded duplicate. It only logs
						// a warning, is still marked processed with true, and is not counted in
						// failedCnt.
						boolean success = getEbtTransfer().upload(messageIDRaw);
						if (!success) {
							log.warn(this.messageSource.getMessage("error.uploading_duplicated_message", new Object[]{ messageIDRaw }, Locale.getDefault()));
						}
						getClientStorage().setUploadableEnvelopedMessageProcessed(messageIDRaw, true, null);
					} catch (MessageException me) {
						failedCnt++;
						// The failure is written inside the same transaction that the commit below
						// keeps, so the storage shows why this message did not upload.
						getClientStorage().setUploadableEnvelopedMessageProcessed(messageIDRaw, false, me);
						log.error(this.messageSource.getMessage("error.uploading_message", new Object[]{ messageIDRaw }, Locale.getDefault()), me);
					}
					// After this commit the finally block has nothing to roll back; only an
					// exception before this line leaves the status incomplete.
					this.platformTransactionManager.commit(status);
				} finally {
					if (status != null && !status.isCompleted()) {
						this.platformTransactionManager.rollback(status);
					}
				}
				cnt++;
				if (log.isInfoEnabled()) {
					log.info(this.messageSource.getMessage("message.message_processed", null, Locale.getDefault()));
				}
			}
		} catch (Exception ex) {
			handleException(ex);
			return getStatusCode(ex);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(this.messageSource.getMessage("message.cnt_messages_processed", new Object[]{ cnt, failedCnt }, Locale.getDefault()));
			}
		}
		return getStatusCode(failedCnt);
	}

	/**
	 * Lásd {@link ClientExample#uploadImport()}.
	 * <p/>
	 * Tranzakció kezelés alkalmazása, egy üzeneten egy tranzakció,
	 * propagation REQUIRED, isolation DEFAULT.
	 */
	@Override
	public BackendConstants.StatusCode uploadImport() {
		if (log.isInfoEnabled()) {
			log.info(this.messageSource.getMessage("message.upload_import_started", null, Locale.getDefault()));
		}
		int cnt = 0;
		int failedCnt = 0;
		try {
			// Here both the id list and the processed marks go through compatibilityLogic instead
			// of clientStorage; the transaction handling is the same as in the other batches.
			List<String> ids = getCompatibilityLogic().listImportableBusinessMessageIdsForUpload();
			for (String messageIDRaw : ids) {
				if (isShutdown()) {
					if (log.isInfoEnabled()) {
						log.info("shutdown called");
					}
					break;
				}
				DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
				TransactionStatus status = null;
				try {
					status = this.platformTransactionManager.getTransaction(transactionDefinition);
					if (log.isInfoEnabled()) {
						log.info(this.messageSource.getMessage("message.processing_message", new Object[]{ messageIDRaw }, Locale.getDefault()));
					}
					try {
						getCompatibilityLogic().importBusinessMessageForUpload(messageIDRaw);
						getCompatibilityLogic().setImportableBusinessMessageForUploadProcessed(messageIDRaw, true, null);
					} catch (MessageException me) {
						failedCnt++;
						getCompatibilityLogic().setImportableBusinessMessageForUploadProcessed(messageIDRaw, false, me);
						// This branch logs with the same message key as the prepare batch.
						log.error(this.messageSource.getMessage("error.preparing_message_msgid", new Object[]{ messageIDRaw }, Locale.getDefault()), me);
					}
					// Commits both the import and the processed flag set through
					// compatibilityLogic, or the failure flag if a MessageException was caught.
					this.platformTransactionManager.commit(status);
				} finally {
					if (status != null && !status.isCompleted()) {
						this.platformTransactionManager.rollback(status);
					}
				}
				cnt++;
				if (log.isInfoEnabled()) {
					log.info(this.messageSource.getMessage("message.message_processed", null, Locale.getDefault()));
				}
			}
		} catch (Exception ex) {
			handleException(ex);
			return getStatusCode(ex);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(this.messageSource.getMessage("message.cnt_messages_processed", new Object[]{ cnt, failedCnt }, Locale.getDefault()));
			}
		}
		return getStatusCode(failedCnt);
	}

	/**
	 * Lásd {@link ClientExample#signTest(String)}.
	 */
	@Override
	public BackendConstants.StatusCode signTest(String channelName) {
		if (log.isInfoEnabled()) {
			log.info(this.messageSource.getMessage("message.signtest_started", null, Locale.getDefault()));
		}
		try {
			VPEnvelopeHeader replyHeaderTemplate = new VPEnvelopeHeader();
			// A new random UUID in upper case is the message id, for example a 36-character
			// hyphenated string. The header gets only this id; the sender and on-behalf-of fields
			// are not set here.
			String messageIDRaw = UUID.randomUUID().toString().toUpperCase();
			if (log.isInfoEnabled()) {
				log.info(this.messageSource.getMessage("message.processing_message", new Object[]{ messageIDRaw }, Locale.getDefault()));
			}
			replyHeaderTemplate.setMessageID(messageIDRaw);
			// A failure here goes to the catch, which returns its category. The finally block
			// still logs the finished line afterwards.
			getEbtTransfer().signTest(channelName, replyHeaderTemplate);
		} catch (Exception ex) {
			handleException(ex);
			return getStatusCode(ex);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(this.messageSource.getMessage("message.signtest_finished", null, Locale.getDefault()));
			}
		}
		return BackendConstants.StatusCode.NO_ERROR;
	}

	/**
	 * Lásd {@link ClientExample#encryptTest(String)}.
	 */
	@Override
	public BackendConstants.StatusCode encryptTest(String channelName) {
		if (log.isInfoEnabled()) {
			log.info(this.messageSource.getMessage("message.encrypttest_started", null, Locale.getDefault()));
		}
		try {
			// Same flow as signTest, with a fresh upper-case random UUID as the only header field,
			// but the header is passed to the encryption test.
			VPEnvelopeHeader replyHeaderTemplate = new VPEnvelopeHeader();
			String messageIDRaw = UUID.randomUUID().toString().toUpperCase();
			if (log.isInfoEnabled()) {
				log.info(this.messageSource.getMessage("message.processing_message", new Object[]{ messageIDRaw }, Locale.getDefault()));
			}
			replyHeaderTemplate.setMessageID(messageIDRaw);
			// Any exception is mapped to the status of its category; only a normal return gives
			// NO_ERROR.
			getEbtTransfer().encryptTest(channelName, replyHeaderTemplate);
		} catch (Exception ex) {
			handleException(ex);
			return getStatusCode(ex);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(this.messageSource.getMessage("message.encrypttest_finished", null, Locale.getDefault()));
			}
		}
		return BackendConstants.StatusCode.NO_ERROR;
	}

	/**
	 * Lásd {@link ClientExample#downloadCertificates(String)}.
	 */
	@Override
	public BackendConstants.StatusCode downloadCertificates(String channelName) {
		if (log.isInfoEnabled()) {
			log.info(this.messageSource.getMessage("message.downloadcertificates_started", null, Locale.getDefault()));
		}
		try {
			// The whole operation is one delegated call, so any exception from it decides the
			// returned status.
			getEbtTransfer().downloadCertificates(channelName);
		} catch (Exception ex) {
			handleException(ex);
			return getStatusCode(ex);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(this.messageSource.getMessage("message.downloadcertificates_finished", null, Locale.getDefault()));
			}
		}
		return BackendConstants.StatusCode.NO_ERROR;
	}

	/**
	 * Lásd {@link ClientExample#clientStorageTest()}.
	 */
	@Override
	public BackendConstants.StatusCode clientStorageTest() {
		if (log.isInfoEnabled()) {
			log.info(this.messageSource.getMessage("message.clientstoragetest_started", null, Locale.getDefault()));
		}
		try {
			// The storage test is run through ebtTransfer, not through the clientStorage field of
			// this class.
			getEbtTransfer().clientStorageTest();
		} catch (Exception ex) {
			handleException(ex);
			return getStatusCode(ex);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(this.messageSource.getMessage("message.clientstoragetest_finished", null, Locale.getDefault()));
			}
		}
		return BackendConstants.StatusCode.NO_ERROR;
	}

	/**
	 * Lásd {@link ClientExample#clientBackendTest()}.
	 */
	@Override
	public BackendConstants.StatusCode clientBackendTest() {
		if (log.isInfoEnabled()) {
			log.info(this.messageSource.getMessage("message.clientbackendtest_started", null, Locale.getDefault()));
		}
		try {
			// The backend test is likewise run through ebtTransfer rather than the clientBackend
			// field.
			getEbtTransfer().clientBackendTest();
		} catch (Exception ex) {
			handleException(ex);
			return getStatusCode(ex);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(this.messageSource.getMessage("message.clientbackendtest_finished", null, Locale.getDefault()));
			}
		}
		return BackendConstants.StatusCode.NO_ERROR;
	}

	/**
	 * Lásd {@link ClientExample#migrate()}.
	 */
	@Override
	public BackendConstants.StatusCode migrate() {
		if (log.isInfoEnabled()) {
			log.info(this.messageSource.getMessage("message.migrate_started", null, Locale.getDefault()));
		}
		try {
			// Runs without the transaction manager here; any exception is logged and mapped like
			// the other single-call operations.
			getMigrationLogic().migrate();
		} catch (Exception ex) {
			handleException(ex);
			return getStatusCode(ex);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(this.messageSource.getMessage("message.migrate_finished", null, Locale.getDefault()));
			}
		}
		return BackendConstants.StatusCode.NO_ERROR;
	}

	/**
	 * Hibakezelés: a kivételt a típusának megfelelő üzenettel logoljuk.
	 * 
	 * @param ex
	 * 		Kivétel.
	 */
	private void handleException(Exception ex) {
		// Only picks the log message. The first matching instanceof check wins, so a more specific
		// subtype must come before its parent if one is ever added. An exception that matches
		// none, such as a NullPointerException, is logged with the unexpected-exception message.
		// The status code is chosen separately by getStatusCode.
		if (ex instanceof ClientInternalException) {
			log.error(this.messageSource.getMessage("error.client_internal_exception", null, Locale.getDefault()), ex);
		} else if (ex instanceof ClientMessageException) {
			log.error(this.messageSource.getMessage("error.client_message_exception", null, Locale.getDefault()), ex);
		} else if (ex instanceof SdkEnvironmentException) {
			log.error(this.messageSource.getMessage("error.sdk_environment_exception", null, Locale.getDefault()), ex);
		} else if (ex instanceof SdkInternalException) {
			log.error(this.messageSource.getMessage("error.sdk_internal_exception", null, Locale.getDefault()), ex);
		} else if (ex instanceof SdkMessageException) {
			log.error(this.messageSource.getMessage("error.sdk_message_exception", null, Locale.getDefault()), ex);
		} else if (ex instanceof SdkUserException) {
			log.error(this.messageSource.getMessage("error.sdk_user_exception", null, Locale.getDefault()), ex);
		} else if (ex instanceof ServerHttpEnvironmentException) {
			log.error(this.messageSource.getMessage("error.server_http_environment_exception", null, Locale.getDefault()), ex);
		} else if (ex instanceof ServerHttpUserException) {
			log.error(this.messageSource.getMessage("error.server_http_user_exception", null, Locale.getDefault()), ex);
		} else if (ex instanceof ServerStatusEnvironmentException) {
			log.error(this.messageSource.getMessage("error.server_status_environment_exception", null, Locale.getDefault()), ex);
		} else if (ex instanceof ServerStatusInternalException) {
			log.error(this.messageSource.getMessage("error.server_status_internal_exception", null, Locale.getDefault()), ex);
		} else if (ex instanceof ServerStatusMessageException) {
			log.error(this.messageSource.getMessage("error.server_status_message_exception", null, Locale.getDefault()), ex);
		} else if (ex instanceof ServerStatusUserException) {
			log.error(this.messageSource.getMessage("error.server_status_user_exception", null, Locale.getDefault()), ex);
		} else {
			log.error(this.messageSource.getMessage("error.unexpected_exception", null, Locale.getDefault()), ex);
		}
	}

	/**
	 * Hiba -> statuskód konverzió.
	 *
	 * @param ex
	 * 		Kivétel
	 * @return Statuskód.
	 */
	private BackendConstants.StatusCode getStatusCode(Exception ex) {
		// Checks the four base categories in the order environment, internal, message, user. An
		// exception outside all of them, for example an IllegalStateException, yields FATAL_ERROR.
		if (ex instanceof EnvironmentException) {
			return BackendConstants.StatusCode.ENVIRONMENT_ERROR;
		} else if (ex instanceof InternalException) {
			return BackendConstants.StatusCode.INTERNAL_ERROR;
		} else if (ex instanceof MessageException) {
			return BackendConstants.StatusCode.MESSAGE_ERROR;
		} else if (ex instanceof UserException) {
			return BackendConstants.StatusCode.USER_ERROR;
		}
		return BackendConstants.StatusCode.FATAL_ERROR;
	}

	/**
	 * Sikertelen üzenetszám -> statuskód konverzió.
	 * 
	 * @param failedCnt
	 *            Sikertelenül feldolgozott üzenetek száma
	 * @return Statuskód
	 */
	private BackendConstants.StatusCode getStatusCode(int failedCnt) {
		// Only zero versus non-zero matters: 1 failure out of 100 and 100 out of 100 both return
		// MESSAGE_ERROR.
		if (failedCnt == 0) {
			return BackendConstants.StatusCode.NO_ERROR;
		} else {
			return BackendConstants.StatusCode.MESSAGE_ERROR;
		}
	}
}
