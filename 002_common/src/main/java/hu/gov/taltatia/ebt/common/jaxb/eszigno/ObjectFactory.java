package hu.gov.taltatia.ebt.common.jaxb.eszigno;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the hu.gov.taltatia.ebt.common.jaxb.eszigno package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Qualified name of the root SignatureProfile element. Its namespace must match the one on the
     * XmlElementDecl below and in package-info, or the names written and the names expected would
     * differ.
     */
    private final static QName _SignatureProfile_QNAME = new QName("https://www.microsec.hu/ds/e-szigno30#", "SignatureProfile");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: hu.gov.taltatia.ebt.common.jaxb.eszigno
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SignatureProfile }
     * 
     */
    public SignatureProfile createSignatureProfile() {
        // Each factory method returns a new empty instance with every reference field null.
        // Required elements are not filled in.
        return new SignatureProfile();
    }

    /**
     * Create an instance of {@link SignatureProfile.Generator }
     * 
     */
    public SignatureProfile.Generator createSignatureProfileGenerator() {
        return new SignatureProfile.Generator();
    }

    /**
     * Create an instance of {@link SignatureProfile.SDPresented }
     * 
     */
    public SignatureProfile.SDPresented createSignatureProfileSDPresented() {
        // The new SDPresented has value false, as a primitive boolean field, and server null.
        return new SignatureProfile.SDPresented();
    }

    /**
     * Create an instance of {@link SignatureProfile.CustomData }
     * 
     */
    public SignatureProfile.CustomData createSignatureProfileCustomData() {
        return new SignatureProfile.CustomData();
    }

    /**
     * Create an instance of {@link SignatureProfile.Generator.Program }
     * 
     */
    public SignatureProfile.Generator.Program createSignatureProfileGeneratorProgram() {
        return new SignatureProfile.Generator.Program();
    }

    /**
     * Create an instance of {@link SignatureProfile.Generator.Device }
     * 
     */
    public SignatureProfile.Generator.Device createSignatureProfileGeneratorDevice() {
        return new SignatureProfile.Generator.Device();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SignatureProfile }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "https://www.microsec.hu/ds/e-szigno30#", name = "SignatureProfile")
    public JAXBElement<SignatureProfile> createSignatureProfile(SignatureProfile value) {
        // Wraps the profile as a global element (scope null) so it can be marshalled as a document
        // root. The value is stored as given, null included.
        return new JAXBElement<SignatureProfile>(_SignatureProfile_QNAME, SignatureProfile.class, null, value);
    }

}
