/*
 * Static helpers for the web service client that share no state beyond two regular expressions.
 * They flatten certificate collections, read the status code and text from Axis2 transport fault
 * messages, and load property files. They also check UUID and attachment-name syntax, and cut a
 * message stream into parts whose storage comes from a caller-supplied DataSourceFactory.
 */
package hu.gov.taltatia.ebt.client.sdk.utils;

import hu.gov.taltatia.ebt.client.sdk.exception.SdkInternalException;
import hu.gov.taltatia.ebt.client.tools.DataSourceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataSource;

import org.apache.axis2.AxisFault;
import org.apache.commons.io.IOUtils;

public class WSUtils {
	/**
	 * Checks only the 8-4-4-4-12 grouping; \w accepts letters, digits and underscore, not just
	 * hexadecimal digits.
	 */
	private static final String UUID_REGEXP = "^\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}$";

	private static final String URI_ENABLED_CHARS_REGEX = "[a-zA-Z0-9\\-_\\./]*";

	/**
	 * A paraméterként kapott, Collection listát tartalmazó listát, lapitja egy listává.
	 *
	 * @param certificates X509Certificate listát tartalmazó lista.
	 * @return X509Certificate listája.
	 */
	public static List<X509Certificate> convertCertList(List<Collection<X509Certificate>> certificates) {

		List<X509Certificate> certList = new ArrayList<X509Certificate>();

		if (certificates != null) {
			for (Collection<X509Certificate> certificateColl : certificates) {
				for (X509Certificate certificate : certificateColl) {
					certList.add(certificate);
				}
			}
		}

		return certList;
	}

	public static String getResponseCodeFromAxisFault(AxisFault fault) {

		if (fault == null) {
			return null;
		}

		String message = fault.getMessage();
		if (message == null) {
			return null;
		}

		// The match must start at the beginning of the message: "Transport error: 404 Not Found"
		// yields "404".
		Pattern pattern = Pattern.compile("^Transport error:\\s*(\\d+)");
		Matcher matcher = pattern.matcher(message);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	public static String getTransportMessageFromAxisFault(AxisFault fault) {

		if (fault == null) {
			return null;
		}

		String message = fault.getMessage();
		if (message == null) {
			return null;
		}

		Pattern pattern = Pattern.compile("^Transport error:\\s*(\\d+)\\s+(.*)$");
		Matcher matcher = pattern.matcher(message);
		if (matcher.find()) {
			// The same message yields "Not Found"; a bare code such as "Transport error: 404"
			// gives null, because \s+ needs at least one space.
			return matcher.group(2);
		}
		return null;
	}

	public static Properties loadProperties(File file) {
		try {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				Properties props = new Properties();
				props.load(fis);
				return props;
			} finally {
				IOUtils.closeQuietly(fis);
			}
		} catch(Exception e) {
			throw new SdkInternalException("error.sdk_wsutils.loadProperties_error",
					"sdk_wsutils.loadProperties_error", e);
		}
	}

	public static boolean isValidUUID(String uuid) {
		if (uuid == null) {
			return false;
		}
		return uuid.matches(UUID_REGEXP);
	}

	public static List<DataSource> split(DataSource messageStream, Integer maxSegmentSize, DataSourceFactory dataSourceFactory, String id) throws IOException {
		PushbackInputStream in = null;
		OutputStream out = null;
		try {
			List<DataSource> parts = new ArrayList<DataSource>();
			in = new PushbackInputStream(messageStream.getInputStream());

			// pos stays 0, so each copyLarge skips nothing and continues where the previous part
			// stopped in the shared stream.
			long bytesCopied = 0, pos = 0, maxSize = maxSegmentSize;
			int i = 1;

			do {
				try {
					DataSource part = dataSourceFactory.createDataSource(id + ".part" + i);
					parts.add(part);
					out = part.getOutputStream();
					bytesCopied = IOUtils.copyLarge(in, out, pos, maxSize);
				} finally {
					IOUtils.closeQuietly(out);
				}
				i++;
			} while (bytesCopied >= maxSize && hasMoreData(in));
			return parts;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/** A full segment is followed by another one only if data is left, so no empty last segment is made. */
	private static boolean hasMoreData(PushbackInputStream in) throws IOException {
		// The peeked byte is pushed back so the next copyLarge still starts with it.
		int next = in.read();
		if (next != -1) {
			in.unread(next);
		}
		return next != -1;
	}

	public static boolean isAttachmentFileNameValid(String fileName){
		// The whole name must match; an empty name passes because of the * quantifier.
		return fileName.matches(URI_ENABLED_CHARS_REGEX);
	}
}
