package hu.gov.taltatia.ebt.client.sdk.model.xml.fault;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The Detail element of the VPFault namespace. Its content is not interpreted: any child elements are
 * kept as DOM elements (or bound objects, when known to the context), so they survive an
 * unmarshal and marshal round trip.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "any"
})
@XmlRootElement(name = "Detail")
public class Detail {

    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Returns the live list of the child elements; it is never null.
     */
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }
}
