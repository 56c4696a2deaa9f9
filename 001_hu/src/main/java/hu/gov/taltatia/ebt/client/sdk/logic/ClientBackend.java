package hu.gov.taltatia.ebt.client.sdk.logic;

import hu.gov.taltatia.ebt.client.sdk.SdkConstants;
import hu.gov.taltatia.ebt.client.sdk.exception.base.MessageException;
import hu.gov.taltatia.ebt.client.sdk.model.BusinessDataContainer;

/**
 * A feldolgozott üzeneteket átvevő backend.
 */
public interface ClientBackend {

	/**
	 * VPFault üzenet feldolgozása.
	 */
	void processVPFault(BusinessDataContainer businessDataContainer);

	/**
	 * VPAppReceipt üzenet feldolgozása.
	 */
	void processVPAppReceipt(BusinessDataContainer businessDataContainer);

	/**
	 * VPCommunicationTest üzenet feldolgozása.
	 */
	void processVPCommunicationTest(BusinessDataContainer businessDataContainer);

	/**
	 * NAV visszaigazolás feldolgozása.
	 */
	void processNAVReceipt(BusinessDataContainer businessDataContainer, SdkConstants.NAV_RECEIPT_TYPE type);

	/**
	 * Üzleti üzenet feldolgozása.
	 */
	void processBusinessMessage(BusinessDataContainer businessDataContainer);

	/**
	 * Hibás üzenet feldolgozása (businessDataContainer may be null).
	 */
	void processMessageFault(BusinessDataContainer businessDataContainer, String messageIDRaw, MessageException messageException);

	/**
	 * ClientBackend teszt.
	 */
	void clientBackendTest();
}
