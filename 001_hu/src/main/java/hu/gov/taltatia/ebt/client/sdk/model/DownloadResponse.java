/*
 * Result of one download call: the envelope that was fetched, or null when nothing was waiting,
 * plus a flag saying whether a receipt is required.
 */
package hu.gov.taltatia.ebt.client.sdk.model;

/**
 * Válasz a letöltés hívására. Az envelopeContainer null, ha nem volt letölthető üzenet.
 */
public class DownloadResponse {

	private EnvelopeContainer envelopeContainer;
	/**
	 * Stays false until setReceiptRequired is called.
	 */
	private boolean receiptRequired;

	@Override
	public String toString() {
		return "DownloadResponse [envelopeContainer=" + envelopeContainer + ", receiptRequired=" + receiptRequired + "]";
	}

	public EnvelopeContainer getEnvelopeContainer() {
		return envelopeContainer;
	}

	public void setEnvelopeContainer(EnvelopeContainer envelopeContainer) {
		this.envelopeContainer = envelopeContainer;
	}

	public boolean isReceiptRequired() {
		return receiptRequired;
	}

	public void setReceiptRequired(boolean receiptRequired) {
		this.receiptRequired = receiptRequired;
	}
}
