package hu.gov.taltatia.ebt.client.backend.logic;

import java.sql.SQLException;

import hu.gov.taltatia.ebt.client.backend.exception.UniqueConstraintException;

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

	/** HSQLDB: integrity constraint violation: unique constraint or index violation. */
	private static final int HSQLDB_UNIQUE_VIOLATION = -104;

	/**
	 * A unique-key violation becomes {@link UniqueConstraintException}; for every other error code
	 * null makes the base class fall back to its standard error-code translation.
	 */
	@Override
	protected DataAccessException customTranslate(final String task,
			final String sql, final SQLException ex) {
		switch (ex.getErrorCode()) {
		case HSQLDB_UNIQUE_VIOLATION:
			log.debug("unique constraint violation: " + sql);
			return new UniqueConstraintException(task + ": " + ex.getMessage(), ex);
		default:
			return null;
		}
	}

}
