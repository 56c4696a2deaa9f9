/*
 * Moves messages stored on disk as one folder per message into database tables, writing at most
 * one row per folder, and then records that the move has finished. Spring injects the folder
 * paths, the JDBC template, the LOB handler and the transaction manager, and afterPropertiesSet
 * then checks them and creates any missing folder. migrate() stops if the completion marker row
 * already exists in X_PARAM. Otherwise it empties the target tables and walks the five folders in
 * a fixed order, reading each UUID-named subfolder's property, header and payload files. Each
 * folder's insert runs in its own transaction, and the outcome goes to MIGRATION_LOG through a
 * separate transaction.
 */
package hu.gov.taltatia.ebt.client.backend.logic;

import hu.gov.taltatia.ebt.client.backend.BackendDbConstants;
import hu.gov.taltatia.ebt.client.backend.BackendDbConstants.BLOB_STORAGE_OPTION;
import hu.gov.taltatia.ebt.client.backend.BackendDbConstants.DIRECTION;
import hu.gov.taltatia.ebt.client.backend.BackendDbConstants.STATE;
import hu.gov.taltatia.ebt.client.sdk.exception.ClientInternalException;
import hu.gov.taltatia.ebt.client.sdk.exception.SdkMessageException;
import hu.gov.taltatia.ebt.client.sdk.model.VPEnvelopeHeader;
import hu.gov.taltatia.ebt.client.sdk.utils.WSUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.support.lob.LobHandler;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Because the class implements InitializingBean, Spring calls afterPropertiesSet once every setter
 * has run. So the configuration checks and folder creation happen before any caller can reach
 * migrate(), and a missing property stops the context from starting.
 */
public class MigrationLogicImpl implements MigrationLogic, InitializingBean {

    private static final Log log = LogFactory.getLog(MigrationLogicImpl.class); // NOSONAR

    /**
     * Written into the CHANNELNAME column of every row inserted into ENVELOPEDMESSAGES and
     * BUSINESSMESSAGES, whichever folder the row came from.
     */
    private static final String CHANNEL_NAME = "http://taltatia.gov.hu/EBT/VHR";

    /**
     * Doubles as the PNAME key of the marker row that markCompleted inserts and the value that
     * hasMigrationCompleted counts. Both methods must use the same constant, or a finished
     * migration could be run again.
     */
    private static final String MIGRATION_COMPLETE = "MIGRATION_COMPLETE";
    /**
     * Stored in the PREMARK column of the marker row next to the completion time. No code here
     * reads it back.
     */
    private static final String DESCRIPTION = "The migration process finished at";

    private MessageSource messageSource;

    private JdbcTemplate jdbcTemplate;

    /**
     * Roots of the five on-disk stores, one per message stage. Each immediate subdirectory of a
     * root is one message, and its name is the message ID. afterPropertiesSet rejects null or
     * empty values and creates any folder that does not exist.
     */
    private String downloadedFolder;
    private String downloadProcessedFolder;
    private String uploadPrepareFolder;
    private String uploadFolder;
    private String uploadFinishedFolder;
    /**
     * Fixed at construction. Only BLOB_STORAGE_OPTION.DATABASE makes the migration open payload
     * files and bind their bytes to the BLOB columns. With any other option, CONTENTSTREAM or
     * BUSINESSMESSAGESTREAM is written as null, and only the FILENAME column names the file.
     */
    private BLOB_STORAGE_OPTION storageOption;

    /**
     * Passed into each SqlLobValue so payload bytes are streamed into BLOB parameters in the way
     * the configured database expects.
     */
    private LobHandler lobHandler;
    /**
     * Every transaction in this class is opened and closed by hand through this manager, with no
     * declarative transaction boundaries. Each getTransaction must therefore be matched by a
     * commit or a rollback on the same status.
     */
    private PlatformTransactionManager platformTransactionManager;

