package hu.gov.taltatia.ebt.client.backend.exception;

import org.springframework.dao.DataIntegrityViolationException;

/**
 * Unique Constraint Violated Exception
 */
public class UniqueConstraintException extends DataIntegrityViolationException {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor for UniqueConstraintException.
     *
     * @param msg the detail message
     */
    public UniqueConstraintException(String msg) {
        // As a DataIntegrityViolationException, it is also caught by handlers for Spring data
        // integrity errors.
        super(msg);
    }

    /**
     * Constructor for UniqueConstraintException.
     *
     * @param msg   the detail message
     * @param ex the root cause from the data access API in use
     */
    public UniqueConstraintException(String msg, Throwable ex) {
        // The cause stays reachable through getCause().
        super(msg, ex);
    }
}
