/*
 * Contract for turning CMS-encrypted input into a stream of decrypted data.
 */
package hu.gov.taltatia.ebt.common.logic.decrypt;

import java.io.InputStream;

public interface Decrypter {
    InputStream decryptStream(InputStream cmsEncryptedInput) throws Exception;
}