    /**
     * The storage option is the only constructor argument. Everything else arrives through the
     * setters and is checked in afterPropertiesSet.
     */
    public MigrationLogicImpl(BLOB_STORAGE_OPTION storageOption) {
        this.storageOption = storageOption;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public MessageSource getMessageSource() {
        return messageSource;
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    public void setDownloadedFolder(String downloadedFolder) {
        this.downloadedFolder = downloadedFolder;
    }

    public String getDownloadedFolder() {
        return downloadedFolder;
    }

    public void setDownloadProcessedFolder(String downloadProcessedFolder) {
        this.downloadProcessedFolder = downloadProcessedFolder;
    }

    public String getDownloadProcessedFolder() {
        return downloadProcessedFolder;
    }

    public void setUploadPrepareFolder(String uploadPrepareFolder) {
        this.uploadPrepareFolder = uploadPrepareFolder;
    }

    public String getUploadPrepareFolder() {
        return uploadPrepareFolder;
    }

    public void setUploadFolder(String uploadFolder) {
        this.uploadFolder = uploadFolder;
    }

    public String getUploadFolder() {
        return uploadFolder;
    }

    public void setUploadFinishedFolder(String uploadFinishedFolder) {
        this.uploadFinishedFolder = uploadFinishedFolder;
    }

    public String getUploadFinishedFolder() {
        return uploadFinishedFolder;
    }

    public void setLobHandler(LobHandler lobHandler) {
        this.lobHandler = lobHandler;
    }

    public LobHandler getLobHandler() {
        return lobHandler;
    }

    public void setPlatformTransactionManager(PlatformTransactionManager platformTransactionManager) {
        this.platformTransactionManager = platformTransactionManager;
    }

    public PlatformTransactionManager getPlatformTransactionManager() {
        return platformTransactionManager;
    }

    @Override
    public void afterPropertiesSet() {
        // Checked first and reported with a literal text, because every later error message is
        // looked up through messageSource itself.
        if (messageSource == null) {
            throw new ClientInternalException("messageSource not set!", ""); // NOSONAR
        }
        // StringUtils.isEmpty treats both null and "" as unset, so an empty path fails here rather
        // than later resolving to the working directory.
        if (StringUtils.isEmpty(downloadedFolder)) {
            throw new ClientInternalException(messageSource.getMessage("error.property_not_set",
                new Object[] { "downloadedFolder" }, Locale.getDefault()), "error.property_not_set"); // NOSONAR
        }
        if (StringUtils.isEmpty(downloadProcessedFolder)) {
            throw new ClientInternalException(messageSource.getMessage("error.property_not_set",
                new Object[] { "downloadProcessedFolder" }, Locale.getDefault()), "error.property_not_set"); // NOSONAR
        }
        if (StringUtils.isEmpty(uploadPrepareFolder)) {
            throw new ClientInternalException(messageSource.getMessage("error.property_not_set",
                new Object[] { "uploadPrepareFolder" }, Locale.getDefault()), "error.property_not_set"); // NOSONAR
        }
        if (StringUtils.isEmpty(uploadFolder)) {
            throw new ClientInternalException(messageSource.getMessage("error.property_not_set",
                new Object[] { "uploadFolder" }, Locale.getDefault()), "error.property_not_set"); // NOSONAR
        }
        if (StringUtils.isEmpty(uploadFinishedFolder)) {
            throw new ClientInternalException(messageSource.getMessage("error.property_not_set",
                new Object[] { "uploadFinishedFolder" }, Locale.getDefault()), "error.property_not_set"); // NOSONAR
        }
        if (lobHandler == null) {
            throw new ClientInternalException(messageSource.getMessage("error.property_not_set",
                new Object[] { "lobHandler" }, Locale.getDefault()), "error.property_not_set"); // NOSONAR
        }
        if (platformTransactionManager == null) {
            throw new ClientInternalException(messageSource.getMessage("error.property_not_set",
                new Object[] { "platformTransactionManager" }, Locale.getDefault()), "error.property_not_set"); // NOSONAR
        }
        // Each of the five paths is created, together with any missing parents, through
        // forceMkdir. A folder that already exists is left untouched, so running
        // afterPropertiesSet again does no harm.
        try {
            // Create storage directories if necessary.
            File directory = new File(downloadedFolder);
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
        } catch (Exception e) {
            // Any failure while creating a folder, such as a path taken by a regular file or a
            // permission error, is wrapped with the original exception as its cause. This stops
            // bean initialisation.
            throw new ClientInternalException(messageSource.getMessage("error.client_storage.directory_initialization_failed", null, Locale.getDefault()), "client_storage.directory_initialization_failed", e); // NOSONAR
        }
    }

    /* --------------------------------------------------------------------------------------- */
    /* Migration */
    /* --------------------------------------------------------------------------------------- */

    @Override
    public void migrate() throws Exception {
        if (log.isInfoEnabled()) {
            log.info(messageSource.getMessage("message.migration_started", null, Locale.getDefault()));
        }
        try {
            // Once markCompleted has written its row, every later call ends here with an
            // SdkMessageException. The tables are not cleared again and no folder is read. The
            // finally block still logs that the migration finished.
            if (hasMigrationCompleted()) {
                throw new SdkMessageException(messageSource.getMessage("error.migration_already_completed", null, Locale.getDefault()), "migration_already_completed"); // NOSONAR
            }
            // The order matters. initTables empties the target tables first, so an earlier run
            // that failed before writing the marker leaves no duplicate rows. migrateUploadFolder
            // runs before migrateUploadFinishedFolder, so the latter can see rows already inserted
            // for the same message ID and skip them.
            initTables();
            migrateDownloadedFolder();
            migrateDownloadProcessedFolder();
            migrateUploadPrepareFolder();
            migrateUploadFolder();
            migrateUploadFinishedFolder();
            // Reached only when no step before it has thrown. Failures inside a single message
            // folder are caught and logged per folder, so the marker is written even when some
            // folders failed to migrate.
            markCompleted();
        } finally {
            // Runs on success and on failure alike, including the already-completed case, so the
            // log always shows a closing line for each call.
            if (log.isInfoEnabled()) {
                log.info(messageSource.getMessage("message.migration_finished", null, Locale.getDefault()));
            }
        }
    }

    /**
     * Inserts the MIGRATION_COMPLETE marker that hasMigrationCompleted() looks for. Errors are
     * logged, rolled back and rethrown, so migrate() does not end normally without the marker.
     */
    private void markCompleted() {
        if (log.isDebugEnabled()) {
            log.debug("markCompleted started");
        }
        // A default definition uses PROPAGATION_REQUIRED. There is no outer transaction at this
        // point, so a new one is opened just for the marker insert.
        DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
        TransactionStatus status = null;
        try {
            status = platformTransactionManager.getTransaction(transactionDefinition);

            String sql = "INSERT INTO X_PARAM(PNAME, PVALUE, PREMARK) VALUES (?, ?, ?)";

            // Stored as text, not as a timestamp. For example, a run ending at nine seconds past
            // 14:05 gives a value whose time part is 14:05:09. A fresh SimpleDateFormat is made on
            // each call, so the formatter is never shared between threads.
            String completedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // Inserts one row keyed by MIGRATION_COMPLETE. This method never checks for an earlier
            // marker, because migrate() has already called hasMigrationCompleted before reaching
            // it.
            jdbcTemplate.update(sql,
                new Object[] {
                    MIGRATION_COMPLETE,
                    completedAt,
                    DESCRIPTION
                },
                new int[] {
                    Types.VARCHAR,
                    Types.VARCHAR,
                    Types.VARCHAR
                });

            platformTransactionManager.commit(status);
        } catch (Exception e) {
            log.error("Error occured while finishing migration process", e);
            // The status is null when getTransaction itself failed, and it is already completed
            // when the commit got far enough to end the transaction. In both cases a rollback
            // would be wrong, so it runs only for a live transaction.
            if (status != null && !status.isCompleted()) {
                platformTransactionManager.rollback(status);
            }
            throw e;
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("markCompleted finished");
            }
        }
    }

    /**
     * Answers whether a previous run finished, by counting X_PARAM rows whose PNAME is
     * MIGRATION_COMPLETE. It runs outside any explicit transaction, and a query failure propagates
     * straight out of migrate().
     */
    private boolean hasMigrationCompleted() {
        if (log.isDebugEnabled()) {
            log.debug("hasMigrationCompleted started");
        }
        boolean completed = false;
        try {
            String sql = "SELECT COUNT(1) FROM X_PARAM P\nWHERE P.PNAME=?";
            // COUNT always returns one row, so queryForObject yields a number, which is unboxed
            // into an int. Zero rows give false. One or more marker rows, for example 2 after a
            // duplicate insert, give true.
            int cnt = getJdbcTemplate().queryForObject(sql, new Object[] { MIGRATION_COMPLETE }, Integer.class);
            completed = cnt > 0;
            if (log.isDebugEnabled()) {
                log.debug("return value: " + completed);
            }
            return completed;
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("hasMigrationCompleted finished");
            }
        }
    }

    /**
     * Records one folder's outcome in MIGRATION_LOG. Calls with these three arguments reach this
     * method, while log.debug, log.info and log.error reach the static commons-logging field of
     * the same name. A success is written with a null exception, and a failure carries the stack
     * trace.
     */
    private void log(String messageIDRaw, Exception exception, String folderAlias) {
        DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
        // REQUIRES_NEW suspends any transaction already bound to the thread and commits the log
        // row on its own. The row therefore survives even when the message's own transaction was
        // rolled back.
        transactionDefinition.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        TransactionStatus status = null;
        try {
            status = platformTransactionManager.getTransaction(transactionDefinition);

            String sql = "INSERT INTO MIGRATION_LOG(MESSAGEID, MESSAGEEXCEPTION, FOLDER_ALIAS) VALUES (?, ?, ?)";

            SqlLobValue messageLob = null;
            // Without an exception the CLOB parameter stays null, so a MESSAGEEXCEPTION of null
            // marks a folder that migrated without error.
            if (exception != null) {
                messageLob = new SqlLobValue(ExceptionUtils.getStackTrace(exception));
            }

            // The row is keyed by the raw folder name, even when that name failed the UUID check.
            // The folder alias records which of the five stores the folder came from.
            jdbcTemplate.update(sql,
                new Object[] {
                    messageIDRaw,
                    messageLob,
                    folderAlias
                },
                new int[] {
                    Types.VARCHAR,
                    Types.CLOB,
                    Types.VARCHAR
                });
            platformTransactionManager.commit(status);
        } catch (Exception e) {
            // Failures are logged and swallowed and never rethrown, so a broken MIGRATION_LOG
            // table cannot stop the migration loops, which call this method from inside their own
            // catch blocks.
            log.error("Unable to logging errors!", e);
            if (status != null && !status.isCompleted()) {
                platformTransactionManager.rollback(status);
            }
        }
    }

