package hu.gov.taltatia.ebt.client.backend.logic;

import hu.gov.taltatia.ebt.client.backend.BackendConstants;

/**
 * This interface is implemented different versions of client examples.
 * Backend maintains minimum one implementation.
 * Each implementation uses same method and algorithm, but based on different SDKs.
 */
public interface ClientExample {


  /**
   * Test backend connects to the TARGET endpoint.
   * During test a valid certificate is downloaded from the TARGET endpoint.
   * ClientAuthExample is used because it greatly simplifies this process.
   *
   * @return status code
   */
  BackendConstants.StatusCode connectionTest();


  /**
   * ClientDownloadExample will download a List of all messages in the inbox, and then download them one by one.
   * Each downloaded message stored as individual files: Metadata, Status and Payload.
   * 
   * @param channelName channel name
   * @return status code
   */
  BackendConstants.StatusCode download(String channelName);


  /**
   * ClientDownloadProcessedExample does a List calculated based on already downloaded but not processed messages.
   * Fills up FID References, from the downloaded messages status.
   * 
   * @param channelName channel name
   * @return status code
   */
  BackendConstants.StatusCode processDownloaded(String channelName);


  /**
   * ClientUploadPrepareExample will create and store messages in upload folder.
   * Upload folder is a the name of the first folder, that contains a content.xml
   * 
   * @param channelName channel name
   * @return status code
   */
  BackendConstants.StatusCode prepareForUpload(String channelName);
  

  /**
   * ClientUploadExample uses prepared messages and uploads it to the TARGET endpoint.
   * It uses prepared messages (in the upload folder) and uploads it to TARGET endpoint.
   * 
   * @param channelName channel name
   * @return status code
   */
  BackendConstants.StatusCode upload(String channelName);
  

  /**
   * ClientUploadImportExample
   * 
   * @return status code
   */
  BackendConstants.StatusCode uploadImport();


  /**
   * This is a special Signature Example, see ClientSignExample 
   * It will create an unsigned (prepared) XML message.
   * 
   * @param channelName channel name
   * @return status code
   */
  BackendConstants.StatusCode signTest(String channelName);


  /**
   * ClientEncrypterExample shows how to decrypt an encrypted content.
   * It takes a testConf file as input ([*.dat]). File is created during certificates download. 
   * Will create two files as files asTestProperty and asTestEncrypted
   * 
   * @param channelName channel name
   * @return status code
   */
  BackendConstants.StatusCode encryptTest(String channelName);


  /**
   * ClientDownloadCertificateExample shows how to download and install valid certificates from the NAV trust server.
   * It takes a testConf file as input ([*.dat]). File is name and password come from the certificates.
   *
   * @param channelName channel name
   * @return status code
   */
  BackendConstants.StatusCode downloadCertificates(String channelName);
  
  
  /**
   * ClientStorageExample shows how to use PersistenceHandler.
   * Usage:
   * 1. Save messages on the filesystem along with the metadata, status and payload.
   * 2. Query all existing messages.
   * 3. Load metadata, status and payload of each message.
   * 
   * @return status code
   */
  BackendConstants.StatusCode clientStorageTest();


  /**
   * ClientBackend example tests end-to-end the backend configuration.
   * 
   * @return status code
   */
  BackendConstants.StatusCode clientBackendTest();
  
  /**
   * Tests the integrity of the database
   * 
   * @return status code
   */
  BackendConstants.StatusCode migrate();
}
