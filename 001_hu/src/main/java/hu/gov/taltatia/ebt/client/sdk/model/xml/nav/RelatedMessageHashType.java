package hu.gov.taltatia.ebt.client.sdk.model.xml.nav;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Hash of the referenced message. The digest is the element text as hexBinary (written in
 * upper case), the algorithm name is the unqualified hashAlgorithm attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelatedMessageHashType", propOrder = {
        "value"
})
public class RelatedMessageHashType {

	@XmlValue
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	protected byte[] value;
	@XmlAttribute(name = "hashAlgorithm")
	protected String hashAlgorithm;

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setHashAlgorithm(String value) {
		this.hashAlgorithm = value;
	}
}
