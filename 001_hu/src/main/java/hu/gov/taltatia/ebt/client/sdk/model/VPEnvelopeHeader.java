/*
 * Models a SOAP header with message ID, related message, type, sender, recipient, on-behalf-of
 * party, reply address and creation time, and converts it to and from java.util.Properties. The
 * setters store non-blank messageID and relatesTo values with a "uuid:" prefix, and the Raw
 * getters return them without it, in upper case. getProperties writes the Raw forms, and the
 * Properties constructor passes them back through the prefixing setters. Equality ignores the
 * milliseconds of the creation time, and hashCode hashes whole seconds to match.
 */
package hu.gov.taltatia.ebt.client.sdk.model;

import hu.gov.taltatia.ebt.client.sdk.utils.DateUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * WS SOAPHeader fejfájl VP-nyelvezet szerint.
 */
 public class VPEnvelopeHeader
   implements Cloneable
 {
   private String messageID;
   private String relatesTo;
   private String messageType;
   private String from;
   private String to;
   private String onBehalfOf;
   private String replyTo;
   private Date created;

   public VPEnvelopeHeader(){
   }

   /**
    * Each key is read, trimmed and turned into null when empty, so a missing or blank entry leaves
    * its field null, and a null Properties leaves every field null. The declared ParseException
    * can only come from parsing the untrimmed created value.
    */
   public VPEnvelopeHeader(Properties properties) throws ParseException {
     if (properties != null) {
       // Because this goes through setMessageID, a value written by getProperties such as "AB12"
       // is stored again as "uuid:AB12".
       setMessageID(StringUtils.trimToNull(properties.getProperty("messageID")));
       setRelatesTo(StringUtils.trimToNull(properties.getProperty("relatesTo")));
       setMessageType(StringUtils.trimToNull(properties.getProperty("messageType")));
       setFrom(StringUtils.trimToNull(properties.getProperty("from")));
       setTo(StringUtils.trimToNull(properties.getProperty("to")));
       setOnBehalfOf(StringUtils.trimToNull(properties.getProperty("onBehalfOf")));
       setReplyTo(StringUtils.trimToNull(properties.getProperty("replyTo")));
       setCreated(DateUtils.parseXsdDateTime(properties.getProperty("created")));
     }
   }

   /**
    * A null source throws NullPointerException. The created Date is shared with the source, not
    * copied.
    */
   public VPEnvelopeHeader(VPEnvelopeHeader vpEnvelopeHeader)
   {
     // Copying through the setters applies the prefix rule again, and it leaves IDs that already
     // carry the prefix unchanged.
     setMessageID(vpEnvelopeHeader.getMessageID());
     setRelatesTo(vpEnvelopeHeader.getRelatesTo());
     setMessageType(vpEnvelopeHeader.getMessageType());
     setFrom(vpEnvelopeHeader.getFrom());
     setTo(vpEnvelopeHeader.getTo());
     setOnBehalfOf(vpEnvelopeHeader.getOnBehalfOf());
     setReplyTo(vpEnvelopeHeader.getReplyTo());
     setCreated(vpEnvelopeHeader.getCreated()); }

   @Override
   public String toString()
   {
     return "VPEnvelopeHeader [messageID=" + this.messageID + ", relatesTo=" + this.relatesTo + ", messageType=" +
       this.messageType + ", from=" + this.from + ", to=" + this.to + ", onBehalfOf=" + this.onBehalfOf +
       ", replyTo=" + this.replyTo + ", created=" + DateUtils.toXsdDateTime(this.created) + "]";
    }

   @Override
   protected Object clone() throws CloneNotSupportedException {
     return super.clone();
   }

   /** UUID prefixelt formátum kezelése */
   public void setMessageIDRaw(String aUUID) 
 {	    setMessageID( aUUID );	  }
 
   public String getMessageIDRaw() 
 {
      // Strips leading whitespace, a case-insensitive "uuid:" and the whitespace after it, then
      // upper-cases, so "uuid:ab12" gives "AB12". Null or blank IDs come back unchanged.
      if (StringUtils.isNotBlank(this.messageID))
       return this.messageID.replaceAll("(?i)^\\s*uuid:\\s*","").toUpperCase();
      return this.messageID;
    }
 
    /** UUID prefixelt formátum kezelése */
     public void setRelatesToRaw(String aUUID) 	 {	    setRelatesTo( aUUID );	  }
 
   public String getRelatesToRaw() 
 {
      if (StringUtils.isNotBlank(this.relatesTo))
       return this.relatesTo.replaceAll("(?i)^\\s*uuid:\\s*","").toUpperCase();
      return this.relatesTo;
   }
 	 
   public Properties getProperties()
   { 
     Properties props = new Properties();
     // IDs are written in their Raw form, and each null field becomes an empty string, since
     // Properties.setProperty rejects null values. The Properties constructor turns those empty
     // strings back into null.
     props.setProperty("messageID", StringUtils.defaultString(getMessageIDRaw()));
     props.setProperty("relatesTo", StringUtils.defaultString(getRelatesToRaw()));
     props.setProperty("messageType", StringUtils.defaultString(this.messageType));
     props.setProperty("from", StringUtils.defaultString(this.from));
     props.setProperty("to", StringUtils.defaultString(this.to));
     props.setProperty("onBehalfOf", StringUtils.defaultString(this.onBehalfOf));
     props.setProperty("replyTo", StringUtils.defaultString(this.replyTo));
     props.setProperty("created", StringUtils.defaultString(DateUtils.toXsdDateTime(this.created)));

     return props;
   }

   /**
 * A messageID elé uuid: előtagot tesz, ha még nincs rajta
 */
   public void setMessageID(String messageID)
 {
      // Null, empty and whitespace-only input is stored as given, with no prefix. Otherwise "ab12"
      // becomes "uuid:ab12", while "UUID:ab12" is kept as it is, because the prefix check ignores
      // case.
      if (StringUtils.isBlank(messageID))
       this.messageID = messageID;
      else {
       if (StringUtils.startsWithIgnoreCase(messageID, "uuid:"))
         this.messageID = messageID;
       else
         this.messageID = ("uuid:" + messageID);
     }
   }

   public String getMessageID() {
     return this.messageID;
   }

   /**
     * A relatesTo elé uuid: előtagot tesz, ha még nincs rajta
     */
   public void setRelatesTo(String relatesTo)
 {
      if (StringUtils.isBlank(relatesTo))
       this.relatesTo = relatesTo;
      else {
       if (StringUtils.startsWithIgnoreCase(relatesTo, "uuid:"))
         this.relatesTo = relatesTo;
       else
         this.relatesTo = ("uuid:" + relatesTo);
     }
   }

   public String getRelatesTo() {
     return this.relatesTo;
   }

   public void setMessageType(String messageType) {
     this.messageType = messageType;
   }

   public String getMessageType() {
     return this.messageType;
   }

   public void setFrom(String from) {
     this.from = from;
   }

   public String getFrom() {
     return this.from;
   }

   public void setTo(String to) {
     this.to = to;
   }

   public String getTo() {
     return this.to;
   }

   public void setOnBehalfOf(String onBehalfOf) {
     this.onBehalfOf = onBehalfOf;
   }

   public String getOnBehalfOf() {
     return this.onBehalfOf;
   }

   public void setReplyTo(String replyTo) {
     this.replyTo = replyTo;
   }

   public String getReplyTo() {
     return this.replyTo;
   }

   public void setCreated(Date created) {
     this.created = created;
   }

   public Date getCreated() {
     return this.created;
   }

   @Override
   public boolean equals(Object o) {
     if (this == o)
       return true;
     if (!(o instanceof VPEnvelopeHeader))
       return false;
     final VPEnvelopeHeader veh = (VPEnvelopeHeader) o;
     // IDs are compared in their stored, prefixed form and case-sensitively. A header rebuilt from
     // getProperties has upper-cased IDs, so it equals the original only if the original IDs were
     // already upper case.
     if (this.messageID == null ? veh.messageID != null : !this.messageID.equals(veh.messageID))
       return false;
     if (this.relatesTo == null ? veh.relatesTo != null : !this.relatesTo.equals(veh.relatesTo))
       return false;
     if (this.messageType == null ? veh.messageType != null : !this.messageType.equals(veh.messageType))
       return false;
     if (this.from == null ? veh.from != null : !this.from.equals(veh.from)) {
       return false;
     }
     if (this.to == null ? veh.to != null : !this.to.equals(veh.to)) {
       return false;
     }
     if (this.onBehalfOf == null ? veh.onBehalfOf != null : !this.onBehalfOf.equals(veh.onBehalfOf))
       return false;
     if (this.replyTo == null ? veh.replyTo != null : !this.replyTo.equals(veh.replyTo))
       return false;
     // A null creation time equals only another null one.
     if (this.created == null)
       return veh.created == null;
     if (veh.created == null)
       return false;
     // az időpontok összevetése a milliszekundumok nélkül
     final Calendar c1 = new GregorianCalendar();
     c1.setTime(this.created);
     // With the milliseconds zeroed on both calendars, 12:00:00.250 and 12:00:00.900 are equal,
     // while 12:00:00.900 and 12:00:01.100 stay different because their seconds differ.
     c1.set(Calendar.MILLISECOND, 0);
     final Calendar c2 = new GregorianCalendar();
     c2.setTime(veh.created);
     c2.set(Calendar.MILLISECOND, 0);
     return c1.equals(c2);
   }

   @Override
   public int hashCode() {
     // Hashes the same fields that equals compares. The created term uses floorDiv, which rounds
     // toward negative infinity like the millisecond truncation in equals, so before 1970 both -1
     // ms and -1000 ms land in second -1 and equal headers hash alike.
     final int PRIME = 37;
     int result = 1;
     result = PRIME * result + (this.messageID == null ? 0 : this.messageID.hashCode());
     result = PRIME * result + (this.relatesTo == null ? 0 : this.relatesTo.hashCode());
     result = PRIME * result + (this.messageType == null ? 0 : this.messageType.hashCode());
     result = PRIME * result + (this.from == null ? 0 : this.from.hashCode());
     result = PRIME * result + (this.to == null ? 0 : this.to.hashCode());
     result = PRIME * result + (this.onBehalfOf == null ? 0 : this.onBehalfOf.hashCode());
     result = PRIME * result + (this.replyTo == null ? 0 : this.replyTo.hashCode());
     // whole seconds, as equals compares the times without milliseconds
     result = PRIME * result + (this.created == null ? 0 : Long.hashCode(Math.floorDiv(this.created.getTime(), 1000L)));
     return result;
   } 
 }
