/*
 * Exception type in the KozvetitoException hierarchy; its three constructors only pass a message,
 * a cause or both to the parent.
 */
package hu.gov.taltatia.ebt.common.dss;

import vpop.kkk.kozvetito.KozvetitoException;

public class NoEncryptedDataException extends KozvetitoException {

    public NoEncryptedDataException(String message) {
        super(message);
    }

    public NoEncryptedDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoEncryptedDataException(Throwable cause) {
        super(cause);
    }
}
