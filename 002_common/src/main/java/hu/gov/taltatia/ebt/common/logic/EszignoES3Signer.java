/*
 * Adds a server-side e-Szignó SignatureProfile to XAdES signature parameters before signing.
 * createEszigno builds the profile with JAXB and marshals it under a temporary element of the
 * target document. It moves the profile into the document element's namespace and prefix and wraps
 * its serialized form in a DSSObject appended to the parameters. It then replaces the parameters'
 * references with three: #Object0, #PObject0 and the profile itself, all using exclusive
 * canonicalization and the parameters' digest algorithm. The profile id comes from
 * computeDeterministicId.
 */
package hu.gov.taltatia.ebt.common.logic;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.xades.DSSObject;
import eu.europa.esig.dss.xades.DSSXMLUtils;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.reference.CanonicalizationTransform;
import eu.europa.esig.dss.xades.reference.DSSReference;
import eu.europa.esig.dss.xades.reference.DSSTransform;

import hu.gov.taltatia.ebt.common.jaxb.eszigno.ObjectFactory;
import hu.gov.taltatia.ebt.common.jaxb.eszigno.SignatureProfile;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EszignoES3Signer {
	  private static final Logger log = LoggerFactory.getLogger(EszignoES3Signer.class);
	  private ObjectFactory eszignoObjectFactory = new ObjectFactory();

	  /**
	   * Built once when the class loads and shared by all instances; a failure here stops the
	   * class from loading. A new Marshaller is made on each call.
	   */
	  private static JAXBContext jaxbContext = null;
	  
	  static {
		try {
		    jaxbContext = JAXBContext.newInstance(ObjectFactory.class);
		} catch (JAXBException e) {
			final String err = "Unable to create JAXBContext, " + e.getMessage();
			log.error(err, e);
		  	throw new IllegalStateException(err, e);
		}
	  }
	  
	public void createEszigno(final XAdESSignatureParameters params, final Document doc) throws JAXBException {
  	    // Needs the deterministic id and signing certificate already set on params; this id goes
  	    // into SIGREF and, with an xades- prefix, into SIGREFLIST.
  	    final String signatureId = params.getDeterministicId();
	    final Date signingDate = new Date();
	    
	    DSSXMLUtils.recursiveIdBrowse(doc.getDocumentElement());
	    // docToSign is the whole serialized document and becomes the contents of both the #Object0
	    // and the #PObject0 references.
	    final DSSDocument docToSign = new InMemoryDocument(DSSXMLUtils.serializeNode(doc));
	    
	    // Because signingDate is taken on each call, calls made in different milliseconds give
	    // different profile ids.
	    final String deterministicId = computeDeterministicId(params, signingDate);
	    log.debug("params.getDigestAlgorithm(): " + params.getDigestAlgorithm());
	    
	    final String xadesSignedPropertiesId = "xades-" + signatureId;
	    final String esigSignProfileId = "esigProfile-" + deterministicId;
	    
	    // add eszigno SignatureProfile
	    SignatureProfile sp = eszignoObjectFactory.createSignatureProfile();
	    sp.setId(esigSignProfileId);
	    sp.setOBJREF("Object0");
	    sp.setSIGREF(signatureId);
	    // Example: signature id "S1" and deterministic id "id9f" give "#esigProfile-id9f #Object0
	    // #PObject0 #xades-S1".
	    sp.setSIGREFLIST("#" + esigSignProfileId + " #Object0 #PObject0 #" + xadesSignedPropertiesId);
	    sp.setSignerName("SignerName");
	    final SignatureProfile.SDPresented sdPres = eszignoObjectFactory.createSignatureProfileSDPresented();
	    sdPres.setValue(false);
	    sdPres.setServer(true);
	    sp.setSDPresented(sdPres);
	    
	    sp.setType("signature");
	    
	    final SignatureProfile.Generator generator = eszignoObjectFactory.createSignatureProfileGenerator();
	    final SignatureProfile.Generator.Program program = eszignoObjectFactory.createSignatureProfileGeneratorProgram();
	    program.setName("EBT Signer");
	    program.setVersion("24.03");
	    generator.setProgram(program);
	    final SignatureProfile.Generator.Device device = eszignoObjectFactory.createSignatureProfileGeneratorDevice();
	    device.setName("DSS");
	    device.setType("");
	    generator.setDevice(device);
	    sp.setGenerator(generator);
	    
	    // The holder is created by doc but never attached, so the marshalled nodes belong to doc,
	    // which renameNode requires; only its first child, the profile, is used.
	    final Node marshallNode = doc.createElement("marshall-node");
	    final Marshaller marshaller = jaxbContext.createMarshaller();
	    final JAXBElement jaxbElem = eszignoObjectFactory.createSignatureProfile(sp);
	    marshaller.marshal(jaxbElem, marshallNode);
        
	    // move the SignatureProfile into the namespace and prefix of the document element
	    final Element sigProfElement = (Element) marshallNode.getFirstChild();
	    renameRecursive(doc,
	    		doc.getDocumentElement().getNamespaceURI(),
	    		doc.getDocumentElement().getPrefix(), sigProfElement);
	    
	    // add Object wrapping the SignatureProfile
	    final DSSObject sigProfObj = new DSSObject();
	    // The wrapping object's id is the profile id with an o1- prefix, while the third reference
	    // below points at the profile id itself.
	    sigProfObj.setId("o1-" + esigSignProfileId); 
	    final DSSDocument sigProfDoc = new InMemoryDocument(DSSXMLUtils.serializeNode(sigProfElement));
	    sigProfObj.setContent(sigProfDoc);
	    
	    // Objects already on params are kept and the profile is added after them, so calling twice
	    // adds two profiles.
	    if(params.getObjects() == null) {
	    	params.setObjects(new ArrayList<DSSObject>());    	  
	    }
	    params.getObjects().add(sigProfObj);
	    
	    // add references
	    log.info("Adding signatureProfile: " + DSSXMLUtils.serializeNode(sigProfElement));
	    
  	    final List<DSSReference> references = new ArrayList<DSSReference>();
  	    
  	    references.add(createDSSReference("xml_ref_id", "#Object0", null, 
  	          params.getDigestAlgorithm(), 
  	          createTransform("http://www.w3.org/2001/10/xml-exc-c14n#"),
  	          docToSign));
  	    
  	    references.add(createDSSReference("refPObject0", "#PObject0", null, 
  	          params.getDigestAlgorithm(), 
  	          createTransform("http://www.w3.org/2001/10/xml-exc-c14n#"),
  	          docToSign));
  	    
  	    references.add(createDSSReference("ref-" + esigSignProfileId, "#" + esigSignProfileId, null, 
  	          params.getDigestAlgorithm(),
  	          createTransform("http://www.w3.org/2001/10/xml-exc-c14n#"),
  	          sigProfDoc));
  	    
  	    // Replaces any references already on params rather than adding to them.
  	    params.setReferences(references);
	}
	
	// sets the given namespace and prefix on the element and all of its descendant elements
	private void renameRecursive(Document doc, String newNamespace, String newPrefix, Node node) {
		// Only element nodes are handled; text and other children are left unchanged. After
		// setPrefix, getTagName returns prefix:local, so renameNode keeps the new prefix; with a
		// null prefix only the local name is used.
		if(node.getNodeType() == Node.ELEMENT_NODE) {
			((Element)node).removeAttribute("xmlns");
			((Element)node).setPrefix(newPrefix);
			doc.renameNode(node, newNamespace, ((Element)node).getTagName());
			NodeList nl = node.getChildNodes();
			for(int i=0; i<nl.getLength(); i++) {
				renameRecursive(doc, newNamespace, newPrefix, nl.item(i));
			}
		}
	}	
	
	
    /**
     * MD5 over the decimal millisecond value of signingDate followed by the encoded signing
     * certificate, returned as "id" plus 32 lowercase hex digits. Example: a date at 1000 ms feeds
     * the four bytes of "1000" first. A null signing certificate on params fails here.
     */
    public String computeDeterministicId(XAdESSignatureParameters params, Date signingDate) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(Long.toString(signingDate.getTime()).getBytes());
            digest.update(params.getSigningCertificate().getEncoded());
            return "id" + Hex.encodeHexString(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            log.error(ex.getMessage());
            // The original exception is only logged; the thrown one carries a message alone.
            throw new RuntimeException("MD5 Algorithm not found !");
        }
    }
    
    /**
     * type is stored as given, even null; a null digest algorithm or transform list leaves those
     * fields of the reference untouched.
     */
    protected DSSReference createDSSReference(String id, String uri, String type, 
            DigestAlgorithm digestMethod, List<DSSTransform> transforms, DSSDocument contents
            ) {
        DSSReference ref = new DSSReference();
        ref.setId(id);
        ref.setUri(uri);
        ref.setType(type);
        if (digestMethod != null)
            ref.setDigestMethodAlgorithm(digestMethod);
        if (transforms != null) 
            ref.setTransforms(transforms);
        ref.setContents(contents);
        
        return ref;
    }
    
    protected List<DSSTransform> createTransform(String uri) {
    	// Returns an immutable one-element list, so callers cannot add further transforms to it.
    	return Collections.singletonList(new CanonicalizationTransform(uri));
    }
}
