package hu.gov.taltatia.ebt.client.backend.model.xml.tesztresponseparameters;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for responseparametertype complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * <complexType name="responseparametertype">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="keresMessageType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="keresXPathNamespaces" type="Nstype"/>
 *         <element name="keresMegkeresesAzonositoXPath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="valaszXmlSablonFajl" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="csatolmanyFajl" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="csatolmanyMimeType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="csatolmanyCategory" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="valaszMessageType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="valaszUzenetAzonositoXPath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="valaszXPathNamespaces" type="Nstype"/>
 *         <element name="valaszBankAzonositoXPath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="valaszValaszElemXPath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="valaszMegkeresesAzonositoXPath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "responseparametertype", propOrder = { "keresMessageType", "keresXPathNamespaces",
		"keresMegkeresesAzonositoXPath", "valaszXmlSablonFajl", "csatolmanyFajl", "csatolmanyMimeType",
		"csatolmanyCategory", "valaszMessageType", "valaszUzenetAzonositoXPath", "valaszXPathNamespaces",
		"valaszBankAzonositoXPath", "valaszValaszElemXPath", "valaszMegkeresesAzonositoXPath" })
public class Responseparametertype {

	// Elements are read and written in propOrder, which mirrors the schema sequence. A field added
	// or renamed without updating propOrder makes JAXB reject the class when the context is built.
	// required = true does not make an Unmarshaller without a schema reject a document that lacks
	// the element; the field is just left null.
	@XmlElement(required = true)
	protected String keresMessageType;
	// The field is declared as a HashMap, but the element is bound with Nstype as its type. The
	// XML shape therefore follows Nstype, while callers see only the map.
	@XmlElement(required = true, type = Nstype.class)
	protected HashMap<String, String> keresXPathNamespaces;
	@XmlElement(required = true)
	protected String keresMegkeresesAzonositoXPath;
	@XmlElement(required = true)
	protected String valaszXmlSablonFajl;
	@XmlElement(required = true)
	protected String csatolmanyFajl;
	@XmlElement(required = true)
	protected String csatolmanyMimeType;
	@XmlElement(required = true)
	protected String csatolmanyCategory;
	@XmlElement(required = true)
	protected String valaszMessageType;
	@XmlElement(required = true)
	protected String valaszUzenetAzonositoXPath;
	// This map is bound the same way as keresXPathNamespaces but kept separate from it. This class
	// never shares one map between the two.
	@XmlElement(required = true, type = Nstype.class)
	protected HashMap<String, String> valaszXPathNamespaces;
	@XmlElement(required = true)
	protected String valaszBankAzonositoXPath;
	@XmlElement(required = true)
	protected String valaszValaszElemXPath;
	@XmlElement(required = true)
	protected String valaszMegkeresesAzonositoXPath;

	/**
	 * Gets the value of the keresMessageType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getKeresMessageType() {
		// ScheduledTester uses the first entry whose value equals the incoming message type,
		// ignoring case. A null value here never matches.
		return keresMessageType;
	}

	/**
	 * Sets the value of the keresMessageType property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setKeresMessageType(String value) {
		this.keresMessageType = value;
	}

	/**
	 * Gets the value of the keresXPathNamespaces property.
	 * 
	 * @return possible object is {@link Nstype }
	 * 
	 */
	public HashMap<String, String> getKeresXPathNamespaces() {
		// Returns the stored map itself, not a copy, so changes made through it alter this object.
		// Returns null when the element was absent and no setter was called.
		return keresXPathNamespaces;
	}

	/**
	 * Sets the value of the keresXPathNamespaces property.
	 * 
	 * @param value
	 *            allowed object is {@link Nstype }
	 * 
	 */
	public void setKeresXPathNamespaces(HashMap<String, String> value) {
		// Keeps the caller's reference, so later changes to that map show up here.
		this.keresXPathNamespaces = value;
	}

