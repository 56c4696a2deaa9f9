package hu.gov.taltatia.ebt.client.backend.logic;

import hu.gov.taltatia.ebt.client.sdk.exception.base.MessageException;
import hu.gov.taltatia.ebt.client.sdk.model.BusinessDataContainer;

import java.util.List;

/**
 * 
 * Logic to import business message to be uploaded.
 * 
 */
public interface ImportBusinessMessageForUploadLogic {
	/**
	 * Returns a list of {@link String} objects identifying an importable
	 * business messages for upload.
	 * 
	 * If there are no such objects, an empty list should be returned. The ID
	 * must not be null or empty.
	 * 
	 * @return A non-null object of a {@link List} of {@link String} objects. It
	 *         will identify the imported messages.
	 * @throws NullPointerException
	 *         If clientStorage is not set
	 */
	public List<String> listImportableBusinessMessageIdsForUpload();

	/**
	 * Loads the previously listed or otherwise retrieved messages, and returns
	 * a {@link BusinessDataContainer} object with the loaded data.
	 * 
	 * If the specified messageID is invalid, the implementation should throw a
	 * {@link ClientMessageException}.
	 * 
	 * @param messageIDRaw The message ID, must not be null
	 * @return A not null {@link BusinessDataContainer}
	 * @throws NullPointerException If clientStorage is not set
	 * @throws ClientMessageException If message cannot be loaded
	 */
	public BusinessDataContainer loadImportableBusinessMessageForUpload(
			final String messageIDRaw);

	/**
	 * Finishes the import operation for the message.
	 * 
	 * If the success parameter is true, then it means that the message has been
	 * processed successfully.
	 * 
	 * If the success parameter is false, then it means that an unrecoverable
	 * error has occurred during the processing of the message. The
	 * ImportBusinessMessageForUploadLogicImpl should store the information of
	 * the exception in the exception parameter.
	 * 
	 * @param messageIDRaw The message ID of the message, must not be null
	 * @param success True if the message has been processed successfully, False
	 *        if the message has not been processed successfully.
	 * @param messageException Information on error occurred during the
	 *        processing of the message (optional, can be null) 
	 * @throws NullPointerException If clientStorage is not set
	 * @throws ClientMessageException If message information cannot be updated
	 */
	public void setImportableBusinessMessageForUploadProcessed(
			final String messageIDRaw, final boolean success,
			final MessageException messageException);

	/**
	 * Imports a business message for upload.
	 * 
	 * @param messageIDRaw The message ID, must not be null
	 * @throws NullPointerException If clientStorage is not set
	 * @throws ClientMessageException If business message cannot be uploaded
	 *         (validation, client software configuration, ...)
	 */
	public void importBusinessMessageForUpload(final String messageIDRaw);
}
