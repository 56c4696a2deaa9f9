/*
 * Holds shared constants: the fixed names of the files used while processing messages, the default
 * text encoding and cache time, and enums for certificate request kinds, receipt kinds and message
 * types, where each message type carries a schema URI.
 */
package hu.gov.taltatia.ebt.client.sdk;

/**
 * MessageFormat, fájlnevek konstansok.
 */
public class SdkConstants {

	/** contentFlow fájl nevek */
	public static final String CONTENT_FILE_NAME = "content.xml";
	public static final String ENVELOPE_BODY_FILE_NAME = "ebody.xml";
	public static final String BODY_FILE_NAME = "body.xml";
	public static final String MESSAGE_FILE_NAME = "message.xml";
	public static final String CONCATENATED_MESSAGE_FILE_NAME = "message_concat.xml";
	public static final String ENCRYPTED_FILE_NAME = "encrypted.xml";
	public static final String DECRYPTED_FILE_NAME = "decrypted.zip";
	public static final String UNSIGNED_FILE_NAME = "unsigned.xml";
	public static final String SIGNED_FILE_NAME = "signed.zip";
	public static final String DELIVERY_FILE_NAME = "delivery.xml";
	public static final String ORDER_FILE_NAME = "order.txt";
	public static final String FAULT_FILE_NAME = "vpfault.xml";
	public static final String RECEIPT_FILE_NAME = "vpappreceipt.xml";
	public static final String PROPERTY_FILE_NAME = "config.properties";
	
	/**
	 * Unlike the other file names, this one includes a directory part, META-INF/.
	 */
	public static final String SIGNATURE_FILE_NAME = "META-INF/signatures.xml";

	public static final String MIMETYPE_FILE_NAME = "mimetype";

	public static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Given in seconds: 60 * 60 = 3600, which is one hour.
	 */
	public static final int DEFAULT_CACHE_TIME_SEC = 60 * 60;

	/* ------------------- */

	public enum CERT_REQUEST_TYPE {
		/** Titkosítási tanúsítvány kérés */
		ENCR,
		/** Aláírási tanúsítvány kérés */
		SIGN
	};

	public static enum NAV_RECEIPT_TYPE {
		/** Proof of receipt */
		PROOF_OF_RECEIPT,
		/** Proof of delivery */
		PROOF_OF_DELIVERY
	}

	public enum MESSAGETYPE {

		VPFAULT("http://schemas.vam.gov.hu/VPFault/1.0#Fault"),
		VPCOMMUNICATIONTEST("http://schemas.vam.gov.hu/VPCommunicationTest/1.0#Test"), 
		VPAPPRECEIPT("http://schemas.vam.gov.hu/VPAppReceipt/1.0#Receipt"), 
		PROOFOFRECEIPT("http://schemas.taltatia.gov.hu/EBT/NAVReceipt/1.0#ProofOfReceipt"), 
		PROOFOFDELIVERY("http://schemas.taltatia.gov.hu/EBT/NAVReceipt/1.0#ProofOfDelivery")
		;

		private MESSAGETYPE(String name) {
			this.name = name;
		}

		private final String name;

		/**
		 * Compares against the URI given to the constant, not the enum name; a null argument
		 * returns false instead of throwing.
		 */
		public boolean equalsName(String otherName) {
			return (otherName == null) ? false : name.equals(otherName);
		}

		/**
		 * Returns the URI, so printing a constant gives its URI; name() still gives the
		 * identifier, such as VPFAULT.
		 */
		public String toString() {
			return name;
		}
	};

}
