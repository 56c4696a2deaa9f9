/**
 * Binds this package's classes to the e-szigno30 namespace, with elements namespace-qualified.
 */
@XmlSchema(namespace = "https://www.microsec.hu/ds/e-szigno30#", elementFormDefault = XmlNsForm.QUALIFIED)
package hu.gov.taltatia.ebt.common.jaxb.eszigno;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
