package hu.gov.taltatia.ebt.common.jaxb.eszigno;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SignerName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element ref="{https://www.microsec.hu/ds/e-szigno30#}SDPresented" minOccurs="0"/>
 *         &lt;element name="Type" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Generator">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="Program">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *                           &lt;attribute name="version" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                   &lt;element name="Device" minOccurs="0">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *                           &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="SigPolChecked" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="CustomData" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;any processContents='lax' maxOccurs="unbounded" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *       &lt;attribute name="Id" use="required" type="{http://www.w3.org/2001/XMLSchema}ID" />
 *       &lt;attribute name="OBJREF" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="SIGREF" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="SIGREFLIST" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureProfile",
        propOrder = {
        "signerName",
        "sdPresented",
        "type",
        "generator",
        "sigPolChecked",
        "customData"
})
public class SignatureProfile
        implements Serializable {

    // The XML element order comes from propOrder above, not from the order of these fields. A new
    // field must also be added to propOrder. required = true is not enforced by this class;
    // nothing here rejects a null value.
    @XmlElement(name = "SignerName", required = true)
    protected String signerName;
    // Optional element. A null value leaves it out of the output.
    @XmlElement(name = "SDPresented")
    protected SignatureProfile.SDPresented sdPresented;
    @XmlElement(name = "Type", required = true)
    protected String type;
    @XmlElement(name = "Generator", required = true)
    protected SignatureProfile.Generator generator;
    // Boxed so there are three states: true, false, and null for an absent element.
    @XmlElement(name = "SigPolChecked")
    protected Boolean sigPolChecked;
    // null means no CustomData element. An instance with an empty list gives an empty CustomData
    // element.
    @XmlElement(name = "CustomData")
    protected SignatureProfile.CustomData customData;
    // The adapter collapses whitespace on unmarshal. Leading and trailing spaces go and inner runs
    // become one space, so " a  b " becomes "a b". @XmlID makes this the value that IDREFs in the
    // same document resolve against.
    @XmlAttribute(name = "Id", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    // OBJREF, SIGREF and SIGREFLIST are plain optional strings. This class does no reference
    // checking on them, and null omits the attribute.
    @XmlAttribute(name = "OBJREF")
    protected String objref;
    @XmlAttribute(name = "SIGREF")
    protected String sigref;
    @XmlAttribute(name = "SIGREFLIST")
    protected String sigreflist;

    // JAXB needs this no-arg constructor to unmarshal. It leaves every field null.
    public SignatureProfile() {
        super();
    }

    // Stores every argument as given, with no copies and no null checks. Nested objects stay
    // shared with the caller.
    public SignatureProfile(final String signerName, final SDPresented sdPresented, final String type,
            final Generator generator, final Boolean sigPolChecked, final CustomData customData, final String id,
            final String objref, final String sigref, final String sigreflist) {
        super();
        this.signerName = signerName;
        this.sdPresented = sdPresented;
        this.type = type;
        this.generator = generator;
        this.sigPolChecked = sigPolChecked;
        this.customData = customData;
        this.id = id;
        this.objref = objref;
        this.sigref = sigref;
        this.sigreflist = sigreflist;
    }

    /**
     * Gets the value of the signerName property.
     * 
     */
    public String getSignerName() {
        return this.signerName;
    }

    /**
     * Sets the value of the signerName property.
     * 
     */
    public void setSignerName(final String value) {
        this.signerName = value;
    }

    /**
     * Gets the value of the sdPresented property.
     * 
     * @return
     *     possible object is
     *     {@link SignatureProfile.SDPresented }
     *     
     */
    public SignatureProfile.SDPresented getSDPresented() {
        return this.sdPresented;
    }

    /**
     * Sets the value of the sdPresented property.
     * 
     * @param value
     *     allowed object is
     *     {@link SignatureProfile.SDPresented }
     *     
     */
    public void setSDPresented(final SignatureProfile.SDPresented value) {
        this.sdPresented = value;
    }

    /**
     * Gets the value of the type property.
     * 
     */
    public String getType() {
        return this.type;
    }

    /**
     * Sets the value of the type property.
     * 
     */
    public void setType(final String value) {
        this.type = value;
    }

    /**
     * Gets the value of the generator property.
     * 
     * @return
     *     possible object is
     *     {@link SignatureProfile.Generator }
     *     
     */
    public SignatureProfile.Generator getGenerator() {
        return this.generator;
    }

    /**
     * Sets the value of the generator property.
     * 
     * @param value
     *     allowed object is
     *     {@link SignatureProfile.Generator }
     *     
     */
    public void setGenerator(final SignatureProfile.Generator value) {
        this.generator = value;
    }

    /**
     * Gets the value of the sigPolChecked property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isSigPolChecked() {
        // Returns null when the element was absent. Auto-unboxing the result into a boolean would
        // then throw NullPointerException.
        return this.sigPolChecked;
    }

    /**
     * Sets the value of the sigPolChecked property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setSigPolChecked(final Boolean value) {
        this.sigPolChecked = value;
    }

    /**
     * Gets the value of the customData property.
     * 
     * @return
     *     possible object is
     *     {@link SignatureProfile.CustomData }
     *     
     */
    public SignatureProfile.CustomData getCustomData() {
        return this.customData;
    }

    /**
     * Sets the value of the customData property.
     * 
     * @param value
     *     allowed object is
     *     {@link SignatureProfile.CustomData }
     *     
     */
    public void setCustomData(final SignatureProfile.CustomData value) {
        this.customData = value;
    }

    /**
     * Gets the value of the id property.
     * 
     */
    public String getId() {
        // After unmarshal this is the collapsed form, not necessarily the raw attribute text.
        return this.id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(final String value) {
        this.id = value;
    }

    /**
     * Gets the value of the oBJREF property.
     * 
     */
    public String getOBJREF() {
        return this.objref;
    }

    /**
     * Sets the value of the oBJREF property.
     * 
     */
    public void setOBJREF(final String value) {
        this.objref = value;
    }

    /**
     * Gets the value of the sIGREF property.
     * 
     */
    public String getSIGREF() {
        return this.sigref;
    }

    /**
     * Sets the value of the sIGREF property.
     * 
     */
    public void setSIGREF(final String value) {
        this.sigref = value;
    }

    /**
     * Gets the value of the sIGREFLIST property.
     * 
     */
    public String getSIGREFLIST() {
        return this.sigreflist;
    }

    /**
     * Sets the value of the sIGREFLIST property.
     * 
     */
    public void setSIGREFLIST(final String value) {
        this.sigreflist = value;
    }

    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;any processContents='lax' maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "",
            propOrder =
    { "any" })
    public static class CustomData
            implements Serializable {

        // Leaves any null. getAny() creates the list on first use.
        public CustomData() {
            super();
        }

        // Keeps the caller's list itself, so later changes by the caller show up here. A null
        // argument is allowed, and the next getAny() replaces it.
        public CustomData(final List<Object> any) {
            super();
            this.any = any;
        }

        // With lax = true, child elements whose names the JAXBContext knows are bound to their
        // classes. All others are kept as DOM Element objects.
        @XmlAnyElement(lax = true)
        protected List<Object> any;

        /**
         * Gets the value of the any property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the any property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getAny().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Object }
         * 
         * 
         */
        public List<Object> getAny() {
            // Lazy creation means getAny() never returns null, and later calls return the same
            // live list.
            if (this.any == null) {
                this.any = new ArrayList<Object>();
            }
            return this.any;
        }

    }

    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="Program">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
     *                 &lt;attribute name="version" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *         &lt;element name="Device" minOccurs="0">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
     *                 &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "",
            propOrder =
    { "program", "device" })
    public static class Generator
            implements Serializable {

        // Leaves program and device null.
        public Generator() {
            super();
        }

        // Both references are stored as given, and either may be null.
        public Generator(final Program program, final Device device) {
            super();
            this.program = program;
            this.device = device;
        }

        // The schema requires Program, but this class does not enforce it. Device is optional and
        // omitted when null.
        @XmlElement(name = "Program", required = true)
        protected Generator.Program program;
        @XmlElement(name = "Device")
        protected Generator.Device device;

        /**
         * Gets the value of the program property.
         * 
         * @return
         *     possible object is
         *     {@link Generator.Program }
         *     
         */
        public Generator.Program getProgram() {
            return this.program;
        }

        /**
         * Sets the value of the program property.
         * 
         * @param value
         *     allowed object is
         *     {@link Generator.Program }
         *     
         */
        public void setProgram(final Generator.Program value) {
            this.program = value;
        }

        /**
         * Gets the value of the device property.
         * 
         * @return
         *     possible object is
         *     {@link Generator.Device }
         *     
         */
        public Generator.Device getDevice() {
            return this.device;
        }

        /**
         * Sets the value of the device property.
         * 
         * @param value
         *     allowed object is
         *     {@link Generator.Device }
         *     
         */
        public void setDevice(final Generator.Device value) {
            this.device = value;
        }

        /**
         * <p>Java class for anonymous complex type.
         * 
         * <p>The following schema fragment specifies the expected content contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
         *       &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Device
                implements Serializable {

            /**
             * Both attributes are optional and stay null until set.
             */
            public Device() {
                super();
            }

            public Device(final String name, final String type) {
                super();
                this.name = name;
                this.type = type;
            }

            /**
             * anySimpleType is mapped to String, so no format is checked on name or type.
             */
            @XmlAttribute(name = "name")
            @XmlSchemaType(name = "anySimpleType")
            protected String name;
            @XmlAttribute(name = "type")
            @XmlSchemaType(name = "anySimpleType")
            protected String type;

            /**
             * Gets the value of the name property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getName() {
                return this.name;
            }

            /**
             * Sets the value of the name property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setName(final String value) {
                this.name = value;
            }

            /**
             * Gets the value of the type property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getType() {
                return this.type;
            }

            /**
             * Sets the value of the type property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setType(final String value) {
                this.type = value;
            }

        }

        /**
         * <p>Java class for anonymous complex type.
         * 
         * <p>The following schema fragment specifies the expected content contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
         *       &lt;attribute name="version" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Program
                implements Serializable {

            /**
             * Both attributes are optional and stay null until set.
             */
            public Program() {
                super();
            }

            public Program(final String name, final String version) {
                super();
                this.name = name;
                this.version = version;
            }

            /**
             * As in Device, name and version accept any text and are kept as Strings.
             */
            @XmlAttribute(name = "name")
            @XmlSchemaType(name = "anySimpleType")
            protected String name;
            @XmlAttribute(name = "version")
            @XmlSchemaType(name = "anySimpleType")
            protected String version;

            /**
             * Gets the value of the name property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getName() {
                return this.name;
            }

            /**
             * Sets the value of the name property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setName(final String value) {
                this.name = value;
            }

            /**
             * Gets the value of the version property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getVersion() {
                return this.version;
            }

            /**
             * Sets the value of the version property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setVersion(final String value) {
                this.version = value;
            }

        }

    }

    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>boolean">
     *       &lt;attribute name="server" type="{http://www.w3.org/2001/XMLSchema}boolean" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "",
            propOrder =
    { "value" })
    public static class SDPresented
            implements Serializable {

        // Leaves value false and server null.
        public SDPresented() {
            super();
        }

        // value becomes the element text, and server the optional attribute, where null means
        // absent.
        public SDPresented(final boolean value, final Boolean server) {
            super();
            this.value = value;
            this.server = server;
        }

        // A primitive boolean means the element text is always written as true or false and never
        // left empty.
        @XmlValue
        protected boolean value;
        // Boxed so a missing server attribute stays distinct from false.
        @XmlAttribute(name = "server")
        protected Boolean server;

        /**
         * Gets the value of the value property.
         * 
         */
        public boolean isValue() {
            return this.value;
        }

        /**
         * Sets the value of the value property.
         * 
         */
        public void setValue(final boolean value) {
            this.value = value;
        }

        /**
         * Gets the value of the server property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        public Boolean isServer() {
            // Returns null when the attribute was absent.
            return this.server;
        }

        /**
         * Sets the value of the server property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        public void setServer(final Boolean value) {
            this.server = value;
        }

    }

}
