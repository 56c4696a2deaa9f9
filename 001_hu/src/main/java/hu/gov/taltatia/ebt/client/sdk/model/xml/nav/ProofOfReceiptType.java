/*
 * JAXB-bound proof of receipt holding only a required RelatedMessageHash element, the same shape
 * as ProofOfDeliveryType without processing results.
 */
package hu.gov.taltatia.ebt.client.sdk.model.xml.nav;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProofOfReceiptType", propOrder = {
        "relatedMessageHash"
})
public class ProofOfReceiptType {

	// Marked required for the schema, but a document lacking the element still unmarshals with
	// this left null unless a schema is set on the unmarshaller.
	@XmlElement(name = "RelatedMessageHash", required = true)
	protected RelatedMessageHashType relatedMessageHash;

	/**
	 * Hash of the referenced message
	 *
	 * @return
	 *     possible object is
	 *     {@link RelatedMessageHashType }
	 */
	public RelatedMessageHashType getRelatedMessageHash() {
		return relatedMessageHash;
	}

	public void setRelatedMessageHash(RelatedMessageHashType value) {
		this.relatedMessageHash = value;
	}
}
