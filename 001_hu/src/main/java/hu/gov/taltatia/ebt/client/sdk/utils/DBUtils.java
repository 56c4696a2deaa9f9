/*
 * Reads facts about the database behind a JdbcTemplate and uses them to choose per-vendor
 * behaviour. Each lookup calls the named DatabaseMetaData method through Spring's
 * JdbcUtils.extractDatabaseMetaData, on a connection taken from the template's DataSource. Any
 * metadata failure is rethrown as an unchecked RuntimeException. The product name and JDBC URL
 * decide how BLOBs are read and quoted, and the identifier-case setting decides how column names
 * are cased.
 */
package hu.gov.taltatia.ebt.client.sdk.utils;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.lob.LobHandler;

public class DBUtils {

	public static String getDatabaseProductName(JdbcTemplate jdbcTemplate) {
		try {
			// The metadata method is named by a string and invoked reflectively, so the result
			// arrives as Object and must be cast.
			return (String) JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), "getDatabaseProductName");
		} catch (org.springframework.jdbc.support.MetaDataAccessException e) {
			throw new RuntimeException("Unable to determine database type!", e);
		}
	}

	public static String getJdbcUrl(JdbcTemplate jdbcTemplate) {
		try {
			return (String) JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), "getURL");
		} catch (org.springframework.jdbc.support.MetaDataAccessException e) {
			throw new RuntimeException("Unable to determine jdbc URL!", e);
		}
	}

	public static String getBlobSeparator(JdbcTemplate jdbcTemplate) {
		String databaseProductName = getDatabaseProductName(jdbcTemplate);
		// A product name starting with MySQL in any letter case yields a single quote; any other
		// name, such as Oracle, yields the empty string.
		return StringUtils.startsWithIgnoreCase(databaseProductName, "MYSQL") ? "'" : "";
	}

	public static InputStream getBlobInputStream(JdbcTemplate jdbcTemplate, LobHandler lobHandler, ResultSet rs, String blobColumnName)
			throws SQLException {

		String databaseProductName = getDatabaseProductName(jdbcTemplate);
		String jdbcUrl = getJdbcUrl(jdbcTemplate);

		InputStream in = null;

		// Both checks must hold: only MySQL with emulateLocators in the URL reads the Blob
		// directly, and every other combination goes through the LobHandler.
		if (StringUtils.startsWithIgnoreCase(databaseProductName, "MYSQL") && StringUtils.containsIgnoreCase(jdbcUrl, "emulateLocators")) {
			in = rs.getBlob(blobColumnName).getBinaryStream();
		} else {
			in = lobHandler.getBlobAsBinaryStream(rs, blobColumnName);
		}

		return in;
	}

	/**
	 * Table column name case conversion as a function of the database's storesUpperCaseIdentifiers setting.
	 *
	 * @param jdbcTemplate JdbcTemplate
	 * @param column       String
	 * @return converted column name if storesUpperCaseIdentifiers = true upper case else lower case
	 */
	public static String convertColumnCase(JdbcTemplate jdbcTemplate, String column) {
		try {
			Boolean storesUpperCaseIdentifiers = (Boolean) JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), "storesUpperCaseIdentifiers");
			// For example "name" becomes "NAME" when the database stores identifiers in upper case
			// and stays "name" otherwise; a null column stays null.
			return storesUpperCaseIdentifiers ? StringUtils.upperCase(column) : StringUtils.lowerCase(column);
		} catch (org.springframework.jdbc.support.MetaDataAccessException e) {
			throw new RuntimeException("Unable to determine storesUpperCaseIdentifiers!", e);
		}
	}
}
