package hu.gov.taltatia.ebt.client.backend.model.xml.tesztresponseparameters;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * hu.gov.taltatia.ebt.client.backend.model.xml.tesztresponseparameters package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * hu.gov.taltatia.ebt.client.backend.model.xml.tesztresponseparameters
	 *
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link Nstype }
	 *
	 */
	public Nstype createNstype() {
		// JAXB finds this class through @XmlRegistry and uses these methods to build each bound
		// type while unmarshalling. Every type the schema uses needs a method here, including the
		// nested Nstype.Entry.
		return new Nstype();
	}

	/**
	 * Create an instance of {@link TesztResponseParameters }
	 *
	 */
	public TesztResponseParameters createTesztResponseParameters() {
		return new TesztResponseParameters();
	}

	/**
	 * Create an instance of {@link Responseparametertype }
	 *
	 */
	public Responseparametertype createResponseparametertype() {
		return new Responseparametertype();
	}

	/**
	 * Create an instance of {@link Nstype.Entry }
	 *
	 */
	public Nstype.Entry createNstypeEntry() {
		// Entry is nested in Nstype, so its factory method name joins both class names.
		return new Nstype.Entry();
	}

}
