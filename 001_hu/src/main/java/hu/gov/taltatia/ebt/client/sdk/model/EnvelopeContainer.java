/*
 * Holds an enveloped, encrypted message with its channel, raw message ID, content stream, envelope
 * and segment headers and creation time. It is a mutable bean with no validation, filled through
 * setters after the no-argument constructor. WsClientLogic takes it for upload and for delete.
 */
package hu.gov.taltatia.ebt.client.sdk.model;

import java.util.Calendar;

import javax.activation.DataSource;

/**
 * Borítékolt (titkosított) üzenet a fejadataival.
 */
public class EnvelopeContainer {

	private String channelName;
	private String messageIDRaw;
	/**
	 * toString prints this DataSource object, not the encrypted bytes.
	 */
	private DataSource contentStream;
	private VPEnvelopeHeader vpEnvelopeHeader;
	private SegmentHeader segmentHeader;
	/**
	 * May be null; toString then prints null instead of calling getTime, which would throw.
	 */
	private Calendar created;

	public EnvelopeContainer() {
	}

	@Override
	public String toString() {
		return "EnvelopeContainer [channelName=" + channelName + ", messageIDRaw=" + messageIDRaw
				+ ", contentStream=" + contentStream + ", vpEnvelopeHeader=" + vpEnvelopeHeader
				+ ", segmentHeader=" + segmentHeader + ", created=" + (created == null ? null : created.getTime()) + "]";
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getMessageIDRaw() {
		return messageIDRaw;
	}

	public void setMessageIDRaw(String messageIDRaw) {
		this.messageIDRaw = messageIDRaw;
	}

	public DataSource getContentStream() {
		return contentStream;
	}

	public void setContentStream(DataSource contentStream) {
		this.contentStream = contentStream;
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

	public Calendar getCreated() {
		return created;
	}

	public void setCreated(Calendar created) {
		this.created = created;
	}
}
