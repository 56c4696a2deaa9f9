/**
 * Binds this package's classes to the receipt namespace under prefix b, with local elements such
 * as StatusCode namespace-qualified.
 */
@XmlSchema(namespace = "http://schemas.taltatia.gov.hu/EBT/NAVReceipt/1.0", xmlns = @XmlNs(namespaceURI = "http://schemas.taltatia.gov.hu/EBT/NAVReceipt/1.0", prefix = "b"), elementFormDefault = XmlNsForm.QUALIFIED)
package hu.gov.taltatia.ebt.client.sdk.model.xml.nav;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
