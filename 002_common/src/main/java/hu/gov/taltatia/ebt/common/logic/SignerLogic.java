package hu.gov.taltatia.ebt.common.logic;

import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.DSSDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.List;

public interface SignerLogic {
	/**
	 * The signing methods take DSS SignatureLevel, not this enum.
	 */
	public enum EBTSignatureLevel { XAdES_BES, XAdES_T }
	
	/**
	 * Fixed entry paths used for the signed package. Writers and readers must agree on these
	 * names.
	 */
	String SIGNATURE_FILE_NAME = "META-INF/signatures.xml";
	String CONTENT_FILE_NAME="content.xml";
	String MIMETYPE_FILE_NAME="mimetype";
	String MANIFEST_FILE_NAME="META-INF/manifest.xml";
	/**
	 * Beadványt aláíró szolgáltatás
	 * @param documents beadvány
	 * @param output kimenet
	 * @throws IOException IO hibák esetén
	 * @throws KeyStoreException certstore hiba esetén
	 * @throws NoSuchAlgorithmException aláírás algoritmus hiba esetén
	 */
	void signDocuments(List<DSSDocument> documents, OutputStream output) throws
    IOException, KeyStoreException, NoSuchAlgorithmException;
	
	/**
	 * Beadványt aláíró szolgáltatás - adott tanúsítványokkal
	 * @param certificates tanúsítványok
	 * @param documents beadvány
	 * @param output kimenet
	 * @throws IOException IO hibák esetén
	 * @throws KeyStoreException certstore hiba esetén
	 * @throws NoSuchAlgorithmException aláírás algoritmus hiba esetén
	 */
	void signDocuments(List<X509Certificate> certificates, List<DSSDocument> documents, OutputStream output) throws 
    IOException, KeyStoreException, NoSuchAlgorithmException;
	
	/**
	 * Beadványt aláíró szolgáltatás.
	 * @param level aláírás szintje
	 * @param documents beadvány
	 * @param output kimenet
	 * @throws IOException IO hibák esetén
	 * @throws KeyStoreException certstore hiba esetén
	 * @throws NoSuchAlgorithmException aláírás algoritmus hiba esetén
	 */
	void signDocuments(SignatureLevel level, List<DSSDocument> documents, OutputStream output) throws
			IOException, KeyStoreException, NoSuchAlgorithmException;
	/**
	 * Combines the explicit certificate list with an explicit signature level, as in the two
	 * overloads above.
	 */
	void signDocuments(List<X509Certificate> certificates, SignatureLevel level, List<DSSDocument> documents, OutputStream output) throws
			IOException, KeyStoreException, NoSuchAlgorithmException;


	/**
	 * Dokumentum aláíró szolgáltatás
	 * @param document dokumentum
	 * @param output kimenet
	 * @throws IOException IO hibák esetén
	 * @throws KeyStoreException certstore hiba esetén
	 * @throws NoSuchAlgorithmException aláírás algoritmus hiba esetén
	 */
	void signDocument(DSSDocument document, OutputStream output) throws
			IOException, KeyStoreException, NoSuchAlgorithmException;

	/**
	 * Dokumentum aláírás
	 * @param level aláírás szintje
	 * @param document dokumentum
	 * @param output kimenet
	 * @throws IOException IO hibák esetén
	 * @throws KeyStoreException certstore hiba esetén
	 * @throws NoSuchAlgorithmException aláírás algoritmus hiba esetén
	 */
	void signDocument(SignatureLevel level, DSSDocument document, OutputStream output) throws
			IOException, KeyStoreException, NoSuchAlgorithmException;
}
