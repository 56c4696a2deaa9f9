package hu.gov.taltatia.ebt.client.backend.logic;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;

/**
 * Custom exception translator.
 */
public class ExceptionTranslator extends SQLErrorCodeSQLExceptionTranslator {
	/** Constant class-level logger. */
	private static final Log log = LogFactory.getLog(ExceptionTranslator.class);

	/**
	 * Returning null makes the base class fall back to its standard error-code translation, so
	 * every SQL error code currently gets default handling.
	 */
	@Override
	protected DataAccessException customTranslate(final String task,
			final String sql, final SQLException ex) {
		switch (ex.getErrorCode()) {
		default:
			return null;
		}
	}

}
