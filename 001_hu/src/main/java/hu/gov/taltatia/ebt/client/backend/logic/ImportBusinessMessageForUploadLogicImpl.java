/*
 * Moves business messages from an import folder into client storage as uploadable messages. Each
 * message is a subdirectory of the import folder named by its ID, holding a header properties
 * file, a content file, an optional attachment directory and an optional message properties file
 * that records processing state. A caller lists the IDs of unprocessed subdirectories, imports
 * each one (loading it into a BusinessDataContainer and handing that to ClientStorage), then marks
 * it processed. Success moves the whole subdirectory into the processed folder; failure writes
 * processed, success and a stack trace into its properties file, so later listings skip it either
 * way. afterPropertiesSet must run before any other call: it checks the four properties and
 * creates both folders.
 */
package hu.gov.taltatia.ebt.client.backend.logic;

import hu.gov.taltatia.ebt.client.backend.BackendDbConstants;
import hu.gov.taltatia.ebt.client.sdk.exception.ClientInternalException;
import hu.gov.taltatia.ebt.client.sdk.exception.ClientMessageException;
import hu.gov.taltatia.ebt.client.sdk.exception.SdkInternalException;
import hu.gov.taltatia.ebt.client.sdk.exception.base.BaseException;
import hu.gov.taltatia.ebt.client.sdk.exception.base.MessageException;
import hu.gov.taltatia.ebt.client.sdk.logic.ClientStorage;
import hu.gov.taltatia.ebt.client.sdk.model.Attachment;
import hu.gov.taltatia.ebt.client.sdk.model.BusinessDataContainer;
import hu.gov.taltatia.ebt.client.sdk.model.VPEnvelopeHeader;
import hu.gov.taltatia.ebt.client.sdk.utils.WSUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.activation.FileDataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;

/**
 * 
 * Import business message to be uploaded.
 *
 */
