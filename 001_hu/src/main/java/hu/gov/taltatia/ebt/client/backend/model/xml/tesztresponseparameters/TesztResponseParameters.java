package hu.gov.taltatia.ebt.client.backend.model.xml.tesztresponseparameters;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="TesztResponseParameter" type="responseparametertype" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "tesztResponseParameter" })
@XmlRootElement(name = "TesztResponseParameters")
public class TesztResponseParameters {

	// The schema asks for one or more entries, with no upper limit. Without a schema on the
	// Unmarshaller, a document with none is still accepted.
	@XmlElement(name = "TesztResponseParameter", required = true)
	protected List<Responseparametertype> tesztResponseParameter;

	/**
	 * Gets the value of the tesztResponseParameter property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the tesztResponseParameter property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getTesztResponseParameter().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Responseparametertype }
	 * 
	 * 
	 */
	public List<Responseparametertype> getTesztResponseParameter() {
		// The list is created lazily, so callers never get null. With FIELD access JAXB fills the
		// field directly, and a document with no entries still yields an empty, modifiable list
		// here.
		if (tesztResponseParameter == null) {
			tesztResponseParameter = new ArrayList<Responseparametertype>();
		}
		return this.tesztResponseParameter;
	}

}
