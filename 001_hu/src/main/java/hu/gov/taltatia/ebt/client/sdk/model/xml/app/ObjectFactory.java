package hu.gov.taltatia.ebt.client.sdk.model.xml.app;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Registry JAXB reads to create Receipt and Detail and to map the root element Receipt in the
 * VPAppReceipt namespace.
 */
@XmlRegistry
public class ObjectFactory {
    /**
     * VP Application Receipt
     */
    private final static QName _Receipt_QNAME = new QName("http://schemas.vam.gov.hu/VPAppReceipt/1.0",
        "Receipt");

    /**
     * Creates a new instance of {@link Receipt }
     *
     * @return
     *     the new instance of {@link Receipt }
     */
    public Receipt createReceipt() {
        return new Receipt();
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
     * Create an instance of {@link JAXBElement }{@code <}{@link Receipt }{@code >}
     *
     * @param value
     *     Java instance representing xml element's value.
     * @return
     *     the new instance of {@link JAXBElement }{@code <}{@link Receipt }{@code >}
     */
    @XmlElementDecl(namespace = "http://schemas.vam.gov.hu/VPAppReceipt/1.0", name = "Receipt")
    public JAXBElement<Receipt> createReceipt(Receipt value) {
        // A null scope makes Receipt a global root element. The QName must match the namespace and
        // name in the @XmlElementDecl above.
        return new JAXBElement<Receipt>(_Receipt_QNAME, Receipt.class, null, value);
    }
}
