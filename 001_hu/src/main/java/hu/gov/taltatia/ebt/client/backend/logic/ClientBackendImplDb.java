/*
 * Stores messages downloaded by the client SDK in the BUSINESSMESSAGES and ATTACHMENTS tables and,
 * depending on configuration, also as files under a download folder. Each ClientBackend callback
 * logs its call and pulls the envelope header, content stream, attachments and channel name out of
 * the container. It then hands them to processDownloadedMessage and wraps any failure in
 * ClientInternalException. That method inserts a new row or updates the row already holding the
 * same envelope message ID, and the two options chosen at construction decide whether content goes
 * to BLOB columns, to files, or to both. Every file path is checked by ensureInsideDownloadFolder
 * before it is written.
 */
package hu.gov.taltatia.ebt.client.backend.logic;

import hu.gov.taltatia.ebt.client.backend.BackendDbConstants;
import hu.gov.taltatia.ebt.client.sdk.SdkConstants;
import hu.gov.taltatia.ebt.client.sdk.exception.ClientInternalException;
import hu.gov.taltatia.ebt.client.sdk.exception.base.MessageException;
import hu.gov.taltatia.ebt.client.sdk.logic.ClientBackend;
import hu.gov.taltatia.ebt.client.sdk.model.Attachment;
import hu.gov.taltatia.ebt.client.sdk.model.BusinessDataContainer;
import hu.gov.taltatia.ebt.client.sdk.model.VPEnvelopeHeader;
import hu.gov.taltatia.ebt.client.sdk.utils.DBUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataSource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * ClientBackend that keeps downloaded messages in a relational database; as an InitializingBean
 * its setters must all be called before afterPropertiesSet, which validates the message source and
 * folder and creates the folder.
 */
public class ClientBackendImplDb implements ClientBackend, InitializingBean
{

	private static final Log log = LogFactory.getLog(ClientBackendImplDb.class);

	/**
	 * Resolves every log and error text in this class, so almost every method fails with a
	 * NullPointerException if it is unset; afterPropertiesSet checks it first for that reason.
	 */
	private MessageSource messageSource;
	/**
	 * Used for the probe queries and for the positional attachment inserts; it is also passed to
	 * DBUtils when naming the generated key column.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * Runs the named-parameter lookup, update, delete and insert statements against
	 * BUSINESSMESSAGES.
	 */
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	/**
	 * Root of all file output: each message gets the subfolder
	 * downloadProcessedFolder/messageIDRaw, and ensureInsideDownloadFolder rejects any path that
	 * resolves outside it.
	 */
	private String downloadProcessedFolder;
	/**
	 * DATABASE puts content and attachment bytes into BLOB columns; any other value writes them
	 * only to files and leaves those columns empty or null.
	 */
	private BackendDbConstants.BLOB_STORAGE_OPTION storageOption;
	/**
	 * PHASE1 additionally writes files (content, header properties, exception trace, attachments)
	 * even when bytes are already stored in the database.
	 */
	private BackendDbConstants.COMPATIBILITY_OPTION compatibilityOption;
	/**
	 * Turns content streams and byte arrays into BLOB parameters through SqlLobValue; it must be
	 * set before any message with a channel name is processed in DATABASE mode.
	 */
	private LobHandler lobHandler;

	/**
	 * Implementation of the ClientBackend interface, storing the messages in a Database.
	 */
	public ClientBackendImplDb(BackendDbConstants.BLOB_STORAGE_OPTION storageOption, BackendDbConstants.COMPATIBILITY_OPTION compatibilityOption) {
		// Both options are fixed for the life of the bean; there are no setters, so switching
		// storage mode needs a new instance.
		this.storageOption = storageOption;
		this.compatibilityOption = compatibilityOption;
	}

	public void setMessageSource(MessageSource messageSource)
	{
		this.messageSource = messageSource;
	}


	public MessageSource getMessageSource()
	{
		return messageSource;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate)
	{
		this.jdbcTemplate = jdbcTemplate;
	}

	public JdbcTemplate getJdbcTemplate()
	{
		return jdbcTemplate;
	}


	public void setDownloadProcessedFolder(String downloadProcessedFolder)
	{
		this.downloadProcessedFolder = downloadProcessedFolder;
	}

	public String getDownloadProcessedFolder()
	{
		return downloadProcessedFolder;
	}

