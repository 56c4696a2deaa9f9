/*
 * Carries the result of a higher-level upload call: a success flag and the envelope container that
 * holds the proof of receipt.
 */
package hu.gov.taltatia.ebt.client.sdk.model;

/**
 *
 * Válasz magasabb szintű feltöltési API hívására
 */
 public class UploadResponse
 {

  private EnvelopeContainer proofOfReceiptContainer;
  /**
   * Stays false until setSuccess is called, and the container stays null until it is set.
   */
  private boolean success;

  @Override
  public String toString()
  {
    return "UploadResponse [proofOfReceiptContainer=" + this.proofOfReceiptContainer + ", success=" + this.success +
      "]";
   }

  public void setProofOfReceiptContainer(EnvelopeContainer proofOfReceiptContainer) {
    this.proofOfReceiptContainer = proofOfReceiptContainer;
  }

  public EnvelopeContainer getProofOfReceiptContainer() {
    return this.proofOfReceiptContainer;
  }

  public boolean isSuccess() {
    return this.success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

}