    /**
     * Initialize tables
     */
    private void initTables() {
        if (log.isInfoEnabled()) {
            log.info(messageSource.getMessage("message.initializing_tables", null, Locale.getDefault()));
        }
        // All four statements share one transaction that is committed at the end. If an earlier
        // statement succeeded and a later one fails, the rollback covers every statement in the
        // transaction that the database allows to be rolled back.
        TransactionStatus status = null;
        try {
            DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
            status = platformTransactionManager.getTransaction(transactionDefinition);

            if (log.isInfoEnabled()) {
                log.info(messageSource.getMessage("message.deleting_data_from_table", new Object[] { "MIGRATION_LOG" }, Locale.getDefault()));
            }
            // MIGRATION_LOG is emptied with TRUNCATE while the message tables use DELETE. The log
            // therefore only holds entries for the current run.
            String sql = "TRUNCATE TABLE MIGRATION_LOG";
            jdbcTemplate.update(sql);

            if (log.isInfoEnabled()) {
                log.info(messageSource.getMessage("message.deleting_data_from_table", new Object[] { "ATTACHMENTS" }, Locale.getDefault()));
            }
            // Rows are removed from ATTACHMENTS before BUSINESSMESSAGES and ENVELOPEDMESSAGES, so
            // the message tables are the last to be emptied. Every one of these tables is cleared
            // before any folder is migrated.
            sql = "DELETE FROM ATTACHMENTS";
            jdbcTemplate.update(sql);

            if (log.isInfoEnabled()) {
                log.info(messageSource.getMessage("message.deleting_data_from_table", new Object[] { "BUSINESSMESSAGES" }, Locale.getDefault()));
            }
            sql = "DELETE FROM BUSINESSMESSAGES";
            jdbcTemplate.update(sql);

            if (log.isInfoEnabled()) {
                log.info(messageSource.getMessage("message.deleting_data_from_table", new Object[] { "ENVELOPEDMESSAGES" }, Locale.getDefault()));
            }
            sql = "DELETE FROM ENVELOPEDMESSAGES";
            jdbcTemplate.update(sql);
            // The table clean-up is committed as a unit before any folder is touched. Later
            // per-folder failures cannot bring back the deleted rows.
            platformTransactionManager.commit(status);
        } catch (Exception e) {
            // The failure is logged, rolled back and rethrown, so migration does not insert next
            // to rows still in the tables.
            log.error(messageSource.getMessage("error.failed_to_initialize_tables", null, Locale.getDefault()), e);
            if (status != null && !status.isCompleted()) {
                platformTransactionManager.rollback(status);
            }
            throw e;
        } finally {
            if (log.isInfoEnabled()) {
                log.info(messageSource.getMessage("message.initializing_tables_finished", null, Locale.getDefault()));
            }
        }
    }

    /**
     * Turns each subfolder of the downloaded store into one ENVELOPEDMESSAGES row with direction
     * DOWN. Its state comes from the folder's property file, and the envelope file supplies the
     * optional payload. A failing folder is rolled back and logged, and the loop moves on to the
     * next folder.
     */
    private void migrateDownloadedFolder() throws Exception {
        if (log.isInfoEnabled()) {
            log.info(messageSource.getMessage("message.processing_folder", new Object[] { getDownloadedFolder() }, Locale.getDefault()));
        }
        try {
            File rootFolder = new File(getDownloadedFolder());
            // Only subdirectories are returned, so loose files in the root are ignored. The order
            // is whatever the file system lists, so rows are not inserted in any sorted order.
            File[] folders = rootFolder.listFiles((FileFilter) FileFilterUtils.directoryFileFilter());

            // listFiles returns null when the root is missing, is not a directory, or cannot be
            // read. The whole store is then skipped without an error or any MIGRATION_LOG entry.
            if (folders != null) {
                // One definition is reused for every folder. A new transaction is started per
                // folder, so a failure in one folder never undoes rows already committed for
                // earlier folders.
                DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
                TransactionStatus status = null;

                if (log.isDebugEnabled()) {
                    log.debug(String.format("%s folders will be migrated", folders.length));
                }

                for (File folder : folders) {
                    String directoryPath = folder.getAbsolutePath();
                    String messageIDRaw = folder.getName();

                    if (log.isInfoEnabled()) {
                        log.info(messageSource.getMessage("message.processing_message", new Object[] { messageIDRaw }, Locale.getDefault()));
                    }

                    try {
                        // The transaction is opened before the checks, so a folder rejected by any
                        // check below still passes through the rollback branch. If getTransaction
                        // itself throws, status still holds the previous folder's completed
                        // status, and the isCompleted check in the catch then skips the rollback.
                        status = platformTransactionManager.getTransaction(transactionDefinition);

                        // The folder name is taken as the message ID and must pass
                        // WSUtils.isValidUUID. A name that fails is not inserted but is still
                        // logged to MIGRATION_LOG with this exception.
                        if (!WSUtils.isValidUUID(messageIDRaw)) {
                            throw new SdkMessageException(
                                messageSource.getMessage("error.invalid_uuid", new Object[] { messageIDRaw }, Locale.getDefault()), null
                            );
                        }

                        String propertyFilePath = directoryPath + File.separator + BackendDbConstants.MESSAGE_PROPERTY_FILE_NAME;
                        File propertyFile = new File(propertyFilePath);
                        // In this store the property file is required. Without it the folder's
                        // state cannot be derived, so the folder fails.
                        if (!propertyFile.exists()) {
                            throw new SdkMessageException(
                                messageSource.getMessage("error.file_not_found", new Object[] { BackendDbConstants.MESSAGE_PROPERTY_FILE_NAME }, Locale.getDefault()), null
                            );
                        }
                        Properties props = WSUtils.loadProperties(propertyFile);

                        // A flag counts as set only when its text equals "true", ignoring case.
                        // "TRUE" counts, but "yes", "1" or a missing key, which getProperty
                        // returns as null, count as false.
                        boolean success = "true".equalsIgnoreCase(props.getProperty(BackendDbConstants.KEY_SUCCESS));
                        boolean processed = "true".equalsIgnoreCase(props.getProperty(BackendDbConstants.KEY_PROCESSED));
                        // Example: processed=true and success=true give DOWNLOAD_PROCESSED, and
                        // processed=true with success=false give DOWNLOAD_PROCESSED_FAILED. When
                        // processed is false, the success flag is ignored and the state is
                        // DOWNLOAD_NOTPROCESSED, even with success=true.
                        STATE state = (processed && success) ? STATE.DOWNLOAD_PROCESSED : ((processed && !success) ? STATE.DOWNLOAD_PROCESSED_FAILED : STATE.DOWNLOAD_NOTPROCESSED);

                        String envelopeFilePath = directoryPath + File.separator + BackendDbConstants.DOWNLOADED_ENVELOPED_MESSAGE_NAME;
                        File envelopeFile = new File(envelopeFilePath);

                        // A missing envelope is accepted only when the message was processed. For
                        // example, processed=true and success=false with no envelope file still
                        // gives a DOWNLOAD_PROCESSED_FAILED row with a null CONTENTSTREAM. An
                        // unprocessed message without its envelope fails.
                        if (!envelopeFile.exists() && STATE.DOWNLOAD_NOTPROCESSED.equals(state)) {
                            throw new SdkMessageException(
                                messageSource.getMessage("error.file_not_found_or_not_processed", new Object[] { BackendDbConstants.DOWNLOADED_ENVELOPED_MESSAGE_NAME }, Locale.getDefault()), null
                            );
                        }

                        String messageException = props.getProperty(BackendDbConstants.KEY_MESSAGEEXCEPTION);
                        // Any non-empty exception text in the properties sets the subcode to
                        // "MIGRATED_UNKNOWN", and the text itself goes into
                        // MESSAGEEXCEPTION_TOSTRING. An empty or missing value leaves both columns
                        // null.
                        String subCode = StringUtils.isEmpty(messageException) ? null : "MIGRATED_UNKNOWN";

                        // CREATED is taken from the folder's last-modified time on disk, and
                        // LAST_MODIFIED is the moment of migration. The two can differ by the
                        // whole age of the stored message.
                        Date crea = new Date(folder.lastModified());
                        Date modified = new Date();

                        SqlLobValue lobValue = null;
                        InputStream in = null;
                        try {
                            // The payload is read only for database storage and only when the
                            // envelope file exists. Otherwise lobValue stays null and the BLOB
                            // column is written as null.
                            if (BLOB_STORAGE_OPTION.DATABASE.equals(storageOption) && envelopeFile.exists()) {
                                in = new FileInputStream(envelopeFile);
                                // The length given to SqlLobValue is whatever available() reports
                                // for the freshly opened stream. The stream must stay open until
                                // update has run, because the bytes are read while the statement
                                // executes. That is why it is closed only in the finally block
                                // below.
                                lobValue = new SqlLobValue(in, in.available(), lobHandler);
                            }

                            String sql = "INSERT INTO ENVELOPEDMESSAGES(\n"
                                + "CHANNELNAME, DIRECTION, STATE, CREATED, LAST_MODIFIED, ENVELOPE_MESSAGEID, ENVELOPE_RELATESTO,\n"
                                + "ENVELOPE_MESSAGETYPE, ENVELOPE_FROM, ENVELOPE_TO, ENVELOPE_ONBEHALFOF, ENVELOPE_REPLYTO, ENVELOPE_CREATED, SEGMENT_ORDERTAG,\n"
                                + "SEGMENT_ORDINAL, SEGMENT_LASTMESSAGE, MESSAGEEXCEPTION_SUBCODE, MESSAGEEXCEPTION_SUBCODEID, MESSAGEEXCEPTION_TOSTRING,\n"
                                + "CONTENTSTREAM, FILENAME, PROOFOFDELIVERY_MESSAGEID, PROOFOFRECEIPT_MESSAGEID\n"
                                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                            // The value array and the SQL type array are matched by position to
                            // the 23 placeholders. A column added to the SQL needs a value and a
                            // type at the same index in both arrays. The header columns stay null
                            // because this store holds no parsed header.
                            jdbcTemplate.update(sql,
                                new Object[] {
                                    CHANNEL_NAME,   // CHANNELNAME
                                    DIRECTION.DOWN.name(),   // DIRECTION
                                    state.name(),   // STATE
                                    crea,   // CREATED
                                    modified,   // LAST_MODIFIED
                                    messageIDRaw,   // ENVELOPE_MESSAGEID
                                    null,   // ENVELOPE_RELATESTO
                                    null,   // ENVELOPE_MESSAGETYPE
                                    null,   // ENVELOPE_FROM
                                    null,   // ENVELOPE_TO
                                    null,   // ENVELOPE_ONBEHALFOF
                                    null,   // ENVELOPE_REPLYTO
                                    null,   // ENVELOPE_CREATED
                                    null,   // SEGMENT_ORDERTAG
                                    null,   // SEGMENT_ORDINAL
                                    null,   // SEGMENT_LASTMESSAGE
                                    subCode,   // MESSAGEEXCEPTION_SUBCODE
                                    null,   // MESSAGEEXCEPTION_SUBCODEID
                                    messageException,   // MESSAGEEXCEPTION_TOSTRING
                                    lobValue,   // CONTENTSTREAM
                                    BackendDbConstants.DOWNLOADED_ENVELOPED_MESSAGE_NAME,   // FILENAME
                                    null,   // PROOFOFDELIVERY_MESSAGEID
                                    null    // PROOFOFRECEIPT_MESSAGEID
                                },
                                new int[] {
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.TIMESTAMP,
                                    Types.TIMESTAMP,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.TIMESTAMP,
                                    Types.VARCHAR,
                                    Types.INTEGER,
                                    Types.SMALLINT,
                                    Types.VARCHAR,
                                    Types.INTEGER,
                                    Types.VARCHAR,
                                    Types.BLOB,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR
                                });
                        } finally {
                            // closeQuietly accepts a null stream and hides close errors, so a
                            // folder without a payload, or one whose insert failed, does not throw
                            // a second time here.
                            IOUtils.closeQuietly(in);
                        }

                        // The message row is committed before the success entry is written. If the
                        // separate log insert fails, the message row stays, and the missing
                        // MIGRATION_LOG entry is only reported in the application log.
                        platformTransactionManager.commit(status);

                        // The null exception marks success. The alias constant tells this store's
                        // entries apart from those of the other four stores in MIGRATION_LOG.
                        log(messageIDRaw, null, BackendDbConstants.CLIENT_DOWNLOAD_DOWNLOADEDFOLDER);
                    } catch (Exception e) {
                        log.error(messageSource.getMessage("error.processing_message_msgid", new Object[] { messageIDRaw }, Locale.getDefault()), e);
                        // The rollback runs only for a transaction that is still open. When the
                        // failure happened after the commit had completed, the row stays and the
                        // folder is still logged as failed.
                        if (status != null && !status.isCompleted()) {
                            platformTransactionManager.rollback(status);
                        }
                        // Called after the rollback, so the failure entry commits in its own
                        // transaction with the full stack trace. The loop then continues with the
                        // next folder.
                        log(messageIDRaw, e, BackendDbConstants.CLIENT_DOWNLOAD_DOWNLOADEDFOLDER);
                    }
                }
            }
        } finally {
            if (log.isInfoEnabled()) {
                log.info(messageSource.getMessage("message.processing_folder_finished", new Object[] { getDownloadedFolder() }, Locale.getDefault()));
            }
        }
    }

