package hu.gov.taltatia.ebt.client.sdk.model.xml.nav;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Registry for the NAVReceipt namespace. It declares two root elements, ProofOfReceipt and
 * ProofOfDelivery, and both carry a RelatedMessageHash.
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _ProofOfReceipt_QNAME = new QName(
			"http://schemas.taltatia.gov.hu/EBT/NAVReceipt/1.0", "ProofOfReceipt");

	private final static QName _ProofOfDelivery_QNAME = new QName(
			"http://schemas.taltatia.gov.hu/EBT/NAVReceipt/1.0", "ProofOfDelivery");

	/**
	 * Creates a new instance of {@link ProofOfReceiptType }
	 *
	 * @return
	 *     the new instance of {@link ProofOfReceiptType }
	 */
	public ProofOfReceiptType createProofOfReceiptType() {
		return new ProofOfReceiptType();
	}

	/**
	 * Creates a new instance of {@link ProofOfDeliveryType }
	 *
	 * @return
	 *     the new instance of {@link ProofOfDeliveryType }
	 */
	public ProofOfDeliveryType createProofOfDeliveryType() {
		return new ProofOfDeliveryType();
	}

	/**
	 * Creates a new instance of {@link ProcessingResultType }
	 *
	 * @return
	 *     the new instance of {@link ProcessingResultType }
	 */
	public ProcessingResultType createProcessingResultType() {
		return new ProcessingResultType();
	}

	/**
	 * Creates a new instance of {@link ProcessingResultsType }
	 *
	 * @return
	 *     the new instance of {@link ProcessingResultsType }
	 */
	public ProcessingResultsType createProcessingResultsType() {
		return new ProcessingResultsType();
	}

	/**
	 * Creates a new instance of {@link RelatedMessageHashType }
	 *
	 * @return
	 *     the new instance of {@link RelatedMessageHashType }
	 */
	public RelatedMessageHashType createRelatedMessageHashType() {
		return new RelatedMessageHashType();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link ProofOfReceiptType }{@code >}
	 *
	 * @param value
	 *     Java instance representing xml element's value.
	 * @return
	 *     the new instance of {@link JAXBElement }{@code <}{@link ProofOfReceiptType }{@code >}
	 */
	@XmlElementDecl(namespace = "http://schemas.taltatia.gov.hu/EBT/NAVReceipt/1.0",
			name = "ProofOfReceipt")
	public JAXBElement<ProofOfReceiptType> createProofOfReceipt(ProofOfReceiptType value) {
		// The type classes carry no @XmlRootElement, so a ProofOfReceiptType must be wrapped here
		// before it can be marshalled as a root.
		return new JAXBElement<ProofOfReceiptType>(_ProofOfReceipt_QNAME,
				ProofOfReceiptType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link ProofOfDeliveryType }{@code >}
	 *
	 * @param value
	 *     Java instance representing xml element's value.
	 * @return
	 *     the new instance of {@link JAXBElement }{@code <}{@link ProofOfDeliveryType }{@code >}
	 */
	@XmlElementDecl(namespace = "http://schemas.taltatia.gov.hu/EBT/NAVReceipt/1.0",
			name = "ProofOfDelivery")
	public JAXBElement<ProofOfDeliveryType> createProofOfDelivery(ProofOfDeliveryType value) {
		// The same wrapping applies to ProofOfDeliveryType. A null scope makes the element global.
		return new JAXBElement<ProofOfDeliveryType>(_ProofOfDelivery_QNAME,
				ProofOfDeliveryType.class, null, value);
	}
}
