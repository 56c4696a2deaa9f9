package hu.gov.taltatia.ebt.client.backend;

/**
 * This class contains constants used in ORM model.
 */
public class BackendDbConstants {

  /** Message record enums **/
  /**
   * Defines message direction: UP (Upload) or DOWN (Download)
   */
  public enum DIRECTION {
    UP, DOWN
  }

  /**
   * Defines different message states
   */
  public enum STATE {

    /** During upload: Message preparation not started yet */
    UPLOAD_NOTPREPARED,
    

    /** During upload: Message preparation finished but not uploaded yet  */
    UPLOAD_PREPARED,
    

    /** During upload: Message preparation failed */
    UPLOAD_PREPARED_FAILED,


    /** During upload: Message upload finished */
    UPLOAD_FINISHED,
    

    /** During upload: Message upload failed */
    UPLOAD_FINISHED_FAILED,
    

    /** During download: Message download finished but processing not started yet  */
    DOWNLOAD_NOTPROCESSED,
    
    

    /** During download: Message download finished and processing also */
    DOWNLOAD_PROCESSED,
    
    

    /** During download: Message download finished but processing failed */
    DOWNLOAD_PROCESSED_FAILED
    
  }
  
  /**
   * Compatibility option indicates how to modify a prepared message.
   */
  public enum COMPATIBILITY_OPTION {

    /** Fully compatible mode. */
    NONE,

    /** Limited functionality mode. (No multipart is used.) */
    PHASE1
  }

  /**
   * BLOB storage strategy option in database
   */
  public enum BLOB_STORAGE_OPTION {
    DATABASE, FILESYSTEM
  }

  /* General constants*/
  public static final String ATTACHMENT_DIR = "Attachments";
  /**
   * Per ClientExample, a folder holding this file is the one picked for upload preparation.
   */
  public static final String CONTENT_FILE_NAME = "content.xml";
  public final static String DEFAULT_FILE_EXTENSION = ".xml";
  /**
   * The download and upload enveloped names hold the same value but are separate constants, so
   * changing one leaves the other as it is.
   */
  public final static String DOWNLOADED_ENVELOPED_MESSAGE_NAME = "Enveloped.xml";
  public final static String UPLOADED_ENVELOPED_MESSAGE_NAME = "Enveloped.xml";
  public final static String DELIVERY_FILE_NAME = "delivery.xml";
  public static final String KEY_PROCESSED = "processed";
  public static final String KEY_SUCCESS = "success";
  public static final String KEY_CHANNELNAME = "channel";
  public final static String KEY_MESSAGEEXCEPTION = "messageException";
  public final static String MESSAGEEXCEPTION_FILE_NAME = "MessageException.properties";
  /**
   * Unlike the other file names, this value starts with an underscore and has no base name before
   * it.
   */
  public final static String MESSAGE_PROPERTY_FILE_NAME = "_message.properties";
  public final static String VPENVELOPEHEADER_FILE_NAME = "VPEnvelopeHeader.properties";
  
  /* Configuration parameters name - related enum */
  public final static String CLIENT_DOWNLOAD_DOWNLOADEDFOLDER = "client-download-downloadedFolder";
  /**
   * Configuration keys follow the pattern "client-", then upload or download, then the folder
   * setting name.
   */
  public final static String CLIENT_DOWNLOAD_DOWNLOADPROCESSEDFOLDER = "client-download-downloadProcessedFolder";
  public final static String CLIENT_UPLOAD_UPLOADPREPAREFOLDER = "client-upload-uploadPrepareFolder";
  public final static String CLIENT_UPLOAD_UPLOADFOLDER = "client-upload-uploadFolder";
  public final static String CLIENT_UPLOAD_UPLOADFINISHEDFOLDER = "client-upload-uploadFinishedFolder";
  public final static String CLIENT_DOWNLOAD_DOWNLOADEDCERTIFICATESFOLDER = "client-download-downloadedCertificatesFolder";
  public final static String CLIENT_UPLOAD_IMPORT = "client-upload-importFolder";
  public final static String CLIENT_UPLOAD_IMPORT_PROCESSED = "client-upload-importProcessedFolder";
}
