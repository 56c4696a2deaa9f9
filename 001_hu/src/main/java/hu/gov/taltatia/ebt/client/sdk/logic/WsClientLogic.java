package hu.gov.taltatia.ebt.client.sdk.logic;

import hu.gov.taltatia.ebt.client.sdk.SdkConstants;
import hu.gov.taltatia.ebt.client.sdk.model.DownloadResponse;
import hu.gov.taltatia.ebt.client.sdk.model.EnvelopeContainer;
import hu.gov.taltatia.ebt.client.sdk.model.UploadResponse;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/**
 * Webszolgáltatás hívások.
 */
public interface WsClientLogic {

	/**
	 * Kapcsolat teszt.
	 */
	void connectionTest();

	/**
	 * Downloads the next message of the channel.
	 */
	DownloadResponse download(String channelName);

	/**
	 * Deletes a downloaded message, sending the proof of delivery if there is one (may be null).
	 */
	void delete(EnvelopeContainer envelopeContainer, EnvelopeContainer proofOfDeliveryContainer);

	/**
	 * Uploads an enveloped message.
	 */
	UploadResponse upload(EnvelopeContainer envelopeContainer);

	/**
	 * Lists the certificates of the channel by type.
	 */
	List<Collection<X509Certificate>> listCertificates(String channelName, SdkConstants.CERT_REQUEST_TYPE type);
}
