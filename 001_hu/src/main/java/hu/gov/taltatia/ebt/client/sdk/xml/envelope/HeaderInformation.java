/*
 * Carries the two header parts of one envelope to and from VPEnveloper: makeEnvelope reads both
 * from it, and getVPEnvelopeHeader returns a new instance with both parts filled.
 */
package hu.gov.taltatia.ebt.client.sdk.xml.envelope;

import hu.gov.taltatia.ebt.client.sdk.model.SegmentHeader;
import hu.gov.taltatia.ebt.client.sdk.model.VPEnvelopeHeader;

public class HeaderInformation {
	private VPEnvelopeHeader vpEnvelopeHeader;
	/**
	 * May be null when given to makeEnvelope, which then writes no segment Properties; the
	 * envelope header, by contrast, is dereferenced there and must be set.
	 */
	private SegmentHeader segmentHeader;

	public HeaderInformation() {
	}

	public HeaderInformation(VPEnvelopeHeader vpEnvelopeHeader,
			SegmentHeader segmentHeader) {
		this.vpEnvelopeHeader = vpEnvelopeHeader;
		this.segmentHeader = segmentHeader;
	}

	@Override
	public String toString() {
		return "HeaderInformation [vpEnvelopeHeader=" + vpEnvelopeHeader + ", segmentHeader=" + segmentHeader + "]";
	}

	public void setVpEnvelopeHeader(VPEnvelopeHeader vpEnvelopeHeader) {
		this.vpEnvelopeHeader = vpEnvelopeHeader;
	}

	public VPEnvelopeHeader getVpEnvelopeHeader() {
		return vpEnvelopeHeader;
	}

	public void setSegmentHeader(SegmentHeader segmentHeader) {
		this.segmentHeader = segmentHeader;
	}

	public SegmentHeader getSegmentHeader() {
		return segmentHeader;
	}
}
