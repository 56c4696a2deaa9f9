/*
 * Bundles one downloaded segment after decryption: its envelope header, its segment header, the
 * decrypted content and the raw message ID and channel it came from. Fields are set either all at
 * once through the five-argument constructor or one by one through setters, and none is validated.
 * toString lists every field for logging.
 */
package hu.gov.taltatia.ebt.client.sdk.model;

import javax.activation.DataSource;

/**
 * Letöltött és visszafejtett üzenetszegmens.
 */
public class DownloadedSegmentContainer {

	private VPEnvelopeHeader vpEnvelopeHeader;
	private SegmentHeader segmentHeader;
	/**
	 * Decrypted content; toString prints this DataSource object, not its data.
	 */
	private DataSource decryptedStream;
	/**
	 * Message ID in its raw string form, held apart from the header objects.
	 */
	private String messageIDRaw;
	private String channelName;

	public DownloadedSegmentContainer() {
	}

	/**
	 * Each argument is assigned to the field of the same name, with no null checks.
	 */
	public DownloadedSegmentContainer(VPEnvelopeHeader vpEnvelopeHeader, SegmentHeader segmentHeader,
			DataSource decryptedStream, String messageIDRaw, String channelName) {
		this.vpEnvelopeHeader = vpEnvelopeHeader;
		this.segmentHeader = segmentHeader;
		this.decryptedStream = decryptedStream;
		this.messageIDRaw = messageIDRaw;
		this.channelName = channelName;
	}

	@Override
	public String toString() {
		return "DownloadedSegmentContainer [vpEnvelopeHeader=" + vpEnvelopeHeader + ", segmentHeader=" + segmentHeader
				+ ", decryptedStream=" + decryptedStream + ", messageIDRaw=" + messageIDRaw
				+ ", channelName=" + channelName + "]";
	}

	public VPEnvelopeHeader getVPEnvelopeHeader() {
		return vpEnvelopeHeader;
	}

	public void setVPEnvelopeHeader(VPEnvelopeHeader vpEnvelopeHeader) {
		this.vpEnvelopeHeader = vpEnvelopeHeader;
	}

	public SegmentHeader getSegmentHeader() {
		return segmentHeader;
	}

	public void setSegmentHeader(SegmentHeader segmentHeader) {
		this.segmentHeader = segmentHeader;
	}

	public DataSource getDecryptedStream() {
		return decryptedStream;
	}

	public void setDecryptedStream(DataSource decryptedStream) {
		this.decryptedStream = decryptedStream;
	}

	public String getMessageIDRaw() {
		return messageIDRaw;
	}

	public void setMessageIDRaw(String messageIDRaw) {
		this.messageIDRaw = messageIDRaw;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
}
