/*
 * Holds the outcome of a signature evaluation: a valid flag, an error category, a set of error
 * codes and an optional detail text. The no-argument constructor means valid, with a null type and
 * no codes. Every other constructor marks the result invalid. toString and getErrorCodesAsString
 * render the codes joined by a separator.
 */
package hu.gov.taltatia.ebt.common.validation.eval;

import java.util.HashSet;
import java.util.Set;

public class Result {

  private boolean signatureValid;
  private Error errorType;
  private Set<String> errorCodes;
  private String errorDetail;

  public Result(){
    signatureValid = true;
    errorCodes = new HashSet<>();
  }

  public Result(Error error) {
    // Empty code set and null detail, so toString prints "ErrorDetail=[null]".
    this(error, new HashSet(), null);
  }

  public Result(Error error, Set<String> errorCodes) {
    this(error, errorCodes, null);
  }

  public Result(Error error, Set<String> errorCodes, String errorDetail) {
    this.errorType = error;
    this.signatureValid = false;
    // The caller's set is stored by reference, not copied, so later changes to it show here.
    this.errorCodes = errorCodes;
    this.errorDetail = errorDetail;
  }

  public boolean isSignatureValid() {
    return this.signatureValid;
  }

  public boolean isUserError() {
    // A valid result has a null type, so all three category checks return false.
    return this.errorType == Error.USER;
  }

  public boolean isEnvironmentError() {
    return this.errorType == Error.ENVIRONMENT;
  }

  public boolean isOtherError() {
    return this.errorType == Error.OTHER;
  }

  public Set<String> getErrorCodes() {
    return this.errorCodes;
  }

  public String getErrorDetail() {
    return errorDetail;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    if (isSignatureValid()) {
      sb.append("Signature is valid");
    } else {
      sb.append("Error type=" + errorType);
    }

    sb.append(", Error codes=[").append(this.getErrorCodesAsString(", "));
    sb.append("],\nErrorDetail=[").append(this.getErrorDetail());
    sb.append("]");

    return sb.toString();
  }

  /**
   * Codes {a, b} with ", " give "a, b", in the set's iteration order. Null codes give an empty
   * string.
   */
  public String getErrorCodesAsString(String separator) {
    StringBuilder sb = new StringBuilder();
    int i=0;
    if (errorCodes != null ) {
      for (String h : this.errorCodes) {
        if (i++ > 0) {  // ne allijon separator-al, vegen is
          sb.append(separator);
        }
        sb.append(h);
      }
    }
    return sb.toString();
  }

}
