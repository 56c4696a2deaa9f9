package hu.gov.taltatia.ebt.client.sdk.logic;

import hu.gov.taltatia.ebt.client.sdk.model.VPEnvelopeHeader;

/**
 * Üzenetek fogadása, feldolgozása, előkészítése és feltöltése.
 */
public interface EbtTransfer {

	/**
	 * Kapcsolat teszt.
	 */
	void connectionTest();

	/**
	 * Clears the NAV certificate cache.
	 */
	void clearCertificateCache();

	/**
	 * Downloads one message of the channel; returns its message ID, or null when nothing is left.
	 */
	String download(String channelName, VPEnvelopeHeader replyHeaderTemplate);

	/**
	 * Processes a downloaded message.
	 */
	void processDownloaded(String messageIDRaw, VPEnvelopeHeader replyHeaderTemplate);

	/**
	 * Prepares an uploadable business message for upload (sign, encrypt, envelope).
	 */
	void prepareForUpload(String messageIDRaw, VPEnvelopeHeader replyHeaderTemplate);

	/**
	 * Uploads a prepared enveloped message.
	 */
	boolean upload(String messageIDRaw);

	/**
	 * Aláírás teszt.
	 */
	void signTest(String channelName, VPEnvelopeHeader replyHeaderTemplate);

	/**
	 * Titkosítás teszt.
	 */
	void encryptTest(String channelName, VPEnvelopeHeader replyHeaderTemplate);

	/**
	 * Downloads and stores the certificates of the channel.
	 */
	void downloadCertificates(String channelName);

	/**
	 * ClientStorage teszt.
	 */
	void clientStorageTest();

	/**
	 * ClientBackend teszt.
	 */
	void clientBackendTest();
}
