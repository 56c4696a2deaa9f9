/*
 * JAXB-bound receipt made of a required Result element holding a qualified name, followed by an
 * optional Detail element, always written in that order; attributes that match no field are kept
 * in a map rather than dropped.
 */
package hu.gov.taltatia.ebt.client.sdk.model.xml.app;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Receipt", propOrder = {
        "result",
        "detail"
})
public class Receipt {
    @XmlElement(name = "Result", required = true)
    protected QName result;
    @XmlElement(name = "Detail")
    protected Detail detail;

    // Unmarshalling stores each attribute that no field maps here, keyed by its qualified name;
    // there is no setter, so callers change it through the live map that getOtherAttributes
    // returns.
    @SuppressWarnings({ "FieldMayBeFinal", "MismatchedReadAndWriteOfArray" })
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    public QName getResult() {
        return result;
    }

    public void setResult(QName value) {
        this.result = value;
    }

    public Detail getDetail() {
        return detail;
    }

    public void setDetail(Detail value) {
        this.detail = value;
    }

    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }
}
