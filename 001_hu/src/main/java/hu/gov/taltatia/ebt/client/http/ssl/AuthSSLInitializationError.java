package hu.gov.taltatia.ebt.client.http.ssl;

/**
 * Signals a fatal error during authenticated SSL initialization.
 */
public class AuthSSLInitializationError extends Error {
    
    /**
     * Creates a new AuthSSLInitializationError.
     */
    public AuthSSLInitializationError() {
        super();
    }

    /**
     * Creates a new AuthSSLInitializationError with the specified detail message.
     *
     * @param message The exception detail message
     */
    public AuthSSLInitializationError(String message) {
        // Extends Error, not Exception, so callers need not declare it and catch (Exception)
        // handlers do not catch it.
        super(message);
    }
}
