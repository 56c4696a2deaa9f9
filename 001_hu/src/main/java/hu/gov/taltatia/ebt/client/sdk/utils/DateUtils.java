/*
 * Converts between Java dates and XML Schema dateTime text, returning null for null input in both
 * directions and for empty text when parsing.
 */
package hu.gov.taltatia.ebt.client.sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Csatlakozók felé kifelé dátumokat generáló függvényei.
 *
 */
public class DateUtils {
	private static final String XSD_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	public static String toXsdDateTime(Long time) {
		if (time == null) {
			return null;
		}
		return toXsdDateTime(new Date(time));
	}

	public static String toXsdDateTime(Date date) {
		if (date == null) {
			return null;
		}
		String dt = new SimpleDateFormat(XSD_DATE_TIME_FORMAT).format(date);
		// The Z pattern gives the offset without a colon, such as +0100; splitting off the last
		// two characters produces +01:00, as xsd:dateTime requires.
		return dt.substring(0, dt.length() - 2) + ':' + dt.substring(dt.length() - 2);
	}

	public static Date parseXsdDateTime(String dateStr) throws ParseException {
		if (StringUtils.isEmpty(dateStr)) {
			return null;
		}
		Calendar datum = javax.xml.bind.DatatypeConverter.parseDateTime(dateStr);
		return datum.getTime();
	}
}
