/**
 * Binds this package's classes to the fault namespace, also under prefix vpf, with local elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://schemas.vam.gov.hu/VPFault/1.0", xmlns = @XmlNs(namespaceURI = "http://schemas.vam.gov.hu/VPFault/1.0", prefix = "vpf"), elementFormDefault = XmlNsForm.QUALIFIED)
package hu.gov.taltatia.ebt.client.sdk.model.xml.fault;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
