/*
 * Carries a plain business message together with its envelope header, the channel it belongs to
 * and its optional attachments. The constructors fill more fields in turn, and any field a
 * constructor leaves out stays null. Every field can still be replaced later through its setter.
 * The tests build one with a header and a FileDataSource to store an uploadable message without
 * going through import.
 */
package hu.gov.taltatia.ebt.client.sdk.model;

import java.util.List;

import javax.activation.DataSource;

/**
 * Üzleti (nyílt) üzenet a fejadataival és csatolmányaival.
 */
public class BusinessDataContainer {

	/**
	 * Channel name, kept apart from the header, so nothing here checks that it matches the
	 * header's addressee.
	 */
	private String channelName;
	private DataSource businessMessageStream;
	private VPEnvelopeHeader vpEnvelopeHeader;
	/** null, ha nincs csatolmány beállítva */
	private List<Attachment> attachments;

	public BusinessDataContainer() {
	}

	public BusinessDataContainer(VPEnvelopeHeader vpEnvelopeHeader, String channelName) {
		this.vpEnvelopeHeader = vpEnvelopeHeader;
		this.channelName = channelName;
	}

	public BusinessDataContainer(VPEnvelopeHeader vpEnvelopeHeader, DataSource businessMessageStream, String channelName) {
		this.vpEnvelopeHeader = vpEnvelopeHeader;
		this.businessMessageStream = businessMessageStream;
		this.channelName = channelName;
	}

	/**
	 * The given list is stored as it is, not copied, so later changes to that list are also seen
	 * through this container.
	 */
	public BusinessDataContainer(VPEnvelopeHeader vpEnvelopeHeader, DataSource businessMessageStream,
			List<Attachment> attachments, String channelName) {
		this.vpEnvelopeHeader = vpEnvelopeHeader;
		this.businessMessageStream = businessMessageStream;
		this.attachments = attachments;
		this.channelName = channelName;
	}

	@Override
	public String toString() {
		return "BusinessDataContainer [channelName=" + channelName + ", businessMessageStream=" + businessMessageStream
				+ ", vpEnvelopeHeader=" + vpEnvelopeHeader + ", attachments=" + attachments + "]";
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public DataSource getBusinessMessageStream() {
		return businessMessageStream;
	}

	public void setBusinessMessageStream(DataSource businessMessageStream) {
		this.businessMessageStream = businessMessageStream;
	}

	public VPEnvelopeHeader getVPEnvelopeHeader() {
		return vpEnvelopeHeader;
	}

	public void setVPEnvelopeHeader(VPEnvelopeHeader vpEnvelopeHeader) {
		this.vpEnvelopeHeader = vpEnvelopeHeader;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}
}
