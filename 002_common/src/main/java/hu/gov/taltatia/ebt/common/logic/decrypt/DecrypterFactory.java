/*
 * Contract for obtaining a Decrypter; implementations decide where the key comes from.
 */
package hu.gov.taltatia.ebt.common.logic.decrypt;

public interface DecrypterFactory {
    Decrypter createDecrypter();
}
