/*
 * Stores the client's message traffic in database tables through Spring's JdbcTemplate: downloaded
 * enveloped messages and segments, business messages with attachments waiting for upload, and
 * enveloped messages being uploaded. The storage option given to the constructor decides where
 * payload bytes live: in BLOB columns, or in files under per-stage folders keyed by message id,
 * with the matching mapper reading them back the same way. Rows move through STATE values:
 * downloads go from DOWNLOAD_NOTPROCESSED to processed or failed; business messages go from
 * UPLOAD_NOTPREPARED to UPLOAD_PREPARED; enveloped uploads go from UPLOAD_PREPARED to
 * UPLOAD_FINISHED. The list methods select rows by these states and the set...Processed methods
 * advance them. afterPropertiesSet validates the injected folders and creates them. The storage
 * methods resolve their log and error texts through the MessageSource and wrap unexpected failures
 * in ClientInternalException.
 */
package hu.gov.taltatia.ebt.client.backend.logic;

import hu.gov.taltatia.ebt.client.backend.BackendDbConstants;
import hu.gov.taltatia.ebt.client.backend.exception.UniqueConstraintException;
import hu.gov.taltatia.ebt.client.sdk.SdkConstants.CERT_REQUEST_TYPE;
import hu.gov.taltatia.ebt.client.sdk.SdkConstants.NAV_RECEIPT_TYPE;
import hu.gov.taltatia.ebt.client.sdk.exception.ClientInternalException;
import hu.gov.taltatia.ebt.client.sdk.exception.ClientMessageException;
import hu.gov.taltatia.ebt.client.sdk.exception.base.BaseException;
import hu.gov.taltatia.ebt.client.sdk.exception.base.MessageException;
import hu.gov.taltatia.ebt.client.sdk.logic.ClientStorage;
import hu.gov.taltatia.ebt.client.sdk.model.Attachment;
import hu.gov.taltatia.ebt.client.sdk.model.BusinessDataContainer;
import hu.gov.taltatia.ebt.client.sdk.model.DownloadedSegmentContainer;
import hu.gov.taltatia.ebt.client.sdk.model.EnvelopeContainer;
import hu.gov.taltatia.ebt.client.sdk.model.SegmentHeader;
import hu.gov.taltatia.ebt.client.sdk.model.UploadedEnvelopedMessageReceiptStatus;
import hu.gov.taltatia.ebt.client.sdk.model.VPEnvelopeHeader;
import hu.gov.taltatia.ebt.client.sdk.utils.DBUtils;
import hu.gov.taltatia.ebt.client.tools.DataSourceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * Spring calls afterPropertiesSet once all setters have run, so folder validation and directory
 * creation see the final configuration; init and clientStorageTest only probe the database.
 */
public class ClientStorageImplDb implements ClientStorage, InitializingBean {

	private static final Log log = LogFactory
			.getLog(ClientStorageImplDb.class);

	/**
	 * Resolves every log line and exception text by key in the default locale, so it must be set
	 * before anything else; afterPropertiesSet checks it first.
	 */
	private MessageSource messageSource;

	/**
	 * Runs all positional SQL and is also handed to DBUtils to obtain the blob separator used in
	 * SELECTs and the column-name case used for the generated key.
	 */
	private JdbcTemplate jdbcTemplate;

	/**
	 * Used only for the BUSINESSMESSAGES insert, which needs named parameters together with a
	 * KeyHolder to get back the generated BUSINESSMESSAGEID.
	 */
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	
	/**
	 * Root for downloaded enveloped message files; each message gets a subfolder named by its raw
	 * message id that holds DOWNLOADED_ENVELOPED_MESSAGE_NAME.
	 */
	private String downloadedFolder;
	
	private String downloadProcessedFolder;
	
	/**
	 * Root for business message payloads: <root>/<id>/CONTENT_FILE_NAME for the content and
	 * <root>/<id>/ATTACHMENT_DIR/<name> for each attachment.
	 */
	private String uploadPrepareFolder;
	
	/**
	 * Root for enveloped upload files; saveUploadableEnvelopedMessage and
	 * saveUploadedEnvelopedMessage both write <root>/<id>/UPLOADED_ENVELOPED_MESSAGE_NAME, and
	 * both load methods read from here.
	 */
	private String uploadFolder;
	
	private String uploadFinishedFolder;
	
	/**
	 * Each saveDownloadedCertificates call creates one timestamped subfolder here for the
	 * certificate files it writes.
	 */
	private String certificateFolder;
	
	/**
	 * Root for downloaded segment files, stored as <root>/<id>/<name of the decrypted DataSource>.
	 */
	private String downloadedSegmentFolder;
	
	/**
	 * Fixed at construction, with no setter. DATABASE streams payloads into BLOB columns; any
	 * other value writes files and leaves the BLOB columns null, so data can only be read back
	 * under the option it was written with.
	 */
	private BackendDbConstants.BLOB_STORAGE_OPTION storageOption;

	/**
	 * Wraps outgoing streams into SqlLobValue for inserts and opens BLOB columns as streams inside
	 * the mappers.
	 */
	private LobHandler lobHandler;
	
	/**
	 * Supplies the DataSource, created with the "blob" type and the row's file name, into which
	 * each mapper copies BLOB bytes in DATABASE mode.
	 */
	private DataSourceFactory dataSourceFactory;

	/**
	 * constructor
	 * @param storageOption
	 */
	public ClientStorageImplDb(BackendDbConstants.BLOB_STORAGE_OPTION storageOption) {
		super();
		// The only place the storage option is set; every save and load method branches on it.
		this.storageOption = storageOption;
	}

	/**
	 * @param messageSource the messageSource to set
	 */
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * @return the messageSource
	 */
	public MessageSource getMessageSource() {
		return messageSource;
	}
	
	/**
	 * @param jdbcTemplate the jdbcTemplate to set
	 */
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * @return the jdbcTemplate
	 */
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/**
	 * @param downloadedFolder the downloadedFolder to set
	 */
	public void setDownloadedFolder(String downloadedFolder) {
		this.downloadedFolder = downloadedFolder;
	}

	/**
	 * @return the downloadedFolder
	 */
	public String getDownloadedFolder() {
		return downloadedFolder;
	}

	/**
	 * @param downloadProcessedFolder the downloadProcessedFolder to set
	 */
	public void setDownloadProcessedFolder(String downloadProcessedFolder) {
		this.downloadProcessedFolder = downloadProcessedFolder;
	}

	/**
	 * @return the downloadProcessedFolder
	 */
	public String getDownloadProcessedFolder() {
		return downloadProcessedFolder;
	}

	/**
	 * @param uploadPrepareFolder the uploadPrepareFolder to set
	 */
	public void setUploadPrepareFolder(String uploadPrepareFolder) {
		this.uploadPrepareFolder = uploadPrepareFolder;
	}

	/**
	 * @return the uploadPrepareFolder
	 */
	public String getUploadPrepareFolder() {
		return uploadPrepareFolder;
	}

	/**
	 * @param uploadFolder the uploadFolder to set
	 */
	public void setUploadFolder(String uploadFolder) {
		this.uploadFolder = uploadFolder;
	}

	/**
	 * @return the uploadFolder
	 */
	public String getUploadFolder() {
		return uploadFolder;
	}

	/**
	 * @param uploadFinishedFolder the uploadFinishedFolder to set
	 */
	public void setUploadFinishedFolder(String uploadFinishedFolder) {
		this.uploadFinishedFolder = uploadFinishedFolder;
	}

	/**
	 * @return the uploadFinishedFolder
	 */
	public String getUploadFinishedFolder() {
		return uploadFinishedFolder;
	}

	/**
	 * @param certificateFolder the certificateFolder to set
	 */
	public void setCertificateFolder(String certificateFolder) {
		this.certificateFolder = certificateFolder;
	}

	/**
	 * @return the certificateFolder
	 */
	public String getCertificateFolder() {
		return certificateFolder;
	}
	
	/**
	 * @param downloadedSegmentFolder the downloadedSegmentFolder to set
	 */
	public void setDownloadedSegmentFolder(String downloadedSegmentFolder) {
		this.downloadedSegmentFolder = downloadedSegmentFolder;
	}

	/**
	 * @return the downloadedSegmentFolder
	 */
	public String getDownloadedSegmentFolder() {
		return downloadedSegmentFolder;
	}

	/**
	 * @param lobHandler the lobHandler to set
	 */
	public void setLobHandler(LobHandler lobHandler) {
		this.lobHandler = lobHandler;
	}

	/**
	 * @return the lobHandler
	 */
	public LobHandler getLobHandler() {
		return lobHandler;
	}

	/**
	 * @param namedParameterJdbcTemplate the namedParameterJdbcTemplate to set
	 */
	public void setNamedParameterJdbcTemplate(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
		this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
	}

	/**
	 * @return the namedParameterJdbcTemplate
	 */
	public NamedParameterJdbcTemplate getNamedParameterJdbcTemplate() {
		return namedParameterJdbcTemplate;
	}