	public void setLobHandler(LobHandler lobHandler)
	{
		this.lobHandler = lobHandler;
	}

	public LobHandler getLobHandler()
	{
		return lobHandler;
	}

	public void setNamedParameterJdbcTemplate(NamedParameterJdbcTemplate namedParameterJdbcTemplate)
	{
		this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
	}

	public NamedParameterJdbcTemplate getNamedParameterJdbcTemplate()
	{
		return namedParameterJdbcTemplate;
	}

	/**
	 * Probes the database with a trivial query against the DUAL table; any failure, including a
	 * missing DUAL table, is rethrown as ClientInternalException with a localized text, so
	 * messageSource must already be set.
	 */
	public void init()
	{
		try
		{
			String sql = "SELECT COUNT(1) FROM DUAL WHERE 1=1";
			jdbcTemplate.queryForObject(sql, Integer.class);
		}
		catch (Exception e)
		{
			throw new ClientInternalException(messageSource.getMessage("error.client_storage.internal_error", null, Locale.getDefault()), "client_storage.internal_error", e);
		}
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet()
	{
		// Checked before anything else because the other error messages below are resolved through
		// messageSource.
		if (messageSource == null)
		{
			throw new ClientInternalException("messageSource not set!", "");
		}

		// An empty or null folder would make every derived path relative to the working directory,
		// so startup is refused instead.
		if (StringUtils.isEmpty(downloadProcessedFolder))
		{
			throw new ClientInternalException(messageSource.getMessage("error.property_not_set", new Object[] { "downloadProcessedFolder" }, Locale.getDefault()), "error.property_not_set");
		}

		// try to create the download folder
		try
		{
			File directory = new File(downloadProcessedFolder);
			// forceMkdir also creates missing parent folders; an existing folder is kept as is and
			// its contents are not touched.
			if (!directory.exists())
			{
				FileUtils.forceMkdir(directory);
			}

		}
		catch (Exception e)
		{
			throw new ClientInternalException(messageSource.getMessage("error.client_storage.directory_initialization_failed", null, Locale.getDefault()), "client_storage.directory_initialization_failed", e);
		}

	}

	/**
	 * Stores a fault message the same way as a business message, except that attachments are
	 * passed as null, so no ATTACHMENTS rows or attachment files are written for a fault.
	 */
	@Override
	public void processVPFault(BusinessDataContainer businessDataContainer)
	{

		if (log.isInfoEnabled())
		{
			log.info(messageSource.getMessage("message.method_called", new Object[] { "processVPFault" }, Locale.getDefault()));
		}

		if (log.isDebugEnabled())
		{
			log.debug(String.format("businessDataContainer:%s", businessDataContainer));
		}

		try
		{
			// A container with no header throws a NullPointerException here, which the catch below
			// turns into ClientInternalException like any other failure.
			VPEnvelopeHeader vpEnvelopeHeader = businessDataContainer.getVPEnvelopeHeader();
			processDownloadedMessage(vpEnvelopeHeader.getMessageIDRaw(), vpEnvelopeHeader, businessDataContainer.getBusinessMessageStream(), null, null, businessDataContainer.getChannelName());
		}
		catch (Exception e)
		{
			log.error("processVPFault.error", e);
			// The original exception is kept as the cause; the message and code are the same fixed
			// key for every callback, so the logged text is what identifies the failing call.
			throw new ClientInternalException("client_clientbackend.internal_error", "client_clientbackend.internal_error", e);
		}
		finally
		{
			if (log.isInfoEnabled())
			{
				log.info(messageSource.getMessage("message.method_finished", new Object[] { "processVPFault" }, Locale.getDefault()));
			}
		}
	}


	/**
	 * Delegates with the container's attachments; the stored state is DOWNLOAD_PROCESSED, the same
	 * as for an ordinary business message.
	 */
	@Override
	public void processVPAppReceipt(BusinessDataContainer businessDataContainer)
	{

		if (log.isInfoEnabled())
		{
			log.info(messageSource.getMessage("message.method_called", new Object[] { "processVPAppReceipt" }, Locale.getDefault()));
		}

		if (log.isDebugEnabled())
		{
			log.debug(String.format("businessDataContainer:%s", businessDataContainer));
		}

		try
		{
			VPEnvelopeHeader vpEnvelopeHeader = businessDataContainer.getVPEnvelopeHeader();
			processDownloadedMessage(vpEnvelopeHeader.getMessageIDRaw(), vpEnvelopeHeader, businessDataContainer.getBusinessMessageStream(), businessDataContainer.getAttachments(), null, businessDataContainer.getChannelName());
		}
		catch (Exception e)
		{
			log.error("processVPCommunicationTest.error", e);
			throw new ClientInternalException("client_clientbackend.internal_error", "client_clientbackend.internal_error", e);
		}
		finally
		{
			if (log.isInfoEnabled())
			{
				log.info(messageSource.getMessage("message.method_finished", new Object[] { "processVPAppReceipt" }, Locale.getDefault()));
			}
		}
	}


	/**
	 * Communication test messages are persisted exactly like business messages, including
	 * attachments; nothing in the stored row marks them as a test.
	 */
	@Override
	public void processVPCommunicationTest(BusinessDataContainer businessDataContainer)
	{

		if (log.isInfoEnabled())
		{
			log.info(messageSource.getMessage("message.method_called", new Object[] { "processVPCommunicationTest" }, Locale.getDefault()));
		}

		if (log.isDebugEnabled())
		{
			log.debug(String.format("businessDataContainer:%s", businessDataContainer));
		}

		try
		{
			VPEnvelopeHeader vpEnvelopeHeader = businessDataContainer.getVPEnvelopeHeader();
			processDownloadedMessage(vpEnvelopeHeader.getMessageIDRaw(), vpEnvelopeHeader, businessDataContainer.getBusinessMessageStream(), businessDataContainer.getAttachments(), null, businessDataContainer.getChannelName());
		}
		catch (Exception e)
		{
			log.error("processVPCommunicationTest.error", e);
			throw new ClientInternalException("client_clientbackend.internal_error", "client_clientbackend.internal_error", e);
		}
		finally
		{
			if (log.isInfoEnabled())
			{
				log.info(messageSource.getMessage("message.method_finished", new Object[] { "processVPCommunicationTest" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * The receipt type is only logged; the stored row does not record it, so receipts of all types
	 * look alike in the table.
	 */
	@Override
	public void processNAVReceipt(BusinessDataContainer businessDataContainer, SdkConstants.NAV_RECEIPT_TYPE type)
	{

		if (log.isInfoEnabled())
		{
			log.info(messageSource.getMessage("message.method_called", new Object[] { "processNAVReceipt" }, Locale.getDefault()));
		}

		if (log.isDebugEnabled())
		{
			log.debug(String.format("businessDataContainer:%s type:%s", businessDataContainer, type));
		}

		try
		{
			VPEnvelopeHeader vpEnvelopeHeader = businessDataContainer.getVPEnvelopeHeader();
			processDownloadedMessage(vpEnvelopeHeader.getMessageIDRaw(), vpEnvelopeHeader, businessDataContainer.getBusinessMessageStream(), businessDataContainer.getAttachments(), null, businessDataContainer.getChannelName());
		}
		catch (Exception e)
		{
			log.error("processNAVReceipt.error", e);
			throw new ClientInternalException("client_clientbackend.internal_error", "client_clientbackend.internal_error", e);
		}
		finally
		{
			if (log.isInfoEnabled())
			{
				log.info(messageSource.getMessage("message.method_finished", new Object[] { "processNAVReceipt" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Main path for ordinary downloaded messages: header, content, attachments and channel name go
	 * to processDownloadedMessage with no exception, giving state DOWNLOAD_PROCESSED.
	 */
	@Override
	public void processBusinessMessage(BusinessDataContainer businessDataContainer)
	{

		if (log.isInfoEnabled())
		{
			log.info(messageSource.getMessage("message.method_called", new Object[] { "processBusinessMessage" }, Locale.getDefault()));
		}

		if (log.isDebugEnabled())
		{
			log.debug(String.format("businessDataContainer:%s", businessDataContainer));
		}

		try
		{
			VPEnvelopeHeader vpEnvelopeHeader = businessDataContainer.getVPEnvelopeHeader();
			processDownloadedMessage(vpEnvelopeHeader.getMessageIDRaw(), vpEnvelopeHeader, businessDataContainer.getBusinessMessageStream(), businessDataContainer.getAttachments(), null, businessDataContainer.getChannelName());
		}
		catch (Exception e)
		{
			log.error("processBusinessMessage.error", e);
			throw new ClientInternalException("client_clientbackend.internal_error", "client_clientbackend.internal_error", e);
		}
		finally
		{
			if (log.isInfoEnabled())
			{
				log.info(messageSource.getMessage("message.method_finished", new Object[] { "processBusinessMessage" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Records a message that failed to process; the container may be null, in which case only
	 * messageIDRaw and the exception are known.
	 */
	@Override
	public void processMessageFault(BusinessDataContainer businessDataContainer, String messageIDRaw, MessageException messageException)
	{

		if (log.isInfoEnabled())
		{
			log.info(messageSource.getMessage("message.method_called", new Object[] { "processMessageFault" }, Locale.getDefault()));
		}

		if (log.isDebugEnabled())
		{
			log.debug(String.format("businessDataContainer:%s messageIDRaw:%s messageException:%s", businessDataContainer, messageIDRaw, messageException));
		}

		try
		{
			VPEnvelopeHeader vpEnvelopeHeader = null;
			String channelName = null;
			// With a null container the channel name stays null, so processDownloadedMessage
			// writes no database row at all and, under PHASE1, only the exception file.
			if (businessDataContainer != null)
			{
				vpEnvelopeHeader = businessDataContainer.getVPEnvelopeHeader();
				channelName = businessDataContainer.getChannelName();
			}
			// Content and attachments are always null here, so in DATABASE mode an empty BLOB is
			// stored and in file mode an empty content file is created.
			processDownloadedMessage(messageIDRaw, vpEnvelopeHeader, null, null, messageException, channelName);
		}
		catch (Exception e)
		{
			log.error("processMessageFault.error", e);
			throw new ClientInternalException("client_clientbackend.internal_error", "client_clientbackend.internal_error", e);
		}
		finally
		{
			if (log.isInfoEnabled())
			{
				log.info(messageSource.getMessage("message.method_finished", new Object[] { "processMessageFault" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Health check used by the SDK: it runs the same probe query as init and fails with the
	 * client_backend error key if the database is unreachable.
	 */
	@Override
	public void clientBackendTest()
	{

		if (log.isInfoEnabled())
		{
			log.info(messageSource.getMessage("message.method_called", new Object[] { "test" }, Locale.getDefault()));
		}

		try
		{
			String sql = "SELECT count(1) FROM DUAL WHERE 1=1";
			jdbcTemplate.queryForObject(sql, Integer.class);
		}
		catch (Exception e)
		{
			throw new ClientInternalException(messageSource.getMessage("error.client_backend.internal_error", null, Locale.getDefault()), "client_backend.internal_error", e);
		}
		finally
		{
			if (log.isInfoEnabled())
			{
				log.info(messageSource.getMessage("message.method_finished", new Object[] { "test" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Stores the downloaded message, its envelope data and attachments in the database,
	 * and depending on the storage and compatibility options also in files.
	 *
	 * @param messageIDRaw given message ID
	 * @param vpEnvelopeHeader
	 * @param messageStream given message content which will be saved
	 * @throws IOException
	 */
	private void processDownloadedMessage(String messageIDRaw, VPEnvelopeHeader vpEnvelopeHeader, DataSource messageStream, List<Attachment> attachments, MessageException messageException, String channelName)
			throws IOException
	{
		if (log.isDebugEnabled())
		{
			log.debug(messageSource.getMessage("message.method_called", new Object[] { "processDownloadedMessage" }, Locale.getDefault()));
			log.debug(String.format("messageIDRaw:%s vpEnvelopeHeader:%s messageStream:%s attachments:%s messageException:%s channelName:%s", messageIDRaw, vpEnvelopeHeader, messageStream, attachments, messageException, channelName));
		}

		try
		{
			// Example: folder /data/down and messageIDRaw M1 give /data/down/M1; every file for
			// this message lands there or, for attachments, in a subfolder of it.
			String directoryPath = getDownloadProcessedFolder() + File.separator + messageIDRaw;

			Number businessMessageId = null;
			InputStream in = null;

			String subCode = null;
			Integer subCodeId = null;
			// Defaults to DOWNLOAD_PROCESSED and is switched to DOWNLOAD_PROCESSED_FAILED only
			// when an exception is passed in.
			String state = BackendDbConstants.STATE.DOWNLOAD_PROCESSED.name();
			SqlLobValue messageLob = null;
			// The exception's sub code, sub code ID and full stack trace become the
			// MESSAGEEXCEPTION_* columns; without an exception all three are bound as null.
			if (messageException != null)
			{
				subCode = messageException.getSubCode();
				subCodeId = messageException.getSubCodeId();
				messageLob = new SqlLobValue(ExceptionUtils.getStackTrace(messageException));
				state = BackendDbConstants.STATE.DOWNLOAD_PROCESSED_FAILED.name();

				if (BackendDbConstants.COMPATIBILITY_OPTION.PHASE1.equals(this.compatibilityOption))
				{
					String path = directoryPath + File.separator + BackendDbConstants.MESSAGEEXCEPTION_FILE_NAME;
					File exceptionFile = new File(path);
					// Checked before creating the directory so that a message ID resolving outside
					// the download folder fails before anything is created on disk.
					ensureInsideDownloadFolder(exceptionFile);
					File directory = exceptionFile.getParentFile();
					if (!directory.exists())
					{
						FileUtils.forceMkdir(directory);
					}
					PrintStream printStream = null;
					try
					{
						// Any existing exception file for the same message ID is overwritten, so
						// reprocessing keeps only the latest trace.
						printStream = new PrintStream(new FileOutputStream(exceptionFile));
						messageException.printStackTrace(printStream);
					}
					finally
					{
						IOUtils.closeQuietly(printStream);
					}
				}
			}

			/*
			 * Prepare parameter for messages database table.
			 */
			String relatesTo = null;
			// All header-derived columns stay null when no header is given, which happens for
			// faults reported without a container.
			String messageType = null;
			String from = null;
			String to = null;
			String onBehalfOf = null;
			String replyTo = null;
			Date created = null;
			if (vpEnvelopeHeader != null)
			{
				relatesTo = vpEnvelopeHeader.getRelatesToRaw();
				messageType = vpEnvelopeHeader.getMessageType();
				from = vpEnvelopeHeader.getFrom();
				to = vpEnvelopeHeader.getTo();
				onBehalfOf = vpEnvelopeHeader.getOnBehalfOf();
				replyTo = vpEnvelopeHeader.getReplyTo();
				created = vpEnvelopeHeader.getCreated();

				if (BackendDbConstants.COMPATIBILITY_OPTION.PHASE1.equals(this.compatibilityOption))
				{
					String path = directoryPath + File.separator + BackendDbConstants.VPENVELOPEHEADER_FILE_NAME;
					File propertyFile = new File(path);
					ensureInsideDownloadFolder(propertyFile);
					File directory = propertyFile.getParentFile();
					if (!directory.exists())
					{
						FileUtils.forceMkdir(directory);
					}
					// Writes the header's Properties in the standard java.util.Properties text
					// format, replacing any earlier file for this message ID.
					Properties props = vpEnvelopeHeader.getProperties();
					FileOutputStream fos = null;
					try
					{
						fos = new FileOutputStream(path);
						props.store(fos, null);
					}
					finally
					{
						IOUtils.closeQuietly(fos);
					}
				}
			}

			// Nothing is written to the database, and no attachments are stored, unless a channel
			// name is known; the PHASE1 files above are written regardless.
			if (channelName != null)
			{
				try
				{
					SqlLobValue lobValue = null;
					// Chooses where the content bytes go: in DATABASE mode into the BLOB
					// parameter, otherwise only into the content file, with the BLOB parameter
					// left null.
					if (BackendDbConstants.BLOB_STORAGE_OPTION.DATABASE.equals(this.storageOption))
					{
						// A missing stream is stored as an empty BLOB rather than null, so in
						// DATABASE mode the column is never null for rows written here.
						if (messageStream != null)
						{
							in = messageStream.getInputStream();
							// -1: the stream is read to its end (available() is not its length)
							lobValue = new SqlLobValue(in, -1, this.lobHandler);
						}
						else
						{
							lobValue = new SqlLobValue(new byte[0], this.lobHandler);
						}

						// In this branch the content DataSource is opened a second time by
						// saveMessageToFile, while the stream opened above is still waiting to be
						// read by the SQL statement.
						if (BackendDbConstants.COMPATIBILITY_OPTION.PHASE1.equals(this.compatibilityOption))
						{
							String contentPath = directoryPath + File.separator + BackendDbConstants.CONTENT_FILE_NAME;
							saveMessageToFile(messageStream, contentPath);
						}
					}
					else
					{
						String contentPath = directoryPath + File.separator + BackendDbConstants.CONTENT_FILE_NAME;
						saveMessageToFile(messageStream, contentPath);
					}

					// One parameter source serves the lookup, the attachment delete, the update
					// and the insert; each statement uses only the names it contains.
					MapSqlParameterSource namedParameters = new MapSqlParameterSource();
					namedParameters.addValue("CHANNELNAME", channelName, Types.VARCHAR);
					namedParameters.addValue("DIRECTION", BackendDbConstants.DIRECTION.DOWN.name(), Types.VARCHAR);
					namedParameters.addValue("STATE", state, Types.VARCHAR);
					namedParameters.addValue("ENVELOPE_MESSAGEID", messageIDRaw, Types.VARCHAR);
					namedParameters.addValue("ENVELOPE_RELATESTO", relatesTo, Types.VARCHAR);
					namedParameters.addValue("ENVELOPE_MESSAGETYPE", messageType, Types.VARCHAR);
					namedParameters.addValue("ENVELOPE_FROM", from, Types.VARCHAR);
					namedParameters.addValue("ENVELOPE_TO", to, Types.VARCHAR);
					namedParameters.addValue("ENVELOPE_ONBEHALFOF", onBehalfOf, Types.VARCHAR);
					namedParameters.addValue("ENVELOPE_REPLYTO", replyTo, Types.VARCHAR);
					namedParameters.addValue("ENVELOPE_CREATED", created, Types.TIMESTAMP);
					namedParameters.addValue("MESSAGEEXCEPTION_SUBCODE", subCode, Types.VARCHAR);
					namedParameters.addValue("MESSAGEEXCEPTION_SUBCODEID", subCodeId, Types.INTEGER);
					namedParameters.addValue("MESSAGEEXCEPTION_TOSTRING", messageLob, Types.CLOB);
					namedParameters.addValue("BUSINESSMESSAGESTREAM", lobValue, Types.BLOB);
					namedParameters.addValue("FILENAME", BackendDbConstants.CONTENT_FILE_NAME, Types.VARCHAR);

					// Looks up an existing row by envelope message ID, so a message downloaded
					// again updates its row instead of adding a second one.
					String sql = "SELECT B.BUSINESSMESSAGEID FROM BUSINESSMESSAGES B WHERE B.ENVELOPE_MESSAGEID=:ENVELOPE_MESSAGEID";
					try
					{
						businessMessageId = getNamedParameterJdbcTemplate().queryForObject(sql, namedParameters, BigDecimal.class);
					}
					catch (EmptyResultDataAccessException e)
					{
						// NOP... egyelore nincs ilyen bejegyzes
						businessMessageId = null;
					}

					// Update path: old attachment rows are deleted first because the loop below
					// inserts the current attachments afresh, and keeping the old ones would
					// duplicate them.
					if (businessMessageId != null)
					{
						// Bound as DECIMAL because the lookup returned it as BigDecimal.
						namedParameters.addValue("BUSINESSMESSAGEID", businessMessageId, Types.DECIMAL);

						sql = "DELETE FROM ATTACHMENTS WHERE BUSINESSMESSAGEID = :BUSINESSMESSAGEID";
						getNamedParameterJdbcTemplate().update(sql, namedParameters);

						// On update LAST_MODIFIED is set to the current time and RECEIVED is
						// cleared, while on insert LAST_MODIFIED starts as NULL.
						sql = "UPDATE BUSINESSMESSAGES SET\n" +
								"CHANNELNAME = :CHANNELNAME,\n" +
								"DIRECTION = :DIRECTION,\n" +
								"STATE = :STATE,\n" +
								"LAST_MODIFIED = CURRENT_TIMESTAMP,\n" +
								"RECEIVED = NULL,\n" +
								"ENVELOPE_MESSAGEID = :ENVELOPE_MESSAGEID,\n" +
								"ENVELOPE_RELATESTO = :ENVELOPE_RELATESTO,\n" +
								"ENVELOPE_MESSAGETYPE = :ENVELOPE_MESSAGETYPE,\n" +
								"ENVELOPE_FROM = :ENVELOPE_FROM,\n" +
								"ENVELOPE_TO = :ENVELOPE_TO,\n" +
								"ENVELOPE_ONBEHALFOF = :ENVELOPE_ONBEHALFOF,\n" +
								"ENVELOPE_REPLYTO = :ENVELOPE_REPLYTO,\n" +
								"ENVELOPE_CREATED = :ENVELOPE_CREATED,\n" +
								"MESSAGEEXCEPTION_SUBCODE = :MESSAGEEXCEPTION_SUBCODE,\n" +
								"MESSAGEEXCEPTION_SUBCODEID = :MESSAGEEXCEPTION_SUBCODEID,\n" +
								"MESSAGEEXCEPTION_TOSTRING = :MESSAGEEXCEPTION_TOSTRING,\n" +
								"BUSINESSMESSAGESTREAM = :BUSINESSMESSAGESTREAM,\n" +
								"FILENAME = :FILENAME\n" +
								"WHERE BUSINESSMESSAGEID = :BUSINESSMESSAGEID";
						getNamedParameterJdbcTemplate().update(sql, namedParameters);
					}
					else
					{
						sql = "INSERT INTO BUSINESSMESSAGES(\n" +
								"CHANNELNAME, DIRECTION, STATE, LAST_MODIFIED, ENVELOPE_MESSAGEID,\n" +
								"ENVELOPE_RELATESTO, ENVELOPE_MESSAGETYPE, ENVELOPE_FROM, ENVELOPE_TO, ENVELOPE_ONBEHALFOF, ENVELOPE_REPLYTO,\n" +
								"ENVELOPE_CREATED, MESSAGEEXCEPTION_SUBCODE, MESSAGEEXCEPTION_SUBCODEID, MESSAGEEXCEPTION_TOSTRING, BUSINESSMESSAGESTREAM, FILENAME\n" +
								") VALUES ( " +
								":CHANNELNAME, :DIRECTION, :STATE, NULL, :ENVELOPE_MESSAGEID,\n" +
								":ENVELOPE_RELATESTO, :ENVELOPE_MESSAGETYPE, :ENVELOPE_FROM, :ENVELOPE_TO, :ENVELOPE_ONBEHALFOF, :ENVELOPE_REPLYTO,\n" +
								":ENVELOPE_CREATED, :MESSAGEEXCEPTION_SUBCODE, :MESSAGEEXCEPTION_SUBCODEID, :MESSAGEEXCEPTION_TOSTRING, :BUSINESSMESSAGESTREAM, :FILENAME\n" +
								")";

						// The key column name is passed through DBUtils.convertColumnCase together
						// with the JdbcTemplate, and the generated key returned by the driver
						// becomes the parent ID for the attachment rows.
						KeyHolder keyHolder = new GeneratedKeyHolder();
						getNamedParameterJdbcTemplate().update(sql, namedParameters, keyHolder, new String[]{DBUtils.convertColumnCase(jdbcTemplate, "BUSINESSMESSAGEID")});
						businessMessageId = keyHolder.getKey();
					}
				}
				finally
				{
					// Closed only after the update or insert has run, because SqlLobValue reads
					// the stream when the statement executes; closing earlier would store a
					// truncated or failed BLOB.
					IOUtils.closeQuietly(in);
				}
				// Attachments follow the message row because their inserts need businessMessageId;
				// a null or empty list skips the loop.
				if (CollectionUtils.isNotEmpty(attachments))
				{
					// Example: /data/down/M1 plus the attachment folder name plus the attachment
					// file name; the file name comes from the message, and saveMessageToFile
					// rejects names that resolve outside the download folder.
					String attachmentDirectoryPath = directoryPath + File.separator + BackendDbConstants.ATTACHMENT_DIR;
					for (Attachment attachment : attachments)
					{
						// Reset for each attachment so a failure on one attachment cannot reuse
						// the previous attachment's stream or value.
						SqlLobValue lobValue = null;
						in = null;
						try
						{
							// Same split as for the content: DATABASE mode streams the bytes into
							// the BLOB column, other modes write only a file and insert the row
							// with a null CONTENTSTREAM.
							if (BackendDbConstants.BLOB_STORAGE_OPTION.DATABASE.equals(this.storageOption))
							{
								in = attachment.getContentStream().getInputStream();
								lobValue = new SqlLobValue(in, -1, this.lobHandler);

								if (BackendDbConstants.COMPATIBILITY_OPTION.PHASE1.equals(this.compatibilityOption))
								{
									String attachmentPath = attachmentDirectoryPath + File.separator + attachment.getFileName();
									saveMessageToFile(attachment.getContentStream(), attachmentPath);
								}
							}
							else
							{
								String attachmentPath = attachmentDirectoryPath + File.separator + attachment.getFileName();
								saveMessageToFile(attachment.getContentStream(), attachmentPath);
							}

							// Positional insert with explicit SQL types so that a null lobValue in
							// file mode is bound as a typed null BLOB.
							String sql = "INSERT INTO ATTACHMENTS(BUSINESSMESSAGEID, FILENAME, CONTENTSTREAM) VALUES (?, ?, ?)";
							jdbcTemplate.update(sql,
									new Object[]{businessMessageId, attachment.getFileName(), lobValue},
									new int[]{Types.NUMERIC, Types.VARCHAR, Types.BLOB});

						}
						finally
						{
							// As with the content, the stream is closed only after the insert has
							// consumed it.
							IOUtils.closeQuietly(in);
						}
					}
				}
			}
		}
		finally
		{
			// Logged in finally so the finish message appears even when a database or file step
			// has thrown.
			if (log.isDebugEnabled())
			{
				log.debug(messageSource.getMessage("message.method_finished", new Object[] { "processDownloadedMessage" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Save given messageStream into given filePath.
	 *
	 * @param messageStream given messageStream which will be saved
	 * @param path full path of file with name into store messageStream
	 * @throws IOException
	 */
	private void saveMessageToFile(DataSource messageStream, String path) throws IOException
	{
		// Both the entry and exit messages are logged at debug level only, unlike the public
		// callbacks, which log at info.
		if (log.isDebugEnabled())
		{
			log.debug(messageSource.getMessage("message.method_called", new Object[] { "saveMessageToFile" }, Locale.getDefault()));
			log.debug(String.format("messageStream:%s path:%s", messageStream, path));
		}

		try
		{
			File messageFile = new File(path);
			// Called before any directory is created or file opened, so a rejected path leaves
			// nothing behind.
			ensureInsideDownloadFolder(messageFile);
			// An existing file is not an error; it is overwritten below and noted only at debug
			// level.
			if (messageFile.exists() && log.isDebugEnabled())
			{
				log.debug("File: [" + path + "] already exists, overwriting.");
			}

			File directory = messageFile.getParentFile();
			if (!directory.exists())
			{
				FileUtils.forceMkdir(directory);
			}

			FileOutputStream fos = null;
			InputStream in = null;

			try
			{
				// The file is created or truncated before the stream is checked, so a null
				// messageStream leaves an empty file rather than none.
				fos = new FileOutputStream(messageFile);
				// IOUtils.copy reads the DataSource's stream to its end and writes everything to
				// the file; the stream is closed before the file in the finally block.
				if (messageStream != null)
				{
					in = messageStream.getInputStream();
					IOUtils.copy(in, fos);
				}
			}
			finally
			{
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(fos);
			}
		}
		finally
		{
			if (log.isDebugEnabled())
			{
				log.debug(messageSource.getMessage("message.method_finished", new Object[] { "saveMessageToFile" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Checks that the given file lies within the download processed folder.
	 *
	 * @param file file to check
	 * @throws IOException if the file resolves to a location outside the download processed folder
	 */
	private void ensureInsideDownloadFolder(File file) throws IOException
	{
		// Compares canonical paths, so "..", "." and symbolic links are resolved on both sides
		// before the prefix test.
		String base = new File(getDownloadProcessedFolder()).getCanonicalPath();
		// The trailing separator stops a sibling folder from matching: with base /data/down,
		// /data/downloads/x does not start with /data/down/ and is rejected.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		// Example: messageIDRaw ../x gives /data/down/../x/content, whose canonical form
		// /data/x/content lacks the prefix, so an IOException is thrown and the calling callback
		// rethrows it as ClientInternalException.
		if (!file.getCanonicalPath().startsWith(prefix))
		{
			throw new IOException("File path is outside of the download folder: " + file.getPath());
		}
	}
}