    /**
     * Turns each subfolder of the processed-download store into one BUSINESSMESSAGES row with
     * direction DOWN. The optional exception file and header file refine the row, and the content
     * file supplies the payload. Unlike the downloaded store, no file here is required, so a
     * folder with a valid UUID name and no files still yields a DOWNLOAD_PROCESSED row.
     */
    private void migrateDownloadProcessedFolder() {
        if (log.isInfoEnabled()) {
            log.info(messageSource.getMessage("message.processing_folder", new Object[] { getDownloadProcessedFolder() }, Locale.getDefault()));
        }
        try {
            File rootFolder = new File(getDownloadProcessedFolder());
            File[] folders = rootFolder.listFiles((FileFilter) FileFilterUtils.directoryFileFilter());

            if (folders != null) {
                DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
                TransactionStatus status = null;

                if (log.isDebugEnabled()) {
                    log.debug(String.format("%s folders will be migrated", folders.length));
                }

                for (File folder : folders) {
                    String directoryPath = folder.getAbsolutePath();
                    String messageIDRaw = folder.getName();

                    if (log.isInfoEnabled()) {
                        log.info(messageSource.getMessage("message.processing_message", new Object[] { messageIDRaw }, Locale.getDefault()));
                    }

                    try {
                        status = platformTransactionManager.getTransaction(transactionDefinition);

                        if (!WSUtils.isValidUUID(messageIDRaw)) {
                            throw new SdkMessageException(
                                messageSource.getMessage("error.invalid_uuid", new Object[] { messageIDRaw }, Locale.getDefault()), null
                            );
                        }

                        // Folders in this store count as processed. The state falls to
                        // DOWNLOAD_PROCESSED_FAILED only when an exception file holds non-empty
                        // exception text.
                        STATE state = STATE.DOWNLOAD_PROCESSED;
                        String messageException = null;
                        String exceptionFilePath = directoryPath + File.separator + BackendDbConstants.MESSAGEEXCEPTION_FILE_NAME;
                        File exceptionFile = new File(exceptionFilePath);
                        // An exception file with an empty or missing exception entry leaves the
                        // state at DOWNLOAD_PROCESSED and messageException empty, so the subcode
                        // below also stays null.
                        if (exceptionFile.exists()) {
                            Properties props = WSUtils.loadProperties(exceptionFile);
                            messageException = props.getProperty(BackendDbConstants.KEY_MESSAGEEXCEPTION);
                            if (StringUtils.isNotEmpty(messageException)) {
                                state = STATE.DOWNLOAD_PROCESSED_FAILED;
                            }
                        }

                        String subCode = StringUtils.isEmpty(messageException) ? null : "MIGRATED_UNKNOWN";

                        String relatesTo = null;
                        String messageType = null;
                        String from = null;
                        String to = null;
                        String onBehalfOf = null;
                        String replyTo = null;
                        Date created = null;

                        Date crea = new Date(folder.lastModified());
                        Date modified = new Date();

                        String envelopeHeaderPath = directoryPath + File.separator + BackendDbConstants.VPENVELOPEHEADER_FILE_NAME;
                        File envelopeHeaderFile = new File(envelopeHeaderPath);
                        // When the header file exists, its parsed values fill the envelope
                        // columns. Without it, every one of those columns is written as null
                        // rather than failing the folder.
                        if (envelopeHeaderFile.exists()) {
                            Properties props = WSUtils.loadProperties(envelopeHeaderFile);
                            VPEnvelopeHeader vpEnvelopeHeader = new VPEnvelopeHeader(props);
                            relatesTo = vpEnvelopeHeader.getRelatesToRaw();
                            messageType = vpEnvelopeHeader.getMessageType();
                            from = vpEnvelopeHeader.getFrom();
                            to = vpEnvelopeHeader.getTo();
                            onBehalfOf = vpEnvelopeHeader.getOnBehalfOf();
                            replyTo = vpEnvelopeHeader.getReplyTo();
                            created = vpEnvelopeHeader.getCreated();
                            // When a header file is present, CREATED takes the header file's
                            // modification time instead of the folder's, so the two sources can
                            // give different CREATED values for similar messages.
                            crea = new Date(envelopeHeaderFile.lastModified());
                        }

                        String contentPath = directoryPath + File.separator + BackendDbConstants.CONTENT_FILE_NAME;
                        File contentFile = new File(contentPath);

                        SqlLobValue lobValue = null;
                        InputStream in = null;
                        try {
                            // As in the other stores, content bytes are bound only for database
                            // storage and only if the content file exists. A missing content file
                            // is not an error here.
                            if (BLOB_STORAGE_OPTION.DATABASE.equals(storageOption) && contentFile.exists()) {
                                in = new FileInputStream(contentFile);
                                lobValue = new SqlLobValue(in, in.available(), lobHandler);
                            }

                            // LAST_MODIFIED is filled by the database's CURRENT_TIMESTAMP inside
                            // the SQL, so only 18 of the 19 columns are placeholders. The value
                            // and type arrays below therefore have 18 entries each, bound in
                            // order.
                            String sql = "INSERT INTO BUSINESSMESSAGES(\n"
                                + "CHANNELNAME, DIRECTION, STATE, CREATED, LAST_MODIFIED, RECEIVED, ENVELOPE_MESSAGEID,\n"
                                + "ENVELOPE_RELATESTO, ENVELOPE_MESSAGETYPE, ENVELOPE_FROM, ENVELOPE_TO, ENVELOPE_ONBEHALFOF, ENVELOPE_REPLYTO,\n"
                                + "ENVELOPE_CREATED, MESSAGEEXCEPTION_SUBCODE, MESSAGEEXCEPTION_SUBCODEID, MESSAGEEXCEPTION_TOSTRING, BUSINESSMESSAGESTREAM, FILENAME\n"
                                + ") VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                            // The migration time is bound to RECEIVED, and the folder or header
                            // file time is bound to CREATED. The state is passed as the enum
                            // object, not as its name, and relies on the JDBC layer converting it
                            // for the VARCHAR parameter.
                            jdbcTemplate.update(sql,
                                new Object[] {
                                    CHANNEL_NAME,   // CHANNELNAME
                                    DIRECTION.DOWN.name(),   // DIRECTION
                                    state,   // STATE
                                    crea,   // CREATED
                                    modified,   // RECEIVED
                                    messageIDRaw,   // ENVELOPE_MESSAGEID
                                    relatesTo,   // ENVELOPE_RELATESTO
                                    messageType,   // ENVELOPE_MESSAGETYPE
                                    from,   // ENVELOPE_FROM
                                    to,   // ENVELOPE_TO
                                    onBehalfOf,   // ENVELOPE_ONBEHALFOF
                                    replyTo,   // ENVELOPE_REPLYTO
                                    created,   // ENVELOPE_CREATED
                                    subCode,   // MESSAGEEXCEPTION_SUBCODE
                                    null,   // MESSAGEEXCEPTION_SUBCODEID
                                    messageException,   // MESSAGEEXCEPTION_TOSTRING
                                    lobValue,   // BUSINESSMESSAGESTREAM
                                    BackendDbConstants.CONTENT_FILE_NAME   // FILENAME
                                },
                                new int[] {
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.TIMESTAMP,
                                    Types.TIMESTAMP,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.TIMESTAMP,
                                    Types.VARCHAR,
                                    Types.INTEGER,
                                    Types.VARCHAR,
                                    Types.BLOB,
                                    Types.VARCHAR
                                });
                        } finally {
                            IOUtils.closeQuietly(in);
                        }

                        platformTransactionManager.commit(status);

                        log(messageIDRaw, null, BackendDbConstants.CLIENT_DOWNLOAD_DOWNLOADPROCESSEDFOLDER);
                    } catch (Exception e) {
                        log.error(messageSource.getMessage("error.processing_message_msgid", new Object[] { messageIDRaw }, Locale.getDefault()), e);
                        if (status != null && !status.isCompleted()) {
                            platformTransactionManager.rollback(status);
                        }

                        log(messageIDRaw, e, BackendDbConstants.CLIENT_DOWNLOAD_DOWNLOADPROCESSEDFOLDER);
                    }
                }
            }
        } finally {
            if (log.isInfoEnabled()) {
                log.info(messageSource.getMessage("message.processing_folder_finished", new Object[] { getDownloadProcessedFolder() }, Locale.getDefault()));
            }
        }
    }