	/**
	 * @param dataSourceFactory the dataSourceFactory to set
	 */
	public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
		this.dataSourceFactory = dataSourceFactory;
	}

	/**
	 * @return the dataSourceFactory
	 */
	public DataSourceFactory getDataSourceFactory() {
		return dataSourceFactory;
	}
	
	/**
	 * init bean.
	 */
	public void init() {

		// Runs a constant query so that a missing connection, bad credentials or a database
		// without a DUAL table fail here as ClientInternalException, instead of failing at the
		// first real call.
		try {
			String sql = "SELECT COUNT(1) FROM DUAL WHERE 1=1";
			
			jdbcTemplate.queryForObject(sql, Integer.class);
		} catch (Exception e) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() {
		
		// Checked before the folders because their error texts are resolved through messageSource;
		// with none set, the error can only carry a plain literal.
		if (messageSource == null) {
			throw new ClientInternalException("messageSource not set!", "");
		}
		
		// StringUtils.isEmpty treats both null and "" as unset. The failing property name is
		// passed as the message argument, so a single key covers all six checks.
		if (StringUtils.isEmpty(downloadedFolder)) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.property_not_set", new Object[] {"downloadedFolder"}, Locale.getDefault()),
					"error.property_not_set");
		}
		
		if (StringUtils.isEmpty(downloadProcessedFolder)) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.property_not_set", new Object[] {"downloadProcessedFolder"}, Locale.getDefault()),
					"error.property_not_set");
		}
		
		if (StringUtils.isEmpty(uploadPrepareFolder)) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.property_not_set", new Object[] {"uploadPrepareFolder"}, Locale.getDefault()),
					"error.property_not_set");
		}
		
		if (StringUtils.isEmpty(uploadFolder)) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.property_not_set", new Object[] {"uploadFolder"}, Locale.getDefault()),
					"error.property_not_set");
		}
		
		if (StringUtils.isEmpty(uploadFinishedFolder)) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.property_not_set", new Object[] {"uploadFinishedFolder"}, Locale.getDefault()),
					"error.property_not_set");
		}
		
		if (StringUtils.isEmpty(certificateFolder)) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.property_not_set", new Object[] {"certificateFolder"}, Locale.getDefault()),
					"error.property_not_set");
		}
		
		// Missing directories are created with forceMkdir, which also creates missing parents, and
		// existing ones are left as they are. Any failure, such as a path that already exists as a
		// plain file, is reported as directory_initialization_failed.
		try {
			File directory;
			
			directory = new File(downloadedFolder);
			if (!directory.exists()) {
				FileUtils.forceMkdir(directory);
			}
			
			directory = new File(downloadProcessedFolder);
			if (!directory.exists()) {
				FileUtils.forceMkdir(directory);
			}
			
			directory = new File(uploadPrepareFolder);
			if (!directory.exists()) {
				FileUtils.forceMkdir(directory);
			}
			
			directory = new File(uploadFolder);
			if (!directory.exists()) {
				FileUtils.forceMkdir(directory);
			}
			
			directory = new File(uploadFinishedFolder);
			if (!directory.exists()) {
				FileUtils.forceMkdir(directory);
			}
			
			directory = new File(certificateFolder);
			if (!directory.exists()) {
				FileUtils.forceMkdir(directory);
			}
			
			directory = new File(downloadedSegmentFolder);
			if (!directory.exists()) {
				FileUtils.forceMkdir(directory);
			}
		} catch (Exception e) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.directory_initialization_failed", null, Locale.getDefault()),
					"client_storage.directory_initialization_failed", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void saveDownloadedEnvelopedMessage(
			EnvelopeContainer envelopeContainer) {
		// The pattern shared by the storage methods: an info line on entry and one in the finally
		// block on exit, both resolved via messageSource, plus a debug dump of the arguments.
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"saveDownloadedEnvelopedMessage"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("envelopeContainer:%s", envelopeContainer));
		}
		try {
			String messageIDRaw = envelopeContainer.getMessageIDRaw();

			// Any existing row with this id, in either direction and any state, turns the call
			// into a silent no-op, so the same message can be saved again without error or
			// overwrite.
			if (!existsEnvelopedMessage(messageIDRaw)) {
				SegmentHeader segmentHeader = envelopeContainer.getSegmentHeader();
				// An empty SegmentHeader stands in for a missing one, so the segment columns below
				// receive its default getter values instead of causing a NullPointerException.
				if (segmentHeader == null) {
					segmentHeader = new SegmentHeader();
				}

				// The id becomes a folder name, so pathInFolder checks the final file path before
				// either storage branch. Example: downloadedFolder "/d" and id "../x" give concat
				// "/x" and path "/x/NAME", which is not under "/d" and is rejected, even in
				// DATABASE mode.
				String directoryPath = FilenameUtils.concat(getDownloadedFolder(), messageIDRaw);
				String path = pathInFolder(getDownloadedFolder(), FilenameUtils.concat(directoryPath, BackendDbConstants.DOWNLOADED_ENVELOPED_MESSAGE_NAME));
				SqlLobValue lobValue = null;
				InputStream in = null;

				try {
					// In DATABASE mode the stream is read while the update runs and closed in the
					// finally block. In file mode the file is written here, before the row is
					// inserted.
					if (BackendDbConstants.BLOB_STORAGE_OPTION.DATABASE.equals(storageOption)) {
						in = envelopeContainer.getContentStream().getInputStream();
						// -1: the stream is read to its end (available() is not its length)
						lobValue = new SqlLobValue(in, -1, lobHandler);
					} else {
						saveMessageToFile(envelopeContainer.getContentStream(), path);
					}

					// The container holds a Calendar but the column is bound as TIMESTAMP, so only
					// its Date is passed; a null created value stays null.
					Date created = (envelopeContainer.getCreated() == null ? null : envelopeContainer.getCreated().getTime());

					String sql =
							"INSERT INTO ENVELOPEDMESSAGES(\n" +
							"CHANNELNAME, DIRECTION, STATE, CREATED, LAST_MODIFIED, ENVELOPE_MESSAGEID, ENVELOPE_RELATESTO,\n" +
							"ENVELOPE_MESSAGETYPE, ENVELOPE_FROM, ENVELOPE_TO, ENVELOPE_ONBEHALFOF, ENVELOPE_REPLYTO, ENVELOPE_CREATED, SEGMENT_ORDERTAG,\n" +
							"SEGMENT_ORDINAL, SEGMENT_LASTMESSAGE, MESSAGEEXCEPTION_SUBCODE, MESSAGEEXCEPTION_SUBCODEID, MESSAGEEXCEPTION_TOSTRING,\n" +
							"CONTENTSTREAM, FILENAME, PROOFOFDELIVERY_MESSAGEID, PROOFOFRECEIPT_MESSAGEID\n" +
							") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

					// The values and the types array are positional and must both match the 23
					// listed columns. Envelope header columns start null and are filled later by
					// setDownloadedEnvelopedMessageHeader. DOWNLOAD_NOTPROCESSED is the state
					// listDownloadedMessageIds selects.
					jdbcTemplate.update(sql,
							new Object[] { 
									envelopeContainer.getChannelName(),
									BackendDbConstants.DIRECTION.DOWN.name(),
									BackendDbConstants.STATE.DOWNLOAD_NOTPROCESSED.name(),
									created,
									null,
									messageIDRaw,
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									segmentHeader.getOrderTagRaw(),
									segmentHeader.getOrdinal(),
									segmentHeader.getLastMessage(),
									null,
									null,
									null,
									lobValue,
									BackendDbConstants.DOWNLOADED_ENVELOPED_MESSAGE_NAME,
									null,
									null
							},
							new int[] {
									Types.VARCHAR, //channelname
									Types.VARCHAR, //direction
									Types.VARCHAR, //state
									Types.TIMESTAMP, //created
									Types.TIMESTAMP, //last_modified
									Types.VARCHAR, //envelope_messageid
									Types.VARCHAR, //envelope_relatesto
									Types.VARCHAR, //envelope_messagetype
									Types.VARCHAR, //envelope_from
									Types.VARCHAR, //envelope_to
									Types.VARCHAR, //envelope_onbehalfof
									Types.VARCHAR, //envelope_replyto
									Types.TIMESTAMP, //envelope_created
									Types.VARCHAR, //segment_ordertag
									Types.INTEGER, //segment_ordinal
									Types.SMALLINT, //segment_lastmessage
									Types.VARCHAR, //messageexception_subcode
									Types.INTEGER, //messageexception_subcodeid
									Types.VARCHAR, //messageexception_tostring
									Types.BLOB, //contentstream
									Types.VARCHAR, //filename
									Types.VARCHAR, //proofofdelivery_messageid
									Types.VARCHAR //proofofreceipt_messageid
							});
				} finally {
					// Closes the BLOB input whether or not the insert succeeded; in file mode it
					// is still null, which closeQuietly ignores.
					IOUtils.closeQuietly(in);
				}
			}
		} catch (BaseException bex) {
			// Exceptions of the BaseException hierarchy, such as the ones this class raises
			// itself, pass through unchanged; anything else is wrapped with the internal_error
			// message below.
			throw bex;
		} catch (Exception e) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		} finally {
			// Runs on success and on failure, so every entry log line has a matching finish line.
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"saveDownloadedEnvelopedMessage"}, Locale.getDefault()));
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public EnvelopeContainer loadDownloadedEnvelopedMessage(
			String messageIDRaw) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"loadDownloadedEnvelopedMessage"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageIDRaw:%s", messageIDRaw));
		}
		
		EnvelopeContainer envelopeContainer = null;
		try {
			// The separator returned by DBUtils is placed on both sides of CONTENTSTREAM, and the
			// result is aliased back to CONTENTSTREAM, the name the mapper reads.
			String blobSeparator = DBUtils.getBlobSeparator(jdbcTemplate);
			String sql = String.format(
					"SELECT E.ENVELOPEDMESSAGEID, E.CHANNELNAME, E.DIRECTION, E.STATE, E.CREATED, E.LAST_MODIFIED, E.ENVELOPE_MESSAGEID, E.ENVELOPE_RELATESTO,\n" +
					"E.ENVELOPE_MESSAGETYPE, E.ENVELOPE_FROM, E.ENVELOPE_TO, E.ENVELOPE_ONBEHALFOF, E.ENVELOPE_REPLYTO, E.ENVELOPE_CREATED, E.SEGMENT_ORDERTAG,\n" +
					"E.SEGMENT_ORDINAL, E.SEGMENT_LASTMESSAGE, E.MESSAGEEXCEPTION_SUBCODE, E.MESSAGEEXCEPTION_SUBCODEID, E.MESSAGEEXCEPTION_TOSTRING,\n" +
					"E.FILENAME, E.PROOFOFDELIVERY_MESSAGEID, E.PROOFOFRECEIPT_MESSAGEID, %sCONTENTSTREAM%s AS CONTENTSTREAM FROM ENVELOPEDMESSAGES E\n" +
					"WHERE E.ENVELOPE_MESSAGEID=? AND E.DIRECTION=?",
					blobSeparator, blobSeparator);
			// The mapper receives only the folder root and appends the row's ENVELOPE_MESSAGEID
			// and FILENAME itself, mirroring how the file was saved.
			String directoryPath = getDownloadedFolder();
			
			// queryForObject needs exactly one DOWN row for this id. No row raises
			// EmptyResultDataAccessException, which is mapped to message_not_found below; several
			// rows raise another DataAccessException and end as internal_error.
			envelopeContainer = getJdbcTemplate().queryForObject(
					sql, 
					new Object[] {messageIDRaw, BackendDbConstants.DIRECTION.DOWN.name()},
					new EnvelopeContainerMapper(directoryPath));
		} catch (DataAccessException e) {
			// Only the no-row case counts as a caller-level "not found"; every other data access
			// failure is treated as internal.
			if (e instanceof EmptyResultDataAccessException) {
				throw new ClientMessageException(messageSource.getMessage(
						"error.client_storage.message_not_found", new Object[] {messageIDRaw}, Locale.getDefault()),
						"client_storage.message_not_found");
			}
			
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		} catch (BaseException bex) {
			throw bex;
		} catch (Exception e) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"loadDownloadedEnvelopedMessage"}, Locale.getDefault()));
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("return value: " + envelopeContainer);
		}

		return envelopeContainer;
	}
	
	/** {@inheritDoc} */
	@Override
	public void setDownloadedEnvelopedMessageHeader(String messageIDRaw,
			VPEnvelopeHeader header, SegmentHeader segmentHeader) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"setDownloadedEnvelopedMessageHeader"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageIDRaw:%s header:%s segmentHeader:%s", messageIDRaw, header, segmentHeader));
		}
		
		try {
			// Matches on the id alone, so rows in either direction with this id are updated. An
			// unknown id updates nothing and raises no error, because the row count is not
			// checked.
			String sql = "UPDATE ENVELOPEDMESSAGES SET ENVELOPE_RELATESTO=?, ENVELOPE_MESSAGETYPE=?, ENVELOPE_FROM=?,\n" +
					"ENVELOPE_TO=?, ENVELOPE_ONBEHALFOF=?, ENVELOPE_REPLYTO=?, ENVELOPE_CREATED=?, SEGMENT_ORDERTAG=?,\n" +
					"SEGMENT_ORDINAL=?, SEGMENT_LASTMESSAGE=?\n" +
					"WHERE ENVELOPE_MESSAGEID=?";
			// segmentHeader is dereferenced directly, so unlike the save methods a null header is
			// not replaced with an empty one and fails as internal_error.
			jdbcTemplate.update(sql,
					new Object[] { 
							header.getRelatesToRaw(),
							header.getMessageType(),
							header.getFrom(),
							header.getTo(),
							header.getOnBehalfOf(),
							header.getReplyTo(),
							header.getCreated(),
							segmentHeader.getOrderTagRaw(),
							segmentHeader.getOrdinal(),
							segmentHeader.getLastMessage(),
							messageIDRaw
					},
					new int[] {
							Types.VARCHAR, //envelope_relatesto
							Types.VARCHAR, //envelope_messagetype
							Types.VARCHAR, //envelope_from
							Types.VARCHAR, //envelope_to
							Types.VARCHAR, //envelope_onbehalfof
							Types.VARCHAR, //envelope_replyto
							Types.TIMESTAMP, //envelope_created
							Types.VARCHAR, //segment_ordertag
							Types.INTEGER, //segment_ordinal
							Types.SMALLINT, //segment_lastmessage
							Types.VARCHAR, //envelope_messageid
					});
		} catch (BaseException bex) {
			throw bex;
		} catch (Exception e) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"setDownloadedEnvelopedMessageHeader"}, Locale.getDefault()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void saveDownloadedSegment(
			DownloadedSegmentContainer downloadedSegmentContainer) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"saveDownloadedSegment"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("downloadedSegmentContainer:%s ", downloadedSegmentContainer));
		}
		
		try {
			String messageIDRaw = downloadedSegmentContainer.getMessageIDRaw();
			String channelName = downloadedSegmentContainer.getChannelName();

			// As with enveloped messages, a segment id that is already stored makes the call a
			// no-op.
			if (!existsDownloadedSegment(messageIDRaw)) {
				// uniqueness check on ordertag
				SegmentHeader segmentHeader = downloadedSegmentContainer.getSegmentHeader();
				// Without a segment header there is no order tag to compare, so the duplicate
				// check below is skipped and empty defaults are stored.
				if (segmentHeader == null) {
					segmentHeader = new SegmentHeader();
				} else {
					// The check excludes the segment's own id, so only a different message on the
					// same channel claiming the same (ordertag, ordinal) is rejected. Example: A
					// stored with tag T and ordinal 2; B with T and 2 fails, while B with T and 3
					// is accepted.
					String sql = "SELECT COUNT(1) FROM DOWNLOADEDSEGMENTS D\n" +
							"WHERE SEGMENT_ORDERTAG=? AND SEGMENT_ORDINAL=? AND D.CHANNELNAME=? AND D.ENVELOPE_MESSAGEID!=?";
					int cnt = getJdbcTemplate().queryForObject(sql, new Object[] {segmentHeader.getOrderTagRaw(), segmentHeader.getOrdinal(), channelName, messageIDRaw}, Integer.class);
					if (cnt > 0) {
						throw new ClientMessageException(messageSource.getMessage(
								"error.client_storage.duplicated_message_ordertag", new Object[] {messageIDRaw}, Locale.getDefault()),
								"client_storage.duplicated_message_ordertag");
					}
				}
				
				// The stored ENVELOPE_MESSAGEID comes from this header, while the existence check,
				// the ordertag check and the folder use the container's id, so the two must agree
				// for later lookups and file loads to find this segment.
				VPEnvelopeHeader vpEnvelopeHeader = downloadedSegmentContainer.getVPEnvelopeHeader();
				
				// The file name comes from the decrypted DataSource's name, and pathInFolder
				// guards both it and the id against resolving outside downloadedSegmentFolder.
				String directoryPath = FilenameUtils.concat(getDownloadedSegmentFolder(), messageIDRaw);
				String fileName = downloadedSegmentContainer.getDecryptedStream().getName();
				String path = pathInFolder(getDownloadedSegmentFolder(), FilenameUtils.concat(directoryPath, fileName));
				SqlLobValue lobValue = null;
				InputStream in = null;

				try {
					if (BackendDbConstants.BLOB_STORAGE_OPTION.DATABASE.equals(storageOption)) {
						in = downloadedSegmentContainer.getDecryptedStream().getInputStream();
						lobValue = new SqlLobValue(in, -1, lobHandler);
					} else {
						saveMessageToFile(downloadedSegmentContainer.getDecryptedStream(), path);
					}

					String sql =
							"INSERT INTO DOWNLOADEDSEGMENTS(\n" +
							"LAST_MODIFIED, ENVELOPE_MESSAGEID, ENVELOPE_RELATESTO, ENVELOPE_MESSAGETYPE, \n" +
							"ENVELOPE_FROM, ENVELOPE_TO, ENVELOPE_ONBEHALFOF, ENVELOPE_REPLYTO, ENVELOPE_CREATED, SEGMENT_ORDERTAG,\n" +
							"SEGMENT_ORDINAL, SEGMENT_LASTMESSAGE, PROCESSED, MESSAGEEXCEPTION_SUBCODE, MESSAGEEXCEPTION_SUBCODEID,\n" +
							"MESSAGEEXCEPTION_TOSTRING, DECRYPTEDSTREAM, FILENAME, CHANNELNAME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

					// PROCESSED is inserted as null, which is what listDownloadedSegments filters
					// on, until setDownloadedSegmentProcessed marks the order tag. CREATED is not
					// in the column list, so its value comes from the table definition.
					jdbcTemplate.update(sql,
							new Object[] { 
									null,
									vpEnvelopeHeader.getMessageIDRaw(),
									vpEnvelopeHeader.getRelatesToRaw(),
									vpEnvelopeHeader.getMessageType(),
									vpEnvelopeHeader.getFrom(),
									vpEnvelopeHeader.getTo(),
									vpEnvelopeHeader.getOnBehalfOf(),
									vpEnvelopeHeader.getReplyTo(),
									vpEnvelopeHeader.getCreated(),
									segmentHeader.getOrderTagRaw(),
									segmentHeader.getOrdinal(),
									segmentHeader.getLastMessage(),
									null,
									null,
									null,
									null,
									lobValue,
									fileName,
									channelName
							},
							new int[] {
									Types.TIMESTAMP, //last_modified
									Types.VARCHAR, //envelope_messageid
									Types.VARCHAR, //envelope_relatesto
									Types.VARCHAR, //envelope_messagetype
									Types.VARCHAR, //envelope_from
									Types.VARCHAR, //envelope_to
									Types.VARCHAR, //envelope_onbehalfof
									Types.VARCHAR, //envelope_replyto
									Types.TIMESTAMP, //envelope_created
									Types.VARCHAR, //segment_ordertag
									Types.INTEGER, //segment_ordinal
									Types.SMALLINT, //segment_lastmessage
									Types.SMALLINT, //processed
									Types.VARCHAR, //messageexception_subcode
									Types.INTEGER, //messageexception_subcodeid
									Types.VARCHAR, //messageexception_tostring
									Types.BLOB, //decryptedstream
									Types.VARCHAR, //filename
									Types.VARCHAR //channelname
							});
				} finally {
					// Releases the decrypted stream opened for the BLOB, also when the insert
					// throws.
					IOUtils.closeQuietly(in);
				}
			}
		} catch (BaseException bex) {
			throw bex;
		} catch (Exception e) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"saveDownloadedSegment"}, Locale.getDefault()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public DownloadedSegmentContainer loadDownloadedSegment(String messageIDRaw, String channelName) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"loadDownloadedSegment"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageIDRaw:%s ", messageIDRaw));
		}
		
		try {
			DownloadedSegmentContainer downloadedSegmentContainer = null;

			try {
				String blobSeparator = DBUtils.getBlobSeparator(jdbcTemplate);
				String sql = String.format(
						"SELECT D.DOWNLOADEDSEGMENTID, D.CREATED, D.LAST_MODIFIED, D.ENVELOPE_MESSAGEID, D.ENVELOPE_RELATESTO, D.ENVELOPE_MESSAGETYPE,\n" +
						"D.ENVELOPE_FROM, D.ENVELOPE_TO, D.ENVELOPE_ONBEHALFOF, D.ENVELOPE_REPLYTO, D.ENVELOPE_CREATED, D.SEGMENT_ORDERTAG,\n" +
						"D.SEGMENT_ORDINAL, D.SEGMENT_LASTMESSAGE, D.PROCESSED, D.MESSAGEEXCEPTION_SUBCODE, D.MESSAGEEXCEPTION_SUBCODEID,\n" +
						"D.MESSAGEEXCEPTION_TOSTRING, D.FILENAME, D.CHANNELNAME, %sDECRYPTEDSTREAM%s AS DECRYPTEDSTREAM\n" +
						"FROM DOWNLOADEDSEGMENTS D WHERE D.ENVELOPE_MESSAGEID=? AND D.CHANNELNAME=? ORDER BY D.SEGMENT_ORDINAL ASC",
						blobSeparator, blobSeparator);
				String directoryPath = getDownloadedSegmentFolder();

				// Selects by id and channel. A missing row raises EmptyResultDataAccessException,
				// and here that is not mapped to message_not_found but falls into the generic
				// internal_error wrapping.
				downloadedSegmentContainer = getJdbcTemplate().queryForObject(
						sql, new Object[] {messageIDRaw, channelName},
						new DownloadedSegmentContainerMapper(directoryPath));
			} catch (BaseException bex) {
				throw bex;
			} catch (Exception e) {
				throw new ClientInternalException(messageSource.getMessage(
						"error.client_storage.internal_error", null, Locale.getDefault()),
						"client_storage.internal_error", e);
			}

			if (log.isDebugEnabled()) {
				log.debug("return value: " + downloadedSegmentContainer);
			}

			return downloadedSegmentContainer;
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"loadDownloadedSegment"}, Locale.getDefault()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public DownloadedSegmentContainer[] listDownloadedSegments(String orderTag, String channelName) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"listDownloadedSegments"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("orderTag:%s ", orderTag));
		}
		
		try {
			DownloadedSegmentContainer[] downloadedSegmentContainers = null;

			try {
				// Only header columns are selected and no stream is loaded, so these containers
				// carry metadata only; callers use loadDownloadedSegment for content. Without an
				// ORDER BY, the database decides the row order.
				String sql = 
						"SELECT D.ENVELOPE_MESSAGEID, D.ENVELOPE_RELATESTO, D.ENVELOPE_MESSAGETYPE, D.ENVELOPE_FROM, D.ENVELOPE_TO,\n" +
						"D.ENVELOPE_ONBEHALFOF, D.ENVELOPE_REPLYTO, D.ENVELOPE_CREATED, D.SEGMENT_ORDERTAG, D.SEGMENT_ORDINAL,\n" +
						"D.SEGMENT_LASTMESSAGE, D.CHANNELNAME\n" +
						"FROM DOWNLOADEDSEGMENTS D WHERE D.SEGMENT_ORDERTAG=? AND D.PROCESSED IS NULL AND D.CHANNELNAME=?";

				List<DownloadedSegmentContainer> containers = jdbcTemplate.query(
						sql, 
						new Object[] {orderTag, channelName},
						new RowMapper<DownloadedSegmentContainer>() {
							@Override
							public DownloadedSegmentContainer mapRow(ResultSet rs, int rowNum) throws SQLException {
								DownloadedSegmentContainer container = new DownloadedSegmentContainer();
								String messageIDRaw = rs.getString("envelope_messageid");
								container.setMessageIDRaw(messageIDRaw);
								container.setChannelName(rs.getString("channelName"));
								
								VPEnvelopeHeader vpEnvelopeHeader = new VPEnvelopeHeader();
								container.setVPEnvelopeHeader(vpEnvelopeHeader);
								vpEnvelopeHeader.setMessageIDRaw(rs.getString("envelope_messageid"));
								vpEnvelopeHeader.setRelatesTo(rs.getString("envelope_relatesto"));
								vpEnvelopeHeader.setMessageType(rs.getString("envelope_messagetype"));
								vpEnvelopeHeader.setFrom(rs.getString("envelope_from"));
								vpEnvelopeHeader.setTo(rs.getString("envelope_to"));
								vpEnvelopeHeader.setOnBehalfOf(rs.getString("envelope_onbehalfof"));
								vpEnvelopeHeader.setReplyTo(rs.getString("envelope_replyto"));
								vpEnvelopeHeader.setCreated(rs.getTimestamp("envelope_created"));
								vpEnvelopeHeader.setMessageIDRaw(rs.getString("envelope_messageid"));
								
								SegmentHeader segmentHeader = new SegmentHeader();
								container.setSegmentHeader(segmentHeader);
								segmentHeader.setOrderTag(rs.getString("segment_ordertag"));
								// getInt returns 0 for SQL NULL, so wasNull tells the cases apart:
								// a NULL ordinal becomes null, while a stored 0 stays 0.
								segmentHeader.setOrdinal(rs.getInt("segment_ordinal"));
								if (rs.wasNull()) {
									segmentHeader.setOrdinal(null);
								}
								// getBoolean maps NULL and 0 to false and a non-zero SMALLINT such
								// as 1 to true.
								segmentHeader.setLastMessage(rs.getBoolean("segment_lastmessage"));

								return container;
							}
						}
				);
				
				// When nothing matches, the result is a zero-length array rather than null.
				downloadedSegmentContainers = containers.toArray(new DownloadedSegmentContainer[containers.size()]);
			} catch (BaseException bex) {
				throw bex;
			} catch (Exception e) {
				throw new ClientInternalException(messageSource.getMessage(
						"error.client_storage.internal_error", null, Locale.getDefault()),
						"client_storage.internal_error", e);
			}

			if (log.isTraceEnabled()) {
				log.trace("return value: " + Arrays.asList(downloadedSegmentContainers));
			}

			return downloadedSegmentContainers;
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"listDownloadedSegments"}, Locale.getDefault()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setDownloadedSegmentProcessed(String orderTag, boolean success, MessageException messageException) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"setDownloadedSegmentProcessed"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("orderTag:%s success:%s messageException:%s", orderTag, success, messageException));
		}
		
		try {
			// Matches on the order tag alone, so every segment with that tag is updated, whatever
			// its channel and whether or not it was already processed.
			String sql = "UPDATE DOWNLOADEDSEGMENTS SET PROCESSED=?, MESSAGEEXCEPTION_SUBCODE=?, MESSAGEEXCEPTION_SUBCODEID=?, MESSAGEEXCEPTION_TOSTRING=?,\n" +
					"LAST_MODIFIED=CURRENT_TIMESTAMP WHERE SEGMENT_ORDERTAG=?";
			String subCode = null;
			Integer subCodeId = null;
			SqlLobValue messageLob = null;
			// With an exception, its subcode, subcode id and full stack trace (as a CLOB) are
			// recorded; with null, all three columns are overwritten with null.
			if (messageException != null) {
				subCode = messageException.getSubCode();
				subCodeId = messageException.getSubCodeId();
				messageLob = new SqlLobValue(ExceptionUtils.getStackTrace(messageException));
			}
			// The primitive success flag is bound as SMALLINT, so PROCESSED becomes non-null
			// either way and the segments drop out of listDownloadedSegments.
			jdbcTemplate.update(sql,
					new Object[] {
							success,
							subCode,
							subCodeId,
							messageLob,
							orderTag
					},
					new int[] {
							Types.SMALLINT,
							Types.VARCHAR,
							Types.INTEGER,
							Types.CLOB,
							Types.VARCHAR
					});
		} catch (BaseException bex) {
			throw bex;
		} catch (Exception e) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"setDownloadedSegmentProcessed"}, Locale.getDefault()));
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void saveUploadableBusinessMessage(
			BusinessDataContainer businessDataContainer) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"saveUploadableBusinessMessage"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("businessDataContainer:%s", businessDataContainer));
		}
		try {
			// The envelope header is required here: it supplies the message id that names the
			// storage folder and the row.
			VPEnvelopeHeader header = businessDataContainer.getVPEnvelopeHeader();
			String messageIDRaw = header.getMessageIDRaw();
			// This folder is the root for both the content file and the attachment subfolder, and
			// BusinessDataContainerExtractor rebuilds the same path from uploadPrepareFolder and
			// the row's id.
			String directoryPath = FilenameUtils.concat(getUploadPrepareFolder(), messageIDRaw);
			InputStream in = null;
			SqlLobValue lobValue = null;
			Number businessMessageId = null;
			
			try {
				// In file mode the BLOB stays null; the content file is written only after the
				// insert succeeds.
				if (BackendDbConstants.BLOB_STORAGE_OPTION.DATABASE.equals(storageOption)) {
					in = businessDataContainer.getBusinessMessageStream().getInputStream();
					lobValue = new SqlLobValue(in, -1, lobHandler);
				} else {
					lobValue = null;
				}
				
				// Each value carries an explicit SQL type so that the many null values bind
				// correctly on drivers that cannot infer a type from null.
				MapSqlParameterSource namedParameters = new MapSqlParameterSource();
				namedParameters.addValue("CHANNELNAME", businessDataContainer.getChannelName(), Types.VARCHAR);
				namedParameters.addValue("DIRECTION", BackendDbConstants.DIRECTION.UP.name(), Types.VARCHAR);
				namedParameters.addValue("STATE", BackendDbConstants.STATE.UPLOAD_NOTPREPARED.name(), Types.VARCHAR);
				namedParameters.addValue("LAST_MODIFIED", null, Types.TIMESTAMP);
				namedParameters.addValue("RECEIVED", null, Types.TIMESTAMP);
				namedParameters.addValue("ENVELOPE_MESSAGEID", messageIDRaw, Types.VARCHAR);
				namedParameters.addValue("ENVELOPE_RELATESTO", header.getRelatesToRaw(), Types.VARCHAR);
				namedParameters.addValue("ENVELOPE_MESSAGETYPE", header.getMessageType(), Types.VARCHAR);
				namedParameters.addValue("ENVELOPE_FROM", header.getFrom(), Types.VARCHAR);
				namedParameters.addValue("ENVELOPE_TO", header.getTo(), Types.VARCHAR);
				namedParameters.addValue("ENVELOPE_ONBEHALFOF", header.getOnBehalfOf(), Types.VARCHAR);
				namedParameters.addValue("ENVELOPE_REPLYTO", header.getReplyTo(), Types.VARCHAR);
				namedParameters.addValue("ENVELOPE_CREATED", header.getCreated(), Types.TIMESTAMP);
				namedParameters.addValue("MESSAGEEXCEPTION_SUBCODE", null, Types.VARCHAR);
				namedParameters.addValue("MESSAGEEXCEPTION_SUBCODEID", null, Types.INTEGER);
				namedParameters.addValue("MESSAGEEXCEPTION_TOSTRING", null, Types.CLOB);
				namedParameters.addValue("BUSINESSMESSAGESTREAM", lobValue, Types.BLOB);
				namedParameters.addValue("FILENAME", BackendDbConstants.CONTENT_FILE_NAME, Types.VARCHAR);

				// CREATED is set by the database's CURRENT_TIMESTAMP rather than taken from the
				// container. No existence check precedes the insert, so duplicates are detected
				// through UniqueConstraintException below.
				String sql =
						"INSERT INTO BUSINESSMESSAGES(\n" +
						"CHANNELNAME, DIRECTION, STATE, CREATED, LAST_MODIFIED, RECEIVED, ENVELOPE_MESSAGEID,\n" +
						"ENVELOPE_RELATESTO, ENVELOPE_MESSAGETYPE, ENVELOPE_FROM, ENVELOPE_TO, ENVELOPE_ONBEHALFOF, ENVELOPE_REPLYTO,\n" +
						"ENVELOPE_CREATED, MESSAGEEXCEPTION_SUBCODE, MESSAGEEXCEPTION_SUBCODEID, MESSAGEEXCEPTION_TOSTRING, BUSINESSMESSAGESTREAM, FILENAME\n" +
						") VALUES (:CHANNELNAME, :DIRECTION, :STATE, CURRENT_TIMESTAMP, :LAST_MODIFIED, :RECEIVED, :ENVELOPE_MESSAGEID,\n" +
						":ENVELOPE_RELATESTO, :ENVELOPE_MESSAGETYPE, :ENVELOPE_FROM, :ENVELOPE_TO, :ENVELOPE_ONBEHALFOF, :ENVELOPE_REPLYTO,\n" +
						":ENVELOPE_CREATED, :MESSAGEEXCEPTION_SUBCODE, :MESSAGEEXCEPTION_SUBCODEID, :MESSAGEEXCEPTION_TOSTRING, :BUSINESSMESSAGESTREAM, :FILENAME\n" +
						")";
				
				KeyHolder keyHolder = new GeneratedKeyHolder();
				
				// Asks the driver for the generated key by column name; the name is passed through
				// DBUtils.convertColumnCase before use.
				getNamedParameterJdbcTemplate().update(sql, namedParameters, keyHolder, new String[] {DBUtils.convertColumnCase(jdbcTemplate, "BUSINESSMESSAGEID")});
				
				// The generated key links each ATTACHMENTS row inserted below to this business
				// message.
				businessMessageId = keyHolder.getKey();

				// the file is written only once the row is in, so a duplicate leaves the stored message as it is
				if (!BackendDbConstants.BLOB_STORAGE_OPTION.DATABASE.equals(storageOption)) {
					String contentPath = FilenameUtils.concat(directoryPath, BackendDbConstants.CONTENT_FILE_NAME);
					saveMessageToFile(businessDataContainer.getBusinessMessageStream(), contentPath);
				}

				if (log.isDebugEnabled()) {
					// Formatted with the default locale, so 12345 is logged as "12,345" under an
					// English locale.
					log.debug(String.format("businessMessageId:%s", NumberFormat.getInstance().format(businessMessageId)));
				}
			} catch (UniqueConstraintException e) {
				throw new ClientMessageException(messageSource.getMessage(
						"error.client_storage.duplicated_message", new Object[] {messageIDRaw}, Locale.getDefault()),
						"client_storage.duplicated_message", e);
			} finally {
				IOUtils.closeQuietly(in);
			}
			
			// A null or empty list skips attachments entirely; otherwise each attachment is
			// inserted separately, after the business row, using its key.
			List<Attachment> attachments = businessDataContainer.getAttachments();
			if (CollectionUtils.isNotEmpty(attachments)) {
				String attachmentDirectoryPath = FilenameUtils.concat(directoryPath, BackendDbConstants.ATTACHMENT_DIR);
				
				for (Attachment attachment: attachments) {
					try {
						if (BackendDbConstants.BLOB_STORAGE_OPTION.DATABASE.equals(storageOption)) {
							in = attachment.getContentStream().getInputStream();
							
							lobValue = new SqlLobValue(in, -1, lobHandler);
						} else {
							lobValue = null;
							// The attachment name is checked against the attachment folder itself.
							// Example: folder "/p/id/att" with name "../x" gives "/p/id/x", which
							// is outside "/p/id/att" and is rejected before anything is written.
							String attachmentPath = pathInFolder(attachmentDirectoryPath, FilenameUtils.concat(attachmentDirectoryPath, attachment.getFileName()));
							saveMessageToFile(attachment.getContentStream(), attachmentPath);
						}

						String sql =
								"INSERT INTO ATTACHMENTS(BUSINESSMESSAGEID, FILENAME, CONTENTSTREAM) VALUES (?, ?, ?)";
						
						// The key is bound as NUMERIC because KeyHolder.getKey returns a generic
						// Number whose concrete type depends on the driver.
						jdbcTemplate.update(sql, 
								new Object[] { 
										businessMessageId,
										attachment.getFileName(),
										lobValue
								},
								new int[] {
										Types.NUMERIC, //businessmessageid
										Types.VARCHAR, //filename
										Types.BLOB, //contentstream
								});
					} finally {
						// The same variable holds each attachment's stream in turn, so it is
						// closed at the end of every iteration.
						IOUtils.closeQuietly(in);
					}
				}
			}
			
		} catch (BaseException bex) {
			throw bex;
		} catch (Exception e) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"saveUploadableBusinessMessage"}, Locale.getDefault()));
			}

		}
	}

	/** {@inheritDoc} */
	@Override
	public void saveUploadableEnvelopedMessage(
			EnvelopeContainer envelopeContainer) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"saveUploadableEnvelopedMessage"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("envelopeContainer:%s", envelopeContainer));
		}
		try {
			// The folder uses the container's id while the ENVELOPE_MESSAGEID column is filled
			// from the VP header; EnvelopeContainerMapper rebuilds the path from the column, so
			// both ids must be the same for the file to be found.
			String messageIDRaw = envelopeContainer.getMessageIDRaw();
			VPEnvelopeHeader vpEnvelopeHeader = envelopeContainer.getVPEnvelopeHeader();
			SegmentHeader segmentHeader = envelopeContainer.getSegmentHeader();
			if (segmentHeader == null) {
				segmentHeader = new SegmentHeader();
			}

			String directoryPath = FilenameUtils.concat(getUploadFolder(), messageIDRaw);
			String path = FilenameUtils.concat(directoryPath, BackendDbConstants.UPLOADED_ENVELOPED_MESSAGE_NAME);
			SqlLobValue lobValue = null;
			InputStream in = null;

			try {
				if (BackendDbConstants.BLOB_STORAGE_OPTION.DATABASE.equals(storageOption)) {
					in = envelopeContainer.getContentStream().getInputStream();
					lobValue = new SqlLobValue(in, -1, lobHandler);
				}

				Date created = (envelopeContainer.getCreated() == null ? null : envelopeContainer.getCreated().getTime());

				String sql =
						"INSERT INTO ENVELOPEDMESSAGES(\n" +
						"CHANNELNAME, DIRECTION, STATE, CREATED, LAST_MODIFIED, ENVELOPE_MESSAGEID, ENVELOPE_RELATESTO,\n" +
						"ENVELOPE_MESSAGETYPE, ENVELOPE_FROM, ENVELOPE_TO, ENVELOPE_ONBEHALFOF, ENVELOPE_REPLYTO, ENVELOPE_CREATED, SEGMENT_ORDERTAG,\n" +
						"SEGMENT_ORDINAL, SEGMENT_LASTMESSAGE, MESSAGEEXCEPTION_SUBCODE, MESSAGEEXCEPTION_SUBCODEID, MESSAGEEXCEPTION_TOSTRING,\n" +
						"CONTENTSTREAM, FILENAME, PROOFOFDELIVERY_MESSAGEID, PROOFOFRECEIPT_MESSAGEID \n" +
						") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

				// UPLOAD_PREPARED is the state that listUploadableEnvelopedMessageIds and
				// loadUploadableEnvelopedMessage select. With no existence check, a repeated id is
				// caught only as a UniqueConstraintException.
				jdbcTemplate.update(sql,
						new Object[] { 
								envelopeContainer.getChannelName(),
								BackendDbConstants.DIRECTION.UP.name(),
								BackendDbConstants.STATE.UPLOAD_PREPARED.name(),
								created,
								null,
								vpEnvelopeHeader.getMessageIDRaw(),
								vpEnvelopeHeader.getRelatesToRaw(),
								vpEnvelopeHeader.getMessageType(),
								vpEnvelopeHeader.getFrom(),
								vpEnvelopeHeader.getTo(),
								vpEnvelopeHeader.getOnBehalfOf(),
								vpEnvelopeHeader.getReplyTo(),
								vpEnvelopeHeader.getCreated(),
								segmentHeader.getOrderTagRaw(),
								segmentHeader.getOrdinal(),
								segmentHeader.getLastMessage(),
								null,
								null,
								null,
								lobValue,
								BackendDbConstants.UPLOADED_ENVELOPED_MESSAGE_NAME,
								null,
								null
						}, 
						new int[] {
								Types.VARCHAR, //channelname
								Types.VARCHAR, //direction
								Types.VARCHAR, //state
								Types.TIMESTAMP, //created
								Types.TIMESTAMP, //last_modified
								Types.VARCHAR, //envelope_messageid
								Types.VARCHAR, //envelope_relatesto
								Types.VARCHAR, //envelope_messagetype
								Types.VARCHAR, //envelope_from
								Types.VARCHAR, //envelope_to
								Types.VARCHAR, //envelope_onbehalfof
								Types.VARCHAR, //envelope_replyto
								Types.TIMESTAMP, //envelope_created
								Types.VARCHAR, //segment_ordertag
								Types.INTEGER, //segment_ordinal
								Types.SMALLINT, //segment_lastmessage
								Types.VARCHAR, //messageexception_subcode
								Types.INTEGER, //messageexception_subcodeid
								Types.VARCHAR, //messageexception_tostring
								Types.BLOB, //contentstream
								Types.VARCHAR, //filename
								Types.VARCHAR, //proofofdelivery_messageid
								Types.VARCHAR //proofofreceipt_messageid
						});
				// the file is written only once the row is in, so a duplicate leaves the stored message as it is
				if (!BackendDbConstants.BLOB_STORAGE_OPTION.DATABASE.equals(storageOption)) {
					saveMessageToFile(envelopeContainer.getContentStream(), path);
				}
			} catch (UniqueConstraintException e) {
				throw new ClientMessageException(messageSource.getMessage(
						"error.client_storage.duplicated_message", new Object[] {messageIDRaw}, Locale.getDefault()),
						"client_storage.duplicated_message");
			} finally {
				IOUtils.closeQuietly(in);
			}
		} catch (BaseException bex) {
			throw bex;
		} catch (Exception e) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"saveUploadableEnvelopedMessage"}, Locale.getDefault()));
			}

		}
	}

	/** {@inheritDoc} */
	@Override
	public EnvelopeContainer loadUploadableEnvelopedMessage(String messageIDRaw) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"loadUploadableEnvelopedMessage"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageIDRaw:%s", messageIDRaw));
		}
		
		try {
			try {
				String blobSeparator = DBUtils.getBlobSeparator(jdbcTemplate);
				String sql = String.format(
						"SELECT E.ENVELOPEDMESSAGEID, E.CHANNELNAME, E.DIRECTION, E.STATE, E.CREATED, E.LAST_MODIFIED, E.ENVELOPE_MESSAGEID, E.ENVELOPE_RELATESTO,\n" +
						"E.ENVELOPE_MESSAGETYPE, E.ENVELOPE_FROM, E.ENVELOPE_TO, E.ENVELOPE_ONBEHALFOF, E.ENVELOPE_REPLYTO, E.ENVELOPE_CREATED, E.SEGMENT_ORDERTAG,\n" +
						"E.SEGMENT_ORDINAL, E.SEGMENT_LASTMESSAGE, E.MESSAGEEXCEPTION_SUBCODE, E.MESSAGEEXCEPTION_SUBCODEID, E.MESSAGEEXCEPTION_TOSTRING,\n" +
						"E.FILENAME, E.PROOFOFDELIVERY_MESSAGEID, E.PROOFOFRECEIPT_MESSAGEID, %sCONTENTSTREAM%s AS CONTENTSTREAM FROM ENVELOPEDMESSAGES E\n" +
						"WHERE E.ENVELOPE_MESSAGEID=? AND E.DIRECTION=? AND E.STATE=?",
						blobSeparator, blobSeparator);
				String directoryPath = getUploadFolder();
				
				// Found only while the row is UP and UPLOAD_PREPARED. Once
				// setUploadableEnvelopedMessageProcessed moves it on, loadUploadedEnvelopedMessage
				// finds it instead. A missing row ends as internal_error.
				EnvelopeContainer envelopeContainer = getJdbcTemplate().queryForObject(
						sql,
						new Object[] {messageIDRaw, BackendDbConstants.DIRECTION.UP.name(), BackendDbConstants.STATE.UPLOAD_PREPARED.name()},
						new EnvelopeContainerMapper(directoryPath));
				
				if (log.isDebugEnabled()) {
					log.debug("return value: " + envelopeContainer);
				}

				return envelopeContainer;
			} catch (BaseException bex) {
				throw bex;
			} catch (Exception e) {
				throw new ClientInternalException(messageSource.getMessage(
						"error.client_storage.internal_error", null, Locale.getDefault()),
						"client_storage.internal_error", e);
			}
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"loadUploadableEnvelopedMessage"}, Locale.getDefault()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public BusinessDataContainer loadUploadableBusinessMessage(
			String messageIDRaw) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"loadUploadableBusinessMessage"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageIDRaw:%s", messageIDRaw));
		}
		
		try {
			try {
				BusinessDataContainer businessDataContainer = null;
				// As with the other loaders, only the root is passed; the extractor appends the
				// row's id.
				String directoryPath = getUploadPrepareFolder();
				String blobSeparator = DBUtils.getBlobSeparator(jdbcTemplate);
				String sql = String.format(
						"SELECT B.BUSINESSMESSAGEID, B.CHANNELNAME, B.DIRECTION, B.STATE, B.CREATED, B.LAST_MODIFIED, B.ENVELOPE_MESSAGEID, B.ENVELOPE_RELATESTO,\n" +
						"B.ENVELOPE_MESSAGETYPE, B.ENVELOPE_FROM, B.ENVELOPE_TO, B.ENVELOPE_ONBEHALFOF, B.ENVELOPE_REPLYTO, B.ENVELOPE_CREATED, B.MESSAGEEXCEPTION_SUBCODE,\n" +
						"B.MESSAGEEXCEPTION_SUBCODEID, B.MESSAGEEXCEPTION_TOSTRING, B.FILENAME, %sBUSINESSMESSAGESTREAM%s AS BUSINESSMESSAGESTREAM\n" +
						"FROM BUSINESSMESSAGES B WHERE B.ENVELOPE_MESSAGEID=? AND B.DIRECTION=? AND B.STATE=?",
						blobSeparator, blobSeparator);
				
				// A ResultSetExtractor is used instead of queryForObject, so no matching
				// UPLOAD_NOTPREPARED row yields null rather than an exception. The cast is needed
				// because the extractor is declared without a type parameter.
				businessDataContainer = (BusinessDataContainer) getJdbcTemplate().query(
						sql,
						new Object[] {messageIDRaw, BackendDbConstants.DIRECTION.UP.name(), BackendDbConstants.STATE.UPLOAD_NOTPREPARED.name()},
						new BusinessDataContainerExtractor(directoryPath));
				
				if (log.isDebugEnabled()) {
					log.debug("return value: " + businessDataContainer);
				}
				
				return businessDataContainer;
			} catch (BaseException bex) {
				throw bex;
			} catch (Exception e) {
				throw new ClientInternalException(messageSource.getMessage(
						"error.client_storage.internal_error", null, Locale.getDefault()),
						"client_storage.internal_error", e);
			}
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"loadUploadableBusinessMessage"}, Locale.getDefault()));
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void saveUploadedEnvelopedMessage(
			EnvelopeContainer envelopeContainer) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"saveUploadedEnvelopedMessage"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("envelopeContainer:%s", envelopeContainer));
		}
		try {
			String messageIDRaw = envelopeContainer.getMessageIDRaw();

			// The existence check spans every direction and state, so an id already saved through
			// saveUploadableEnvelopedMessage makes this call a no-op as well.
			if (!existsEnvelopedMessage(messageIDRaw)) {
				VPEnvelopeHeader vpEnvelopeHeader = envelopeContainer.getVPEnvelopeHeader();
				SegmentHeader segmentHeader = envelopeContainer.getSegmentHeader();
				if (segmentHeader == null) {
					segmentHeader = new SegmentHeader();
				}

				String directoryPath = FilenameUtils.concat(getUploadFolder(), messageIDRaw);
				String path = FilenameUtils.concat(directoryPath, BackendDbConstants.UPLOADED_ENVELOPED_MESSAGE_NAME);
				SqlLobValue lobValue = null;
				InputStream in = null;

				try {
					// Unlike saveUploadableEnvelopedMessage, the file is written here before the
					// row is inserted.
					if (BackendDbConstants.BLOB_STORAGE_OPTION.DATABASE.equals(storageOption)) {
						in = envelopeContainer.getContentStream().getInputStream();
						lobValue = new SqlLobValue(in, -1, lobHandler);
					} else {
						saveMessageToFile(envelopeContainer.getContentStream(), path);
					}

					Date created = (envelopeContainer.getCreated() == null ? null : envelopeContainer.getCreated().getTime());

					String sql =
							"INSERT INTO ENVELOPEDMESSAGES(\n" +
							"CHANNELNAME, DIRECTION, STATE, CREATED, LAST_MODIFIED, ENVELOPE_MESSAGEID, ENVELOPE_RELATESTO,\n" +
							"ENVELOPE_MESSAGETYPE, ENVELOPE_FROM, ENVELOPE_TO, ENVELOPE_ONBEHALFOF, ENVELOPE_REPLYTO, ENVELOPE_CREATED, SEGMENT_ORDERTAG,\n" +
							"SEGMENT_ORDINAL, SEGMENT_LASTMESSAGE, MESSAGEEXCEPTION_SUBCODE, MESSAGEEXCEPTION_SUBCODEID, MESSAGEEXCEPTION_TOSTRING,\n" +
							"CONTENTSTREAM, FILENAME, PROOFOFDELIVERY_MESSAGEID, PROOFOFRECEIPT_MESSAGEID\n" +
							") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

					// The row starts directly in UPLOAD_FINISHED, the state
					// loadUploadedEnvelopedMessage selects, skipping the prepared step.
					jdbcTemplate.update(sql,
							new Object[] { 
									envelopeContainer.getChannelName(),
									BackendDbConstants.DIRECTION.UP.name(),
									BackendDbConstants.STATE.UPLOAD_FINISHED.name(),
									created,
									null,
									vpEnvelopeHeader.getMessageIDRaw(),
									vpEnvelopeHeader.getRelatesToRaw(),
									vpEnvelopeHeader.getMessageType(),
									vpEnvelopeHeader.getFrom(),
									vpEnvelopeHeader.getTo(),
									vpEnvelopeHeader.getOnBehalfOf(),
									vpEnvelopeHeader.getReplyTo(),
									vpEnvelopeHeader.getCreated(),
									segmentHeader.getOrderTagRaw(),
									segmentHeader.getOrdinal(),
									segmentHeader.getLastMessage(),
									null,
									null,
									null,
									lobValue,
									BackendDbConstants.UPLOADED_ENVELOPED_MESSAGE_NAME,
									null,
									null
							},
							new int[] {
									Types.VARCHAR, //channelname
									Types.VARCHAR, //direction
									Types.VARCHAR, //state
									Types.TIMESTAMP, //created
									Types.TIMESTAMP, //last_modified
									Types.VARCHAR, //envelope_messageid
									Types.VARCHAR, //envelope_relatesto
									Types.VARCHAR, //envelope_messagetype
									Types.VARCHAR, //envelope_from
									Types.VARCHAR, //envelope_to
									Types.VARCHAR, //envelope_onbehalfof
									Types.VARCHAR, //envelope_replyto
									Types.TIMESTAMP, //envelope_created
									Types.VARCHAR, //segment_ordertag
									Types.INTEGER, //segment_ordinal
									Types.SMALLINT, //segment_lastmessage
									Types.VARCHAR, //messageexception_subcode
									Types.INTEGER, //messageexception_subcodeid
									Types.VARCHAR, //messageexception_tostring
									Types.BLOB, //contentstream
									Types.VARCHAR, //filename
									Types.VARCHAR, //proofofdelivery_messageid
									Types.VARCHAR //proofofreceipt_messageid
							});
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		} catch (BaseException bex) {
			throw bex;
		} catch (Exception e) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"saveUploadedEnvelopedMessage"}, Locale.getDefault()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setUploadedEnvelopedMessageReceiptStatus(String messageIDRaw,
			NAV_RECEIPT_TYPE navReceiptType, String receiptmessageIDRaw) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"setUploadedEnvelopedMessageReceiptStatus"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageIDRaw:%s navReceiptType:%s receiptmessageIDRaw:%s", messageIDRaw, navReceiptType, receiptmessageIDRaw));
		}
		
		try {
			// Only PROOF_OF_RECEIPT selects the receipt column; any other type, including null,
			// writes the delivery column.
			String sql = "UPDATE ENVELOPEDMESSAGES SET";
			if (NAV_RECEIPT_TYPE.PROOF_OF_RECEIPT.equals(navReceiptType)) {
				sql += " PROOFOFRECEIPT_MESSAGEID=?";
			} else {
				sql += " PROOFOFDELIVERY_MESSAGEID=?";
			}
			sql += " WHERE ENVELOPE_MESSAGEID=?";
			
			// The id is matched in either direction. A zero update count is the only way an
			// unknown id is detected, and it becomes message_not_found.
			int cnt = jdbcTemplate.update(
					sql,
					new Object[] {receiptmessageIDRaw, messageIDRaw},
					new int[] {Types.VARCHAR, Types.VARCHAR});
			
			if (cnt == 0) {
				throw new ClientMessageException(messageSource.getMessage(
						"error.client_storage.message_not_found", new Object[] {messageIDRaw}, Locale.getDefault()),
						"client_storage.message_not_found");
			}
		} catch (BaseException bex) {
			throw bex;
		} catch (Exception e) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"setUploadedEnvelopedMessageReceiptStatus"}, Locale.getDefault()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public UploadedEnvelopedMessageReceiptStatus[] listUploadedEnvelopedMessageReceiptStatuses(
			String orderTag, NAV_RECEIPT_TYPE navReceiptType, String channelName) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"listUploadedEnvelopedMessageReceiptStatuses"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("orderTag:%s navReceiptType:%s", orderTag, navReceiptType));
		}
		
		try {
			UploadedEnvelopedMessageReceiptStatus[] receiptStatuses = null;

			try {
				// All rows with the order tag on the channel are returned, without a direction
				// filter and in segment ordinal order, including those whose receipt has not
				// arrived yet.
				String sql = 
						"SELECT E.ENVELOPE_MESSAGEID, E.PROOFOFRECEIPT_MESSAGEID, E.PROOFOFDELIVERY_MESSAGEID, E.SEGMENT_ORDERTAG, E.SEGMENT_ORDINAL, E.SEGMENT_LASTMESSAGE\n" +
						"FROM ENVELOPEDMESSAGES E WHERE E.SEGMENT_ORDERTAG=? AND E.CHANNELNAME=? ORDER BY E.SEGMENT_ORDINAL ASC";

				List<UploadedEnvelopedMessageReceiptStatus> statuses = jdbcTemplate.query(
						sql, new Object[] {orderTag, channelName},
						new RowMapper<UploadedEnvelopedMessageReceiptStatus>() {
							@Override
							public UploadedEnvelopedMessageReceiptStatus mapRow(ResultSet rs, int rowNum) throws SQLException {
								UploadedEnvelopedMessageReceiptStatus status = new UploadedEnvelopedMessageReceiptStatus();
								status.setMessageIDRaw(rs.getString("envelope_messageid"));
								// Reads the same column the setter writes for this receipt type; a
								// null receipt id means no receipt of that type has been recorded
								// for the segment.
								if (NAV_RECEIPT_TYPE.PROOF_OF_RECEIPT.equals(navReceiptType)) {
									status.setReceiptMessageIdRaw(rs.getString("proofofreceipt_messageid"));
								} else {
									status.setReceiptMessageIdRaw(rs.getString("proofofdelivery_messageid"));
								}
								
								SegmentHeader segmentHeader = new SegmentHeader();
								status.setSegmentHeader(segmentHeader);
								segmentHeader.setOrderTag(rs.getString("segment_ordertag"));
								segmentHeader.setOrdinal(rs.getInt("segment_ordinal"));
								if (rs.wasNull()) {
									segmentHeader.setOrdinal(null);
								}
								segmentHeader.setLastMessage(rs.getBoolean("segment_lastmessage"));

								return status;
							}
						}
				);
				
				// An order tag with no rows gives a zero-length array.
				receiptStatuses = statuses.toArray(new UploadedEnvelopedMessageReceiptStatus[statuses.size()]);
			} catch (BaseException bex) {
				throw bex;
			} catch (Exception e) {
				throw new ClientInternalException(messageSource.getMessage(
						"error.client_storage.internal_error", null, Locale.getDefault()),
						"client_storage.internal_error", e);
			}

			if (log.isTraceEnabled()) {
				log.trace("return value: " + Arrays.asList(receiptStatuses));
			}

			return receiptStatuses;
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"listUploadedEnvelopedMessageReceiptStatuses"}, Locale.getDefault()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public EnvelopeContainer loadUploadedEnvelopedMessage(String messageIDRaw) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"loadUploadedEnvelopedMessage"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageIDRaw:%s", messageIDRaw));
		}
		
		try {
			try {
				String blobSeparator = DBUtils.getBlobSeparator(jdbcTemplate);
				String sql = String.format(
						"SELECT E.ENVELOPEDMESSAGEID, E.CHANNELNAME, E.DIRECTION, E.STATE, E.CREATED, E.LAST_MODIFIED, E.ENVELOPE_MESSAGEID, E.ENVELOPE_RELATESTO,\n" +
						"E.ENVELOPE_MESSAGETYPE, E.ENVELOPE_FROM, E.ENVELOPE_TO, E.ENVELOPE_ONBEHALFOF, E.ENVELOPE_REPLYTO, E.ENVELOPE_CREATED, E.SEGMENT_ORDERTAG,\n" +
						"E.SEGMENT_ORDINAL, E.SEGMENT_LASTMESSAGE, E.MESSAGEEXCEPTION_SUBCODE, E.MESSAGEEXCEPTION_SUBCODEID, E.MESSAGEEXCEPTION_TOSTRING,\n" +
						"E.FILENAME, E.PROOFOFDELIVERY_MESSAGEID, E.PROOFOFRECEIPT_MESSAGEID, %sCONTENTSTREAM%s AS CONTENTSTREAM FROM ENVELOPEDMESSAGES E\n" +
						"WHERE E.ENVELOPE_MESSAGEID=? AND E.DIRECTION=? AND E.STATE=?",
						blobSeparator, blobSeparator);
				String directoryPath = getUploadFolder();
				
				// Found only once the row is UP and UPLOAD_FINISHED, either saved that way or
				// advanced by setUploadableEnvelopedMessageProcessed with success; FAILED rows are
				// not returned.
				EnvelopeContainer envelopeContainer = getJdbcTemplate().queryForObject(
						sql,
						new Object[] {messageIDRaw, BackendDbConstants.DIRECTION.UP.name(), BackendDbConstants.STATE.UPLOAD_FINISHED.name()},
						new EnvelopeContainerMapper(directoryPath));
				
				if (log.isDebugEnabled()) {
					log.debug("return value: " + envelopeContainer);
				}

				return envelopeContainer;
			} catch (BaseException bex) {
				throw bex;
			} catch (EmptyResultDataAccessException e) {
				throw new ClientMessageException(messageSource.getMessage(
						"error.client_storage.message_not_found", new Object[] {messageIDRaw}, Locale.getDefault()),
						"client_storage.message_not_found");
			} catch (Exception e) {
				throw new ClientInternalException(messageSource.getMessage(
						"error.client_storage.internal_error", null, Locale.getDefault()),
						"client_storage.internal_error", e);
			}
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"loadUploadedEnvelopedMessage"}, Locale.getDefault()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<String> listDownloadedMessageIds(String channelName) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"listDownloadedMessageIds"}, Locale.getDefault()));
		}
		
		try {
			try {
				// Returns downloaded messages still waiting for processing on the channel, in
				// ENVELOPEDMESSAGEID order; an empty list when there are none.
				String sql = 
						"SELECT E.ENVELOPE_MESSAGEID FROM ENVELOPEDMESSAGES E WHERE E.DIRECTION=? AND E.STATE=? AND E.CHANNELNAME=? ORDER BY E.ENVELOPEDMESSAGEID ASC";

				List<String> ids = jdbcTemplate.query(
						sql,
						new Object[] {BackendDbConstants.DIRECTION.DOWN.name(), BackendDbConstants.STATE.DOWNLOAD_NOTPROCESSED.name(), channelName},
						new RowMapper<String>() {
							@Override
							public String mapRow(ResultSet rs, int rowNum) throws SQLException {
								return rs.getString("envelope_messageid");
							}
						});

				if (log.isTraceEnabled()) {
					log.trace("return value: " + ids);
				}
				
				return ids;
			} catch (BaseException bex) {
				throw bex;
			} catch (Exception e) {
				throw new ClientInternalException(messageSource.getMessage(
						"error.client_storage.internal_error", null, Locale.getDefault()),
						"client_storage.internal_error", e);
			}
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"listDownloadedMessageIds"}, Locale.getDefault()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setDownloadedMessageProcessed(String messageIDRaw, boolean success, MessageException messageException) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"setDownloadedMessageProcessed"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageIDRaw:%s success:%s messageException:%s", messageIDRaw, success, messageException));
		}
		
		try {
			// Filtered by DOWN, so an upload row with the same id is untouched. The row count is
			// not checked, so an unknown id passes silently.
			String sql = "UPDATE ENVELOPEDMESSAGES SET STATE=?, MESSAGEEXCEPTION_SUBCODE=?, MESSAGEEXCEPTION_SUBCODEID=?, MESSAGEEXCEPTION_TOSTRING=?,\n" +
					"LAST_MODIFIED=CURRENT_TIMESTAMP WHERE ENVELOPE_MESSAGEID=? AND DIRECTION=?";
			String subCode = null;
			Integer subCodeId = null;
			SqlLobValue messageLob = null;
			if (messageException != null) {
				subCode = messageException.getSubCode();
				subCodeId = messageException.getSubCodeId();
				messageLob = new SqlLobValue(ExceptionUtils.getStackTrace(messageException));
			}
			jdbcTemplate.update(sql,
					new Object[] {
							(success ? BackendDbConstants.STATE.DOWNLOAD_PROCESSED.name() : BackendDbConstants.STATE.DOWNLOAD_PROCESSED_FAILED.name()),
							subCode,
							subCodeId,
							messageLob,
							messageIDRaw,
							BackendDbConstants.DIRECTION.DOWN.name()
					},
					new int[] {
							Types.VARCHAR,
							Types.VARCHAR,
							Types.INTEGER,
							Types.CLOB,
							Types.VARCHAR,
							Types.VARCHAR
					});
		} catch (BaseException bex) {
			throw bex;
		} catch (Exception e) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"setDownloadedMessageProcessed"}, Locale.getDefault()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<String> listUploadableBusinessMessageIds(String channelName) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"listUploadableBusinessMessageIds"}, Locale.getDefault()));
		}
		
		try {
			try {
				// Business messages waiting for preparation on the channel, in BUSINESSMESSAGEID
				// order.
				String sql = 
						"SELECT B.ENVELOPE_MESSAGEID FROM BUSINESSMESSAGES B WHERE B.DIRECTION=? AND B.STATE=? AND B.CHANNELNAME=? ORDER BY B.BUSINESSMESSAGEID ASC";

				List<String> ids = jdbcTemplate.query(
						sql,
						new Object[] {BackendDbConstants.DIRECTION.UP.name(), BackendDbConstants.STATE.UPLOAD_NOTPREPARED.name(), channelName},
						new RowMapper<String>() {
							@Override
							public String mapRow(ResultSet rs, int rowNum) throws SQLException {
								return rs.getString("envelope_messageid");
							}
						});

				if (log.isTraceEnabled()) {
					log.trace("return value: " + ids);
				}
				
				return ids;
			} catch (BaseException bex) {
				throw bex;
			} catch (Exception e) {
				throw new ClientInternalException(messageSource.getMessage(
						"error.client_storage.internal_error", null, Locale.getDefault()),
						"client_storage.internal_error", e);
			}
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"listUploadableBusinessMessageIds"}, Locale.getDefault()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setUploadableBusinessMessageProcessed(String messageIDRaw,
			boolean success, MessageException messageException) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"setUploadableBusinessMessageProcessed"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageIDRaw:%s success:%s messageException:%s", messageIDRaw, success, messageException));
		}
		
		try {
			String sql = "UPDATE BUSINESSMESSAGES SET STATE=?, MESSAGEEXCEPTION_SUBCODE=?, MESSAGEEXCEPTION_SUBCODEID=?, MESSAGEEXCEPTION_TOSTRING=?,\n" +
					"LAST_MODIFIED=CURRENT_TIMESTAMP WHERE ENVELOPE_MESSAGEID=? AND DIRECTION=?";
			String subCode = null;
			Integer subCodeId = null;
			SqlLobValue messageLob = null;
			if (messageException != null) {
				subCode = messageException.getSubCode();
				subCodeId = messageException.getSubCodeId();
				messageLob = new SqlLobValue(ExceptionUtils.getStackTrace(messageException));
			}
			// Either outcome moves the row out of UPLOAD_NOTPREPARED, which removes it from
			// listUploadableBusinessMessageIds and from loadUploadableBusinessMessage.
			jdbcTemplate.update(sql,
					new Object[] {
							(success ? BackendDbConstants.STATE.UPLOAD_PREPARED.name() : BackendDbConstants.STATE.UPLOAD_PREPARED_FAILED.name()),
							subCode,
							subCodeId,
							messageLob,
							messageIDRaw,
							BackendDbConstants.DIRECTION.UP.name()
					},
					new int[] {
							Types.VARCHAR,
							Types.VARCHAR,
							Types.INTEGER,
							Types.CLOB,
							Types.VARCHAR,
							Types.VARCHAR
					});
		} catch (BaseException bex) {
			throw bex;
		} catch (Exception e) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"setUploadableBusinessMessageProcessed"}, Locale.getDefault()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<String> listUploadableEnvelopedMessageIds(String channelName) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"listUploadableEnvelopedMessageIds"}, Locale.getDefault()));
		}
		
		try {
			try {
				// Enveloped messages prepared for upload on the channel, in ENVELOPEDMESSAGEID
				// order.
				String sql = 
						"SELECT E.ENVELOPE_MESSAGEID FROM ENVELOPEDMESSAGES E WHERE E.DIRECTION=? AND E.STATE=? AND E.CHANNELNAME=? ORDER BY E.ENVELOPEDMESSAGEID ASC";

				List<String> ids = jdbcTemplate.query(
						sql,
						new Object[] {BackendDbConstants.DIRECTION.UP.name(), BackendDbConstants.STATE.UPLOAD_PREPARED.name(), channelName},
						new RowMapper<String>() {
							@Override
							public String mapRow(ResultSet rs, int rowNum) throws SQLException {
								return rs.getString("envelope_messageid");
							}
						});

				if (log.isTraceEnabled()) {
					log.trace("return value: " + ids);
				}
				
				return ids;
			} catch (BaseException bex) {
				throw bex;
			} catch (Exception e) {
				throw new ClientInternalException(messageSource.getMessage(
						"error.client_storage.internal_error", null, Locale.getDefault()),
						"client_storage.internal_error", e);
			}
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"listUploadableEnvelopedMessageIds"}, Locale.getDefault()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setUploadableEnvelopedMessageProcessed(String messageIDRaw,
			boolean success, MessageException messageException) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"setUploadableEnvelopedMessageProcessed"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageIDRaw:%s success:%s messageException:%s", messageIDRaw, success, messageException));
		}
		
		try {
			String sql = "UPDATE ENVELOPEDMESSAGES SET STATE=?, MESSAGEEXCEPTION_SUBCODE=?, MESSAGEEXCEPTION_SUBCODEID=?, MESSAGEEXCEPTION_TOSTRING=?,\n" +
					"LAST_MODIFIED=CURRENT_TIMESTAMP WHERE ENVELOPE_MESSAGEID=? AND DIRECTION=?";
			String subCode = null;
			Integer subCodeId = null;
			SqlLobValue messageLob = null;
			if (messageException != null) {
				subCode = messageException.getSubCode();
				subCodeId = messageException.getSubCodeId();
				messageLob = new SqlLobValue(ExceptionUtils.getStackTrace(messageException));
			}
			// Success makes the message visible to loadUploadedEnvelopedMessage; failure leaves it
			// in UPLOAD_FINISHED_FAILED, which no load or list method here selects.
			jdbcTemplate.update(sql,
					new Object[] {
							(success ? BackendDbConstants.STATE.UPLOAD_FINISHED.name() : BackendDbConstants.STATE.UPLOAD_FINISHED_FAILED.name()),
							subCode,
							subCodeId,
							messageLob,
							messageIDRaw,
							BackendDbConstants.DIRECTION.UP.name()
					},
					new int[] {
							Types.VARCHAR,
							Types.VARCHAR,
							Types.INTEGER,
							Types.CLOB,
							Types.VARCHAR,
							Types.VARCHAR
					});
		} catch (BaseException bex) {
			throw bex;
		} catch (Exception e) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"setUploadableEnvelopedMessageProcessed"}, Locale.getDefault()));
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void saveDownloadedCertificates(String channelName, CERT_REQUEST_TYPE type,
			List<Collection<X509Certificate>> certificates) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"saveDownloadedCertificates"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("channelName:%s type:%s certificates:%s", channelName, type, certificates));
		}
		
		try {
			String channelNameCleaned = cleanFileName(channelName);
			// The folder name is the cleaned channel, the request type and a yyyyMMddHHmmss.SSS
			// timestamp joined by dots; cleaning turns a channel like "a b/c" into "a_b_c".
			String directoryPath = FilenameUtils.concat(getCertificateFolder(), channelNameCleaned + "." + type.toString() + "." + (new SimpleDateFormat("yyyyMMddHHmmss.SSS")).format(new Date()));

			File directory = new File(directoryPath);
			if (!directory.exists()) {
				FileUtils.forceMkdir(directory);
			}
			
			OutputStream out = null;
			// i numbers the certificate collections from 1 and j numbers certificates within each
			// collection, so the second certificate of the first collection is written as
			// "1.2.<cn>.cer".
			int i = 1;
			if (CollectionUtils.isNotEmpty(certificates)) {
				for (Collection<X509Certificate> certColl: certificates) {
					int j = 1;
					
					for (X509Certificate certificate: certColl) {
						try {
							// The subject CN becomes part of a file name, so it is cleaned first;
							// a certificate without a CN gives an empty middle part, as in
							// "1.1..cer".
							String subject = cleanFileName(getCertificateSubjectCN(certificate));
							String certPath = FilenameUtils.concat(directoryPath, i + "." + j + "." + subject + ".cer");
							
							out = new FileOutputStream(certPath);
							
							// Writes PEM-style text whose body is the DER encoding in Base64 on a
							// single unwrapped line, because encodeBase64 without chunking inserts
							// no line breaks.
							IOUtils.write("-----BEGIN CERTIFICATE-----\n", out);
							IOUtils.write(Base64.encodeBase64(certificate.getEncoded()), out);
							IOUtils.write("\n-----END CERTIFICATE-----\n", out);
							
							j++;
						} finally {
							// One stream variable serves every file, so it is closed after each
							// certificate, including when writing fails.
							IOUtils.closeQuietly(out);
						}
					}
					
					i++;
				}
			}
		} catch (Exception e) {
			// Unlike the other storage methods there is no BaseException pass-through here: every
			// failure, whatever its type, is reported as internal_error.
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"saveDownloadedCertificates"}, Locale.getDefault()));
			}
		}
	}
	
	/**
	 * LdapName lists RDNs rightmost first and the loop keeps the last match, so the leftmost CN in
	 * the string wins: "CN=a,OU=b,CN=c" gives "a". getName returns RFC 2253 form, where the
	 * keyword is written as CN. No CN yields "".
	 */
	private String getCertificateSubjectCN(X509Certificate certificate) throws InvalidNameException {
		String dn = certificate.getSubjectX500Principal().getName();
		LdapName ldapDN = new LdapName(dn);
		String cn = "";
		
		for (Rdn rdn: ldapDN.getRdns()) {
			if ("CN".equals(rdn.getType())){
				cn = rdn.getValue().toString();
			}
		}
		
		return cn;
	}
	
	private String cleanFileName(String sourceFileName) {
		// Every character other than ASCII letters, digits, dot and hyphen becomes an underscore,
		// so "x/y z" becomes "x_y_z"; a null argument would throw a NullPointerException.
		return sourceFileName.replaceAll("[^a-zA-Z0-9.-]", "_");
    }

	private String pathInFolder(String baseFolder, String path) {
		// Both sides are made absolute and normalized before the comparison, and Path.startsWith
		// compares whole name elements, so "/d2/f" is not inside "/d". A null path is rejected.
		// The original string, not its normalized form, is returned.
		Path base = Paths.get(baseFolder).toAbsolutePath().normalize();
		if (path == null || !Paths.get(path).toAbsolutePath().normalize().startsWith(base)) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error");
		}
		return path;
	}

	/** {@inheritDoc} */
	@Override
	public void clientStorageTest() {
		if (log.isInfoEnabled()) {
			// Same probe as init, but with entry and finish log lines under the name "test".
			log.info(messageSource.getMessage("message.method_called", new Object[] {"test"}, Locale.getDefault()));
		}
		try {
			String sql = "SELECT COUNT(1) FROM DUAL WHERE 1=1";
			
			jdbcTemplate.queryForObject(sql, Integer.class);

		} catch (Exception e) {
			throw new ClientInternalException(messageSource.getMessage(
					"error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"test"}, Locale.getDefault()));
			}

		}
	}

	/**
	 * Load message from filesystem into DataSource object.
	 * @param path
	 * @return
	 */
	private DataSource loadMessageFromFile(String path) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"loadMessageFromFile"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("path:%s", path));
		}
		
		try {
			File file = new File(path);
			// Only existence is checked here; FileDataSource reads the file later, when its input
			// stream is opened.
			if (!file.exists()) {
				throw new ClientMessageException(messageSource.getMessage(
						"error.client_storage.message_not_found", new Object[] {path}, Locale.getDefault()),
						"client_storage.message_not_found");
			}

			return new FileDataSource(file);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"loadMessageFromFile"}, Locale.getDefault()));
			}
		}
	}

	/**
	 * Save DataSource object into filesystem.
	 * @param messageStream
	 * @param path
	 * @throws IOException
	 */
	private void saveMessageToFile(DataSource messageStream, String path) throws IOException {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"saveMessageToFile"}, Locale.getDefault()));
		}
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageStream:%s path:%s", messageStream, path));
		}
		
		try {
			File messageFile = new File(path);
			// An existing file is overwritten, with only a debug note.
			if (messageFile.exists()) {
				if (log.isDebugEnabled()) {
					log.debug("File: [" + path + "] already exists, overwriting.");
				}
			}

			// Missing parent folders, such as the per-message id folder, are created on demand.
			File directory = messageFile.getParentFile();
			if (!directory.exists()) {
				FileUtils.forceMkdir(directory);
			}

			FileOutputStream fos = null;
			InputStream in = null;

			try {
				fos = new FileOutputStream(messageFile);
				in = messageStream.getInputStream();

				// Copies the whole stream; both streams are closed in the finally block even if
				// the copy fails partway.
				IOUtils.copy(in, fos);
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(fos);
			}
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished", new Object[] {"saveMessageToFile"}, Locale.getDefault()));
			}
		}
	}
	
	/**
	 * Check if a message already exists in the ENVELOPEDMESSAGES db table.
	 * @param messageIDRaw
	 * @return
	 */
	private boolean existsEnvelopedMessage(String messageIDRaw) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"existsEnvelopedMessage"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageIDRaw:%s", messageIDRaw));
		}
		
		boolean exists = false;

		try {
			String sql = "SELECT COUNT(1) FROM ENVELOPEDMESSAGES E\n" +
					"WHERE E.ENVELOPE_MESSAGEID=?";
			// COUNT(1) always returns one row, so queryForObject yields a number here and never an
			// empty-result exception; rows of any direction and state are counted.
			int cnt = getJdbcTemplate().queryForObject(sql, new Object[] {messageIDRaw}, Integer.class);
			exists = (cnt > 0);
			
			if (log.isDebugEnabled()) {
				log.debug("result: " + exists);
			}
			
			return exists;
		} finally {
			if (log.isDebugEnabled()) {
				log.debug("existsEnvelopedMessage finished");
			}
		}
	}
	
	/**
	 * Check if a segment already exists in the DOWNLOADEDSEGMENTS db table.
	 * @param messageIDRaw
	 * @return
	 */
	private boolean existsDownloadedSegment(String messageIDRaw) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called", new Object[] {"existsDownloadedSegment"}, Locale.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageIDRaw:%s", messageIDRaw));
		}
		
		boolean exists = false;

		try {
			String sql = "SELECT COUNT(1) FROM DOWNLOADEDSEGMENTS D\n" +
					"WHERE D.ENVELOPE_MESSAGEID=?";
			// Counts segment rows with this ENVELOPE_MESSAGEID regardless of channel or PROCESSED
			// value.
			int cnt = getJdbcTemplate().queryForObject(sql, new Object[] {messageIDRaw}, Integer.class);
			exists = (cnt > 0);
			
			if (log.isDebugEnabled()) {
				log.debug("result: " + exists);
			}
			
			return exists;
		} finally {
			if (log.isDebugEnabled()) {
				log.debug("existsDownloadedSegment finished");
			}
		}
	}

	/**
	 * Row mapper.
	 */
	protected class EnvelopeContainerMapper implements RowMapper<EnvelopeContainer> {

		/**
		 * Root folder only; mapRow appends the row's message id and file name.
		 */
		private String directoryPath;

		/**
		 * constructor.
		 * @param directoryPath
		 */
		public EnvelopeContainerMapper(String directoryPath) {
			super();
			this.directoryPath = directoryPath;
		}

		@Override
		public EnvelopeContainer mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			EnvelopeContainer container = new EnvelopeContainer();
			String messageIDRaw = rs.getString("envelope_messageid");
			container.setMessageIDRaw(messageIDRaw);
			String fileName = rs.getString("filename");
			// In DATABASE mode the BLOB is copied fully into a factory-made DataSource while the
			// row is current, so the container no longer depends on the open result set.
			if (BackendDbConstants.BLOB_STORAGE_OPTION.DATABASE.equals(storageOption)) {
				DataSource ds = getDataSourceFactory().createDataSource("blob", fileName);
				
				container.setContentStream(ds);

				InputStream in = null;
				OutputStream out = null;

				try {
					in = lobHandler.getBlobAsBinaryStream(rs, "contentstream");
					out = ds.getOutputStream();

					IOUtils.copy(in, out);
				} catch (Exception ioe) {
					// mapRow may only throw SQLException as a checked exception, so IO failures
					// from the copy are wrapped in an unchecked RuntimeException.
					throw new RuntimeException(ioe);
				} finally {
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}
			} else {
				// Rebuilds the path used when saving; pathInFolder rejects ids or names that would
				// point outside the root, and a missing file raises message_not_found from
				// loadMessageFromFile.
				String path = FilenameUtils.concat(directoryPath, messageIDRaw);
				path = FilenameUtils.concat(path, fileName);
				container.setContentStream(loadMessageFromFile(pathInFolder(directoryPath, path)));
			}

			// Converted back into a GregorianCalendar in the default time zone; a null timestamp
			// leaves created unset.
			Date created = rs.getTimestamp("created");
			if (created != null) {
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(created);
				container.setCreated(calendar);
			}
			
			container.setChannelName(rs.getString("channelname"));

			VPEnvelopeHeader vpEnvelopeHeader = new VPEnvelopeHeader();
			container.setVPEnvelopeHeader(vpEnvelopeHeader);
			vpEnvelopeHeader.setMessageIDRaw(rs.getString("envelope_messageid"));
			vpEnvelopeHeader.setRelatesTo(rs.getString("envelope_relatesto"));
			vpEnvelopeHeader.setMessageType(rs.getString("envelope_messagetype"));
			vpEnvelopeHeader.setFrom(rs.getString("envelope_from"));
			vpEnvelopeHeader.setTo(rs.getString("envelope_to"));
			vpEnvelopeHeader.setOnBehalfOf(rs.getString("envelope_onbehalfof"));
			vpEnvelopeHeader.setReplyTo(rs.getString("envelope_replyto"));
			vpEnvelopeHeader.setCreated(rs.getTimestamp("envelope_created"));
			vpEnvelopeHeader.setMessageIDRaw(rs.getString("envelope_messageid"));
			
			SegmentHeader segmentHeader = new SegmentHeader();
			container.setSegmentHeader(segmentHeader);
			segmentHeader.setOrderTag(rs.getString("segment_ordertag"));
			segmentHeader.setOrdinal(rs.getInt("segment_ordinal"));
			if (rs.wasNull()) {
				segmentHeader.setOrdinal(null);
			}
			// NULL and 0 both read as false.
			segmentHeader.setLastMessage(rs.getBoolean("segment_lastmessage"));
			
			return container;
		}
	}

	/**
	 * SQLExtractor
	 */
	protected class BusinessDataContainerExtractor implements ResultSetExtractor {

		private String directoryPath;

		/**
		 * constructor.
		 * @param directoryPath
		 */
		public BusinessDataContainerExtractor(String directoryPath) {
			super();
			this.directoryPath = directoryPath;
		}

		@Override
		public Object extractData(ResultSet rs) throws SQLException,
				DataAccessException {
			// Only the first row is mapped; further rows are stepped through but ignored. When
			// there are no rows the result stays null.
			BusinessDataContainer container = null;
			String messageIDRaw = null;

			while (rs.next()) {
				if (container == null) {
					container = new BusinessDataContainer();
					messageIDRaw = rs.getString("envelope_messageid");
					String fileName = rs.getString("filename");
					
					// The per-message folder is shared with AttachmentExtractor, which adds
					// ATTACHMENT_DIR below it.
					String basePath = FilenameUtils.concat(directoryPath, messageIDRaw);
					
					if (BackendDbConstants.BLOB_STORAGE_OPTION.DATABASE.equals(storageOption)) {
						DataSource ds = getDataSourceFactory().createDataSource("blob", fileName);
						container.setBusinessMessageStream(ds);

						InputStream in = null;
						OutputStream out = null;

						try {
							in = lobHandler.getBlobAsBinaryStream(rs, "businessmessagestream");
							out = ds.getOutputStream();

							IOUtils.copy(in, out);
						} catch (Exception ioe) {
							throw new RuntimeException(ioe);
						} finally {
							IOUtils.closeQuietly(in);
							IOUtils.closeQuietly(out);
						}
					} else {
						// Reads the content file from the name stored in FILENAME, which
						// saveUploadableBusinessMessage set to CONTENT_FILE_NAME.
						String path = FilenameUtils.concat(basePath, fileName);
						container.setBusinessMessageStream(loadMessageFromFile(path));
					}
					
					// Read as BigDecimal so that any numeric key type can be bound to the
					// attachment query.
					BigDecimal businessMessageId = rs.getBigDecimal("businessmessageid");
					container.setChannelName(rs.getString("channelname"));

					VPEnvelopeHeader vpEnvelopeHeader = new VPEnvelopeHeader();
					container.setVPEnvelopeHeader(vpEnvelopeHeader);
					vpEnvelopeHeader.setMessageIDRaw(messageIDRaw);
					vpEnvelopeHeader.setRelatesTo(rs.getString("envelope_relatesto"));
					vpEnvelopeHeader.setMessageType(rs.getString("envelope_messagetype"));
					vpEnvelopeHeader.setFrom(rs.getString("envelope_from"));
					vpEnvelopeHeader.setTo(rs.getString("envelope_to"));
					vpEnvelopeHeader.setOnBehalfOf(rs.getString("envelope_onbehalfof"));
					vpEnvelopeHeader.setReplyTo(rs.getString("envelope_replyto"));
					vpEnvelopeHeader.setCreated(rs.getTimestamp("envelope_created"));
					vpEnvelopeHeader.setMessageIDRaw(rs.getString("envelope_messageid"));
					
					String blobSeparator = DBUtils.getBlobSeparator(jdbcTemplate);
					// A second query runs while the outer row is being read; attachments come back
					// in ATTACHMENT_ID order and their file name is aliased to AFILENAME.
					String sql = String.format(
							"SELECT A.ATTACHMENT_ID, A.FILENAME AS AFILENAME, %sCONTENTSTREAM%s AS CONTENTSTREAM\n" +
							"FROM ATTACHMENTS A WHERE A.BUSINESSMESSAGEID=? ORDER BY A.ATTACHMENT_ID",
							blobSeparator, blobSeparator);
					
					@SuppressWarnings("unchecked")
					List<Attachment> attachments = (List<Attachment>) getJdbcTemplate().query(
							sql, new Object[] {businessMessageId},
							new AttachmentExtractor(basePath));

					// Stays null when the message has no attachments, because AttachmentExtractor
					// returns null for an empty result.
					container.setAttachments(attachments);
				}
			}

			return container;
		}
	}

	/**
	 * SQLExtractor
	 */
	protected class AttachmentExtractor implements ResultSetExtractor {

		private String directoryPath;

		/**
		 * constructor.
		 * @param directoryPath
		 */
		public AttachmentExtractor(String directoryPath) {
			super();
			this.directoryPath = directoryPath;
		}

		@Override
		public Object extractData(ResultSet rs) throws SQLException,
				DataAccessException {
			// Created only on the first row, so a message without attachments yields null rather
			// than an empty list.
			List<Attachment> attachments = null;

			while (rs.next()) {
				if (attachments == null) {
					attachments = new ArrayList<Attachment>();
				}
				Attachment attachment = new Attachment();

				attachments.add(attachment);
				
				String fileName = rs.getString("afilename");
				
				// The same DATABASE-or-file split as the other mappers, reading the CONTENTSTREAM
				// alias from the attachment query.
				if (BackendDbConstants.BLOB_STORAGE_OPTION.DATABASE.equals(storageOption)) {
					DataSource ds = getDataSourceFactory().createDataSource("blob", fileName);

					attachment.setContentStream(ds);

					InputStream in = null;
					OutputStream out = null;

					try {
						in = lobHandler.getBlobAsBinaryStream(rs, "contentstream");
						out = ds.getOutputStream();

						IOUtils.copy(in, out);
					} catch (Exception ioe) {
						throw new RuntimeException(ioe);
					} finally {
						IOUtils.closeQuietly(in);
						IOUtils.closeQuietly(out);
					}
				} else {
					// Mirrors the save path <prepare root>/<id>/ATTACHMENT_DIR/<name>.
					String path = FilenameUtils.concat(directoryPath, BackendDbConstants.ATTACHMENT_DIR);
					path = FilenameUtils.concat(path, fileName);

					attachment.setContentStream(loadMessageFromFile(path));
				}

				// The file name is set after the content, so a failure while loading leaves a
				// listed Attachment without a name.
				attachment.setFileName(fileName);
			}

			return attachments;
		}
	}

	/**
	 * Row mapper.
	 */
	protected class DownloadedSegmentContainerMapper implements RowMapper<DownloadedSegmentContainer> {

		private String directoryPath;

		/**
		 * constructor.
		 * @param directoryPath
		 */
		public DownloadedSegmentContainerMapper(String directoryPath) {
			super();
			this.directoryPath = directoryPath;
		}

		@Override
		public DownloadedSegmentContainer mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			DownloadedSegmentContainer container = new DownloadedSegmentContainer();
			String messageIDRaw = rs.getString("envelope_messageid");
			container.setMessageIDRaw(messageIDRaw);
			container.setChannelName(rs.getString("channelname"));
			
			String fileName = rs.getString("filename");
			// Same split as EnvelopeContainerMapper, but the BLOB column is DECRYPTEDSTREAM and
			// the result goes to the decrypted stream.
			if (BackendDbConstants.BLOB_STORAGE_OPTION.DATABASE.equals(storageOption)) {
				DataSource ds = getDataSourceFactory().createDataSource("blob", fileName);
				
				container.setDecryptedStream(ds);

				InputStream in = null;
				OutputStream out = null;

				try {
					in = lobHandler.getBlobAsBinaryStream(rs, "decryptedstream");
					out = ds.getOutputStream();

					IOUtils.copy(in, out);
				} catch (Exception ioe) {
					throw new RuntimeException(ioe);
				} finally {
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}
			} else {
				String path = FilenameUtils.concat(directoryPath, messageIDRaw);
				path = FilenameUtils.concat(path, fileName);
				container.setDecryptedStream(loadMessageFromFile(pathInFolder(directoryPath, path)));
			}

			VPEnvelopeHeader vpEnvelopeHeader = new VPEnvelopeHeader();
			container.setVPEnvelopeHeader(vpEnvelopeHeader);
			vpEnvelopeHeader.setMessageIDRaw(rs.getString("envelope_messageid"));
			vpEnvelopeHeader.setRelatesTo(rs.getString("envelope_relatesto"));
			vpEnvelopeHeader.setMessageType(rs.getString("envelope_messagetype"));
			vpEnvelopeHeader.setFrom(rs.getString("envelope_from"));
			vpEnvelopeHeader.setTo(rs.getString("envelope_to"));
			vpEnvelopeHeader.setOnBehalfOf(rs.getString("envelope_onbehalfof"));
			vpEnvelopeHeader.setReplyTo(rs.getString("envelope_replyto"));
			vpEnvelopeHeader.setCreated(rs.getTimestamp("envelope_created"));
			vpEnvelopeHeader.setMessageIDRaw(rs.getString("envelope_messageid"));
			
			SegmentHeader segmentHeader = new SegmentHeader();
			container.setSegmentHeader(segmentHeader);
			segmentHeader.setOrderTag(rs.getString("segment_ordertag"));
			// NULL ordinal becomes null via wasNull, as in the other mappers, while a stored 0
			// stays 0.
			segmentHeader.setOrdinal(rs.getInt("segment_ordinal"));
			if (rs.wasNull()) {
				segmentHeader.setOrdinal(null);
			}
			segmentHeader.setLastMessage(rs.getBoolean("segment_lastmessage"));

			return container;
		}
	}
}
