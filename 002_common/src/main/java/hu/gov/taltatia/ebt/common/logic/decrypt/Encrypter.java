/*
 * Contract for wrapping an output stream so that written data is encrypted for the given
 * certificates using the chosen algorithm.
 */
package hu.gov.taltatia.ebt.common.logic.decrypt;

import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Collection;

public interface Encrypter {
    OutputStream encryptStream(OutputStream output, Collection<X509Certificate> certs, EncryptionAlgorithm algorithm) throws Exception;
}
