/*
 * Wraps the per-item processing results of a message in a list that is created lazily and filled
 * in place, by JAXB while unmarshalling or by callers adding to it.
 */
package hu.gov.taltatia.ebt.client.sdk.model.xml.nav;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Processing results of the items in a message
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessingResultsType", propOrder = {
        "processingResult"
})

public class ProcessingResultsType {

	@XmlElement(name = "ProcessingResult")
	protected List<ProcessingResultType> processingResult;


	// With no setter, a null field becomes an empty list here on first call, and every later call
	// returns that same list.
	public List<ProcessingResultType> getProcessingResult() {
		if (processingResult == null) {
			processingResult = new ArrayList<ProcessingResultType>();
		}
		return this.processingResult;
	}

}
