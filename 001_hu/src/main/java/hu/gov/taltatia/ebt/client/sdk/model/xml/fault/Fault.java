/*
 * JAXB-bound fault record made of a required Code string, then an optional Subcode and an optional
 * Detail, written in that order; attributes that match no field are kept in a map.
 */
package hu.gov.taltatia.ebt.client.sdk.model.xml.fault;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Fault", propOrder = {
        "code",
        "subcode",
        "detail"
})
public class Fault {
    @XmlElement(name = "Code", required = true)
    protected String code;
    // Subcode can hold another Subcode, so a fault carries a chain of codes of any depth; the
    // field is null when the element is absent.
    @XmlElement(name = "Subcode")
    protected Subcode subcode;
    @XmlElement(name = "Detail")
    protected Detail detail;

    // Holds each unmapped attribute by qualified name; changed only through the map returned by
    // getOtherAttributes.
    @SuppressWarnings({ "FieldMayBeFinal", "MismatchedReadAndWriteOfArray" })
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public Subcode getSubcode() {
        return subcode;
    }

    public void setSubcode(Subcode value) {
        this.subcode = value;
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
