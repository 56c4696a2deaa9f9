/*
 * One link in a fault's subcode chain, holding a required qualified-name Value and a required
 * Text, optionally followed by a nested Subcode, serialized in that order.
 */
package hu.gov.taltatia.ebt.client.sdk.model.xml.fault;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Subcode", propOrder = {
        "value",
        "text",
        "subcode"
})
public class Subcode {
    @XmlElement(name = "Value", required = true)
    protected QName value;
    @XmlElement(name = "Text", required = true)
    protected String text;
    // A null here ends the chain; walking it means calling getSubcode on each level until it
    // returns null.
    @XmlElement(name = "Subcode")
    protected Subcode subcode;

    public QName getValue() {
        return value;
    }

    public void setValue(QName value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        this.text = value;
    }

    public Subcode getSubcode() {
        return subcode;
    }

    public void setSubcode(Subcode value) {
        this.subcode = value;
    }
}
