/*
 * Moves enveloped messages between this client and a remote web service, in both directions.
 * download fetches one message and stores it. When the server asks, it also builds a signed proof
 * of delivery, and then it deletes the message on the server. processDownloaded later validates
 * the stored copy, unwraps it and dispatches it by message type to the client backend.
 * prepareForUpload signs, splits, encrypts and envelopes a stored business message, and upload
 * sends each resulting envelope. Collaborators arrive through setters and are checked in
 * afterPropertiesSet, and certificate lists are cached per thread.
 */
package hu.gov.taltatia.ebt.client.sdk.logic;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;

import hu.gov.taltatia.ebt.client.sdk.ApplicationVersion;
import hu.gov.taltatia.ebt.client.sdk.SdkConstants;
import hu.gov.taltatia.ebt.client.sdk.exception.SdkEnvironmentException;
import hu.gov.taltatia.ebt.client.sdk.exception.SdkInternalException;
import hu.gov.taltatia.ebt.client.sdk.exception.SdkMessageException;
import hu.gov.taltatia.ebt.client.sdk.exception.SdkUserException;
import hu.gov.taltatia.ebt.client.sdk.exception.base.BaseException;
import hu.gov.taltatia.ebt.client.sdk.exception.base.MessageException;
import hu.gov.taltatia.ebt.client.sdk.model.Attachment;
import hu.gov.taltatia.ebt.client.sdk.model.BusinessDataContainer;
import hu.gov.taltatia.ebt.client.sdk.model.CertificateCache;
import hu.gov.taltatia.ebt.client.sdk.model.DownloadResponse;
import hu.gov.taltatia.ebt.client.sdk.model.DownloadedSegmentContainer;
import hu.gov.taltatia.ebt.client.sdk.model.EnvelopeContainer;
import hu.gov.taltatia.ebt.client.sdk.model.SegmentHeader;
import hu.gov.taltatia.ebt.client.sdk.model.UploadResponse;
import hu.gov.taltatia.ebt.client.sdk.model.UploadedEnvelopedMessageReceiptStatus;
import hu.gov.taltatia.ebt.client.sdk.model.VPEnvelopeHeader;
import hu.gov.taltatia.ebt.client.sdk.model.xml.app.Detail;
import hu.gov.taltatia.ebt.client.sdk.model.xml.app.ObjectFactory;
import hu.gov.taltatia.ebt.client.sdk.model.xml.app.Receipt;
import hu.gov.taltatia.ebt.client.sdk.model.xml.fault.Fault;
import hu.gov.taltatia.ebt.client.sdk.model.xml.fault.Subcode;
import hu.gov.taltatia.ebt.client.sdk.model.xml.nav.ProofOfDeliveryType;
import hu.gov.taltatia.ebt.client.sdk.model.xml.nav.ProofOfReceiptType;
import hu.gov.taltatia.ebt.client.sdk.model.xml.nav.RelatedMessageHashType;
import hu.gov.taltatia.ebt.client.sdk.utils.WSUtils;
import hu.gov.taltatia.ebt.client.sdk.utils.XmlUtils;
import hu.gov.taltatia.ebt.client.sdk.xml.envelope.HeaderInformation;
import hu.gov.taltatia.ebt.client.sdk.xml.envelope.VPEnveloper;
import hu.gov.taltatia.ebt.client.tools.DataSourceFactory;
import hu.gov.taltatia.ebt.common.dss.DataSourceDocument;
import hu.gov.taltatia.ebt.common.dss.InvalidCertificateException;
import hu.gov.taltatia.ebt.common.logic.BinaryDataLogic;
import hu.gov.taltatia.ebt.common.logic.DecrypterLogic;
import hu.gov.taltatia.ebt.common.logic.EncrypterLogic;
import hu.gov.taltatia.ebt.common.logic.HashLogic;
import hu.gov.taltatia.ebt.common.logic.SignerLogic;
import hu.gov.taltatia.ebt.common.logic.ValidationLogic;
import hu.gov.taltatia.ebt.common.logic.ValidationResult;
import hu.gov.taltatia.ebt.common.logic.ZipExtractLogic;
import hu.gov.taltatia.ebt.common.security.KeystoreException;
import hu.gov.taltatia.ebt.common.validation.SystemError;
import hu.gov.taltatia.ebt.common.validation.SystemException;
import hu.gov.taltatia.ebt.common.validation.asic.AsicFormatCheck;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.activation.DataSource;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.core.io.Resource;

/**
 * Implementation of the EbtTransfer interface.
 * 
 */
public class EbtTransferImpl implements EbtTransfer, InitializingBean {
	
	/**
	 * General log. Every public method logs its start and finish here at info level, and the
	 * private helpers do the same at debug level.
	 */
	private static final Log log = LogFactory.getLog(EbtTransferImpl.class);
	/**
	 * Separate log category named webservice. In this class it receives only the instance-creation
	 * line written by the constructor.
	 */
	private static Log webserviceLogger = LogFactory.getLog("webservice");
	
	/**
	 * Package names handed to JAXBContext.newInstance. The fault package builds VPFault bodies in
	 * handleMessageExceptionAndReThrow. The app package builds the Receipt reply in
	 * processVPCommunicationTestMessage. The nav package both writes proofs of delivery and reads
	 * incoming proof-of-receipt and proof-of-delivery documents.
	 */
	private static final String JAXB_CONTEXT_FAULT = "hu.gov.taltatia.ebt.client.sdk.model.xml.fault";
	private static final String JAXB_CONTEXT_APP = "hu.gov.taltatia.ebt.client.sdk.model.xml.app";
	private static final String JAXB_CONTEXT_NAV = "hu.gov.taltatia.ebt.client.sdk.model.xml.nav";

	/**
	 * Value of novalidate that switches signature validation off. It is compared ignoring case, so
	 * a lower-case y matches as well.
	 */
	private static final String YES = "Y";

	private MessageSource messageSource;
	private WsClientLogic wsClientLogic;
	private SignerLogic signerLogic;
	private ZipExtractLogic zipExtractLogic;
	private EncrypterLogic encrypterLogic;
	private DecrypterLogic decrypterLogic;
	private ClientBackend clientBackend;
	private ClientStorage clientStorage;
	private HashLogic hashLogic;
	private BinaryDataLogic binaryDataLogic;
	private ValidationLogic validationLogic;
	/**
	 * Algorithm name given to HashLogic when makeProofOfDeliveryMessage hashes a received
	 * envelope. It is also written into the proof's RelatedMessageHash, the same field that
	 * verifyNAVReceipt reads back from incoming receipts. afterPropertiesSet rejects it when it is
	 * null or empty.
	 */
	private String hashAlgorithm;
	private Resource vpEnvelopeXsd;
	/**
	 * Optional switch. When it equals YES ignoring case, validate returns at once, and no format,
	 * signature or signer check runs on incoming content. Null or any other value keeps validation
	 * on.
	 */
	private String novalidate;
	/**
	 * Fixed payload for the signTest and encryptTest round trips. encryptTest opens it twice, once
	 * to encrypt and once to compare the decrypted result, so every getInputStream call must
	 * deliver the content from the start.
	 */
	private Resource sampleXml;
	/**
	 * Read only when a thread creates its first CertificateCache for a certificate type. Changing
	 * it later does not affect caches that threads already hold.
	 */
	private Integer cacheTime;
	private AsicFormatCheck asicFormatCheck;
	private DataSourceFactory dataSourceFactory;
	/**
	 * Limit handed to WSUtils.split. The signed container is cut into parts according to it, and
	 * each part becomes one separately encrypted and enveloped upload. afterPropertiesSet requires
	 * it.
	 */
	private Integer uploadMaxSegmentSize;
	/**
	 * Builds and parses the outer envelope. makeEnvelope wraps bodies in prepareForUpload and
	 * makeProofOfDeliveryMessage, getVPEnvelopeHeader reads headers in processDownloaded, and
	 * removeEnvelope unwraps VPFault bodies.
	 */
	private VPEnveloper vpEnveloper;
	
	/**
	 * Per-thread caches for the SIGN and ENCR certificate lists. Because they are ThreadLocal,
	 * each thread downloads its own lists on first use, and clearCertificateCache affects only the
	 * calling thread. The holders are static, so all instances of this class on one thread share
	 * them.
	 */
	private static final ThreadLocal<CertificateCache> NAV_SIGN_CERTS_CACHE = new ThreadLocal<>();
	private static final ThreadLocal<CertificateCache> NAV_ENCRYPT_CERTS_CACHE = new ThreadLocal<>();
	
	// constructor
	public EbtTransferImpl() {
		// Logs the version once to both the general and the webservice log. No collaborator is set
		// here; all of them arrive later through setters.
		super();
		log.info("EbtTransferImpl instance created. " + ApplicationVersion.getVersioninfo());
		webserviceLogger.info("EbtTransferImpl instance created. " + ApplicationVersion.getVersioninfo());
	}

	/**
	 * Set messageSource.
	 * 
	 * @param messageSource
	 */
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * Get messageSource.
	 * 
	 * @return messageSource
	 */
	public MessageSource getMessageSource() {
		return messageSource;
	}

	/**
	 * Set wsClientLogic.
	 * 
	 * @param wsClientLogic
	 */
	public void setWsClientLogic(WsClientLogic wsClientLogic) {
		this.wsClientLogic = wsClientLogic;
	}

	/**
	 * Get wsClientLogic.
	 * 
	 * @return wsClientLogic
	 */
	public WsClientLogic getWsClientLogic() {
		return wsClientLogic;
	}

	/**
	 * Set signerLogic.
	 * 
	 * @param signerLogic
	 */
	public void setSignerLogic(SignerLogic signerLogic) {
		this.signerLogic = signerLogic;
	}

	/**
	 * Get signerLogic.
	 * 
	 * @return signerLogic
	 */
	public SignerLogic getSignerLogic() {
		return signerLogic;
	}
	
	/**
	 * Set zipExtractLogic.
	 * 
	 * @param zipExtractLogic
	 */
	public void setZipExtractLogic(ZipExtractLogic zipExtractLogic) {
		this.zipExtractLogic = zipExtractLogic;
	}

	/**
	 * Get zipExtractLogic.
	 * 
	 * @return zipExtractLogic
	 */
	public ZipExtractLogic getZipExtractLogic() {
		return zipExtractLogic;
	}
	
	/**
	 * Set encrypterLogic.
	 * 
	 * @param encrypterLogic
	 */
	public void setEncrypterLogic(EncrypterLogic encrypterLogic) {
		this.encrypterLogic = encrypterLogic;
	}
	
	/**
	 * Get encrypterLogic.
	 * 
	 * @return encrypterLogic
	 */
	public EncrypterLogic getEncrypterLogic() {
		return encrypterLogic;
	}

	/**
	 * Set decrypterLogic.
	 * 
	 * @param decrypterLogic
	 */
	public void setDecrypterLogic(DecrypterLogic decrypterLogic) {
		this.decrypterLogic = decrypterLogic;
	}
	
	/**
	 * Get decrypterLogic.
	 * 
	 * @return decrypterLogic
	 */
	public DecrypterLogic getDecrypterLogic() {
		return decrypterLogic;
	}

	/**
	 * Set clientBackend.
	 * 
	 * @param clientBackend
	 */
	public void setClientBackend(ClientBackend clientBackend) {
		this.clientBackend = clientBackend;
	}

	/**
	 * Get clientBackend.
	 * 
	 * @return clientBackend
	 */
	public ClientBackend getClientBackend() {
		return clientBackend;
	}
	
	/**
	 * Set clientStorage.
	 * 
	 * @param clientStorage
	 */
	public void setClientStorage(ClientStorage clientStorage) {
		this.clientStorage = clientStorage;
	}

	/**
	 * Get clientStorage.
	 * 
	 * @return clientStorage
	 */
	public ClientStorage getClientStorage() {
		return clientStorage;
	}
	
	/**
	 * Set hashLogic.
	 * 
	 * @param hashLogic
	 */
	public void setHashLogic(HashLogic hashLogic) {
		this.hashLogic = hashLogic;
	}

	/**
	 * Get hashLogic.
	 * 
	 * @return hashLogic
	 */
	public HashLogic getHashLogic() {
		return hashLogic;
	}
	
	/**
	 * Set binaryDataLogic.
	 * 
	 * @param binaryDataLogic
	 */
	public void setBinaryDataLogic(BinaryDataLogic binaryDataLogic) {
		this.binaryDataLogic = binaryDataLogic;
	}

	/**
	 * Get binaryDataLogic.
	 * 
	 * @return binaryDataLogic
	 */
	public BinaryDataLogic getBinaryDataLogic() {
		return binaryDataLogic;
	}
	
	/**
	 * Set validationLogic.
	 * 
	 * @param validationLogic
	 */
	public void setValidationLogic(ValidationLogic validationLogic) {
		this.validationLogic = validationLogic;
	}

	/**
	 * Get validationLogic.
	 * 
	 * @return validationLogic
	 */
	public ValidationLogic getValidationLogic() {
		return validationLogic;
	}
	
