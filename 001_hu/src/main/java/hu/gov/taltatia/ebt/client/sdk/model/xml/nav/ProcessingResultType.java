package hu.gov.taltatia.ebt.client.sdk.model.xml.nav;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Outcome for one item of a message. propOrder fixes the element order as ItemReference,
 * StatusCode, StatusText.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessingResultType", propOrder = {
        "itemReference",
        "statusCode",
        "statusText"
})
public class ProcessingResultType {

	// ItemReference and StatusCode are required by the schema, but the setters accept null without
	// any check.
	@XmlElement(name = "ItemReference", required = true)
	protected String itemReference;
	@XmlElement(name = "StatusCode", required = true)
	protected String statusCode;
	// Optional. A null statusText leaves out the StatusText element on marshal.
	@XmlElement(name = "StatusText")
	protected String statusText;

	/**
	 * Gets the value of the itemReference property.
	 *
	 * @return
	 *     possible object is
	 *     {@link String }
	 */
	public String getItemReference() {
		return itemReference;
	}

	/**
	 * Sets the value of the itemReference property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 */
	public void setItemReference(String value) {
		this.itemReference = value;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String value) {
		this.statusCode = value;
	}

	/**
	 * Gets the value of the statusText property.
	 *
	 * @return
	 *     possible object is
	 *     {@link String }
	 */
	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String value) {
		this.statusText = value;
	}
}
