package hu.gov.taltatia.ebt.client.backend;

/**
 * Enumerators for general constants used in backend.
 */
public class BackendConstants {

    /**
     * Result status code
     */
    public enum StatusCode {

        /** Hibátlan feldolgozás */
        NO_ERROR(0),

        /** Üzenetszintű hibás feldolgozás */
        MESSAGE_ERROR(1),

        /** Környezeti (formátum) hibás feldolgozás */
        ENVIRONMENT_ERROR(2),

        /** Konfigurációs, integrációs, jogosultsági hiba */
        USER_ERROR(3),

        /** Egyéb feldolgozási hiba */
        INTERNAL_ERROR(4),

        /** Környezet fatális hibája */
        FATAL_ERROR(5);

        /**
         * The code is independent of ordinal(); getValue() reports 0 for NO_ERROR up to 5 for
         * FATAL_ERROR.
         */
        private final int value;
        private StatusCode(int newValue) { value = newValue; }
        public int getValue() { return value; }
    }
}
