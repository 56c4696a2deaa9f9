/*
 * Contract that supplies recipient certificates, failing with KeystoreException, and creates
 * Encrypter instances that take certificates per call.
 */
package hu.gov.taltatia.ebt.common.logic.decrypt;

import hu.gov.taltatia.ebt.common.security.KeystoreException;

import java.security.cert.X509Certificate;
import java.util.Collection;

public interface EncrypterFactory {
    Collection<X509Certificate> getEncrypterCertificates() throws KeystoreException;

    Encrypter createEncrypter();
}
