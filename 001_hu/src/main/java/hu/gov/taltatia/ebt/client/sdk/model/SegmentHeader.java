/*
 * Holds the segmentation header of a message: whether it is the last segment, the order tag the
 * segments share, and the segment's ordinal. Both setOrderTag and setOrderTagRaw store the tag
 * with a "uuid:" prefix. getOrderTagRaw gives it back without that prefix and in upper case.
 * isSegmented, equals and hashCode all read the stored, prefixed form.
 */
package hu.gov.taltatia.ebt.client.sdk.model;

import org.apache.commons.lang3.StringUtils;

/**
 * A szegmens fejfajl
 */
public class SegmentHeader  {

	private Boolean lastMessage;
	
	/** Eredeti már UUID prefixelt OrderTag */
	private String orderTag;
	private Integer ordinal;
	
	public SegmentHeader(){
	}

	public SegmentHeader(Boolean lastMessage, String orderTag, Integer ordinal) {
		this.lastMessage = lastMessage;
		this.orderTag = orderTag;
		this.ordinal = ordinal;
	}

	@Override
	public String toString() {
		return "SegmentHeader [lastMessage=" + lastMessage + ", orderTag=" + orderTag + ", ordinal=" + ordinal
				+ "]";
	}

	public boolean isSegmented(){
		// A tag made only of whitespace still counts as segmented, because isEmpty rejects only
		// null and the empty string, and setOrderTag stores blank tags unchanged.
		return !StringUtils.isEmpty(getOrderTag());
	}

	public Boolean getLastMessage() {
		return lastMessage;
	}

	public String getOrderTag() {
		return orderTag;
	}

	public String getOrderTagRaw() {
		// The pattern removes leading whitespace, a case-insensitive "uuid:" and the whitespace
		// after it, so "uuid: ab-1" becomes "AB-1". Null and blank tags are returned as stored.
		if ( StringUtils.isNotBlank( this.orderTag ) )
			return this.orderTag.replaceAll("(?i)^\\s*uuid:\\s*","").toUpperCase();
		return this.orderTag;
	}

	public Integer getOrdinal() {
		return ordinal;
	}

	public void setLastMessage(Boolean lastMessage) {
		this.lastMessage = lastMessage;
	}
	
	/**
	 * Az OrderTag elé uuid: előtagot tesz, ha még nincs rajta
	 */
	public void setOrderTag(String orderTag) {
		if ( StringUtils.isBlank( orderTag ) || StringUtils.startsWithIgnoreCase( orderTag, "uuid:" ) ) 
			this.orderTag = orderTag;
		 else
			this.orderTag = "uuid:" + orderTag;
	}
	
	/**
	 * Az OrderTag elé uuid: előtagot tesz, ha még nincs rajta, mint a setOrderTag.
	 */
	public void setOrderTagRaw(String orderTag) {
		setOrderTag(orderTag);
	}
	
	public void setOrdinal(Integer ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public boolean equals(Object o) {
		if ( this == o ) return true;  
        if ( !(o instanceof SegmentHeader) ) return false;  
        SegmentHeader sh = (SegmentHeader)o;  
		if ( lastMessage == null ? sh.lastMessage != null : !lastMessage.equals( sh.lastMessage ) ) 
			return false;
		// Tags are compared case-sensitively in their stored form, so "uuid:ab" and "uuid:AB" are
		// not equal, although getOrderTagRaw gives "AB" for both.
		if ( orderTag == null ? sh.orderTag != null : !orderTag.equals( sh.orderTag ) ) 
			return false;
		if ( ordinal == null ? sh.ordinal != null : !ordinal.equals( sh.ordinal ) ) 
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		final int PRIME = 37;
		int result = 1;
		result = PRIME * result + ((lastMessage == null) ? 0 : lastMessage.hashCode());
		result = PRIME * result + ((orderTag == null) ? 0 : orderTag.hashCode());
		result = PRIME * result + ((ordinal == null) ? 0 : ordinal.hashCode());
		return result;
	}

}