    /**
     * Turns each subfolder of the upload-prepare store into one BUSINESSMESSAGES row with
     * direction UP. The optional property file gives the state, the header file is required, and
     * the content file supplies the payload.
     */
    private void migrateUploadPrepareFolder() {
        if (log.isInfoEnabled()) {
            log.info(messageSource.getMessage("message.processing_folder", new Object[] { getUploadPrepareFolder() }, Locale.getDefault()));
        }
        try {
            File rootFolder = new File(getUploadPrepareFolder());
            File[] folders = rootFolder.listFiles((FileFilter) FileFilterUtils.directoryFileFilter());

            if (folders != null) {
                DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
                TransactionStatus status = null;

                if (log.isDebugEnabled()) {
                    log.debug(String.format("%s folders will be migrated", folders.length));
                }

                for (File folder : folders) {
                    String directoryPath = folder.getAbsolutePath();
                    String messageIDRaw = folder.getName();

                    if (log.isInfoEnabled()) {
                        log.info(messageSource.getMessage("message.processing_message", new Object[] { messageIDRaw }, Locale.getDefault()));
                    }

                    try {
                        status = platformTransactionManager.getTransaction(transactionDefinition);

                        if (!WSUtils.isValidUUID(messageIDRaw)) {
                            throw new SdkMessageException(
                                messageSource.getMessage("error.invalid_uuid", new Object[] { messageIDRaw }, Locale.getDefault()), null
                            );
                        }

                        // The starting state when no property file exists. A folder without that
                        // file is therefore treated as not prepared, and it then needs its content
                        // file.
                        STATE state = STATE.UPLOAD_NOTPREPARED;
                        String messageException = null;

                        String propertyFilePath = directoryPath + File.separator + BackendDbConstants.MESSAGE_PROPERTY_FILE_NAME;
                        File propertyFile = new File(propertyFilePath);
                        // Unlike the downloaded and upload stores, the property file is optional
                        // here. When it is present, it sets both the state and the exception text.
                        if (propertyFile.exists()) {
                            Properties props = WSUtils.loadProperties(propertyFile);

                            boolean success = "true".equalsIgnoreCase(props.getProperty(BackendDbConstants.KEY_SUCCESS));
                            boolean processed = "true".equalsIgnoreCase(props.getProperty(BackendDbConstants.KEY_PROCESSED));
                            // Same rule as the download mapping. Processed and success give
                            // UPLOAD_PREPARED, processed without success gives
                            // UPLOAD_PREPARED_FAILED, and an unprocessed message stays
                            // UPLOAD_NOTPREPARED whatever the success flag says.
                            state = (processed && success) ? STATE.UPLOAD_PREPARED : ((processed && !success) ? STATE.UPLOAD_PREPARED_FAILED : STATE.UPLOAD_NOTPREPARED);

                            messageException = props.getProperty(BackendDbConstants.KEY_MESSAGEEXCEPTION);
                        }

                        String contentPath = directoryPath + File.separator + BackendDbConstants.CONTENT_FILE_NAME;
                        File contentFile = new File(contentPath);

                        // The content file may be missing only once the message reached a prepared
                        // state. For example, processed=true and success=false without content
                        // still migrates, while an unprocessed folder without content fails.
                        if (!contentFile.exists() && STATE.UPLOAD_NOTPREPARED.equals(state)) {
                            throw new SdkMessageException(
                                messageSource.getMessage("error.file_not_found_or_not_processed", new Object[] { BackendDbConstants.CONTENT_FILE_NAME }, Locale.getDefault()), null
                            );
                        }

                        String subCode = StringUtils.isEmpty(messageException) ? null : "MIGRATED_UNKNOWN";

                        Date crea = new Date(folder.lastModified());
                        Date modified = new Date();

                        String envelopeHeaderPath = directoryPath + File.separator + BackendDbConstants.VPENVELOPEHEADER_FILE_NAME;
                        File envelopeHeaderFile = new File(envelopeHeaderPath);
                        // This check runs after the content check. A folder missing both files is
                        // reported for the content file first when its state is
                        // UPLOAD_NOTPREPARED, and for the header otherwise.
                        if (!envelopeHeaderFile.exists()) {
                            throw new SdkMessageException(
                                messageSource.getMessage("error.file_not_found", new Object[] { BackendDbConstants.VPENVELOPEHEADER_FILE_NAME }, Locale.getDefault()), null
                            );
                        }

                        // The header supplies every envelope column of the row. Values missing
                        // from the file come through as whatever the VPEnvelopeHeader getters
                        // return for them.
                        Properties props = WSUtils.loadProperties(envelopeHeaderFile);
                        VPEnvelopeHeader vpEnvelopeHeader = new VPEnvelopeHeader(props);

                        SqlLobValue lobValue = null;
                        InputStream in = null;
                        try {
                            if (BLOB_STORAGE_OPTION.DATABASE.equals(storageOption) && contentFile.exists()) {
                                in = new FileInputStream(contentFile);
                                lobValue = new SqlLobValue(in, in.available(), lobHandler);
                            }

                            // Here the fourth listed column takes CURRENT_TIMESTAMP in the SQL,
                            // while the fifth takes the first bound timestamp. Placeholder
                            // positions are counted past that literal, and the arrays hold 18
                            // entries bound in order.
                            String sql = "INSERT INTO BUSINESSMESSAGES(\n"
                                + "CHANNELNAME, DIRECTION, STATE, CREATED, LAST_MODIFIED, RECEIVED, ENVELOPE_MESSAGEID,\n"
                                + "ENVELOPE_RELATESTO, ENVELOPE_MESSAGETYPE, ENVELOPE_FROM, ENVELOPE_TO, ENVELOPE_ONBEHALFOF, ENVELOPE_REPLYTO,\n"
                                + "ENVELOPE_CREATED, MESSAGEEXCEPTION_SUBCODE, MESSAGEEXCEPTION_SUBCODEID, MESSAGEEXCEPTION_TOSTRING, BUSINESSMESSAGESTREAM, FILENAME\n"
                                + ") VALUES (?, ?, ?, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                            // The folder time and the migration time are bound to the two
                            // timestamp placeholders that follow the CURRENT_TIMESTAMP literal.
                            // The state goes in as the enum object, as in the processed-download
                            // store.
                            jdbcTemplate.update(sql,
                                new Object[] {
                                    CHANNEL_NAME,   // CHANNELNAME
                                    DIRECTION.UP.name(),   // DIRECTION
                                    state,   // STATE
                                    crea,   // LAST_MODIFIED
                                    modified,   // RECEIVED
                                    messageIDRaw,   // ENVELOPE_MESSAGEID
                                    vpEnvelopeHeader.getRelatesToRaw(),   // ENVELOPE_RELATESTO
                                    vpEnvelopeHeader.getMessageType(),   // ENVELOPE_MESSAGETYPE
                                    vpEnvelopeHeader.getFrom(),   // ENVELOPE_FROM
                                    vpEnvelopeHeader.getTo(),   // ENVELOPE_TO
                                    vpEnvelopeHeader.getOnBehalfOf(),   // ENVELOPE_ONBEHALFOF
                                    vpEnvelopeHeader.getReplyTo(),   // ENVELOPE_REPLYTO
                                    vpEnvelopeHeader.getCreated(),   // ENVELOPE_CREATED
                                    subCode,   // MESSAGEEXCEPTION_SUBCODE
                                    null,   // MESSAGEEXCEPTION_SUBCODEID
                                    messageException,   // MESSAGEEXCEPTION_TOSTRING
                                    lobValue,   // BUSINESSMESSAGESTREAM
                                    BackendDbConstants.CONTENT_FILE_NAME   // FILENAME
                                },
                                new int[] {
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.TIMESTAMP,
                                    Types.TIMESTAMP,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.TIMESTAMP,
                                    Types.VARCHAR,
                                    Types.INTEGER,
                                    Types.VARCHAR,
                                    Types.BLOB,
                                    Types.VARCHAR
                                });
                        } finally {
                            IOUtils.closeQuietly(in);
                        }

                        platformTransactionManager.commit(status);

                        log(messageIDRaw, null, BackendDbConstants.CLIENT_UPLOAD_UPLOADPREPAREFOLDER);
                    } catch (Exception e) {
                        log.error(messageSource.getMessage("error.processing_message_msgid", new Object[] { messageIDRaw }, Locale.getDefault()), e);
                        if (status != null && !status.isCompleted()) {
                            platformTransactionManager.rollback(status);
                        }

                        log(messageIDRaw, e, BackendDbConstants.CLIENT_UPLOAD_UPLOADPREPAREFOLDER);
                    }
                }
            }
        } finally {
            if (log.isInfoEnabled()) {
                log.info(messageSource.getMessage("message.processing_folder_finished", new Object[] { getUploadPrepareFolder() }, Locale.getDefault()));
            }
        }
    }

