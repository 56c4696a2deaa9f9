package hu.gov.taltatia.ebt.client.sdk.logic;

import hu.gov.taltatia.ebt.client.sdk.SdkConstants.CERT_REQUEST_TYPE;
import hu.gov.taltatia.ebt.client.sdk.SdkConstants.NAV_RECEIPT_TYPE;
import hu.gov.taltatia.ebt.client.sdk.exception.base.MessageException;
import hu.gov.taltatia.ebt.client.sdk.model.BusinessDataContainer;
import hu.gov.taltatia.ebt.client.sdk.model.DownloadedSegmentContainer;
import hu.gov.taltatia.ebt.client.sdk.model.EnvelopeContainer;
import hu.gov.taltatia.ebt.client.sdk.model.SegmentHeader;
import hu.gov.taltatia.ebt.client.sdk.model.UploadedEnvelopedMessageReceiptStatus;
import hu.gov.taltatia.ebt.client.sdk.model.VPEnvelopeHeader;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/**
 * Letöltött és feltöltendő üzenetek tárolása.
 */
public interface ClientStorage {

	/**
	 * Letöltött borítékolt üzenet mentése.
	 */
	void saveDownloadedEnvelopedMessage(EnvelopeContainer envelopeContainer);

	/**
	 * Letöltött borítékolt üzenet betöltése.
	 */
	EnvelopeContainer loadDownloadedEnvelopedMessage(String messageIDRaw);

	/**
	 * Letöltött borítékolt üzenet fejléceinek beállítása.
	 */
	void setDownloadedEnvelopedMessageHeader(String messageIDRaw, VPEnvelopeHeader header, SegmentHeader segmentHeader);

	/**
	 * Letöltött szegmens mentése.
	 */
	void saveDownloadedSegment(DownloadedSegmentContainer downloadedSegmentContainer);

	/**
	 * Letöltött szegmens betöltése.
	 */
	DownloadedSegmentContainer loadDownloadedSegment(String messageIDRaw, String channelName);

	/**
	 * Az orderTag-hez tartozó letöltött szegmensek listája.
	 */
	DownloadedSegmentContainer[] listDownloadedSegments(String orderTag, String channelName);

	/**
	 * Az orderTag-hez tartozó letöltött szegmensek feldolgozottságának beállítása.
	 */
	void setDownloadedSegmentProcessed(String orderTag, boolean success, MessageException messageException);

	/**
	 * Feltöltendő üzleti üzenet mentése.
	 */
	void saveUploadableBusinessMessage(BusinessDataContainer businessDataContainer);

	/**
	 * Feltöltendő borítékolt üzenet mentése.
	 */
	void saveUploadableEnvelopedMessage(EnvelopeContainer envelopeContainer);

	/**
	 * Feltöltendő borítékolt üzenet betöltése.
	 */
	EnvelopeContainer loadUploadableEnvelopedMessage(String messageIDRaw);

	/**
	 * Feltöltendő üzleti üzenet betöltése.
	 */
	BusinessDataContainer loadUploadableBusinessMessage(String messageIDRaw);

	/**
	 * Feltöltött borítékolt üzenet mentése.
	 */
	void saveUploadedEnvelopedMessage(EnvelopeContainer envelopeContainer);

	/**
	 * Feltöltött üzenet visszaigazolási állapotának beállítása.
	 */
	void setUploadedEnvelopedMessageReceiptStatus(String messageIDRaw, NAV_RECEIPT_TYPE navReceiptType, String receiptmessageIDRaw);

	/**
	 * Az orderTag-hez tartozó feltöltött szegmensek visszaigazolási állapotai.
	 */
	UploadedEnvelopedMessageReceiptStatus[] listUploadedEnvelopedMessageReceiptStatuses(String orderTag, NAV_RECEIPT_TYPE navReceiptType, String channelName);

	/**
	 * Feltöltött borítékolt üzenet betöltése.
	 */
	EnvelopeContainer loadUploadedEnvelopedMessage(String messageIDRaw);

	/**
	 * Feldolgozatlan letöltött üzenetek azonosítói.
	 */
	List<String> listDownloadedMessageIds(String channelName);

	/**
	 * Letöltött üzenet feldolgozottságának beállítása.
	 */
	void setDownloadedMessageProcessed(String messageIDRaw, boolean success, MessageException messageException);

	/**
	 * Feldolgozatlan feltöltendő üzleti üzenetek azonosítói.
	 */
	List<String> listUploadableBusinessMessageIds(String channelName);

	/**
	 * Feltöltendő üzleti üzenet feldolgozottságának beállítása.
	 */
	void setUploadableBusinessMessageProcessed(String messageIDRaw, boolean success, MessageException messageException);

	/**
	 * Feltöltendő borítékolt üzenetek azonosítói.
	 */
	List<String> listUploadableEnvelopedMessageIds(String channelName);

	/**
	 * Feltöltendő borítékolt üzenet feldolgozottságának beállítása.
	 */
	void setUploadableEnvelopedMessageProcessed(String messageIDRaw, boolean success, MessageException messageException);

	/**
	 * Letöltött tanúsítványok mentése.
	 */
	void saveDownloadedCertificates(String channelName, CERT_REQUEST_TYPE type, List<Collection<X509Certificate>> certificates);

	/**
	 * ClientStorage teszt.
	 */
	void clientStorageTest();
}
