package hu.gov.taltatia.ebt.common.logic;

/**
 * DecrypterLogicImpl builds its CipherValue name from ENC_NAMESPACE and CIPHERVALUE. Changing
 * either changes which element it decrypts.
 */
public interface CipherXmlConstants {

	/**
	 * A titkositott tartalom namespace-e
	 */
	String ENC_NAMESPACE = "http://schemas.taltatia.gov.hu/xmlenc/1.0";

	/**
	 * A titkositott tartalom namespace-hez tartozo eloag
	 */
	String ENC_PREFIX = "enc";

	/**
	 * A titkositott tartalom elemenek neve
	 */
	String ENC_DATA = "EncryptedData";

	/**
	 * Nybtmsg mimetype
	 */
	String ASIC_MIMETYPE = "application/vnd.etsi.asic-e+zip";


	/**
	 * Name of the first KeyInfo element
	 */
	String KEYINFO = "KeyInfo";
	
	/** ds X509Data tag */
	String X509DATA = "X509Data";

	/** ds X509IssuerSerial tag */
	String X509ISSUERSERIAL = "X509IssuerSerial";

	/** ds X509IssuerName tag */
	String X509ISSUERNAME = "X509IssuerName";

	/** ds X509SerialNumber tag */
	String X509SERIALNUMBER = "X509SerialNumber";

	/** ds X509Ski tag */
	String X509SKI = "X509Ski";

	/** ds X509SubjectName tag */
	String X509SUBJECTNAME = "X509SubjectName";

	/** ds X509Certificate tag */
	String X509CERTIFICATE = "X509Certificate";

	/** ns CipherData tag */
	String CIPHERDATA = "CipherData";

	/** ns CipherValue tag */
	String CIPHERVALUE = "CipherValue";

}