	/**
	 * Gets the value of the keresMegkeresesAzonositoXPath property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getKeresMegkeresesAzonositoXPath() {
		return keresMegkeresesAzonositoXPath;
	}

	/**
	 * Sets the value of the keresMegkeresesAzonositoXPath property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setKeresMegkeresesAzonositoXPath(String value) {
		this.keresMegkeresesAzonositoXPath = value;
	}

	/**
	 * Gets the value of the valaszXmlSablonFajl property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getValaszXmlSablonFajl() {
		return valaszXmlSablonFajl;
	}

	/**
	 * Sets the value of the valaszXmlSablonFajl property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setValaszXmlSablonFajl(String value) {
		this.valaszXmlSablonFajl = value;
	}

	/**
	 * Gets the value of the csatolmanyFajl property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCsatolmanyFajl() {
		return csatolmanyFajl;
	}

	/**
	 * Sets the value of the csatolmanyFajl property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCsatolmanyFajl(String value) {
		this.csatolmanyFajl = value;
	}

	/**
	 * Gets the value of the csatolmanyMimeType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCsatolmanyMimeType() {
		return csatolmanyMimeType;
	}

	/**
	 * Sets the value of the csatolmanyMimeType property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCsatolmanyMimeType(String value) {
		this.csatolmanyMimeType = value;
	}

	/**
	 * Gets the value of the csatolmanyCategory property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCsatolmanyCategory() {
		return csatolmanyCategory;
	}

	/**
	 * Sets the value of the csatolmanyCategory property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCsatolmanyCategory(String value) {
		this.csatolmanyCategory = value;
	}

	/**
	 * Gets the value of the valaszMessageType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getValaszMessageType() {
		return valaszMessageType;
	}

	/**
	 * Sets the value of the valaszMessageType property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setValaszMessageType(String value) {
		this.valaszMessageType = value;
	}

	/**
	 * Gets the value of the valaszUzenetAzonositoXPath property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getValaszUzenetAzonositoXPath() {
		return valaszUzenetAzonositoXPath;
	}

	/**
	 * Sets the value of the valaszUzenetAzonositoXPath property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setValaszUzenetAzonositoXPath(String value) {
		this.valaszUzenetAzonositoXPath = value;
	}

	/**
	 * Gets the value of the valaszXPathNamespaces property.
	 * 
	 * @return possible object is {@link Nstype }
	 * 
	 */
	public HashMap<String, String> getValaszXPathNamespaces() {
		// Returns the stored map itself, not a copy. Returns null when the element was absent and
		// no setter was called.
		return valaszXPathNamespaces;
	}

	/**
	 * Sets the value of the valaszXPathNamespaces property.
	 * 
	 * @param value
	 *            allowed object is {@link Nstype }
	 * 
	 */
	public void setValaszXPathNamespaces(HashMap<String, String> value) {
		// Keeps the caller's reference, so later changes to that map show up here.
		this.valaszXPathNamespaces = value;
	}

	/**
	 * Gets the value of the valaszBankAzonositoXPath property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getValaszBankAzonositoXPath() {
		return valaszBankAzonositoXPath;
	}

	/**
	 * Sets the value of the valaszBankAzonositoXPath property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setValaszBankAzonositoXPath(String value) {
		this.valaszBankAzonositoXPath = value;
	}

	/**
	 * Gets the value of the valaszValaszElemXPath property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getValaszValaszElemXPath() {
		return valaszValaszElemXPath;
	}

	/**
	 * Sets the value of the valaszValaszElemXPath property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setValaszValaszElemXPath(String value) {
		this.valaszValaszElemXPath = value;
	}

	/**
	 * Gets the value of the valaszMegkeresesAzonositoXPath property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getValaszMegkeresesAzonositoXPath() {
		return valaszMegkeresesAzonositoXPath;
	}

	/**
	 * Sets the value of the valaszMegkeresesAzonositoXPath property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setValaszMegkeresesAzonositoXPath(String value) {
		this.valaszMegkeresesAzonositoXPath = value;
	}

}
