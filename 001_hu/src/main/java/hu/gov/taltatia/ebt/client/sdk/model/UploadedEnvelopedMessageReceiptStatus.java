/*
 * Describes the processing state of an uploaded message: its ID, its segment header and, once
 * known, the ID of the receipt message. isReceiptReceived works out the state from the receipt ID
 * alone.
 */
package hu.gov.taltatia.ebt.client.sdk.model;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Feldolgozási állapot lekérdezésére szolgáló DTO
 */
 public class UploadedEnvelopedMessageReceiptStatus
 {

  private String messageIDRaw;
  private SegmentHeader segmentHeader;
  private String receiptMessageIdRaw;

  @Override
  public String toString()
  {
    return "UploadedEnvelopedMessageReceiptStatus [messageIDRaw=" + this.messageIDRaw + ", segmentHeader=" +
      this.segmentHeader + ", receiptMessageIdRaw=" + this.receiptMessageIdRaw + "]";
   }

  public void setMessageIDRaw(String messageIDRaw)
  {
    this.messageIDRaw = messageIDRaw;
  }

  public String getMessageIDRaw() {
    // Only upper-cases the stored ID. No "uuid:" prefix is added or removed here, and toString
    // still shows the ID as stored.
    if (this.messageIDRaw != null) {
      return this.messageIDRaw.toUpperCase();
    }
    return this.messageIDRaw;
  }

  public void setSegmentHeader(SegmentHeader segmentHeader)
  {
    this.segmentHeader = segmentHeader;
  }

  public SegmentHeader getSegmentHeader() {
    return this.segmentHeader;
  }

  public boolean isReceiptReceived() {
    // Null, empty and whitespace-only receipt IDs all count as not received.
    return !StringUtils.isBlank(getReceiptMessageIdRaw());
  }

  public String getReceiptMessageIdRaw() {
    return this.receiptMessageIdRaw;
  }

  public void setReceiptMessageIdRaw(String receiptMessageIdRaw) {
    this.receiptMessageIdRaw = receiptMessageIdRaw;
  }
}
