/**
 * Binds the classes of this package to the receipt namespace under prefix vpf, with local elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://schemas.vam.gov.hu/VPAppReceipt/1.0", xmlns = @XmlNs(namespaceURI = "http://schemas.vam.gov.hu/VPAppReceipt/1.0", prefix = "vpf"), elementFormDefault = XmlNsForm.QUALIFIED)
package hu.gov.taltatia.ebt.client.sdk.model.xml.app;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