    /**
     * Turns each subfolder of the upload store into one ENVELOPEDMESSAGES row with direction UP.
     * Its state comes from the required property file, and the uploaded envelope file supplies the
     * optional payload. This method runs before migrateUploadFinishedFolder, which skips message
     * IDs that already have a row.
     */
    private void migrateUploadFolder() throws Exception {
        if (log.isInfoEnabled()) {
            log.info(messageSource.getMessage("message.processing_folder", new Object[] { getUploadFolder() }, Locale.getDefault()));
        }
        try {
            File rootFolder = new File(getUploadFolder());
            File[] folders = rootFolder.listFiles((FileFilter) FileFilterUtils.directoryFileFilter());

            if (folders != null) {
                DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
                TransactionStatus status = null;

                if (log.isDebugEnabled()) {
                    log.debug(String.format("%s folders will be migrated", folders.length));
                }

                for (File folder : folders) {
                    String directoryPath = folder.getAbsolutePath();
                    String messageIDRaw = folder.getName();

                    if (log.isInfoEnabled()) {
                        log.info(messageSource.getMessage("message.processing_message", new Object[] { messageIDRaw }, Locale.getDefault()));
                    }

                    try {
                        status = platformTransactionManager.getTransaction(transactionDefinition);

                        if (!WSUtils.isValidUUID(messageIDRaw)) {
                            throw new SdkMessageException(
                                messageSource.getMessage("error.invalid_uuid", new Object[] { messageIDRaw }, Locale.getDefault()), null
                            );
                        }

                        String propertyFilePath = directoryPath + File.separator + BackendDbConstants.MESSAGE_PROPERTY_FILE_NAME;
                        File propertyFile = new File(propertyFilePath);
                        // A missing property file fails the folder. The same file is also what
                        // migrateUploadFinishedFolder writes into this store for folders it
                        // copies, though those copies are made later in the run.
                        if (!propertyFile.exists()) {
                            throw new SdkMessageException(
                                messageSource.getMessage("error.file_not_found", new Object[] { BackendDbConstants.MESSAGE_PROPERTY_FILE_NAME }, Locale.getDefault()), null
                            );
                        }
                        Properties props = WSUtils.loadProperties(propertyFile);

                        boolean success = "true".equalsIgnoreCase(props.getProperty(BackendDbConstants.KEY_SUCCESS));
                        boolean processed = "true".equalsIgnoreCase(props.getProperty(BackendDbConstants.KEY_PROCESSED));
                        // In this store an unprocessed message maps to UPLOAD_PREPARED, not to a
                        // not-prepared state. Processed with success gives UPLOAD_FINISHED, and
                        // processed without success gives UPLOAD_FINISHED_FAILED.
                        STATE state = (processed && success) ? STATE.UPLOAD_FINISHED : ((processed && !success) ? STATE.UPLOAD_FINISHED_FAILED : STATE.UPLOAD_PREPARED);

                        String envelopeFilePath = directoryPath + File.separator + BackendDbConstants.UPLOADED_ENVELOPED_MESSAGE_NAME;
                        File envelopeFile = new File(envelopeFilePath);

                        // The envelope may be missing only when the message was processed. An
                        // UPLOAD_PREPARED folder without its uploaded envelope cannot be migrated
                        // and fails.
                        if (!envelopeFile.exists() && STATE.UPLOAD_PREPARED.equals(state)) {
                            throw new SdkMessageException(
                                messageSource.getMessage("error.file_not_found_or_not_processed", new Object[] { BackendDbConstants.UPLOADED_ENVELOPED_MESSAGE_NAME }, Locale.getDefault()), null
                            );
                        }

                        String messageException = props.getProperty(BackendDbConstants.KEY_MESSAGEEXCEPTION);
                        String subCode = StringUtils.isEmpty(messageException) ? null : "MIGRATED_UNKNOWN";

                        Date crea = new Date(folder.lastModified());
                        Date modified = new Date();

                        SqlLobValue lobValue = null;
                        InputStream in = null;
                        try {
                            if (BLOB_STORAGE_OPTION.DATABASE.equals(storageOption) && envelopeFile.exists()) {
                                in = new FileInputStream(envelopeFile);
                                lobValue = new SqlLobValue(in, in.available(), lobHandler);
                            }

                            String sql = "INSERT INTO ENVELOPEDMESSAGES(\n"
                                + "CHANNELNAME, DIRECTION, STATE, CREATED, LAST_MODIFIED, ENVELOPE_MESSAGEID, ENVELOPE_RELATESTO,\n"
                                + "ENVELOPE_MESSAGETYPE, ENVELOPE_FROM, ENVELOPE_TO, ENVELOPE_ONBEHALFOF, ENVELOPE_REPLYTO, ENVELOPE_CREATED, SEGMENT_ORDERTAG,\n"
                                + "SEGMENT_ORDINAL, SEGMENT_LASTMESSAGE, MESSAGEEXCEPTION_SUBCODE, MESSAGEEXCEPTION_SUBCODEID, MESSAGEEXCEPTION_TOSTRING,\n"
                                + "CONTENTSTREAM, FILENAME, PROOFOFDELIVERY_MESSAGEID, PROOFOFRECEIPT_MESSAGEID\n"
                                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                            // Same 23-column layout as the download insert, but
                            // SEGMENT_LASTMESSAGE is bound as Boolean.FALSE with SMALLINT type
                            // instead of null, so upload rows carry an explicit false.
                            jdbcTemplate.update(sql,
                                new Object[] {
                                    CHANNEL_NAME,   // CHANNELNAME
                                    DIRECTION.UP.name(),   // DIRECTION
                                    state.name(),   // STATE
                                    crea,   // CREATED
                                    modified,   // LAST_MODIFIED
                                    messageIDRaw,   // ENVELOPE_MESSAGEID
                                    null,   // ENVELOPE_RELATESTO
                                    null,   // ENVELOPE_MESSAGETYPE
                                    null,   // ENVELOPE_FROM
                                    null,   // ENVELOPE_TO
                                    null,   // ENVELOPE_ONBEHALFOF
                                    null,   // ENVELOPE_REPLYTO
                                    null,   // ENVELOPE_CREATED
                                    null,   // SEGMENT_ORDERTAG
                                    null,   // SEGMENT_ORDINAL
                                    Boolean.FALSE,   // SEGMENT_LASTMESSAGE
                                    subCode,   // MESSAGEEXCEPTION_SUBCODE
                                    null,   // MESSAGEEXCEPTION_SUBCODEID
                                    messageException,   // MESSAGEEXCEPTION_TOSTRING
                                    lobValue,   // CONTENTSTREAM
                                    BackendDbConstants.UPLOADED_ENVELOPED_MESSAGE_NAME,   // FILENAME
                                    null,   // PROOFOFDELIVERY_MESSAGEID
                                    null    // PROOFOFRECEIPT_MESSAGEID
                                },
                                new int[] {
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.TIMESTAMP,
                                    Types.TIMESTAMP,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.TIMESTAMP,
                                    Types.VARCHAR,
                                    Types.INTEGER,
                                    Types.SMALLINT,
                                    Types.VARCHAR,
                                    Types.INTEGER,
                                    Types.VARCHAR,
                                    Types.BLOB,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR
                                });
                        } finally {
                            IOUtils.closeQuietly(in);
                        }

                        platformTransactionManager.commit(status);

                        log(messageIDRaw, null, BackendDbConstants.CLIENT_UPLOAD_UPLOADFOLDER);
                    } catch (Exception e) {
                        log.error(messageSource.getMessage("error.processing_message_msgid", new Object[] { messageIDRaw }, Locale.getDefault()), e);
                        if (status != null && !status.isCompleted()) {
                            platformTransactionManager.rollback(status);
                        }
                        log(messageIDRaw, e, BackendDbConstants.CLIENT_UPLOAD_UPLOADFOLDER);
                    }
                }
            }
        } finally {
            if (log.isInfoEnabled()) {
                log.info(messageSource.getMessage("message.processing_folder_finished", new Object[] { getUploadFolder() }, Locale.getDefault()));
            }
        }
    }

