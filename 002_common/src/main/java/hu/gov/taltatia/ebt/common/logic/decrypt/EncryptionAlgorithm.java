/*
 * Content-encryption algorithm choices in CBC and GCM modes, passed to Encrypter.encryptStream.
 */
package hu.gov.taltatia.ebt.common.logic.decrypt;

public enum EncryptionAlgorithm {
    AES128_CBC,
    AES256_CBC,
    CAMELLIA128_CBC,
    CAMELLIA192_CBC,
    CAMELLIA256_CBC,
    DES_EDE3_CBC,
    AES128_GCM,
    AES192_GCM,
    AES256_GCM
}