public class ImportBusinessMessageForUploadLogicImpl implements
		ImportBusinessMessageForUploadLogic, InitializingBean {

	/** Constant class-level logger. */
	private static final Log log = LogFactory
			.getLog(ImportBusinessMessageForUploadLogicImpl.class);

	/**
	 * Supplies every log and exception text in this class, so all methods depend on it being set;
	 * afterPropertiesSet refuses to finish without it.
	 */
	private MessageSource messageSource;

	/**
	 * Root scanned for message subdirectories; every message ID is resolved as this path plus the
	 * platform separator plus the ID.
	 */
	private String uploadImportFolder;
	/**
	 * Destination of message directories whose processing succeeded; a moved directory keeps its
	 * ID as its name here.
	 */
	private String uploadImportProcessedFolder;

	/**
	 * Receives the loaded container in importBusinessMessageForUpload, which is the only place
	 * this class writes to client storage.
	 */
	private ClientStorage clientStorage;

	/**
	 * Sets MessageSource object.
	 * 
	 * @param messageSource
	 *            an instance of MessageSource
	 */
	public void setMessageSource(final MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * @return the messageSource
	 */
	public MessageSource getMessageSource() {
		return messageSource;
	}
	
	/**
	 * @param clientStorage the clientStorage to set
	 */
	public void setClientStorage(ClientStorage clientStorage) {
		this.clientStorage = clientStorage;
	}	

	/**
	 * @return the clientStorage
	 */
	public ClientStorage getClientStorage() {
		return clientStorage;
	}
	
	/**
	 * Sets the import directory.
	 * @param uploadImportFolder new import directory
	 */
	public void setUploadImportFolder(final String uploadImportFolder) {
		this.uploadImportFolder = uploadImportFolder;
	}

	/**
	 * @return the uploadImportFolder
	 */
	public String getUploadImportFolder() {
		return uploadImportFolder;
	}

	/**
	 * Sets the processed import directory.
	 * @param uploadImportProcessedFolder new import directory
	 */
	public void setUploadImportProcessedFolder(
			final String uploadImportProcessedFolder) {
		this.uploadImportProcessedFolder = uploadImportProcessedFolder;
	}

	/**
	 * @return the uploadImportProcessedFolder
	 */
	public String getUploadImportProcessedFolder() {
		return uploadImportProcessedFolder;
	}
	
	/**
	 * messageSource is checked first and reported with a literal text, because each later check
	 * uses messageSource to build its own message and would otherwise fail with a
	 * NullPointerException.
	 */
	@Override
	public void afterPropertiesSet() {
		if (messageSource == null) {
			throw new ClientInternalException(
					"messageSource not set!",
					"error.property_not_set");
		}
		if (clientStorage == null) {
			throw new ClientInternalException(
					messageSource.getMessage(
							"error.property_not_set",
							new Object[]{ "clientStorage" },
							Locale.getDefault()),
					"error.property_not_set");
		}
		if (uploadImportFolder == null) {
			throw new ClientInternalException(
					messageSource.getMessage(
							"error.property_not_set",
							new Object[]{ "uploadImportFolder" },
							Locale.getDefault()),
					"error.property_not_set");
		}
		if (uploadImportProcessedFolder == null) {
			throw new ClientInternalException(
					messageSource.getMessage(
							"error.property_not_set",
							new Object[]{ "uploadImportProcessedFolder" },
							Locale.getDefault()),
					"error.property_not_set");
		}
		
		// Each folder is created only when missing; forceMkdir also creates missing parents, and
		// any failure is wrapped in ClientInternalException so the bean does not start with an
		// unusable folder.
		try {
			final File dir = new File(uploadImportFolder);
			if (!dir.exists()) {
				FileUtils.forceMkdir(dir);
			}
		} catch (Exception ex) {
			throw new ClientInternalException(
					messageSource.getMessage("error.client_storage.directory_initialization_failed", null, Locale.getDefault()),
					"client_storage.directory_initialization_failed",
					ex);
		}

		try {
			final File dir = new File(uploadImportProcessedFolder);
			if (!dir.exists()) {
				FileUtils.forceMkdir(dir);
			}
		} catch (Exception ex) {
			throw new ClientInternalException(
					messageSource.getMessage("error.client_storage.directory_initialization_failed", null, Locale.getDefault()),
					"client_storage.directory_initialization_failed",
					ex);
		}
	}

	/** {@inheritDoc} */
	public void importBusinessMessageForUpload(final String messageIDRaw) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "importBusinessMessageForUpload" }, Locale
							.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageIDRaw:%s", messageIDRaw));
		}
		try {
			
			// Loading throws ClientMessageException when the directory or header file is missing.
			// This method does not mark the message processed, so the caller still has to call
			// setImportableBusinessMessageForUploadProcessed.
			BusinessDataContainer container = loadImportableBusinessMessageForUpload(messageIDRaw);
			
			// uploadable message save
			getClientStorage().saveUploadableBusinessMessage(container);

		} catch (BaseException e) {
			log.error(messageSource.getMessage(
					"error.sdk_ebttransfer.prepareforupload_error",
					new Object[] { messageIDRaw }, Locale.getDefault()), e);
			// SDK exceptions are logged and passed on unchanged, keeping their own error keys for
			// the caller.
			throw e;
		} catch (Exception e) {
			log.error(messageSource.getMessage(
					"error.sdk_ebttransfer.prepareforupload_error",
					new Object[] { messageIDRaw }, Locale.getDefault()), e);
			// Any other failure, for example from client storage or an unchecked exception, is
			// logged and rewrapped under the prepare-for-upload key with the message ID as
			// argument.
			throw new SdkInternalException(
					messageSource.getMessage(
							"error.sdk_ebttransfer.prepareforupload_error",
							new Object[] { messageIDRaw }, Locale.getDefault()),
					"sdk_ebttransfer.prepareforupload_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage(
						"message.method_finished",
						new Object[] { "importBusinessMessageForUpload" },
						Locale.getDefault()));
			}
		}
	}

	/** {@inheritDoc} */
	public List<String> listImportableBusinessMessageIdsForUpload() {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "listImportableBusinessMessageIdsForUpload" }, Locale
							.getDefault()));
		}
		// IDs come out in the order listFiles returns the subdirectories, which the platform does
		// not guarantee to be sorted.
		final List<String> retVal = new ArrayList<String>();

		try {
			final File baseDir = new File(getUploadImportFolder());
			// If the folder is missing or cannot be read, listFiles yields null; the loop then
			// throws a NullPointerException, which is wrapped as a ClientInternalException below.
			final File[] subDirs = baseDir.listFiles();
			for (File subdirToScan : subDirs) {
				// Plain files lying directly in the import folder are ignored; only subdirectories
				// count as messages.
				if (subdirToScan.isDirectory()) {

					// no properties file -> unprocessed message
					// i.e. raw import message


					final File propsFile = new File(
							subdirToScan.getAbsolutePath() + File.separator + BackendDbConstants.MESSAGE_PROPERTY_FILE_NAME);
					if (propsFile.exists()) {
						// ok, read props file
						final Properties props = WSUtils.loadProperties(propsFile);

						// A missing processed key defaults to "false", and only the exact text
						// "false" keeps the directory; a failed message marked processed=true by
						// setImportableBusinessMessageForUploadProcessed is therefore skipped.
						if ("false".equals( props.getProperty(BackendDbConstants.KEY_PROCESSED, "false") )) {
							retVal.add(subdirToScan.getName());
						}
					} else {
						// No properties file means the directory has never been marked, so it is
						// still pending import.
						retVal.add(subdirToScan.getName());
					}
				}
			}
		} catch (BaseException bex) {
			throw bex;
		} catch (Exception ex) {
			throw new ClientInternalException(
					messageSource.getMessage("error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error",
					ex);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished",
						new Object[] { "listImportableBusinessMessageIdsForUpload" }, Locale
								.getDefault()));
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("return value:" + retVal);
		}
		return retVal;
	}

	/** {@inheritDoc} */
	public BusinessDataContainer loadImportableBusinessMessageForUpload(
			final String messageIDRaw) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "loadImportableBusinessMessageForUpload" }, Locale
							.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageIDRaw:%s", messageIDRaw));
		}
		// The container is filled step by step and returned only when every step succeeds; a
		// failure at any step discards it.
		final BusinessDataContainer bdc = new BusinessDataContainer();
		try {
			final String subdirPathToRead = getUploadImportFolder()
					+ File.separator + messageIDRaw;
			final File dir = new File(subdirPathToRead);
			// A plain file with this name also passes this check, but the header lookup below then
			// fails with the same not-found error.
			if (!dir.exists()) {
				throw new ClientMessageException(
						messageSource.getMessage("error.client_storage.message_not_found",
								new Object[] { messageIDRaw },
								Locale.getDefault()),
						"error.client_storage.message_not_found");
			}

			// load VPEnvelopeHeader props
			final VPEnvelopeHeader vpEnvelopeHeader;

			final String originalFilePath = subdirPathToRead + File.separator
					+ BackendDbConstants.VPENVELOPEHEADER_FILE_NAME;
			final File originalFile = new File(originalFilePath);
			// The header file is mandatory; its absence is reported exactly like a missing message
			// directory.
			if (!originalFile.exists()) {
				throw new ClientMessageException(
						messageSource.getMessage("error.client_storage.message_not_found",
								new Object[] { messageIDRaw },
								Locale.getDefault()),
						"error.client_storage.message_not_found");
			}
			else {
				final Properties props = WSUtils.loadProperties(originalFile);
				// The header's To value is used at the end as the channel name, so it must be read
				// before any attachment step.
				vpEnvelopeHeader = new VPEnvelopeHeader(props);
				bdc.setVPEnvelopeHeader(vpEnvelopeHeader);
			}
	
			// load business message xml
			{
				final String businessMessagePath = subdirPathToRead + File.separator
					+ BackendDbConstants.CONTENT_FILE_NAME;				
				
				// FileDataSource only records the path, so a missing content file is not detected
				// here but only when the stream is read later.
				bdc.setBusinessMessageStream(new FileDataSource( businessMessagePath ));
			}

			// load attachments
			{
				final String subdirForAttachmentFiles = subdirPathToRead
					+ File.separator + BackendDbConstants.ATTACHMENT_DIR;
				final File subFileDir = new File(subdirForAttachmentFiles);

				// Attachments are optional; without the directory setAttachments is never called
				// and the container keeps its default.
				if (subFileDir.exists()) {

					List<Attachment> attachments = new ArrayList<Attachment>();
					// Passing TrueFileFilter for both filters recurses through all nested
					// subdirectories and returns files only.
					final Collection<File> attachmentFiles = FileUtils
					.listFiles(subFileDir, TrueFileFilter.INSTANCE,
							TrueFileFilter.INSTANCE);
					for (File attachmentFile : attachmentFiles) {
						final Attachment attachment = new Attachment();

						// replace \ with / in windows environment
						String path = subFileDir.toURI().relativize(attachmentFile.toURI()).getPath();
						path = path.replaceAll("\\\\", "/");
						
						attachment.setFileName(path);

						attachment.setContentStream(new FileDataSource(attachmentFile));

						attachments.add(attachment);
					}
					bdc.setAttachments(attachments);
				}
			}
			
			final String channelId = vpEnvelopeHeader.getTo();
			bdc.setChannelName(channelId);
		}
		catch(BaseException bex) {
			// ClientMessageException from the not-found checks passes through unchanged, while IO
			// and other errors below become ClientInternalException.
			throw bex;
		} catch (Exception ex) {
			throw new ClientInternalException(
					messageSource.getMessage("error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error",
					ex);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource
						.getMessage(
								"message.method_finished",
								new Object[] { "loadImportableBusinessMessageForUpload" },
								Locale.getDefault()));
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("return value:" + bdc);
		}
		return bdc;
	}

	/** {@inheritDoc} */
	public void setImportableBusinessMessageForUploadProcessed(
			final String messageIDRaw, final boolean success,
			final MessageException messageException) {
		
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "setImportableBusinessMessageForUploadProcessed" }, Locale
							.getDefault()));
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("messageIDRaw:%s success:%s messageException:%s", messageIDRaw, success, messageException));
		}
		try {
			final String subdirPathToRead = getUploadImportFolder()
			+ File.separator + messageIDRaw;
			final File dir = new File(subdirPathToRead);

			// Both branches stop the message from being listed again: failure keeps the directory
			// in place and marks it processed, success moves it out of the scanned folder.
			if (!success) {
				// update _message.properties file
				//
				// processed=<true|false>
				// success=<true|false>
				// messageException=<exception stack trace>
				
				// read file if exist 
				final String originalFilePath = subdirPathToRead + File.separator
				+ BackendDbConstants.MESSAGE_PROPERTY_FILE_NAME;
				final File originalFile = new File(originalFilePath);
				
				// Existing properties are loaded first so that keys other than the three written
				// here are kept when the file is rewritten.
				Properties props = new Properties();
				if (originalFile.exists()) {
					props = WSUtils.loadProperties(originalFile);
				}

				props.setProperty(BackendDbConstants.KEY_PROCESSED, "true");
				// Only reached when success is false, so this always stores "false".
				props.setProperty(BackendDbConstants.KEY_SUCCESS, String.valueOf(success));
				// A null exception is stored as an empty string, so the key is present either way.
				props.setProperty(BackendDbConstants.KEY_MESSAGEEXCEPTION, messageException == null ? "" : ExceptionUtils.getStackTrace(messageException));
				
				// overwrite file with updated properties
				FileOutputStream fos = null;
				try {
				     fos = new FileOutputStream(originalFilePath);
				     // Writes all properties back, replacing the whole previous file content.
				     props.store(fos, null);
				} finally { 
					// closeQuietly accepts a null stream, covering the case where opening the file
					// failed.
					IOUtils.closeQuietly(fos);
				}
			}
			else {
				// move entire directory
				final String newFilePath = uploadImportProcessedFolder 
					+ File.separator + messageIDRaw;
				// The target is the processed folder plus the same ID, so a message can be moved
				// there only once under a given name.
				final File newDirFile = new File(newFilePath);
				try {
					// FileUtils.moveDirectory fails if the target folder already exists. This
					// IOException is logged and rethrown, so the caller does not count the message
					// as imported.
					FileUtils.moveDirectory(dir, newDirFile);
				}
				catch (IOException ex) {
					if (log.isErrorEnabled()) {
						log.error("Failed to move directory!", ex);
					}
					// The rethrown IOException is wrapped by the outer handler into
					// ClientInternalException with the internal-error key.
					throw ex;
				}
			}
		} catch (BaseException bex) {
			throw bex;
		} catch (Exception ex) {
			throw new ClientInternalException(
					messageSource.getMessage("error.client_storage.internal_error", null, Locale.getDefault()),
					"client_storage.internal_error",
					ex);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished",
						new Object[] { "setImportableBusinessMessageForUploadProcessed" }, Locale
								.getDefault()));
			}
		}
	}
}
