/*
 * Lists the authentication modes a caller can choose: none, basic or certificate-based.
 */
package hu.gov.taltatia.ebt.common.dss;

public enum AuthenticationMethod {
    NO_AUTH,
    BASIC,
    CERTIFICATE
}
