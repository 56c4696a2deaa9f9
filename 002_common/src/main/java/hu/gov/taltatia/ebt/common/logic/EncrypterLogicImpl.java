/*
 * Encrypts an input stream for a set of X.509 recipients and writes the result to the output
 * stream as an XML EncryptedData document. encryptDocument first gathers the recipients. It then
 * writes the KeyInfo header through a StAX event writer and switches to raw bytes: the plaintext
 * goes through the factory's Encrypter and a Base64 encoder into the open CipherValue element.
 * Finally the writer closes the remaining elements. The encrypter factory is injected through a
 * setter and must be present before encryptDocument runs; the algorithm and XML encoding have
 * defaults.
 */
package hu.gov.taltatia.ebt.common.logic;

import hu.gov.taltatia.ebt.common.logic.decrypt.Encrypter;
import hu.gov.taltatia.ebt.common.logic.decrypt.EncrypterFactory;
import hu.gov.taltatia.ebt.common.logic.decrypt.EncryptionAlgorithm;
import hu.gov.taltatia.ebt.common.utils.IOUtils;

import java.io.BufferedWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EncrypterLogicImpl implements EncrypterLogic,CipherXmlConstants {
	private static final Log log = LogFactory.getLog(EncrypterLogicImpl.class);
	/**
	 * Supplies the default recipient certificates, used when no channel certificates are given,
	 * and a fresh Encrypter for each call; it has no default and must be set.
	 */
	private EncrypterFactory encrypterFactory;
	/**
	 * Used both for the character encoder and the XML declaration; setting it to null falls back
	 * to the platform default charset and a declaration without an encoding.
	 */
	private String xmlOutEncoding="UTF-8";
	private EncryptionAlgorithm encryptionAlgorithm=EncryptionAlgorithm.AES128_GCM;
	
	@Override
	public void encryptDocument(InputStream input, OutputStream output,
			List<Collection<X509Certificate>> certList) throws Exception {
		// With null channel certificates, the factory's certificates are the ones appended as
		// recipients.
		encryptDocument(input, output, certList, null);
	}
	
	@Override
	public void encryptDocument(InputStream input, OutputStream output,
			List<Collection<X509Certificate>> certList, Collection<X509Certificate> channelCertList)
			throws Exception {
		Collection<X509Certificate> mycertList = null;
		// Channel certificates take precedence; a null or empty collection falls back to the
		// factory's certificates, so the two sources are never combined.
		if (channelCertList != null && channelCertList.size() != 0) {
			mycertList = channelCertList;
		} else {
			mycertList = getEncrypterFactory().getEncrypterCertificates();
		}
		// Only certificates with keyEncipherment (bit 2) or dataEncipherment (bit 3), or without
		// the key usage extension (no restriction), become recipients. They are appended to the
		// caller's certList, so that list is changed by this call.
		for(X509Certificate cert:mycertList){
			if(cert.getKeyUsage()==null || cert.getKeyUsage()[2] || cert.getKeyUsage()[3]){
				certList.add(Arrays.asList(new X509Certificate[]{cert}));
			}
		}
		XMLOutputFactory outFactory=XMLOutputFactory.newInstance();
		XMLEventFactory eventFactory=XMLEventFactory.newInstance();
		ArrayList<X509Certificate> certs=new ArrayList<X509Certificate>();
		Writer writer=null;
		if(getXmlOutEncoding()!=null){
			writer=new BufferedWriter(new OutputStreamWriter(output,getXmlOutEncoding()));
		}else{
			writer=new BufferedWriter(new OutputStreamWriter(output));
		}
		XMLEventWriter ew=outFactory.createXMLEventWriter(writer);
		if(getXmlOutEncoding()!=null){
			ew.add(eventFactory.createStartDocument(getXmlOutEncoding()));
		}else{
			ew.add(eventFactory.createStartDocument());
		}
		
		ew.add(eventFactory.createStartElement(ENC_PREFIX,ENC_NAMESPACE,ENC_DATA));
		ew.add(eventFactory.createNamespace(ENC_PREFIX,ENC_NAMESPACE));
		ew.add(eventFactory.createStartElement(ENC_PREFIX,ENC_NAMESPACE,KEYINFO));
		for(Collection<X509Certificate> certCh:certList){
			// Each collection must be non-empty. Element 0 is the recipient and element 1, if
			// present, is treated as its issuer; the serial number is the recipient's.
			X509Certificate[] certChain=certCh.toArray(new X509Certificate[0]);
			// certs collects only the recipient of each chain, in certList order, and is what
			// encryptStream receives. Example: certList holds one chain [userCert, caCert] and the
			// factory gives two acceptable certificates. KeyInfo then gets three X509Data entries,
			// and only the first has an X509IssuerSerial (issuer from caCert, serial from
			// userCert). encryptStream gets [userCert, cert1, cert2].
			certs.add(certChain[0]);
			ew.add(eventFactory.createStartElement(ENC_PREFIX,ENC_NAMESPACE,X509DATA));
			if(certChain.length>1){
				ew.add(eventFactory.createStartElement(ENC_PREFIX,ENC_NAMESPACE,X509ISSUERSERIAL));
				addElement(ew, eventFactory, ENC_PREFIX, ENC_NAMESPACE, X509ISSUERNAME,certChain[1].getSubjectX500Principal().getName());
				addElement(ew, eventFactory, ENC_PREFIX, ENC_NAMESPACE, X509SERIALNUMBER,certChain[0].getSerialNumber().toString());
				ew.add(eventFactory.createEndElement(ENC_PREFIX,ENC_NAMESPACE,X509ISSUERSERIAL));
			}
			addElement(ew, eventFactory, ENC_PREFIX, ENC_NAMESPACE, X509SKI,"SKI");
			addElement(ew, eventFactory, ENC_PREFIX, ENC_NAMESPACE, X509SUBJECTNAME,certChain[0].getSubjectX500Principal().getName());
			addElement(ew, eventFactory, ENC_PREFIX, ENC_NAMESPACE, X509CERTIFICATE,Base64.encodeBase64String(certChain[0].getEncoded()));
			ew.add(eventFactory.createEndElement(ENC_PREFIX,ENC_NAMESPACE,X509DATA));
		}
		ew.add(eventFactory.createEndElement(ENC_PREFIX,ENC_NAMESPACE,KEYINFO));
		ew.add(eventFactory.createStartElement(ENC_PREFIX,ENC_NAMESPACE,CIPHERDATA));
		ew.add(eventFactory.createStartElement(ENC_PREFIX,ENC_NAMESPACE,CIPHERVALUE));
		// An empty text event makes the writer finish the open CipherValue start tag, so the
		// Base64 bytes written next land inside the element.
		ew.add(eventFactory.createCharacters(""));
		// Flushed in this order, down to output, because the next bytes bypass the writer;
		// anything still buffered would otherwise appear after the encrypted data.
		ew.flush();
		writer.flush();
		output.flush();
		
		// Wraps output so the encrypting chain can be closed without closing the caller's stream.
		OutputStream guard=new FilterOutputStream(output) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Forwards whole arrays in one call; FilterOutputStream's inherited version would
				// pass them on one byte at a time.
				out.write(b, off, len);
			}
			@Override
			public void close() throws IOException {
				// Closing only flushes, so the closing tags can still be written to output
				// afterwards.
				flush();
			}
		};
		Encrypter encrypter = getEncrypterFactory().createEncrypter();
		if(encrypter==null){
			throw new IllegalStateException("Got null encrypter from encrypterFactory.createEncrypter!");
		}
		EncryptionAlgorithm encAlg=getEncryptionAlgorithm();
		if(encAlg==null){
			throw new IllegalStateException("Got null encryptionAlgorithm from getEncryptionAlgorithm()!");
		}
		Base64OutputStream base64EncOut=new Base64OutputStream(guard);
		// Data flows input, then encryption in cmsOut, then the Base64 encoder, then guard, then
		// output, so the Base64 text of the encrypted data becomes the CipherValue content.
		OutputStream cmsOut=encrypter.encryptStream(base64EncOut,certs,encAlg);
		IOUtils.copyStream(input, cmsOut);
		// Closing cmsOut ends the encrypted stream, and it has to come before the end tags are
		// written.
		cmsOut.close();
		
		
		ew.add(eventFactory.createEndElement(ENC_PREFIX,ENC_NAMESPACE,CIPHERVALUE));
		ew.add(eventFactory.createEndElement(ENC_PREFIX,ENC_NAMESPACE,CIPHERDATA));
		ew.add(eventFactory.createEndElement(ENC_PREFIX,ENC_NAMESPACE,ENC_DATA));
		// The event writer and BufferedWriter still hold the end tags; output itself is flushed
		// but not closed, which is left to the caller.
		ew.flush();
		writer.flush();
		output.flush();
	}
	
	/**
	 * A null value yields an empty element with no text event.
	 */
	protected void addElement(XMLEventWriter ew,XMLEventFactory eventFactory,String prefix,String namespace,String element,String value) throws XMLStreamException{
		ew.add(eventFactory.createStartElement(prefix,namespace,element));
		if(value!=null)
			ew.add(eventFactory.createCharacters(value));
		ew.add(eventFactory.createEndElement(prefix,namespace,element));
	}

	public void setXmlOutEncoding(String xmlOutEncoding) {
		this.xmlOutEncoding = xmlOutEncoding;
	}

	public String getXmlOutEncoding() {
		return xmlOutEncoding;
	}

	public void setEncrypterFactory(EncrypterFactory encrypterFactory) {
		this.encrypterFactory = encrypterFactory;
	}

	public EncrypterFactory getEncrypterFactory() {
		return encrypterFactory;
	}

	public void setEncryptionAlgorithm(String encryptionAlgorithm) {
		// Takes the enum constant's name; an unknown name throws IllegalArgumentException and null
		// throws NullPointerException.
		this.encryptionAlgorithm = EncryptionAlgorithm.valueOf(encryptionAlgorithm);
	}

	public EncryptionAlgorithm getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

}