	/**
	 * Set hashAlgorithm.
	 * 
	 * @param hashAlgorithm
	 */
	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}
	
	/**
	 * Get hashAlgorithm.
	 * 
	 * @return hashAlgorithm
	 */
	public String getHashAlgorithm() {
		return hashAlgorithm;
	}
	
	/**
	 * Set vpEnvelopeXsd.
	 * 
	 * @param vpEnvelopeXsd
	 */
	public void setVpEnvelopeXsd(Resource vpEnvelopeXsd) {
		this.vpEnvelopeXsd = vpEnvelopeXsd;
	}

	/**
	 * Get vpEnvelopeXsd.
	 * 
	 * @return vpEnvelopeXsd
	 */
	public Resource getVpEnvelopeXsd() {
		return vpEnvelopeXsd;
	}
	
	/**
	 * Set novalidate.
	 * 
	 * @param novalidate
	 */
	public void setNovalidate(String novalidate) {
		this.novalidate = novalidate;
	}
	
	/**
	 * Get novalidate.
	 * 
	 * @return novalidate
	 */
	public String getNovalidate() {
		return novalidate;
	}
	
	/**
	 * Set sampleXml.
	 * 
	 * @param sampleXml
	 */
	public void setSampleXml(Resource sampleXml) {
		this.sampleXml = sampleXml;
	}

	/**
	 * Get sampleXml.
	 * 
	 * @return sampleXml
	 */
	public Resource getSampleXml() {
		return sampleXml;
	}
	
	/**
	 * Set cacheTime.
	 * 
	 * @param cacheTime
	 */
	public void setCacheTime(Integer cacheTime) {
		this.cacheTime = cacheTime;
	}
	
	/**
	 * Get cacheTime.
	 * 
	 * @return cacheTime
	 */
	public Integer getCacheTime() {
		return cacheTime;
	}
	
	/**
	 * Set asicFormatCheck.
	 * 
	 * @param asicFormatCheck
	 */
	public void setAsicFormatCheck(AsicFormatCheck asicFormatCheck) {
		this.asicFormatCheck = asicFormatCheck;
	}

	/**
	 * Get asicFormatCheck.
	 * 
	 * @return asicFormatCheck
	 */
	public AsicFormatCheck getAsicFormatCheck() {
		return asicFormatCheck;
	}
	
	/**
	 * Set dataSourceFactory.
	 * 
	 * @param dataSourceFactory
	 */
	public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
		this.dataSourceFactory = dataSourceFactory;
	}

	/**
	 * Get dataSourceFactory.
	 * 
	 * @return dataSourceFactory
	 */
	public DataSourceFactory getDataSourceFactory() {
		return dataSourceFactory;
	}
	
	/**
	 * Set uploadMaxSegmentSize.
	 * 
	 * @param uploadMaxSegmentSize
	 */
	public void setUploadMaxSegmentSize(Integer uploadMaxSegmentSize) {
		this.uploadMaxSegmentSize = uploadMaxSegmentSize;
	}

	/**
	 * Get uploadMaxSegmentSize.
	 * 
	 * @return uploadMaxSegmentSize
	 */
	public Integer getUploadMaxSegmentSize() {
		return uploadMaxSegmentSize;
	}
	
	public void setVpEnveloper(VPEnveloper vpEnveloper) {
		this.vpEnveloper = vpEnveloper;
	}
	
	public VPEnveloper getVpEnveloper() {
		return vpEnveloper;
	}

	/**
	 * Test properties
	 */
	public void afterPropertiesSet() {
		// messageSource is checked first because every later check needs it to build its error
		// text. For the same reason, its own exception carries a literal message instead of a
		// looked-up one.
		if (messageSource == null) {
			throw new SdkInternalException("messageSource not set!", "error.property_not_set");
		}
		if (wsClientLogic == null) {
			throw new SdkInternalException(messageSource.getMessage("error.property_not_set",
					new Object[] { "wsClientLogic" }, Locale.getDefault()), "error.property_not_set");
		}
		if (zipExtractLogic == null) {
			throw new SdkInternalException(messageSource.getMessage("error.property_not_set",
					new Object[] { "zipExtractLogic" }, Locale.getDefault()), "error.property_not_set");
		}
		if (encrypterLogic == null) {
			throw new SdkInternalException(messageSource.getMessage("error.property_not_set",
					new Object[] { "encrypterLogic" }, Locale.getDefault()), "error.property_not_set");
		}
		if (decrypterLogic == null) {
			throw new SdkInternalException(messageSource.getMessage("error.property_not_set",
					new Object[] { "decrypterLogic" }, Locale.getDefault()), "error.property_not_set");
		}
		if (clientBackend == null) {
			throw new SdkInternalException(messageSource.getMessage("error.property_not_set",
					new Object[] { "clientBackend" }, Locale.getDefault()), "error.property_not_set");
		}
		if (hashLogic == null) {
			throw new SdkInternalException(messageSource.getMessage("error.property_not_set",
					new Object[] { "hashLogic" }, Locale.getDefault()), "error.property_not_set");
		}
		if (binaryDataLogic == null) {
			throw new SdkInternalException(messageSource.getMessage("error.property_not_set",
					new Object[] { "binaryDataLogic" }, Locale.getDefault()), "error.property_not_set");
		}
		if (validationLogic == null) {
			throw new SdkInternalException(messageSource.getMessage("error.property_not_set",
					new Object[] { "validationLogic" }, Locale.getDefault()), "error.property_not_set");
		}
		// StringUtils.isEmpty rejects both null and the empty string, unlike the null-only checks
		// above.
		if (StringUtils.isEmpty(hashAlgorithm)) {
			throw new SdkInternalException(messageSource.getMessage("error.property_not_set",
					new Object[] { "hashAlgorithm" }, Locale.getDefault()), "error.property_not_set");
		}
		if (vpEnvelopeXsd == null) {
			throw new SdkInternalException(messageSource.getMessage("error.property_not_set",
					new Object[] { "vpEnvelopeXSD" }, Locale.getDefault()), "error.property_not_set");
		}
		if (sampleXml == null) {
			throw new SdkInternalException(messageSource.getMessage("error.property_not_set",
					new Object[] { "sampleXml" }, Locale.getDefault()), "error.property_not_set");
		}
		if (asicFormatCheck == null) {
			throw new SdkInternalException(messageSource.getMessage("error.property_not_set",
					new Object[] { "asicFormatCheck" }, Locale.getDefault()), "error.property_not_set");
		}
		if (uploadMaxSegmentSize == null) {
			throw new SdkInternalException(messageSource.getMessage("error.property_not_set",
					new Object[] { "uploadMaxSegmentSize" }, Locale.getDefault()), "error.property_not_set");
		}
		// Unset cacheTime defaults to SdkConstants.DEFAULT_CACHE_TIME_SEC and is passed to every new CertificateCache.
		if (cacheTime == null) {
			cacheTime = SdkConstants.DEFAULT_CACHE_TIME_SEC;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws SdkUserException
	 */
	@Override
	public void connectionTest() {
		// Error handling shared by the public operations. Exceptions from the SDK's BaseException
		// hierarchy are logged and rethrown unchanged, so callers keep the specific type. Anything
		// else is logged and wrapped into SdkInternalException with the cause attached. The
		// finally block logs completion on both the normal and the failing path.
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "connectionTest" }, Locale.getDefault()));
		}
		try {
			getWsClientLogic().connectionTest();
		} catch (BaseException e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.connectiontest", null,
					Locale.getDefault()), e);
			throw e;
		} catch (Exception e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.connectiontest", null,
					Locale.getDefault()), e);
			throw new SdkInternalException(messageSource.getMessage("error.sdk_ebttransfer.connectiontest", null,
					Locale.getDefault()), "sdk_ebttransfer.connectiontest", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished",
						new Object[] { "connectionTest" }, Locale.getDefault()));
			}
		}
	}
	
	/** 
	 * Clears the certificate cache of the current thread. 
	 * 
	 * The subsequent operations will download the NAV certificates from the server again.
	 */
	@Override
	public void clearCertificateCache() {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "clearCertificateCache" }, Locale.getDefault()));
		}
		try {
			// Only the list inside each holder is set to null. The CertificateCache objects stay
			// on the thread, so the next listCertificatesCached call sees a null list and
			// downloads again while reusing the existing cache object. A thread that never fetched
			// certificates has null holders and nothing to clear.
			CertificateCache signCache = NAV_SIGN_CERTS_CACHE.get();
			if (signCache != null) {
				signCache.setCertificates(null);
			}
			CertificateCache encryptCache = NAV_ENCRYPT_CERTS_CACHE.get();
			if (encryptCache != null) {
				encryptCache.setCertificates(null);
			}
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished",
						new Object[] { "clearCertificateCache" }, Locale.getDefault()));
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @throws SdkUserException
	 */
	@Override
	public String download(String channelName, VPEnvelopeHeader replyHeaderTemplate) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "download" }, Locale.getDefault()));
		}

		// Stays null when nothing is waiting on the server, and that null is also the return
		// value. It is declared outside the try so that the error handlers can put it into their
		// messages, even when the failure happens before an ID was read.
		String messageIDRaw = null;
		try {
			// Each call handles the single envelope container of one response. A null return tells
			// the caller that no message was waiting.
			DownloadResponse response = getWsClientLogic().download(channelName);
			EnvelopeContainer envelopeContainer = response.getEnvelopeContainer();
			// A response without an envelope ends the call here, before the data source factory is
			// initialised or storage is touched.
			if (envelopeContainer == null) {
				if (log.isInfoEnabled()) {
					log.info(messageSource.getMessage("message.no_more_message", null,
							Locale.getDefault()));
				}
				return messageIDRaw;
			}
			// The channel is set on the container before saving because processDownloaded later
			// reads the channel back from the stored container; it does not take the channel as a
			// parameter.
			envelopeContainer.setChannelName(channelName);
			messageIDRaw = envelopeContainer.getMessageIDRaw();
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.message_arrived",
						new Object[] { messageIDRaw }, Locale.getDefault()));
			}
			
			// inicializáljuk az átmeneti data source factory-t...
			getDataSourceFactory().init(messageIDRaw);

			// Saving comes before the server-side delete below. If storage fails, the exception
			// skips the delete and the message remains on the server.
			getClientStorage().saveDownloadedEnvelopedMessage(envelopeContainer);

			EnvelopeContainer proofOfDeliveryContainer = null;
			// When the server asks for a receipt, a signed proof of delivery is built over the raw
			// envelope and stored among the uploaded messages. That makes it loadable through
			// loadUploadedEnvelopedMessage like any other sent envelope. When no receipt is
			// required, the proof stays null.
			if (response.isReceiptRequired()) {
				if (log.isInfoEnabled()) {
					log.info(messageSource.getMessage("message.receipt_required", null,
							Locale.getDefault()));
				}
				proofOfDeliveryContainer = makeProofOfDeliveryMessage(channelName, envelopeContainer, replyHeaderTemplate);
				proofOfDeliveryContainer.setChannelName(channelName);
				getClientStorage().saveUploadedEnvelopedMessage(proofOfDeliveryContainer);
			}
			// The proof of delivery travels to the web service together with the delete request.
			// It is null when the response did not require a receipt.
			getWsClientLogic().delete(envelopeContainer, proofOfDeliveryContainer);
			
			// felszabadítjuk az átmeneti data source factory-t...
			getDataSourceFactory().release();

			if (log.isDebugEnabled()) {
				log.debug("return value: " + messageIDRaw);
			}
			return messageIDRaw;
		} catch (BaseException e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.download_error",
					new Object[] { messageIDRaw }, Locale.getDefault()), e);
			throw e;
		} catch (Exception e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.download_error",
					new Object[] { messageIDRaw }, Locale.getDefault()), e);
			throw new SdkInternalException(messageSource.getMessage("error.sdk_ebttransfer.download_error",
					new Object[] { messageIDRaw }, Locale.getDefault()), "sdk_ebttransfer.download_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished",
						new Object[] { "download" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws SdkUserException
	 */
	@Override
	public void processDownloaded(String messageIDRaw, VPEnvelopeHeader replyHeaderTemplate) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "processDownloaded" }, Locale.getDefault()));
		}
		try {
			// Everything below works from the copy that download or upload stored under
			// messageIDRaw. This method can therefore run at any later time, independent of the
			// network call that fetched the message.
			EnvelopeContainer envelopeContainer = null;
			String channelName = null;
			VPEnvelopeHeader vpEnvelopeHeader = null;
			SegmentHeader segmentHeader = null;

			// inicializáljuk az átmeneti data source factory-t...
			getDataSourceFactory().init(messageIDRaw);
					
			envelopeContainer = getClientStorage().loadDownloadedEnvelopedMessage(messageIDRaw);
			channelName = envelopeContainer.getChannelName();			
			try {
				// Schema validation runs before header parsing. A MessageException from either
				// step is reported to the backend with a null container, because no header is
				// known yet, and is then rethrown.
				XmlUtils.validateXml(envelopeContainer.getContentStream(), vpEnvelopeXsd);
			} catch (MessageException me) {
				getClientBackend().processMessageFault(null, messageIDRaw, me);
				throw me;
			}
			try {
				HeaderInformation headerInformation = getVpEnveloper().getVPEnvelopeHeader(envelopeContainer.getContentStream()); 
				vpEnvelopeHeader = headerInformation.getVpEnvelopeHeader();
				segmentHeader = headerInformation.getSegmentHeader();
			} catch (MessageException me) {
				getClientBackend().processMessageFault(null, messageIDRaw, me);
				throw me;
			}
			if (log.isInfoEnabled()) {
				log.info(vpEnvelopeHeader);
				log.info(segmentHeader);
			}
			// The parsed headers are written back to storage before dispatch. The stored record is
			// therefore complete even if the type-specific processing below throws.
			getClientStorage().setDownloadedEnvelopedMessageHeader(
					messageIDRaw, vpEnvelopeHeader, segmentHeader);
			
			// Dispatch by the header's message type. Five protocol types have their own handlers,
			// and any other type is treated as a business message. Both receipt types share
			// processNAVReceiptMessage and differ only in the NAV_RECEIPT_TYPE passed.
			String messageType = vpEnvelopeHeader.getMessageType();
			if (SdkConstants.MESSAGETYPE.VPFAULT.equalsName(messageType)) {
				processVPFaultMessage(channelName, vpEnvelopeHeader,
						replyHeaderTemplate, envelopeContainer.getContentStream());
			} else if (SdkConstants.MESSAGETYPE.VPCOMMUNICATIONTEST.equalsName(messageType)) {
				processVPCommunicationTestMessage(channelName, vpEnvelopeHeader, replyHeaderTemplate, envelopeContainer.getContentStream(), segmentHeader);
			} else if (SdkConstants.MESSAGETYPE.VPAPPRECEIPT.equalsName(messageType)) {
				processVPAppReceiptMessage(channelName, vpEnvelopeHeader, replyHeaderTemplate, envelopeContainer.getContentStream(), segmentHeader);
			} else if (SdkConstants.MESSAGETYPE.PROOFOFRECEIPT.equalsName(messageType)) {
				processNAVReceiptMessage(channelName, vpEnvelopeHeader, segmentHeader, replyHeaderTemplate, envelopeContainer.getContentStream(), SdkConstants.NAV_RECEIPT_TYPE.PROOF_OF_RECEIPT);
			} else if (SdkConstants.MESSAGETYPE.PROOFOFDELIVERY.equalsName(messageType)) {
				processNAVReceiptMessage(channelName, vpEnvelopeHeader, segmentHeader, replyHeaderTemplate, envelopeContainer.getContentStream(), SdkConstants.NAV_RECEIPT_TYPE.PROOF_OF_DELIVERY);
			} else {
				processBusinessMessage(channelName, vpEnvelopeHeader, replyHeaderTemplate, envelopeContainer.getContentStream(), segmentHeader);
			}
			
			// felszabadítjuk az átmeneti data source factory-t...
			getDataSourceFactory().release();
		} catch (BaseException e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.processdownloaded_error",
					new Object[] { messageIDRaw }, Locale.getDefault()), e);
			throw e;
		} catch (Exception e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.processdownloaded_error",
					new Object[] { messageIDRaw }, Locale.getDefault()), e);
			throw new SdkInternalException(messageSource.getMessage("error.sdk_ebttransfer.processdownloaded_error",
					new Object[] { messageIDRaw }, Locale.getDefault()), "sdk_ebttransfer.processdownloaded_error", e);
		} finally {
			// a hibaágon is felszabadítjuk az átmeneti data source factory-t (a sikeres ágon ez már megtörtént)...
			try {
				getDataSourceFactory().release();
			} catch (IOException e) {
				log.error(messageSource.getMessage("error.sdk_ebttransfer.processdownloaded_error",
						new Object[] { messageIDRaw }, Locale.getDefault()), e);
			}
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished",
						new Object[] { "processDownloaded" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws SdkUserException
	 */
	@Override
	public void prepareForUpload(String messageIDRaw, VPEnvelopeHeader replyHeaderTemplate) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "prepareForUpload" }, Locale.getDefault()));
		}
		try {
			// inicializáljuk az átmeneti data source factory-t...
			getDataSourceFactory().init(messageIDRaw);

			// Works on a business message that the client stored earlier under messageIDRaw. The
			// finished envelopes are written back to storage, and upload sends each of them later
			// under its own envelope ID.
			BusinessDataContainer businessDataContainer = getClientStorage().loadUploadableBusinessMessage(messageIDRaw);
			
			// ellenőrizzük a csatolt állomány nevét
			List<Attachment> attachments = businessDataContainer.getAttachments();
			if (CollectionUtils.isNotEmpty(attachments)) {
				// Every attachment name is checked before any signing or enveloping starts, so one
				// invalid name rejects the whole message without producing any output.
				for (Attachment attachment : attachments) {
					String fileName = attachment.getFileName();
					if (!WSUtils.isAttachmentFileNameValid(fileName)) {
						throw new SdkMessageException(messageSource.getMessage("error.sdk_ebttransfer.filename_contains_invalid_chars", 
								new Object[] { fileName }, Locale.getDefault()), "sdk_ebttransfer.filename_contains_invalid_chars");
					}
				}
			}

			String channelName = businessDataContainer.getChannelName();
			VPEnvelopeHeader vpEnvelopeHeader = new VPEnvelopeHeader(businessDataContainer.getVPEnvelopeHeader());
			
			// Three consistency checks run before any work. The storage channel must equal the
			// header's To, the body stream must exist, and the type that XmlUtils reads from the
			// body must equal the header's message type. For example, a body of one type under a
			// header declaring another type is rejected with messageType_invalid.
			if (!StringUtils.equals(channelName, vpEnvelopeHeader.getTo())) {
				throw new SdkMessageException(messageSource.getMessage("error.sdk_ebttransfer.channel_invalid", null,
						Locale.getDefault()), "sdk_ebttransfer.channel_invalid");
			}

			if (businessDataContainer.getBusinessMessageStream() == null) {
				throw new SdkMessageException(messageSource.getMessage("error.sdk_ebttransfer.businessmessagestream_is_null",
						new Object[] { messageIDRaw }, Locale.getDefault()), "sdk_ebttransfer.businessmessagestream_is_null");
			}

			String messageType = XmlUtils.getMessageType(businessDataContainer.getBusinessMessageStream());
			if (!StringUtils.equals(messageType, vpEnvelopeHeader.getMessageType())) {
				throw new SdkMessageException(messageSource.getMessage("error.sdk_ebttransfer.messageType_invalid", null,
						Locale.getDefault()), "sdk_ebttransfer.messageType_invalid");
			}

			// The sender fields From and OnBehalfOf always come from replyHeaderTemplate, whatever
			// the stored header held.
			vpEnvelopeHeader.setFrom(replyHeaderTemplate.getFrom());
			vpEnvelopeHeader.setOnBehalfOf(replyHeaderTemplate.getOnBehalfOf());
				
			// The body is copied unchanged into the BODY temporary file and enveloped as a single
			// message. No SegmentHeader is set on the container, and the envelope is stored under
			// the header's own message ID.
			if (SdkConstants.MESSAGETYPE.VPFAULT.equalsName(messageType)) {
				// VPFault esetében VPEnvelopeHeader building; nem rejtjelezzük és nem írjuk alá
				if (log.isDebugEnabled()) {
					log.debug("Enveloping VPFault message.");
				}
				DataSource bodyContentStream = getDataSourceFactory().createDataSource(SdkConstants.BODY_FILE_NAME);
				InputStream in = null;
				OutputStream out = null;
				try {
					in = businessDataContainer.getBusinessMessageStream().getInputStream();
					out = bodyContentStream.getOutputStream();
					IOUtils.copy(in, out);
				} finally {
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}
				DataSource messageStream = getDataSourceFactory().createDataSource(SdkConstants.MESSAGE_FILE_NAME);
				Calendar calendar = new GregorianCalendar();
				// The creation time is stamped when the envelope is built, not taken from the
				// stored header.
				vpEnvelopeHeader.setCreated(calendar.getTime());
				HeaderInformation headerInformation = new HeaderInformation();
				headerInformation.setVpEnvelopeHeader(vpEnvelopeHeader);
				getVpEnveloper().makeEnvelope(headerInformation, bodyContentStream, false, messageStream);
				// DataSource-ben tartalmazza a csomagolt üzenetet 
				EnvelopeContainer envelopeContainer = new EnvelopeContainer();
				envelopeContainer.setVPEnvelopeHeader(vpEnvelopeHeader);
				envelopeContainer.setMessageIDRaw(vpEnvelopeHeader.getMessageIDRaw());
				envelopeContainer.setContentStream(messageStream);
				envelopeContainer.setChannelName(channelName);
				getClientStorage().saveUploadableEnvelopedMessage(envelopeContainer);
			} else {
				// nem VPFault üzenet
				if (log.isDebugEnabled()) {
					log.debug("Enveloping non VPFault message.");
				}
				// (1) Összecsomagolás, aláírás
				DataSource messageSigned = getDataSourceFactory().createDataSource(SdkConstants.SIGNED_FILE_NAME);
				// The signed container holds the business body under CONTENT_FILE_NAME plus each
				// attachment under its own file name. An attachment whose name equals
				// SignerLogic.MANIFEST_FILE_NAME is skipped with a debug line instead of being
				// signed.
				List<DSSDocument> documents = new ArrayList<DSSDocument>();
				documents.add(new DataSourceDocument(businessDataContainer.getBusinessMessageStream(), SdkConstants.CONTENT_FILE_NAME));
				if (CollectionUtils.isNotEmpty(attachments)) {
					for (Attachment attachment : attachments) {
						if (!SignerLogic.MANIFEST_FILE_NAME.equals(attachment.getFileName())) {
							documents.add(new DataSourceDocument(attachment.getContentStream(), attachment.getFileName()));
						} else {
							log.debug("Skipping attachment: " + attachment.getFileName());
						}
					}
				}
				signDocuments(documents, messageSigned);

				// Splitting happens after signing, so one signature covers the whole message. On
				// the receiving side, processSegmentedMessage concatenates the decrypted segments
				// before it unzips and validates them.
				List<DataSource> parts = split(messageSigned);
				
				// Ordinals are 1-based. With three parts, the loop produces ordinals 1, 2 and 3
				// with last-part flags false, false and true, and every SegmentHeader gets the
				// base header's message ID. Only parts 2 and 3 receive fresh upper-case UUIDs as
				// envelope IDs, so part 1 keeps the ID the caller stored.
				int i = 1;
				for (DataSource part : parts) {
					if (log.isDebugEnabled()) {
						log.debug("Processing part[" + i + "]...");
					}
					// (3) Rejtjel
					List<Collection<X509Certificate>> certificates = listCertificatesCached(channelName, SdkConstants.CERT_REQUEST_TYPE.ENCR);
					// a tanúsítványlistákról másolatot adunk át a rejtjelezőnek
					List<Collection<X509Certificate>> duplicatedCertList = new ArrayList<Collection<X509Certificate>>();
					// Each inner collection is copied into a new ArrayList before encryption, so
					// nothing the encrypter does with its argument can reach the collections held
					// in the thread's cache.
					for (Collection<X509Certificate> certColl : certificates) {
						Collection<X509Certificate> duplicatedCertColl  = new ArrayList<X509Certificate>();
						duplicatedCertColl.addAll(certColl);
						duplicatedCertList.add(duplicatedCertColl);
					}
					DataSource bodyContentStream = getDataSourceFactory().createDataSource(SdkConstants.BODY_FILE_NAME);
					encryptDocument(part, bodyContentStream, duplicatedCertList);
					// A messageStream tartalmazza a formázott üzenetet (a VPEnveloper létrehozza)
					DataSource messageStream = getDataSourceFactory().createDataSource(SdkConstants.MESSAGE_FILE_NAME);
					Calendar calendar = new GregorianCalendar();
					// módosítjuk a VPEnvelopeHeader értékét, mivel több részletben töltjük fel a szervezetközi üzenetet (SEGMENT).
					// Az üzeneteknek különböző message ID-t kell tartalmazniuk; megjegyzés: csak a számmal > 1 rendelkező üzenetek azonosítóit változtatjuk meg.
					VPEnvelopeHeader segmentVpEnvelopeHeader  = new VPEnvelopeHeader(vpEnvelopeHeader);
					if (i > 1) {
						segmentVpEnvelopeHeader.setMessageID(UUID.randomUUID().toString().toUpperCase());
					}
					segmentVpEnvelopeHeader.setCreated(calendar.getTime());
					SegmentHeader segmentHeader = new SegmentHeader(parts.size() == i, vpEnvelopeHeader.getMessageID(), i);
					
					HeaderInformation headerInformation = new HeaderInformation(segmentVpEnvelopeHeader, segmentHeader);
					
					getVpEnveloper().makeEnvelope(headerInformation, bodyContentStream, false, messageStream);
	
					// DataSource-ben tartalmazza a csomagolt üzenetet 
					EnvelopeContainer envelopeContainer = new EnvelopeContainer(); 
					envelopeContainer.setVPEnvelopeHeader(segmentVpEnvelopeHeader);
					envelopeContainer.setSegmentHeader(segmentHeader);
					// The stored envelope is keyed by the segment header's raw ID. For parts after
					// the first, that key is the new UUID, not the original message ID, and each
					// one needs its own upload call.
					envelopeContainer.setMessageIDRaw(segmentVpEnvelopeHeader.getMessageIDRaw());
					envelopeContainer.setContentStream(messageStream);
					envelopeContainer.setChannelName(channelName);
					getClientStorage().saveUploadableEnvelopedMessage(envelopeContainer);
					if (log.isDebugEnabled()) {
						log.debug("Processing part[" + i + "] OK.");
					}
					i++;
				}
			}
						
			// felszabadítjuk az átmeneti data source factory-t...
			getDataSourceFactory().release();
		} catch (BaseException e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.prepareforupload_error",
					new Object[] { messageIDRaw }, Locale.getDefault()), e);
			throw e;
		} catch (Exception e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.prepareforupload_error",
					new Object[] { messageIDRaw }, Locale.getDefault()), e);
			throw new SdkInternalException(messageSource.getMessage("error.sdk_ebttransfer.prepareforupload_error",
					new Object[] { messageIDRaw }, Locale.getDefault()), "sdk_ebttransfer.prepareforupload_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished",
						new Object[] { "prepareForUpload" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Message content splitter.
	 * 
	 * @param messageStream message contents to be splitted
	 * @return a list of message parts
	 */
	private List<DataSource> split(DataSource messageStream) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "split" }, Locale.getDefault()));
		}

		try {
			// The same data source factory is passed along, so the parts live in the temporary
			// area that prepareForUpload opened. Every failure, including SDK exceptions, is
			// logged and wrapped into SdkInternalException with split_error, unlike the public
			// methods, which pass SDK exceptions through.
			List<DataSource> parts = WSUtils.split(messageStream, uploadMaxSegmentSize, getDataSourceFactory(), SdkConstants.SIGNED_FILE_NAME);
			if (log.isDebugEnabled()) {
				log.debug(parts.size() + " parts created");
			}
			if (log.isDebugEnabled()) {
				log.debug("return value: " + parts);
			}
			return parts;
		} catch (Exception e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.split_error", null,
					Locale.getDefault()), e);
			throw new SdkInternalException(messageSource.getMessage("error.sdk_ebttransfer.split_error",
					null, Locale.getDefault()), "sdk_ebttransfer.split_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished",
						new Object[] { "split" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws SdkUserException
	 */
	@Override
	public boolean upload(String messageIDRaw) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "upload" }, Locale.getDefault()));
		}
		// Failures end in an exception, never in a false return. False comes only from the
		// response's own success flag.
		boolean success = false;
		try {
			// betöltjük a csomagolt üzenetet
			EnvelopeContainer envelopeContainer = getClientStorage().loadUploadableEnvelopedMessage(messageIDRaw);
			UploadResponse response = getWsClientLogic().upload(envelopeContainer);
			// The envelope is recorded as uploaded before the response's success flag is read, so
			// it stays in the uploaded store even when the call returns false.
			getClientStorage().saveUploadedEnvelopedMessage(envelopeContainer);
			// ha van on-line visszaigazolás, azt is elmentjük
			EnvelopeContainer proofOfReceiptContainer = response.getProofOfReceiptContainer();
			// An immediate proof of receipt in the response is stored among the downloaded
			// messages, tagged with the channel of the sent envelope. From there it follows the
			// same path as a receipt fetched through download.
			if (proofOfReceiptContainer != null) {
				// a válasz container-ét mentjük; a processDownloaded-ban off-line kerül feldolgozásra
				proofOfReceiptContainer.setChannelName(envelopeContainer.getChannelName());
				getClientStorage().saveDownloadedEnvelopedMessage(proofOfReceiptContainer);
			}
			success = response.isSuccess();
			if (log.isDebugEnabled()) {
				log.debug("return value: " + success);
			}
			return success;
		} catch (BaseException e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.upload_error",
					new Object[] { messageIDRaw }, Locale.getDefault()), e);
			throw e;
		} catch (Exception e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.upload_error",
					new Object[] { messageIDRaw }, Locale.getDefault()), e);
			throw new SdkInternalException(messageSource.getMessage("error.sdk_ebttransfer.upload_error",
					new Object[] { messageIDRaw }, Locale.getDefault()), "sdk_ebttransfer.upload_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished",
						new Object[] { "upload" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws SdkUserException
	 */
	@Override
	public void signTest(String channelName, VPEnvelopeHeader replyHeaderTemplate) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "signTest" }, Locale.getDefault()));
		}
		try {
			// Round trip of the local signing setup. sampleXml is treated as if it were a received
			// envelope, a signed proof of delivery is built over it, and the proof is verified
			// back against that same content. The template's message ID names the temporary area.
			String messageIDRaw = replyHeaderTemplate.getMessageIDRaw();

			// inicializáljuk az átmeneti data source factory-t...
			getDataSourceFactory().init(messageIDRaw);

			EnvelopeContainer envelopeContainer = new EnvelopeContainer();
			DataSource messageStream = getDataSourceFactory().createDataSource(SdkConstants.MESSAGE_FILE_NAME);

			InputStream in = null;
			OutputStream out = null;
			try {
				out = messageStream.getOutputStream();
				in = sampleXml.getInputStream();
				IOUtils.copy(in, out);
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}

			envelopeContainer.setContentStream(messageStream);
			EnvelopeContainer proofOfDeliveryContainer = makeProofOfDeliveryMessage(channelName, envelopeContainer, replyHeaderTemplate);

			List<Collection<X509Certificate>> navSignCertificates = listCertificatesCached(channelName, SdkConstants.CERT_REQUEST_TYPE.SIGN);
			// The membership check is turned off by the last argument, false, because the proof
			// was signed locally through signerLogic rather than with one of the downloaded SIGN
			// certificates. Format, signature and hash checks still run. The SIGN list is still
			// fetched, so the certificate download is exercised as well.
			verifyNAVReceipt(replyHeaderTemplate, proofOfDeliveryContainer.getContentStream(), navSignCertificates, envelopeContainer, false);

			// felszabadítjuk az átmeneti data source factory-t...
			getDataSourceFactory().release();
		} catch (BaseException e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.signtest_error",
					null, Locale.getDefault()), e);
			throw e;
		} catch (Exception e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.signtest_error",
					null, Locale.getDefault()), e);
			throw new SdkInternalException(messageSource.getMessage("error.sdk_ebttransfer.signtest_error",
					null, Locale.getDefault()), "error.sdk_ebttransfer.signtest_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished",
						new Object[] { "signTest" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws SdkUserException
	 */
	@Override
	public void encryptTest(String channelName, VPEnvelopeHeader  replyHeaderTemplate) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "encryptTest" }, Locale.getDefault()));
		}
		try {
			// Round trip of the encryption setup. sampleXml is encrypted to the ENCR certificates,
			// decrypted with the local decrypterLogic, and compared with a fresh read of
			// sampleXml. It passes only when the local key can open content encrypted for the
			// downloaded certificates.
			String messageIDRaw = replyHeaderTemplate.getMessageIDRaw();
			
			// inicializáljuk az átmeneti data source factory-t...
			getDataSourceFactory().init(messageIDRaw);

			DataSource messageStream = getDataSourceFactory().createDataSource(SdkConstants.MESSAGE_FILE_NAME);
			DataSource bodyContentStream = getDataSourceFactory().createDataSource(SdkConstants.BODY_FILE_NAME);
			
			InputStream in = null;
			OutputStream out = null;
			try {
				out = messageStream.getOutputStream();
				in = sampleXml.getInputStream();
				IOUtils.copy(in, out);
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
			List<Collection<X509Certificate>> certificates = listCertificatesCached(channelName, SdkConstants.CERT_REQUEST_TYPE.ENCR);
			// a tanúsítványlistákról másolatot adunk át a rejtjelezőnek
			List<Collection<X509Certificate>> duplicatedCertList = new ArrayList<Collection<X509Certificate>>();
			for (Collection<X509Certificate> certColl : certificates) {
				Collection<X509Certificate> duplicatedCertColl  = new ArrayList<X509Certificate>();
				duplicatedCertColl.addAll(certColl);
				duplicatedCertList.add(duplicatedCertColl);
			}
			encryptDocument(messageStream, bodyContentStream, duplicatedCertList);

			DataSource decryptedMessageStream = getDataSourceFactory().createDataSource(SdkConstants.DECRYPTED_FILE_NAME);
			decryptDocument(bodyContentStream, decryptedMessageStream);
			
			InputStream decryptedIn = null;
			try {
				in = sampleXml.getInputStream();
				decryptedIn = decryptedMessageStream.getInputStream();
				// IOUtils.contentEquals compares the two streams byte by byte until both end, so a
				// difference in any byte or in length raises SdkUserException.
				if (!IOUtils.contentEquals(in, decryptedIn)) {
					throw new SdkUserException("Files differ", "");
				}
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(decryptedIn);
			}
			
			// felszabadítjuk az átmeneti data source factory-t...
			getDataSourceFactory().release();
		} catch (BaseException e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.encrypttest_error", 
					null, Locale.getDefault()), e);
			throw e;
		} catch (Exception e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.encrypttest_error",
					null, Locale.getDefault()), e);
			throw new SdkInternalException(messageSource.getMessage("error.sdk_ebttransfer.encrypttest_error",
					null, Locale.getDefault()), "error.sdk_ebttransfer.encrypttest_error", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished",
						new Object[] { "encryptTest" }, Locale.getDefault()));
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @throws SdkUserException
	 */
	@Override
	public void downloadCertificates(String channelName) {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "downloadCertificates" }, Locale.getDefault()));
		}
		try {
			// Goes through the same per-thread cache as the transfer operations, so lists fetched
			// recently on this thread are stored without a new download. Calling
			// clearCertificateCache first forces fresh lists. Unlike most public methods,
			// exceptions here pass through without being logged or wrapped.
			SdkConstants.CERT_REQUEST_TYPE type = SdkConstants.CERT_REQUEST_TYPE.ENCR;
			List<Collection<X509Certificate>> certificates = listCertificatesCached(channelName, type);
			getClientStorage().saveDownloadedCertificates(channelName, type, certificates);
			
			type = SdkConstants.CERT_REQUEST_TYPE.SIGN;
			certificates = listCertificatesCached(channelName, type);
			getClientStorage().saveDownloadedCertificates(channelName, type, certificates);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished",
						new Object[] { "downloadCertificates" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws SdkUserException
	 */
	@Override
	public void clientStorageTest() {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "clientStorageTest" }, Locale.getDefault()));
		}
		try {
			// Delegates the storage self-check. Errors follow the same logging and wrapping
			// pattern as connectionTest.
			getClientStorage().clientStorageTest();
		} catch (BaseException e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.clientstoragetest", null,
					Locale.getDefault()), e);
			throw e;
		} catch (Exception e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.clientstoragetest", null,
					Locale.getDefault()), e);
			throw new SdkInternalException(messageSource.getMessage("error.sdk_ebttransfer.clientstoragetest",
					null, Locale.getDefault()), "sdk_ebttransfer.clientstoragetest", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished",
						new Object[] { "clientStorageTest" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws SdkUserException
	 */
	@Override
	public void clientBackendTest() {
		if (log.isInfoEnabled()) {
			log.info(messageSource.getMessage("message.method_called",
					new Object[] { "clientBackendTest" }, Locale.getDefault()));
		}
		try {
			// Delegates the backend self-check. Errors follow the same logging and wrapping
			// pattern as connectionTest.
			getClientBackend().clientBackendTest();
		} catch (BaseException e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.clientbackendtest", null,
					Locale.getDefault()), e);
			throw e;
		} catch (Exception e) {
			log.error(messageSource.getMessage("error.sdk_ebttransfer.clientbackendtest", null,
					Locale.getDefault()), e);
			throw new SdkInternalException(messageSource.getMessage("error.sdk_ebttransfer.clientbackendtest",
					null, Locale.getDefault()), "sdk_ebttransfer.clientbackendtest", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(messageSource.getMessage("message.method_finished",
						new Object[] { "clientBackendTest" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Process VPFaultMessage.
	 * 
	 * @param channelName channel object
	 * @param vpEnvelopeHeader header part of the message
	 * @param replyHeaderTemplate header to be used in reply
	 * @param messageStream content part of the message 
	 */
	private void processVPFaultMessage(String channelName, VPEnvelopeHeader vpEnvelopeHeader, 
			VPEnvelopeHeader replyHeaderTemplate, DataSource messageStream) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "processVPFaultMessage" }, Locale.getDefault()));
			log.debug(String.format("channelName:%s vpEnvelopeHeader:%s replyHeaderTemplate:%s messageStream:%s",
					channelName, vpEnvelopeHeader, replyHeaderTemplate, messageStream));
		}
		try {
			// Only the envelope is removed from the fault. Nothing is decrypted or
			// signature-checked here, which matches prepareForUpload, where outgoing VPFaults are
			// enveloped without signing or encryption.
			DataSource vpFaultStream = getDataSourceFactory().createDataSource(SdkConstants.ENVELOPE_BODY_FILE_NAME);
			getVpEnveloper().removeEnvelope(messageStream, vpFaultStream);
			EnvelopeContainer relatedMessageContainer = null;
			try {
				// The fault must refer to a message that this client uploaded. If storage cannot
				// find that message, the backend gets a fault report built from the fault's own
				// header, and the exception is rethrown.
				relatedMessageContainer = getClientStorage().loadUploadedEnvelopedMessage(vpEnvelopeHeader.getRelatesToRaw());
			} catch (MessageException messageException) {
				getClientBackend().processMessageFault(new BusinessDataContainer(vpEnvelopeHeader, channelName), vpEnvelopeHeader.getMessageIDRaw(), messageException);
				throw messageException;
			}
			// If the fault answers one part of a segmented upload, its RelatesTo is rewritten in
			// place to the segment header's order tag, the value that groups all parts. For
			// example, a fault that names part 2 of three reaches the backend relating to the
			// grouped message rather than to that part.
			if (relatedMessageContainer.getSegmentHeader() != null && relatedMessageContainer.getSegmentHeader().isSegmented()) {
				// szegmentált eredeti üzenet esetén a VPFault a szegmensek közös azonosítójára hivatkozik
				vpEnvelopeHeader.setRelatesToRaw(relatedMessageContainer.getSegmentHeader().getOrderTagRaw());
				getClientBackend().processVPFault(new BusinessDataContainer(vpEnvelopeHeader, vpFaultStream, channelName));
			} else {
				getClientBackend().processVPFault(new BusinessDataContainer(vpEnvelopeHeader, vpFaultStream, channelName));
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "processVPFaultMessage" }, Locale.getDefault()));
			}
		}
	}
	
	/**
	 * Returns this thread's cached SIGN or ENCR certificate lists, downloading them through
	 * wsClientLogic when the cache holds null. Any other type leaves certs null, and null is
	 * returned. The first call on a thread creates the CertificateCache with cacheTime.
	 * channelName is used only for the download, so lists cached on a thread are returned whatever
	 * channel is asked for later.
	 */
	private List<Collection<X509Certificate>> listCertificatesCached(String channelName, SdkConstants.CERT_REQUEST_TYPE type) {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "listCertificatesCached" }, Locale.getDefault()));
			log.debug(String.format("channelName:%s type:%s", channelName, type));
		}
		List<Collection<X509Certificate>> certs = null;
		try {
			ThreadLocal<CertificateCache> cacheHolder = null;
			if (SdkConstants.CERT_REQUEST_TYPE.SIGN.equals(type)) {
				cacheHolder = NAV_SIGN_CERTS_CACHE;
			} else if (SdkConstants.CERT_REQUEST_TYPE.ENCR.equals(type)) {
				cacheHolder = NAV_ENCRYPT_CERTS_CACHE;
			}
			if (cacheHolder != null) {
				CertificateCache certificateCache = cacheHolder.get();
				if (certificateCache == null) {
					certificateCache = new CertificateCache(cacheTime);
					cacheHolder.set(certificateCache);
				}
				certs = certificateCache.getCertificates();
				if (certs == null) {
					if (log.isDebugEnabled()) {
						log.debug("downloading certificates from webservice");
					}
					// Whether getCertificates gives null again after cacheTime depends on
					// CertificateCache. This code only reacts to a null by downloading and storing
					// the new lists.
					certs = getWsClientLogic().listCertificates(channelName, type);
					certificateCache.setCertificates(certs);
				} else if (log.isDebugEnabled()) {
					log.debug("certificates retrieved from cache");
				}
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "listCertificatesCached" }, Locale.getDefault()));
			}
		}
		return certs;
	}

	/**
	 * Process VPCommunicationTest messages.
	 * 
	 * @param channelName channel object
	 * @param vpEnvelopeHeader header part of the message
	 * @param messageStream content part of the message 
	 */
	private void processVPCommunicationTestMessage(String channelName, VPEnvelopeHeader vpEnvelopeHeader, 
			VPEnvelopeHeader replyHeaderTemplate, DataSource messageStream, SegmentHeader segmentHeader) throws JAXBException, IOException {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "processVPCommunicationTestMessage" }, Locale.getDefault()));
			log.debug(String.format("channelName:%s vpEnvelopeHeader:%s replyHeaderTemplate:%s messageStream:%s segmentHeader:%s",
					channelName, vpEnvelopeHeader, replyHeaderTemplate, messageStream, segmentHeader));
		}
		try {
			// A null result happens only when the message is segmented and not all of its parts
			// have arrived. This envelope has then only been stored as a segment, and neither a
			// reply nor a backend call is made.
			MessageProcessingResult messageProcessingResult = processSegmentedMessage(channelName, vpEnvelopeHeader, segmentHeader, replyHeaderTemplate, messageStream); 
			if (messageProcessingResult != null) {
				
				DataSource vpCommunicationTestMessageStream = messageProcessingResult.getContent();
				
				/* VPAppReceipt üzenet előállítása */
				DataSource vpAppReceiptMessageStream = getDataSourceFactory().createDataSource(SdkConstants.RECEIPT_FILE_NAME);
				
				VPEnvelopeHeader firstVPEnvelopeHeader = messageProcessingResult.getVpEnvelopeHeader();
				List<Attachment> attachments = messageProcessingResult.getAttachments();
				
				// VPAppReceipt objektum létrehozása
				JAXBContext jaxbContext = JAXBContext.newInstance(JAXB_CONTEXT_APP);
				Receipt receipt = new Receipt();
				Detail detail = new Detail();
				receipt.setDetail(detail);
				receipt.setResult(new QName("Processed"));
				ObjectFactory factory = new ObjectFactory();

				Marshaller marshaller = jaxbContext.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				marshaller.setProperty(Marshaller.JAXB_ENCODING, SdkConstants.DEFAULT_ENCODING);
				OutputStream out = null;
				try {
					out = vpAppReceiptMessageStream.getOutputStream();
					marshaller.marshal(factory.createReceipt(receipt), out);
				} finally {
					IOUtils.closeQuietly(out);
				}

				// üzenet típusának meghatározása
				String messageType = XmlUtils.getMessageType(vpAppReceiptMessageStream);
				
				// a válasz fejléce a replyHeaderTemplate-ből épül fel
				VPEnvelopeHeader vpAppReceiptHeader = new VPEnvelopeHeader(replyHeaderTemplate);
				// The reply header is a copy of the template with a new upper-case UUID, RelatesTo
				// set to the first segment's message ID, and To set to the channel the test came
				// from.
				Calendar calendar = new GregorianCalendar();
				vpAppReceiptHeader.setCreated(calendar.getTime());
				vpAppReceiptHeader.setMessageIDRaw(UUID.randomUUID().toString().toUpperCase());
				vpAppReceiptHeader.setRelatesToRaw(firstVPEnvelopeHeader.getMessageIDRaw());
				vpAppReceiptHeader.setMessageType(messageType);
				vpAppReceiptHeader.setTo(channelName);

				BusinessDataContainer businessDataContainer = new BusinessDataContainer();
				businessDataContainer.setBusinessMessageStream(vpAppReceiptMessageStream);
				businessDataContainer.setVPEnvelopeHeader(vpAppReceiptHeader);
				businessDataContainer.setAttachments(attachments);
				businessDataContainer.setChannelName(channelName);
				// The receipt is stored as an uploadable business message, not sent. A later
				// prepareForUpload and upload send it, and it carries the test's attachments back.
				getClientStorage().saveUploadableBusinessMessage(businessDataContainer);

				// The backend gets the reassembled test content only after the reply has been
				// queued in storage.
				getClientBackend().processVPCommunicationTest(new BusinessDataContainer(firstVPEnvelopeHeader, vpCommunicationTestMessageStream, attachments, channelName));
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "processVPCommunicationTestMessage" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Process VPAppReceipt messages.
	 * 
	 * @param channelName channel object
	 * @param vpEnvelopeHeader header part of the message
	 * @param messageStream content part of the message 
	 */
	private void processVPAppReceiptMessage(String channelName, VPEnvelopeHeader vpEnvelopeHeader, 
			VPEnvelopeHeader replyHeaderTemplate, DataSource messageStream, SegmentHeader segmentHeader) throws JAXBException, IOException {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "processVPAppReceiptMessage" }, Locale.getDefault()));
			log.debug(String.format("channelName:%s vpEnvelopeHeader:%s replyHeaderTemplate:%s messageStream:%s segmentHeader:%s",
					channelName, vpEnvelopeHeader, replyHeaderTemplate, messageStream, segmentHeader));
		}
		try {
			// Takes the same decrypt, unzip and validate path as business messages; only the
			// backend callback differs.
			MessageProcessingResult messageProcessingResult = processSegmentedMessage(channelName, vpEnvelopeHeader, segmentHeader, replyHeaderTemplate, messageStream); 
			if (messageProcessingResult != null) {
				DataSource businessMessageStream = messageProcessingResult.getContent();
				List<Attachment> attachments = messageProcessingResult.getAttachments();

				// az első szegmens VPEnvelopeHeader-je
				VPEnvelopeHeader firstVPEnvelopeHeader = messageProcessingResult.getVpEnvelopeHeader();
				getClientBackend().processVPAppReceipt(new BusinessDataContainer(firstVPEnvelopeHeader, businessMessageStream, attachments, channelName));
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "processVPAppReceiptMessage" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Process NAVReceipt messages.
	 * 
	 * @param channelName channel object
	 * @param replyHeaderTemplate header to be used in reply
	 * @param messageStream content part of the message 
	 */
	private void processNAVReceiptMessage(String channelName, VPEnvelopeHeader  vpEnvelopeHeader, SegmentHeader segmentHeader, VPEnvelopeHeader replyHeaderTemplate,
			DataSource messageStream, SdkConstants.NAV_RECEIPT_TYPE type) throws JAXBException, IOException {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "processNAVReceiptMessage" }, Locale.getDefault()));
			log.debug(String.format("channelName:%s vpEnvelopeHeader:%s replyHeaderTemplate:%s segmentHeader:%s messageStream:%s type:%s",
					channelName, vpEnvelopeHeader, replyHeaderTemplate, segmentHeader, messageStream, type));
		}
		try {
			// A receipt is checked against the stored copy of the message it acknowledges. The
			// related uploaded envelope is loaded by RelatesTo, and its hash must match the hash
			// inside the signed receipt.
			List<Collection<X509Certificate>> navSignCertificates = listCertificatesCached(channelName, SdkConstants.CERT_REQUEST_TYPE.SIGN);
			String messageIDRaw = vpEnvelopeHeader.getMessageIDRaw();
			
			String relatesToRaw = vpEnvelopeHeader.getRelatesToRaw();
			EnvelopeContainer relatedMessageContainer = getClientStorage().loadUploadedEnvelopedMessage(relatesToRaw);
			ClientContentSaver contentSaver = verifyNAVReceipt(vpEnvelopeHeader, messageStream, navSignCertificates, relatedMessageContainer);
			
			// A segmented upload gets one receipt per part. Each arrival is recorded against its
			// part, and the backend is called only once the statuses under the shared order tag
			// are complete, then with part 1's receipt. For example, receipts for three parts
			// arriving in the order 2, 3, 1 trigger the backend only on the third arrival.
			if (relatedMessageContainer.getSegmentHeader() != null && relatedMessageContainer.getSegmentHeader().isSegmented()) {
				// szegmentált üzenet esetén a kapott (off-line) NAVReceipt-et mentjük
				getClientStorage().setUploadedEnvelopedMessageReceiptStatus(relatesToRaw, type, messageIDRaw);
				UploadedEnvelopedMessageReceiptStatus[] statuses = getClientStorage().listUploadedEnvelopedMessageReceiptStatuses(
						relatedMessageContainer.getSegmentHeader().getOrderTagRaw(), type, channelName);
				if (hasAllReceiptSegmentsArrived(statuses)) {
					// az első szegmenshez érkezett visszaigazolást adjuk tovább
					UploadedEnvelopedMessageReceiptStatus first = getFirstSegmentStatus(statuses);
					String receiptMessageIdRaw = first.getReceiptMessageIdRaw();
					EnvelopeContainer receiptContainer = getClientStorage().loadDownloadedEnvelopedMessage(receiptMessageIdRaw);
					VPEnvelopeHeader receiptHeader = receiptContainer.getVPEnvelopeHeader();
					// The stored receipt of part 1 is unwrapped again here, because
					// verifyNAVReceipt above unpacked only the current receipt, and part 1's
					// receipt may have arrived in an earlier call.
					DataSource zippedMessageStream = extractBinaryData(receiptContainer.getContentStream(),
							SdkConstants.RECEIPT_FILE_NAME);
					ClientContentSaver messageContentSaver = extractZip(zippedMessageStream);
					DataSource receiptMessageStream = messageContentSaver.getContent();
					getClientBackend().processNAVReceipt(new BusinessDataContainer(receiptHeader, receiptMessageStream, null, channelName), type);
				}
			} else {
				// For an unsegmented upload, the receipt is recorded and passed on at once, using
				// the content already unpacked during verification.
				getClientStorage().setUploadedEnvelopedMessageReceiptStatus(relatesToRaw, type, messageIDRaw);
				getClientBackend().processNAVReceipt(
						new BusinessDataContainer(vpEnvelopeHeader, contentSaver.getContent(), contentSaver.getAttachments(), channelName), 
						type);
			}
		} catch (MessageException messageException) {
			// A failed proof of delivery gets a VPFault reply queued through
			// handleMessageExceptionAndReThrow. A failed proof of receipt is only reported to the
			// backend. Both paths end by throwing.
			if (type.equals(SdkConstants.NAV_RECEIPT_TYPE.PROOF_OF_DELIVERY)) {
				handleMessageExceptionAndReThrow(channelName, messageException, vpEnvelopeHeader, replyHeaderTemplate);
			} else {
				getClientBackend().processMessageFault(new BusinessDataContainer(vpEnvelopeHeader, channelName), vpEnvelopeHeader.getMessageIDRaw(), messageException);
				throw messageException;
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "processNAVReceiptMessage" }, Locale.getDefault()));
			}
		}
	}
	
	/**
	 * Visszatér igazzal, ha valamennyi szegmenshez kaptunk erre a üzenetre vonatkozó NAV receipt-et.
	 * 
	 * @param statuses feldolgozástól függő visszaigazolások tömbje
	 * @return true ha a csatolt üzenetszegmenshez mindegyik szegmens NAV receipt-je megérkezett
	 */
	private boolean hasAllReceiptSegmentsArrived(UploadedEnvelopedMessageReceiptStatus[] statuses) {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "hasAllReceiptSegmentsArrived" }, Locale.getDefault()));
		}
		boolean arrived = false;
		try {
			// Complete means three things: every status with a segment header reports a received
			// receipt, one of them is marked last, and the array length equals that last segment's
			// ordinal. For example, three statuses, all received, with the last marked ordinal 3,
			// give true. If the last is marked 4, or one receipt is missing, the result is false.
			// Statuses without a header still count toward the length.
			if (statuses == null || statuses.length == 0) {
				arrived = false;
			} else {
				boolean allReceiptReceived = true;
				SegmentHeader lastMessage = null;
				for (UploadedEnvelopedMessageReceiptStatus status : statuses) {
					SegmentHeader segmentHeader = status.getSegmentHeader();
					if (segmentHeader != null) {
						if (Boolean.TRUE.equals(segmentHeader.getLastMessage())) {
							lastMessage = segmentHeader;
						}
						allReceiptReceived = allReceiptReceived && status.isReceiptReceived();
					}
				}
				if (!allReceiptReceived) {
					arrived = false;
				} else if (lastMessage != null) {
					Integer ordinal = lastMessage.getOrdinal();
					arrived = ordinal != null && statuses.length == ordinal.intValue();
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("return value:" + arrived);
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "hasAllReceiptSegmentsArrived" }, Locale.getDefault()));
			}
		}
		return arrived;
	}

	/**
	 * Visszaadja az első (1-es sorszámú) szegmens visszaigazolási státuszát.
	 * 
	 * @param statuses feldolgozástól függő visszaigazolások tömbje
	 * @return az első szegmens visszaigazolási státuszt tartalmazó struktúra, vagy null
	 */
	private UploadedEnvelopedMessageReceiptStatus getFirstSegmentStatus(
			UploadedEnvelopedMessageReceiptStatus[] statuses) {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "getFirstSegmentStatus" }, Locale.getDefault()));
		}
		UploadedEnvelopedMessageReceiptStatus first = null;
		try {
			// Picks the first status whose segment ordinal is exactly 1. It returns null for a
			// null or empty array, or when no entry has ordinal 1. Its only caller runs it after
			// hasAllReceiptSegmentsArrived returned true.
			if (statuses == null || statuses.length == 0) {
				first = null;
			} else {
				for (UploadedEnvelopedMessageReceiptStatus status : statuses) {
					SegmentHeader segmentHeader = status.getSegmentHeader(); 
					if (segmentHeader != null && Integer.valueOf(1).equals(segmentHeader.getOrdinal())) {
						first = status;
						break;
					}
				}
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "getFirstSegmentStatus" }, Locale.getDefault()));
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("return value:" + first);
		}
		return first;
	}
	
	/**
	 * Process Business messages.
	 * 
	 * @param channelName channel object
	 * @param vpEnvelopeHeader header part of the message
	 * @param messageStream content part of the message 
	 */
	private void processBusinessMessage(String channelName, VPEnvelopeHeader vpEnvelopeHeader, 
			VPEnvelopeHeader replyHeaderTemplate, DataSource messageStream, SegmentHeader segmentHeader) throws JAXBException, IOException {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "processBusinessMessage" }, Locale.getDefault()));
			log.debug(String.format("channelName:%s vpEnvelopeHeader:%s replyHeaderTemplate:%s messageStream:%s segmentHeader:%s",
					channelName, vpEnvelopeHeader, replyHeaderTemplate, messageStream, segmentHeader));
		}
		try {
			// The backend gets the decrypted and signature-checked content with its attachments,
			// under the first segment's header. An unsegmented message is delivered under its own
			// header.
			MessageProcessingResult messageProcessingResult = processSegmentedMessage(channelName, vpEnvelopeHeader, segmentHeader, replyHeaderTemplate, messageStream); 
			if (messageProcessingResult != null) {
				List<Attachment> attachments = messageProcessingResult.getAttachments();
				DataSource businessMessageStream = messageProcessingResult.getContent();
				VPEnvelopeHeader firstVPEnvelopeHeader = messageProcessingResult.getVpEnvelopeHeader();
				getClientBackend().processBusinessMessage(new BusinessDataContainer(firstVPEnvelopeHeader, businessMessageStream, attachments, channelName));
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "processBusinessMessage" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Verify NAV receipt content and signature, including the signer certificate check.
	 * 
	 * @param vpEnvelopeHeader message headers
	 * @param receiptStream message content
	 * @param navSignCertificates NAV SIGN certificates
	 * @param relatedMessageContainer container of the message the receipt relates to
	 */
	private ClientContentSaver verifyNAVReceipt(VPEnvelopeHeader vpEnvelopeHeader, 
			DataSource receiptStream, 
			List<Collection<X509Certificate>> navSignCertificates, EnvelopeContainer relatedMessageContainer) throws IOException, JAXBException {
		// Receipts from the service must be signed with one of the downloaded SIGN certificates,
		// so this variant passes true. Only signTest uses the variant that skips the membership
		// check.
		return verifyNAVReceipt(vpEnvelopeHeader, receiptStream, navSignCertificates, relatedMessageContainer, true);
	}

	/**
	 * Verify NAV receipt content and the signature.
	 * 
	 * @param vpEnvelopeHeader message headers
	 * @param receiptStream message content
	 * @param navSignCertificates NAV SIGN certificates
	 * @param relatedMessageContainer container of the message the receipt relates to
	 * @param checkSignCertificates true - the signer must be one of the NAV SIGN certificates, false - skip this check
	 */
	private ClientContentSaver verifyNAVReceipt(VPEnvelopeHeader vpEnvelopeHeader, 
			DataSource receiptStream, 
			List<Collection<X509Certificate>> navSignCertificates, EnvelopeContainer relatedMessageContainer, boolean checkSignCertificates) throws IOException, JAXBException {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "verifyNAVReceipt" }, Locale.getDefault()));
			log.debug(String.format("vpEnvelopeHeader:%s receiptStream:%s relatedMessageContainer:%s checkSignCertificates:%s",
					vpEnvelopeHeader, receiptStream, relatedMessageContainer, checkSignCertificates));
		}
		ClientContentSaver contentSaver = null;
		try {
			// The receipt body sits inside the envelope as binary data. It is extracted, unzipped
			// and signature-checked before its XML is used for the hash comparison.
			DataSource navReceiptSignedStream = extractBinaryData(receiptStream, SdkConstants.SIGNED_FILE_NAME);
			contentSaver = verifyNAVReceiptSignature(navReceiptSignedStream, navSignCertificates, checkSignCertificates);
			DataSource navReceiptStream = contentSaver.getContent();
	
			JAXBContext jaxbContext = JAXBContext.newInstance(JAXB_CONTEXT_NAV);
	
			String hashAlg = null;
			byte[] serverHash = null;
			Unmarshaller unMarshaller = jaxbContext.createUnmarshaller();
			JAXBElement element;
			InputStream in = null;
			try {
				element = null;
				try {
					in = navReceiptStream.getInputStream();
					element = (JAXBElement) unMarshaller.unmarshal(in);
				} finally {
					IOUtils.closeQuietly(in);
				}
				// Either root type carries a RelatedMessageHash. Its raw bytes become upper-case
				// hex text, and then the bytes of that text, in the same form as getHash's string
				// below. For example, the bytes 0x0A 0xFF become "0AFF". Any other root type
				// leaves both hashAlg and serverHash null.
				if (ProofOfReceiptType.class.equals(element.getDeclaredType())) {
					JAXBElement<ProofOfReceiptType> root = (JAXBElement<ProofOfReceiptType>) element;
					ProofOfReceiptType proofOfReceiptType = root.getValue();
					hashAlg = proofOfReceiptType.getRelatedMessageHash().getHashAlgorithm();
					serverHash = new String(Hex.encodeHex(proofOfReceiptType.getRelatedMessageHash().getValue(), false)).getBytes();
				} else if (ProofOfDeliveryType.class.equals(element.getDeclaredType())) {
					JAXBElement<ProofOfDeliveryType> root = (JAXBElement<ProofOfDeliveryType>) element;
					ProofOfDeliveryType proofOfDeliveryType = root.getValue();
					hashAlg = proofOfDeliveryType.getRelatedMessageHash().getHashAlgorithm();
					serverHash = new String(Hex.encodeHex(proofOfDeliveryType.getRelatedMessageHash().getValue(), false)).getBytes();
				}
			} catch (Exception e) {
				log.error(messageSource.getMessage("error.sdk_ebttransfer.verifynavreceipt_unmarshall_error", null,
						Locale.getDefault()), e);
				throw new SdkMessageException(messageSource.getMessage("error.sdk_ebttransfer.verifynavreceipt_unmarshall_error",
						null, Locale.getDefault()), "sdk_ebttransfer.verifynavreceipt_unmarshall_error", e);
			}
			
			// csomagolt üzenet hash kiszámítása és összehasonlítása a fogadottal
			byte[] clientHash = getHash(hashAlg, relatedMessageContainer.getContentStream()).getBytes();
	
			if (!Arrays.equals(serverHash, clientHash)) {
				throw new SdkMessageException(messageSource.getMessage("error.sdk_ebttransfer.verifynavreceipt_hash_value_diff",
						null, Locale.getDefault()), "sdk_ebttransfer.verifynavreceipt_hash_value_diff");
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "verifyNAVReceipt" }, Locale.getDefault()));
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("return value:" + contentSaver);
		}
		return contentSaver;
	}

	/**
	 * Create Proof of delivery message based on received message.
	 * 
	 * @param channelName channel object
	 * @param container received message
	 * @param replyHeaderTemplate header object to be used for further processing
	 * @return proof of delivery message
	 */
	private EnvelopeContainer makeProofOfDeliveryMessage(String channelName, EnvelopeContainer container, VPEnvelopeHeader  replyHeaderTemplate) throws JAXBException, IOException, DecoderException, NoSuchAlgorithmException, KeyStoreException {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "makeProofOfDeliveryMessage" }, Locale.getDefault()));
			log.debug(String.format("channelName:%s container:%s replyHeaderTemplate:%s",
					channelName, container, replyHeaderTemplate));
		}
		EnvelopeContainer proofOfDeliveryContainer = null;
		try {
			proofOfDeliveryContainer = new EnvelopeContainer();
			// The received envelope is hashed with the configured hashAlgorithm. The hex string is
			// decoded back to raw bytes for the XML, so it needs an even number of hex digits, or
			// decodeHex throws DecoderException.
			String hash = getHash(getHashAlgorithm(), container.getContentStream());

			
			ProofOfDeliveryType proofOfDeliveryType = new ProofOfDeliveryType();
			RelatedMessageHashType relatedMessageHashType = new RelatedMessageHashType();
			relatedMessageHashType.setHashAlgorithm(getHashAlgorithm());
			relatedMessageHashType.setValue(Hex.decodeHex(hash.toCharArray()));
			proofOfDeliveryType.setRelatedMessageHash(relatedMessageHashType);
			
			DataSource proofOfDelivery = getDataSourceFactory().createDataSource(SdkConstants.UNSIGNED_FILE_NAME);
			JAXBContext jaxbContext = JAXBContext.newInstance(JAXB_CONTEXT_NAV);
			hu.gov.taltatia.ebt.client.sdk.model.xml.nav.ObjectFactory factory = new hu.gov.taltatia.ebt.client.sdk.model.xml.nav.ObjectFactory();
			
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.setProperty(Marshaller.JAXB_ENCODING, SdkConstants.DEFAULT_ENCODING);
			OutputStream out = null;
			try {
				out = proofOfDelivery.getOutputStream();
				marshaller.marshal(factory.createProofOfDelivery(proofOfDeliveryType), out);
			} finally {
				IOUtils.closeQuietly(out);
			}
			
			String messageType = XmlUtils.getMessageType(proofOfDelivery);
	
			// aláírjuk
			DataSource proofOfDeliverySigned = getDataSourceFactory().createDataSource(SdkConstants.SIGNED_FILE_NAME);
			List<DSSDocument> documents = new ArrayList<DSSDocument>();
			documents.add(new DataSourceDocument(proofOfDelivery, SdkConstants.CONTENT_FILE_NAME));
			signDocuments(documents, proofOfDeliverySigned);
			// The proof gets a new upper-case UUID as its ID and relates to the received message's
			// raw ID. One Calendar stamps both the header time and the container's created value.
			String proofOfDeliveryGuid = UUID.randomUUID().toString().toUpperCase();
			VPEnvelopeHeader header = new VPEnvelopeHeader(replyHeaderTemplate);
			proofOfDeliveryContainer.setVPEnvelopeHeader(header);
			header.setMessageIDRaw(proofOfDeliveryGuid);
			header.setRelatesToRaw(container.getMessageIDRaw());
			header.setMessageType(messageType);
			header.setTo(channelName);
			Calendar calendar = new GregorianCalendar();
			header.setCreated(calendar.getTime());
			proofOfDeliveryContainer.setCreated(calendar);
	
			// borítékoljuk
			DataSource proofOfDeliveryStream = getDataSourceFactory().createDataSource(SdkConstants.DELIVERY_FILE_NAME);
			HeaderInformation headerInformation = new HeaderInformation();
			headerInformation.setVpEnvelopeHeader(header);
			getVpEnveloper().makeEnvelope(headerInformation, proofOfDeliverySigned, true, proofOfDeliveryStream);
	
			proofOfDeliveryContainer.setMessageIDRaw(proofOfDeliveryGuid);
			proofOfDeliveryContainer.setContentStream(proofOfDeliveryStream);
			proofOfDeliveryContainer.setChannelName(channelName);
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "verifyNAVReceipt" }, Locale.getDefault()));
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("return value:" + proofOfDeliveryContainer);
		}
		return proofOfDeliveryContainer;
	}

	/**
	 * Verify the signature of a NAV Receipt.
	 * 
	 * @param receiptSignedStream signed NAV receipt document
	 * @param navSignCertificates NAV sign certificates
	 * @return extracted NAV receipt document
	 */
	private ClientContentSaver verifyNAVReceiptSignature(DataSource receiptSignedStream, List<Collection<X509Certificate>> navSignCertificates, boolean checkSignCertificates) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "verifyNAVReceiptSignature" }, Locale.getDefault()));
		}
		ClientContentSaver contentSaver = null;
		try {
			// The signed receipt is a zip holding the signature and the signed documents.
			// extractZip rejects it if no signature entry was found, and validate then checks the
			// signature against those documents. The returned saver also provides the extracted
			// receipt XML.
			contentSaver = extractZip(receiptSignedStream);
			DataSource signature = contentSaver.getSignature();
			List<DSSDocument> signedDocuments = contentSaver.getDocuments();
			validate(signature, signedDocuments, navSignCertificates, checkSignCertificates);
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "verifyNAVReceiptSignature" }, Locale.getDefault()));
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("return value:" + contentSaver);
		}
		return contentSaver;
	}

	/**
	 * Validate signature, including the signer certificate check.
	 * 
	 * @param sigStr signature content
	 * @param signedDocuments list of the signed documents
	 * @param navSignCertificates NAV sign certificates
	 */
	private void validate(DataSource sigStr, 
			List<DSSDocument> signedDocuments, 
			List<Collection<X509Certificate>> navSignCertificates) throws IOException {
		// Incoming business, communication-test and app-receipt content always requires the signer
		// to be among the SIGN certificates.
		validate(sigStr, signedDocuments, navSignCertificates, true);
	}

	/**
	 * Validate signature.
	 * 
	 * @param sigStr signature content
	 * @param signedDocuments list of the signed documents
	 * @param navSignCertificates NAV sign certificates
	 * @param checkSignCertificates perform NAV certificate check: true - perform, false - don't
	 */
	private void validate(DataSource sigStr, 
			List<DSSDocument> signedDocuments, 
			List<Collection<X509Certificate>> navSignCertificates, boolean checkSignCertificates) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "validate" }, Locale.getDefault()));
		}
		try {
			// Checks run in this order: optional bypass, ASiC container format, cryptographic
			// validation result, then signer membership. Each failure maps to its own exception
			// type and message key, which separates a faulty message from a local environment
			// problem.
			if (YES.equalsIgnoreCase(getNovalidate())) {
				return; // aláírás ellenőrzés mellőzése
			}
		
			InputStream in = null;
			AsicFormatCheck.AsicFormatError asicFormatError = null;
			try {
				in = sigStr.getInputStream();
				asicFormatError = getAsicFormatCheck().checkAsicFormat(in);
			} finally {
				IOUtils.closeQuietly(in);
			}
			// Each listed AsicFormatError gets its own detail key, and unlisted values fall back
			// to the generic format-error key. The error name goes into the message text, and the
			// detail key becomes the exception's extra argument.
			if (asicFormatError != null) {
				String messageKey;
				switch (asicFormatError) {
					case EMPTY_XML:
						messageKey = "sign_validation.empty_signature_xml";
						break;
					case MISSING_XADESSIGNATURES:
						messageKey = "sign_validation.signature_xml_missing_xadessignature";
						break;
					case MISSING_SIGNATURE:
						messageKey = "sign_validation.signature_xml_missing_signature";
						break;
					case NOT_ACCEPTED_CANONICALIZATION:
						messageKey = "sign_validation.signature_canonicalization_algorithm_not_accepted";
						break;
					default:
						messageKey = "sign_validation.signature_xml_format_error";
				}
				throw new SdkMessageException(messageSource.getMessage(
						"error.sdk_ebttransfer.validate_user_error",
						new Object[] { asicFormatError }, Locale.getDefault()),
						"sdk_ebttransfer.validate_user_error", messageKey);
			}
		
			try {
				ValidationResult result = null;
				try {
					in = sigStr.getInputStream();
					// The signature is read into an InMemoryDocument under the DataSource's name.
					// It is then validated together with the signed documents taken from the same
					// zip.
					InMemoryDocument signatureDoc = new InMemoryDocument(in, sigStr.getName());
					result = getValidationLogic().validate(signatureDoc, signedDocuments);
				} finally {
					IOUtils.closeQuietly(in);
				}
		
				// The result flags are tested in a fixed order. A user error gives
				// SdkMessageException, while environment and other errors give
				// SdkEnvironmentException. If none of these flags is set but the signature is
				// invalid, the result is SdkEnvironmentException as well. result.toString() is
				// attached as detail in every case.
				if (result.getEvaluationResult().isUserError()) {
					throw new SdkMessageException(
							messageSource.getMessage("error.sdk_ebttransfer.validate_user_error", null, Locale.getDefault()),
							"sdk_ebttransfer.validate_user_error", result.toString());
				} else if (result.getEvaluationResult().isEnvironmentError()) {
					throw new SdkEnvironmentException(
							messageSource.getMessage("error.sdk_ebttransfer.validate_environment_error", null, Locale.getDefault()),
							"sdk_ebttransfer.validate_environment_error", result.toString());
				} else if (result.getEvaluationResult().isOtherError()) {
					throw new SdkEnvironmentException(
							messageSource.getMessage("error.sdk_ebttransfer.validate_other_error", null, Locale.getDefault()),
							"sdk_ebttransfer.validate_other_error", result.toString());
				} else if (!result.getEvaluationResult().isSignatureValid()) {
					throw new SdkEnvironmentException(
							messageSource.getMessage("error.sdk_ebttransfer.validate_illegal_state_error", null, Locale.getDefault()),
							"sdk_ebttransfer.validate_illegal_state_error", result.toString());
				}
				// Every registered certificate is compared with every signer certificate through
				// X509Certificate.equals, which compares encoded forms. One match anywhere accepts
				// the signature. For example, two registered lists of two certificates each and
				// one signer give four comparisons, and the loops do not stop early.
				if (checkSignCertificates) {
					// csak akkor fogadjuk el az aláírást, ha valamelyik regisztrált NAV tanúsítvánnyal
					// történt az aláírás
					boolean signerFound = false;
					for (Collection<X509Certificate> certificates : navSignCertificates) {
						for (X509Certificate felhCert : certificates) {
							for (X509Certificate signerCert : result.getSignerCertificates()) {
								if (log.isDebugEnabled()) {
									log.debug("----------------------");
									log.debug("Comparing certificates");
									log.debug("Registered Cert");
									log.debug(felhCert);
									log.debug("Signer Cert");
									log.debug(signerCert);
								}
								if (signerCert.equals(felhCert)) {
									signerFound = true;
									if (log.isDebugEnabled()) {
										log.debug("Certificates equal");
									}
								} else {
									if (log.isDebugEnabled()) {
										log.debug("Certificates differ");
									}
								}
							}
						}
					}
					if (!signerFound) {
						throw new SdkMessageException(messageSource.getMessage(
								"error.sdk_ebttransfer.validate_signer_not_registered",
								null, Locale.getDefault()),
								"sdk_ebttransfer.validate_signer_not_registered");
					}
				}
			} catch (SystemException e) {
				// A SystemException from validation is split in two. A trusted list that failed to
				// load becomes SdkEnvironmentException, and anything else becomes
				// SdkInternalException carrying the cause.
				SystemError error = e.getError();
				if (error != null && SystemError.TRUSTED_LIST_NOT_LOADED.equals(error)) {
					throw new SdkEnvironmentException(messageSource.getMessage(
							"error.sdk_ebttransfer.validate_trust_list_not_loaded",
							null, Locale.getDefault()),
							"sdk_ebttransfer.validate_trust_list_not_loaded");
				}
				throw new SdkInternalException(messageSource.getMessage(
						"error.sdk_ebttransfer.validate_other_error",
						null, Locale.getDefault()),
						"sdk_ebttransfer.validate_other_error", e);
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "validate" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Handle MessageException in case of asynchron message processing.
	 * 
	 * @param channelName channel object
	 * @param messageException exception what has to be processed
	 * @param vpEnvelopeHeader header of the message that caused the exception
	 * @param replyHeaderTemplate message header information
	 */
	private void handleMessageExceptionAndReThrow(String channelName, MessageException messageException,
			VPEnvelopeHeader vpEnvelopeHeader, VPEnvelopeHeader replyHeaderTemplate) throws JAXBException, IOException {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "handleMessageException" }, Locale.getDefault()));
			log.debug(String.format("channelName:%s messageException:%s vpEnvelopeHeader:%s replyHeaderTemplate:%s",
					channelName, messageException, vpEnvelopeHeader, replyHeaderTemplate));
		}
		try {
			// VPFault üzenet legyártása és feltöltendőként mentése
			Fault fault = new Fault();
			// Queues a VPFault reply for the failed message, reports the failure to the backend,
			// and always ends by throwing the original exception. The fault code is the exception
			// message, the subcode value is its subcode as a QName, and the subcode text is the
			// full stack trace.
			fault.setCode(messageException.getMessage());
			Subcode subcode = new Subcode();
			subcode.setValue(new QName(messageException.getSubCode()));
			StringWriter errors = new StringWriter();
			messageException.printStackTrace(new PrintWriter(errors));
			subcode.setText(errors.toString());
			fault.setSubcode(subcode);
	
			DataSource faultMessageStream = getDataSourceFactory().createDataSource(SdkConstants.FAULT_FILE_NAME);
			JAXBContext jaxbContext = JAXBContext.newInstance(JAXB_CONTEXT_FAULT);
			hu.gov.taltatia.ebt.client.sdk.model.xml.fault.ObjectFactory factory = new hu.gov.taltatia.ebt.client.sdk.model.xml.fault.ObjectFactory();
			
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.setProperty(Marshaller.JAXB_ENCODING, SdkConstants.DEFAULT_ENCODING);
			OutputStream out = null;
			try {
				out = faultMessageStream.getOutputStream();
				marshaller.marshal(factory.createFault(fault), out);
			} finally {
				IOUtils.closeQuietly(out);
			}
	
			// üzenet típusának meghatározása
			String messageType = XmlUtils.getMessageType(faultMessageStream);
			
			// a válasz fejléce a replyHeaderTemplate-ből épül fel
			VPEnvelopeHeader vpFaultHeader = new VPEnvelopeHeader(replyHeaderTemplate);
			Calendar calendar = new GregorianCalendar();
			vpFaultHeader.setCreated(calendar.getTime());
			// The fault gets a new ID, relates to the failing message's ID, and is addressed to
			// the channel the message came from. It is stored before the backend is notified.
			vpFaultHeader.setMessageIDRaw(UUID.randomUUID().toString().toUpperCase());
			vpFaultHeader.setRelatesToRaw(vpEnvelopeHeader.getMessageIDRaw());
			vpFaultHeader.setMessageType(messageType);
			vpFaultHeader.setTo(channelName);
	
			BusinessDataContainer businessDataContainer = new BusinessDataContainer();
			businessDataContainer.setBusinessMessageStream(faultMessageStream);
			businessDataContainer.setVPEnvelopeHeader(vpFaultHeader);
			businessDataContainer.setChannelName(channelName);
			getClientStorage().saveUploadableBusinessMessage(businessDataContainer);
	
			getClientBackend().processMessageFault(new BusinessDataContainer(vpEnvelopeHeader, channelName), 
					vpEnvelopeHeader.getMessageIDRaw(), messageException);
	
			// hibát továbbdobjuk
			throw messageException;
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished", 
						new Object[] { "handleMessageException" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Document encrypter.
	 * 
	 * @param plain unencrypted document
	 * @param encrypted encrypted document
	 * @param certs collection of recipient certificates
	 */
	private void encryptDocument(DataSource plain, DataSource encrypted, List<Collection<X509Certificate>> certs) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "encryptDocument" }, Locale.getDefault()));
		}
		try {
			
			InputStream in = null;
			OutputStream out = null;
			try {
				in = plain.getInputStream();
				out = encrypted.getOutputStream();
				// Streams the plain content through encrypterLogic for every recipient collection
				// in certs. Both keystore exception types, the SDK's and the JDK's, become
				// SdkUserException, and other failures propagate unchanged. Both streams are
				// closed quietly whether or not encryption succeeds.
				getEncrypterLogic().encryptDocument(in, out, certs);
			} catch (KeystoreException ke) {
				throw new SdkUserException(messageSource.getMessage(
						"error.sdk_ebttransfer.keystore_exception",
						null, Locale.getDefault()), "sdk_ebttransfer.keystore_exception", ke);
			} catch (KeyStoreException ke) {
				throw new SdkUserException(messageSource.getMessage(
						"error.sdk_ebttransfer.keystore_exception",
						null, Locale.getDefault()), "sdk_ebttransfer.keystore_exception", ke);
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "encryptDocument" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Document decrypter.
	 * 
	 * @param encrypted encrypted document
	 * @param plain unencrypted document
	 */
	private void decryptDocument(DataSource encrypted, DataSource plain) {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "decryptDocument" }, Locale.getDefault()));
			log.debug(String.format("encrypted:%s plain:%s", encrypted, plain));
		}
		try {
			
			InputStream in = null;
			OutputStream out = null;
			try {
				in = encrypted.getInputStream();
				out = plain.getOutputStream();
				// Decrypts with the key held by decrypterLogic. Keystore problems become
				// SdkUserException. Any other failure becomes SdkMessageException with
				// decrypt_failed, so undecryptable content is reported as a message problem rather
				// than a local setup problem.
				getDecrypterLogic().decryptDocument(in, out);
			} catch (KeystoreException ke) {
				throw new SdkUserException(messageSource.getMessage(
						"error.sdk_ebttransfer.keystore_exception",
						null, Locale.getDefault()), "sdk_ebttransfer.keystore_exception", ke);
			} catch (KeyStoreException ke) {
				throw new SdkUserException(messageSource.getMessage(
						"error.sdk_ebttransfer.keystore_exception",
						null, Locale.getDefault()), "sdk_ebttransfer.keystore_exception", ke);
			} catch (Exception e) {
				throw new SdkMessageException(messageSource.getMessage(
						"error.sdk_ebttransfer.decrypt_failed",
						null, Locale.getDefault()), "sdk_ebttransfer.decrypt_failed", e);
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "decryptDocument" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Binary data extractor.
	 * 
	 * @param binaryStream Document to be stripped
	 * @param name file name
	 * @return extracted data
	 */
	private DataSource extractBinaryData(DataSource binaryStream, String name) {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "extractBinaryData" }, Locale.getDefault()));
			log.debug(String.format("binaryStream:%s name:%s", binaryStream, name));
		}
		DataSource messageStream = null;
		try {
			
			InputStream in = null;
			OutputStream out = null;
			boolean found = false;
			try {
				messageStream = getDataSourceFactory().createDataSource(name);
				in = binaryStream.getInputStream();
				out = messageStream.getOutputStream();
				// Copies the binary payload out of the envelope into a new temporary file with the
				// given name. A read failure and a missing payload both end in
				// SdkMessageException, under different keys. A missing payload is detected from
				// the boolean that BinaryDataLogic returns.
				found = getBinaryDataLogic().extractBinaryData(in, out);
			} catch (Exception e) {
				log.error(messageSource.getMessage("error.sdk_ebttransfer.binary_content_reading_error", 
						null, Locale.getDefault()), e);
				throw new SdkMessageException(messageSource.getMessage("error.sdk_ebttransfer.binary_content_reading_error",
						null, Locale.getDefault()), "sdk_ebttransfer.binary_content_reading_error", e);
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
			
			if (!found) {
				throw new SdkMessageException(messageSource.getMessage("error.sdk_ebttransfer.no_binary_content_found",
						null, Locale.getDefault()), "sdk_ebttransfer.no_binary_content_found");
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "extractBinaryData" }, Locale.getDefault()));
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("return value:" + messageStream);
		}
		return messageStream;
	}

	/**
	 * Document extractor; strips the signature and the content from envelope.
	 * 
	 * @param zipStream Document to be stripped
	 * @return signature and document
	 */
	private ClientContentSaver extractZip(DataSource zipStream) {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "extractZip" }, Locale.getDefault()));
			log.debug(String.format("zipStream:%s", zipStream));
		}
		try {

			InputStream in = null;
			try {
				ClientContentSaver contentSaver = null;
				try {
					in = zipStream.getInputStream();
					// zipExtractLogic feeds each zip entry to the ClientContentSaver, which later
					// provides content, attachments, signature and signed documents separately. A
					// zip without a signature entry is rejected here, before any validation.
					contentSaver = new ClientContentSaver(dataSourceFactory);
					zipExtractLogic.extractZip(in, contentSaver);
					if (log.isDebugEnabled()) {
						log.debug("return value:" + contentSaver);
					}
					if (contentSaver.getSignature() == null) {
						throw new SdkMessageException(messageSource.getMessage("error.sdk_ebttransfer.unzip_failed",
								null, Locale.getDefault()), "sdk_ebttransfer.unzip_failed");
					}
				} catch (IOException ioe) {
					log.error(messageSource.getMessage("error.sdk_ebttransfer.unzip_failed",
							null, Locale.getDefault()), ioe);
					throw new SdkMessageException(messageSource.getMessage("error.sdk_ebttransfer.unzip_failed",
							null, Locale.getDefault()), "sdk_ebttransfer.unzip_failed", ioe);
				}
				return contentSaver;
			} finally {
				IOUtils.closeQuietly(in);
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "extractZip" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Hash calculator.
	 * 
	 * @param hashAlg Hash algorithm type to use
	 * @param messageStream content
	 * @return hash value of the document
	 */
	private String getHash(String hashAlg, DataSource messageStream) {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "getHash" }, Locale.getDefault()));
			log.debug(String.format("hashAlg:%s messageStream:%s", hashAlg, messageStream));
		}
		
		String clientHash = null;
		try {
			
			InputStream in = null;
			try {
				try {
					in = messageStream.getInputStream();
					// Returns HashLogic's string form of the digest. Callers treat it as hex:
					// makeProofOfDeliveryMessage decodes it, and verifyNAVReceipt compares its
					// bytes. Any failure, such as an unknown algorithm name, becomes
					// SdkMessageException.
					clientHash = getHashLogic().getHash(hashAlg, in);
					if (log.isDebugEnabled()) {
						log.debug("return value:" + clientHash);
					}
				} catch (Exception e) {
					log.error(messageSource.getMessage("error.sdk_ebttransfer.hash_check_failed",
							null, Locale.getDefault()), e);
					throw new SdkMessageException(messageSource.getMessage("error.sdk_ebttransfer.hash_check_failed",
							null, Locale.getDefault()), "sdk_ebttransfer.hash_check_failed", e);
				}
				return clientHash;
			} finally {
				IOUtils.closeQuietly(in);
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "getHash" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Document signer.
	 * 
	 * @param original message content
	 * @param signed signed message
	 */
	private void signDocuments(List<DSSDocument> original, DataSource signed) throws IOException, NoSuchAlgorithmException {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "signDocuments" }, Locale.getDefault()));
			log.debug(String.format("original:%s signed:%s", original, signed));
		}
		try {
			 
			OutputStream out = null;
			try {
				out = signed.getOutputStream();
				// Signs all documents into one container written to signed. An
				// InvalidCertificateException caused by an expired or not-yet-valid certificate
				// becomes a specific SdkUserException; with any other cause it is rethrown as it
				// is. A RuntimeException wrapping an IOException becomes SdkEnvironmentException
				// with the tsp_io_exception key.
				getSignerLogic().signDocuments(original, out);
			} catch (InvalidCertificateException ice) {
				Throwable cause = ice.getCause();
				if (cause != null) {
					if (cause instanceof CertificateExpiredException) {
						throw new SdkUserException(messageSource.getMessage(
								"error.sdk_ebttransfer.certificate_expired_exception",
								null, Locale.getDefault()), "sdk_ebttransfer.certificate_expired_exception", ice);
					} else if (cause instanceof CertificateNotYetValidException) {
						throw new SdkUserException(messageSource.getMessage(
								"error.sdk_ebttransfer.certificate_not_yet_valid_exception",
								null, Locale.getDefault()), "sdk_ebttransfer.certificate_not_yet_valid_exception", ice);
					}
				}
				throw ice;
			} catch (KeystoreException ke) {
				throw new SdkUserException(messageSource.getMessage(
						"error.sdk_ebttransfer.keystore_exception",
						null, Locale.getDefault()), "sdk_ebttransfer.keystore_exception", ke);
			} catch (KeyStoreException ke) {
				throw new SdkUserException(messageSource.getMessage(
						"error.sdk_ebttransfer.keystore_exception",
						null, Locale.getDefault()), "sdk_ebttransfer.keystore_exception", ke);
			} catch (RuntimeException re) {
				if (re.getCause() != null && re.getCause() instanceof IOException) {
					throw new SdkEnvironmentException(messageSource.getMessage(
							"error.sdk_ebttransfer.tsp_io_exception",
							null, Locale.getDefault()), "sdk_ebttransfer.tsp_io_exception", re);
				}
				throw re;
			} finally {
				IOUtils.closeQuietly(out);
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "signDocuments" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Process segmented message.
	 * 
	 * @param channelName channel line object
	 * @param vpEnvelopeHeader message headers
	 * @param segmentHeader segment information
	 * @param replyHeaderTemplate reply template for 
	 * @param messageStream current message
	 * @return message processing result container
	 */
	private MessageProcessingResult processSegmentedMessage(String channelName,
			VPEnvelopeHeader vpEnvelopeHeader, SegmentHeader segmentHeader,
			VPEnvelopeHeader replyHeaderTemplate, DataSource messageStream) throws JAXBException, IOException {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "processSegmentedMessage" }, Locale.getDefault()));
			log.debug(String.format("channelName:%s vpEnvelopeHeader:%s segmentHeader:%s replyHeaderTemplate:%s messageStream:%s",
					channelName, vpEnvelopeHeader, segmentHeader, replyHeaderTemplate, messageStream));
		}
		MessageProcessingResult messageProcessingResult = null;
		VPEnvelopeHeader firstVPEnvelopeHeader = null;

		try {
			// segmentHeader must not be null, because isSegmented is called on it directly. Both
			// branches decrypt, unzip and validate. The segmented branch first stores each
			// decrypted segment and continues only once the whole set is present.
			if (segmentHeader.isSegmented()) {
				// bejövő, rejtjelezett szegmens kibontása
				DataSource decryptedMessageStream = getDataSourceFactory().createDataSource(SdkConstants.DECRYPTED_FILE_NAME);
				String messageIDRaw = vpEnvelopeHeader.getMessageIDRaw();
				try {
					decryptDocument(messageStream, decryptedMessageStream);
				} catch (MessageException messageException) {
					log.error(messageException);
					handleMessageExceptionAndReThrow(channelName, messageException, vpEnvelopeHeader, replyHeaderTemplate);
					return null;
				}

				DownloadedSegmentContainer downloadedSegmentContainer = new DownloadedSegmentContainer(vpEnvelopeHeader, segmentHeader, decryptedMessageStream,
						messageIDRaw, channelName);
				try {
					// Each decrypted segment is stored as it arrives, so the content of earlier
					// envelopes is still available when the last part arrives in a later call.
					getClientStorage().saveDownloadedSegment(downloadedSegmentContainer);
				} catch (MessageException messageException) {
					log.error(messageException);
					handleMessageExceptionAndReThrow(channelName, messageException, vpEnvelopeHeader, replyHeaderTemplate);
					return null;
				}

				// ha nem gyűlt össze mindegyik szegmens, nincs további teendő
				// a fogadott szegmensre vonatkozólag
				DownloadedSegmentContainer[] downloadedSegments = getClientStorage().listDownloadedSegments(segmentHeader.getOrderTagRaw(), channelName);
				boolean arrivedAll = hasAllDownloadedSegmentsArrived(downloadedSegments);
				if (log.isDebugEnabled()) {
					log.debug("hasAllDownloadedSegmentsArrived:" + arrivedAll);
				}
				if (!arrivedAll) {
					return null;
				}

				// hasAllDownloadedSegmentsArrived has just shown that the array holds the ordinals
				// 1 to n exactly once each, all with non-null headers. Sorting by ordinal
				// therefore puts ordinal 1 at index 0 and never meets a null header or a null
				// ordinal.
				java.util.Arrays.sort(downloadedSegments, new Comparator<DownloadedSegmentContainer>() {
					@Override
					public int compare(DownloadedSegmentContainer container1, DownloadedSegmentContainer container2) {
						SegmentHeader header1 = container1.getSegmentHeader();
						SegmentHeader header2 = container2.getSegmentHeader();
						return header1.getOrdinal().compareTo(header2.getOrdinal());
					}
					
					@Override
					public boolean equals(Object obj) {
						return false;
					}
				});

				// az első szegmens fejléce lesz az összefésült üzenet fejléce
				DownloadedSegmentContainer firstMessage = downloadedSegments[0];
				firstVPEnvelopeHeader = firstMessage.getVPEnvelopeHeader();

				messageProcessingResult = new MessageProcessingResult();
				messageProcessingResult.setVpEnvelopeHeader(firstVPEnvelopeHeader);

				// beillesztjük a szegmenseket a megfelelő sorrendben egy új állományba
				DataSource concatStream = getDataSourceFactory().createDataSource(SdkConstants.CONCATENATED_MESSAGE_FILE_NAME);
				InputStream in = null;
				OutputStream out = null;
				try {
					out = concatStream.getOutputStream();
					// Each segment is reloaded from storage by its own envelope ID, and its
					// decrypted bytes are appended in ordinal order. For parts 1, 2 and 3, the
					// result is their concatenation, the signed zip the sender split.
					for (DownloadedSegmentContainer downloadedSegment : downloadedSegments) {
						try {
							DownloadedSegmentContainer container = getClientStorage().loadDownloadedSegment(downloadedSegment.getMessageIDRaw(), channelName);
							in = container.getDecryptedStream().getInputStream();
							IOUtils.copy(in, out);
						} finally {
							IOUtils.closeQuietly(in);
						}
					}
				} finally {
					IOUtils.closeQuietly(out);
				}

				// aláírás ellenőrzése
				try {
					ClientContentSaver contentSaver = extractZip(concatStream);
					messageProcessingResult.setContent(contentSaver.getContent());
					messageProcessingResult.setAttachments(contentSaver.getAttachments());
					DataSource signature = contentSaver.getSignature();
					List<DSSDocument> signedDocuments = contentSaver.getDocuments();
					List<Collection<X509Certificate>> navSignCertificates = listCertificatesCached(channelName, SdkConstants.CERT_REQUEST_TYPE.SIGN);

					validate(signature, signedDocuments, navSignCertificates);

					// The processed flag is stored for the whole order tag. It is true after
					// successful validation; otherwise it is false, stored with the exception
					// before the fault reply is queued.
					getClientStorage().setDownloadedSegmentProcessed(segmentHeader.getOrderTagRaw(), true, null);
				} catch (MessageException messageException) {
					getClientStorage().setDownloadedSegmentProcessed(segmentHeader.getOrderTagRaw(), false, messageException);
					handleMessageExceptionAndReThrow(channelName, messageException, firstVPEnvelopeHeader, replyHeaderTemplate);
					return null;
				}

				if (log.isDebugEnabled()) {
					log.debug("return value:" + messageProcessingResult);
				}
				return messageProcessingResult;
			} else {
				// ha nem szegmentált, amit kaptunk, aláírás ellenőrzése
				firstVPEnvelopeHeader = vpEnvelopeHeader;
				messageProcessingResult = new MessageProcessingResult();
				messageProcessingResult.setVpEnvelopeHeader(firstVPEnvelopeHeader);
				DataSource decryptedMessageStream = getDataSourceFactory().createDataSource(SdkConstants.DECRYPTED_FILE_NAME);
				try {
					decryptDocument(messageStream, decryptedMessageStream);
				} catch (MessageException messageException) {
					handleMessageExceptionAndReThrow(channelName, messageException, firstVPEnvelopeHeader, replyHeaderTemplate);
					return null;
				}

				ClientContentSaver contentSaver = null;
				try {
					contentSaver = extractZip(decryptedMessageStream);
					messageProcessingResult.setContent(contentSaver.getContent());
					messageProcessingResult.setAttachments(contentSaver.getAttachments());
				} catch (MessageException messageException) {
					handleMessageExceptionAndReThrow(channelName, messageException, firstVPEnvelopeHeader, replyHeaderTemplate);
					return null;
				}
				try {
					DataSource signature = contentSaver.getSignature();
					List<DSSDocument> signedDocuments = contentSaver.getDocuments();
					List<Collection<X509Certificate>> navSignCertificates = listCertificatesCached(channelName, SdkConstants.CERT_REQUEST_TYPE.SIGN);

					validate(signature, signedDocuments, navSignCertificates);
				} catch (MessageException messageException) {
					handleMessageExceptionAndReThrow(channelName, messageException, firstVPEnvelopeHeader, replyHeaderTemplate);
					return null;
				}

				if (log.isDebugEnabled()) {
					log.debug("return value:" + messageProcessingResult);
				}
				return messageProcessingResult;
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "processSegmentedMessage" }, Locale.getDefault()));
			}
		}
	}

	/**
	 * Visszatér igazzal, ha az üzenet valamennyi szegmense megérkezett.
	 * 
	 * @param segments korábbi üzenetszegmenseket tartalmazó lista
	 * @return true ha a csatolt üzenetszegmenshez mindegyik szegmens megérkezett
	 */
	private boolean hasAllDownloadedSegmentsArrived(DownloadedSegmentContainer[] segments) {
		if (log.isDebugEnabled()) {
			log.debug(messageSource.getMessage("message.method_called",
					new Object[] { "hasAllDownloadedSegmentsArrived" }, Locale.getDefault()));			
		}
		try {
			// Complete means three things: one segment is marked last, the array length equals its
			// ordinal n, and all ordinals from 1 to n are present. For example, ordinals 1, 2, 3
			// with 3 marked last give true. Ordinals 1, 3, 3 with 3 last also have length 3 but
			// lack 2, so they give false. Ordinals 1, 2 with none marked last give false.
			if (segments == null || segments.length == 0) {
				return false;
			} else {
				Set<Integer> ordinals = new HashSet<Integer>();
				SegmentHeader lastMessage = null;
				for (DownloadedSegmentContainer segment : segments) {
					SegmentHeader segmentHeader = segment.getSegmentHeader();
					if (segmentHeader != null) {
						ordinals.add(segmentHeader.getOrdinal());
						if (Boolean.TRUE.equals(segmentHeader.getLastMessage())) {
							lastMessage = segmentHeader;
						}
					}
				}
				// ellenőrzés
				if (lastMessage == null) {
					return false;
				}
				Integer ordinal = lastMessage.getOrdinal();
				// The length check rejects extra entries. For example, ordinals 1, 2, 3, 3 give
				// length 4 against a last ordinal of 3, so they count as not complete.
				if (ordinal == null || segments.length != ordinal.intValue()) {
					return false;
				}
				// minden sorszámnak meg kell lennie 1-től az utolsó szegmens sorszámáig
				for (int i = 1; i <= ordinal; i++) {
					if (!ordinals.contains(i)) {
						return false;
					}
				}
				return true;
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug(messageSource.getMessage("message.method_finished",
						new Object[] { "hasAllDownloadedSegmentsArrived" }, Locale.getDefault()));			
			}
		}
	}

	/**
	 * Data class for message processing result.
	 */
	private static class MessageProcessingResult {
		/**
		 * Produced by processSegmentedMessage for the three type handlers. It holds the first
		 * segment's header, or the message's own header when it is unsegmented, together with the
		 * unzipped content and attachments.
		 */
		private VPEnvelopeHeader vpEnvelopeHeader;
		private DataSource content;
		private List<Attachment> attachments;
		public void setVpEnvelopeHeader(VPEnvelopeHeader vpEnvelopeHeader) {
			this.vpEnvelopeHeader = vpEnvelopeHeader;
		}
		public VPEnvelopeHeader getVpEnvelopeHeader() {
			return vpEnvelopeHeader;
		}
		public void setContent(DataSource content) {
			this.content = content;
		}
		public DataSource getContent() {
			return content;
		}
		public void setAttachments(List<Attachment> attachments) {
			this.attachments = attachments;
		}
		public List<Attachment> getAttachments() {
			return attachments;
		}
		@Override
		public String toString() {
			return "MessageProcessingResult [vpEnvelopeHeader=" + vpEnvelopeHeader + ", content=" + content + ", attachments=" + attachments + "]";
		}
	}
}
