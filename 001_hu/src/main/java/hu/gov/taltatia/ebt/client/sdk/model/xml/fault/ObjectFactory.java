package hu.gov.taltatia.ebt.client.sdk.model.xml.fault;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Registry for the VPFault namespace. It creates Fault, Subcode and Detail, and maps the root
 * element Fault.
 */
@XmlRegistry
public class ObjectFactory {
    /**
     * General Fault structure
     */
    private final static QName _Fault_QNAME = new QName("http://schemas.vam.gov.hu/VPFault/1.0",
            "Fault");

    /**
     * Creates a new instance of {@link Fault }
     *
     * @return
     *     the new instance of {@link Fault }
     */
    public Fault createFault() {
        return new Fault();
    }

    /**
     * Creates a new instance of {@link Detail }
     *
     * @return
     *     the new instance of {@link Detail }
     */
    public Detail createDetail() {
        return new Detail();
    }

    /**
     * Creates a new instance of {@link Subcode }
     *
     * @return
     *     the new instance of {@link Subcode }
     */
    public Subcode createSubcode() {
        return new Subcode();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Fault }{@code >}
     *
     * @param value
     *     Java instance representing xml element's value.
     * @return
     *     the new instance of {@link JAXBElement }{@code <}{@link Fault }{@code >}
     */
    @XmlElementDecl(namespace = "http://schemas.vam.gov.hu/VPFault/1.0", name = "Fault")
    public JAXBElement<Fault> createFault(Fault value) {
        // Fault has no @XmlRootElement, so it must be wrapped here to be marshalled as a document
        // root. A null scope makes the element global, and the QName must match the declaration
        // above.
        return new JAXBElement<Fault>(_Fault_QNAME, Fault.class, null, value);
    }
}
