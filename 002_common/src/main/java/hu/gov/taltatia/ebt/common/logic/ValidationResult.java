/*
 * Carries the outcome of one signature validation: the signers' certificates, the evaluation
 * result, the HTML report text and an optional error. Values are set only through the constructor
 * and there are no setters.
 */
package hu.gov.taltatia.ebt.common.logic;

import hu.gov.taltatia.ebt.common.validation.eval.Result;

import java.security.cert.X509Certificate;
import java.util.List;

public class ValidationResult {
    /**
     * Null when validation returned normally; ValidationLogicImpl always passes null here.
     */
    private Throwable validationError;
    private List<X509Certificate> signerCertificates;
    private String reportText;
    private Result evaluationResult;

    public ValidationResult(List<X509Certificate> signerCertificates, Result evaluationResult, String reportText, Throwable validationError) {
        this.signerCertificates = signerCertificates;
        this.evaluationResult = evaluationResult;
        this.reportText = reportText;
        this.validationError = validationError;
    }

    public Throwable getValidationError() {
        return validationError;
    }

    /**
     * Builds a multi-line summary with each signer subject on its own line; the certificate
     * section is left empty when the list is null, and a null report or error prints as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Evaluation result=[").append(getEvaluationResult().toString());
        sb.append("], Signing cert subjects: ");
        if(getSignerCertificates()!=null) {
            for(X509Certificate cert : getSignerCertificates())
                sb.append("\n"+cert.getSubjectX500Principal().getName());
        }
        sb.append("],\nReportText=[").append(getReportText());
        sb.append("],\nValidationError=").append(getValidationError());
        return sb.toString();
    }

    public List<X509Certificate> getSignerCertificates() {
        return signerCertificates;
    }

    public String getReportText() {
        return reportText;
    }

    public Result getEvaluationResult() {
        return evaluationResult;
    }
}
