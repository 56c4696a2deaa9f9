/*
 * Computes hex message digests of streams and reads a related message hash out of receipt XML.
 * getHash translates an EBT algorithm name into a Java digest name through the injected map and
 * then digests the whole stream. extractHash scans StAX events for the first RelatedMessageHash
 * element and returns its algorithm attribute and text.
 */
package hu.gov.taltatia.ebt.common.logic;

import hu.gov.taltatia.ebt.common.dto.Hash;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

public class HashLogicImpl implements HashLogic {
	private static final Log log = LogFactory.getLog(HashLogicImpl.class);
	public static final QName RELATED_MESSAGE_HASH=new QName("http://schemas.taltatia.gov.hu/EBT/NAVReceipt/1.0","RelatedMessageHash");
	/**
	 * Has no namespace, so only an unprefixed hashAlgorithm attribute matches.
	 */
	public static final QName HASH_ALGORITHM=new QName("hashAlgorithm");
	private Map<String,String> algorithmMap;

	@Override
	public String getHash(String algorithm, InputStream inp)
			throws NoSuchAlgorithmException, IOException {
		// The map must be injected before use; a name missing from it, or mapped to null, is
		// reported as NoSuchAlgorithmException.
		String alg=getAlgorithmMap().get(algorithm);
		if(log.isDebugEnabled())
			log.debug("getHash: algorithm name:"+algorithm+", java alg: "+alg);
		if(alg==null){
			throw new NoSuchAlgorithmException("Ismeretlen hash algoritmus: "+algorithm);
		}
		
		
		MessageDigest digest=MessageDigest.getInstance(alg);
		int c=0;
		byte[] buffer=new byte[1024];
		// Reads to end of stream in 1 KB chunks without closing inp, which stays the caller's to
		// close.
		while((c=inp.read(buffer))!=-1){
			digest.update(buffer, 0, c);
		}
		// Uppercase hex with two characters per byte: a 32-byte SHA-256 digest gives 64
		// characters.
		String hash=Hex.encodeHexString(digest.digest()).toUpperCase();
		if(log.isDebugEnabled())
			log.debug("Computed hash: "+hash);
		return hash;
	}
	
	@Override
	public Hash extractHash(InputStream input) throws XMLStreamException{
		XMLInputFactory factory=XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_COALESCING,Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,Boolean.FALSE);
		XMLEventReader reader=factory.createXMLEventReader(new SAXSource(new InputSource(input)));
		boolean inHash=false;
		String alg=null;
		while(reader.hasNext()){
			XMLEvent event=reader.nextEvent();
			
			if(log.isDebugEnabled())
				log.debug(event.getClass().getName());
			if(event.isStartElement()){
				// Matches on namespace and local name only, so any prefix is accepted.
				if(RELATED_MESSAGE_HASH.getNamespaceURI().equals(event.asStartElement().getName().getNamespaceURI())
					&& RELATED_MESSAGE_HASH.getLocalPart().equals(event.asStartElement().getName().getLocalPart()))
				{
					inHash=true;
					log.debug("Found hash");
					Attribute att=event.asStartElement().getAttributeByName(HASH_ALGORITHM);
					// alg stays null when the attribute is missing, and the Hash is built with it
					// anyway.
					if(att!=null)
						alg=att.getValue();
					log.debug("Found hash, alg: "+alg);
				}else{
					log.debug("Not found hash");
				}
			}
			if(event.isCharacters()){
				// Character events before the hash element are ignored; the first one after it is
				// returned as the hash value.
				if(inHash){
					String hash=event.asCharacters().getData();
					log.debug("hash: "+hash);
					return new Hash(alg,hash);
				}
			}
		}
		// Reached when no RelatedMessageHash element is found or no text follows it.
		return null;
	}

	public void setAlgorithmMap(Map<String,String> algorithmMap) {
		this.algorithmMap = algorithmMap;
	}

	public Map<String,String> getAlgorithmMap() {
		return algorithmMap;
	}

}
