/*
 * JAXB-bound proof of delivery made of a required RelatedMessageHash followed by an optional
 * ProcessingResults wrapper, written in that order.
 */
package hu.gov.taltatia.ebt.client.sdk.model.xml.nav;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProofOfDeliveryType", propOrder = {
        "relatedMessageHash",
        "processingResults"
})
public class ProofOfDeliveryType {

	@XmlElement(name = "RelatedMessageHash", required = true)
	protected RelatedMessageHashType relatedMessageHash;
	// Null when the element is absent; unlike the list inside the wrapper, nothing creates an
	// empty ProcessingResultsType here, so callers check for null before reading results.
	@XmlElement(name = "ProcessingResults")
	protected ProcessingResultsType processingResults;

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

	public ProcessingResultsType getProcessingResults() {
		return processingResults;
	}

	public void setProcessingResults(ProcessingResultsType value) {
		this.processingResults = value;
	}
}