    /**
     * Turns each subfolder of the upload-finished store into an UPLOAD_FINISHED ENVELOPEDMESSAGES
     * row, unless that message ID already has one. Before that, it copies the envelope into a
     * same-named folder under the upload store and writes a property file there marking the
     * message processed and successful.
     */
    private void migrateUploadFinishedFolder() throws Exception {
        if (log.isInfoEnabled()) {
            log.info(messageSource.getMessage("message.processing_folder", new Object[] { getUploadFinishedFolder() }, Locale.getDefault()));
        }
        try {
            File rootFolder = new File(getUploadFinishedFolder());
            File[] folders = rootFolder.listFiles((FileFilter) FileFilterUtils.directoryFileFilter());

            if (folders != null) {
                DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
                TransactionStatus status = null;

                if (log.isDebugEnabled()) {
                    log.debug(String.format("%s folders will be migrated", folders.length));
                }

                for (File folder : folders) {
                    String directoryPath = folder.getAbsolutePath();
                    String messageIDRaw = folder.getName();

                    if (log.isInfoEnabled()) {
                        log.info(messageSource.getMessage("message.processing_message", new Object[] { messageIDRaw }, Locale.getDefault()));
                    }

                    try {
                        // Forget the previous folder's already completed transaction.
                        status = null;

                        // Unlike the other loops, no transaction is open yet, so a rejected name
                        // reaches the catch with a null status and nothing is rolled back.
                        if (!WSUtils.isValidUUID(messageIDRaw)) {
                            throw new SdkMessageException(
                                messageSource.getMessage("error.invalid_uuid", new Object[] { messageIDRaw }, Locale.getDefault()), null
                            );
                        }

                        String envelopeFilePath = directoryPath + File.separator + BackendDbConstants.UPLOADED_ENVELOPED_MESSAGE_NAME;
                        File envelopeFile = new File(envelopeFilePath);

                        // The uploaded envelope is required in this store, whatever the storage
                        // option, because it is both copied and, for database storage, streamed
                        // into the row.
                        if (!envelopeFile.exists()) {
                            throw new SdkMessageException(
                                messageSource.getMessage("error.file_not_found_or_not_processed", new Object[] { BackendDbConstants.UPLOADED_ENVELOPED_MESSAGE_NAME }, Locale.getDefault()), null
                            );
                        }

                        // The copy target is the message ID folder directly under the upload root,
                        // built from the configured path, and it is created when missing. These
                        // file steps run outside any transaction, so a later failure does not
                        // remove them.
                        String uploadedEnvelopeFileDirPath = getUploadFolder() + File.separator + messageIDRaw;
                        File uploadedEnvelopeFileDir = new File(uploadedEnvelopeFileDirPath);
                        if (!uploadedEnvelopeFileDir.exists()) {
                            FileUtils.forceMkdir(uploadedEnvelopeFileDir);
                        }
                        File uploadedEnvelopeFile = new File(uploadedEnvelopeFileDirPath + File.separator + BackendDbConstants.UPLOADED_ENVELOPED_MESSAGE_NAME);
                        // An envelope already present in the upload store is never overwritten.
                        // When both stores hold the file, the upload store's version is kept.
                        if (!uploadedEnvelopeFile.exists()) {
                            FileUtils.copyFile(envelopeFile, uploadedEnvelopeFile);
                        }

                        String uploadedEnvelopePropertyFilePath = uploadedEnvelopeFileDirPath + File.separator + BackendDbConstants.MESSAGE_PROPERTY_FILE_NAME;
                        File uploadedEnvelopePropertyFile = new File(uploadedEnvelopePropertyFilePath);
                        // Written only when the upload store folder has no property file yet. An
                        // existing file, including one that marks the message as failed, is left
                        // as it is.
                        if (!uploadedEnvelopePropertyFile.exists()) {
                            Properties props = new Properties();
                            props.setProperty(BackendDbConstants.KEY_SUCCESS, "true");
                            props.setProperty(BackendDbConstants.KEY_PROCESSED, "true");
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(uploadedEnvelopePropertyFile);
                                // Properties.store writes the two flags with no comment line,
                                // since the comment argument is null. The stream is closed in the
                                // finally block even if writing fails.
                                props.store(fos, null);
                            } finally {
                                IOUtils.closeQuietly(fos);
                            }
                        }

                        // The check runs before any transaction is opened. When
                        // migrateUploadFolder already inserted a row for this message ID, no
                        // second row is added, and the folder is still logged as a success.
                        if (!existsEnvelopedMessage(messageIDRaw)) {
                            // The transaction is opened only when there is something to insert, so
                            // a skipped folder leaves status null and needs no commit.
                            status = platformTransactionManager.getTransaction(transactionDefinition);
                            Date crea = new Date(envelopeFile.lastModified());
                            Date modified = new Date();

                            SqlLobValue lobValue = null;
                            InputStream in = null;
                            try {
                                // The envelope's existence was checked above, so for database
                                // storage the file is always opened here. With any other storage
                                // option CONTENTSTREAM is written as null.
                                if (BLOB_STORAGE_OPTION.DATABASE.equals(storageOption)) {
                                    in = new FileInputStream(envelopeFile);
                                    lobValue = new SqlLobValue(in, in.available(), lobHandler);
                                }

                                String sql = "INSERT INTO ENVELOPEDMESSAGES(\n"
                                    + "CHANNELNAME, DIRECTION, STATE, CREATED, LAST_MODIFIED, ENVELOPE_MESSAGEID, ENVELOPE_RELATESTO,\n"
                                    + "ENVELOPE_MESSAGETYPE, ENVELOPE_FROM, ENVELOPE_TO, ENVELOPE_ONBEHALFOF, ENVELOPE_REPLYTO, ENVELOPE_CREATED, SEGMENT_ORDERTAG,\n"
                                    + "SEGMENT_ORDINAL, SEGMENT_LASTMESSAGE, MESSAGEEXCEPTION_SUBCODE, MESSAGEEXCEPTION_SUBCODEID, MESSAGEEXCEPTION_TOSTRING,\n"
                                    + "CONTENTSTREAM, FILENAME, PROOFOFDELIVERY_MESSAGEID, PROOFOFRECEIPT_MESSAGEID\n"
                                    + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                                // The state is fixed at UPLOAD_FINISHED and all three exception
                                // columns are null, because this store carries no property or
                                // exception file to read them from.
                                jdbcTemplate.update(sql,
                                    new Object[] {
                                        CHANNEL_NAME,   // CHANNELNAME
                                        DIRECTION.UP.name(),   // DIRECTION
                                        STATE.UPLOAD_FINISHED.name(),   // STATE
                                        crea,   // CREATED
                                        modified,   // LAST_MODIFIED
                                        messageIDRaw,   // ENVELOPE_MESSAGEID
                                        null,   // ENVELOPE_RELATESTO
                                        null,   // ENVELOPE_MESSAGETYPE
                                        null,   // ENVELOPE_FROM
                                        null,   // ENVELOPE_TO
                                        null,   // ENVELOPE_ONBEHALFOF
                                        null,   // ENVELOPE_REPLYTO
                                        null,   // ENVELOPE_CREATED
                                        null,   // SEGMENT_ORDERTAG
                                        null,   // SEGMENT_ORDINAL
                                        Boolean.FALSE,   // SEGMENT_LASTMESSAGE
                                        null,   // MESSAGEEXCEPTION_SUBCODE
                                        null,   // MESSAGEEXCEPTION_SUBCODEID
                                        null,   // MESSAGEEXCEPTION_TOSTRING
                                        lobValue,   // CONTENTSTREAM
                                        BackendDbConstants.UPLOADED_ENVELOPED_MESSAGE_NAME,   // FILENAME
                                        null,   // PROOFOFDELIVERY_MESSAGEID
                                        null    // PROOFOFRECEIPT_MESSAGEID
                                    },
                                    new int[] {
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.TIMESTAMP,
                                    Types.TIMESTAMP,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.TIMESTAMP,
                                    Types.VARCHAR,
                                    Types.INTEGER,
                                    Types.SMALLINT,
                                    Types.VARCHAR,
                                    Types.INTEGER,
                                    Types.VARCHAR,
                                    Types.BLOB,
                                    Types.VARCHAR,
                                    Types.VARCHAR,
                                    Types.VARCHAR
                                    });
                            } finally {
                                IOUtils.closeQuietly(in);
                            }

                            platformTransactionManager.commit(status);
                        }

                        // Reached both after an insert and when the row already existed, so
                        // MIGRATION_LOG alone does not show whether this store added the row.
                        log(messageIDRaw, null, BackendDbConstants.CLIENT_UPLOAD_UPLOADFINISHEDFOLDER);
                    } catch (Exception e) {
                        log.error(messageSource.getMessage("error.processing_message_msgid", new Object[] { messageIDRaw }, Locale.getDefault()), e);
                        // Because status starts as null in each pass, a failure before the
                        // transaction was opened skips the rollback and goes straight to the
                        // failure entry.
                        if (status != null && !status.isCompleted()) {
                            platformTransactionManager.rollback(status);
                        }

                        log(messageIDRaw, e, BackendDbConstants.CLIENT_UPLOAD_UPLOADFINISHEDFOLDER);
                    }
                }
            }
        } finally {
            if (log.isInfoEnabled()) {
                log.info(messageSource.getMessage("message.processing_folder_finished", new Object[] { getUploadFinishedFolder() }, Locale.getDefault()));
            }
        }
    }

    /**
     * Counts ENVELOPEDMESSAGES rows with this message ID, no matter which direction or state they
     * have. Any row found, for example one from the upload store or even a downloaded message with
     * the same ID, makes migrateUploadFinishedFolder skip the insert.
     */
    private boolean existsEnvelopedMessage(String messageIDRaw) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("existsEnvelopedMessage started. messageIDRaw: %s", messageIDRaw));
        }
        boolean exists = false;
        try {
            String sql = "SELECT COUNT(1) FROM ENVELOPEDMESSAGES E\nWHERE E.ENVELOPE_MESSAGEID=?";
            // COUNT always yields a single number, so zero means no row and any positive count
            // means the ID is taken. The query runs outside the caller's transaction, which is
            // opened only after this check.
            int cnt = getJdbcTemplate().queryForObject(sql, new Object[] { messageIDRaw }, Integer.class);
            exists = cnt > 0;
            if (log.isDebugEnabled()) {
                log.debug("return value: " + exists);
            }
            return exists;
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("existsEnvelopedMessage finished");
            }
        }
    }

}
