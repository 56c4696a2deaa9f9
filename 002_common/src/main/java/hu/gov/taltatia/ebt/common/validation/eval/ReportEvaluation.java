/*
 * Checks whether every signature in a DSS validation report passes and, for the first one that
 * does not, sorts the failure into USER, ENVIRONMENT or OTHER. evaluate walks the detailed
 * report's signatures in order. A signature passes only when its indication is TOTAL_PASSED and,
 * if xadesTRequired is set, the diagnostic data shows a T level that is technically valid. The
 * first failing signature goes to createError. That method first gathers user-fault codes and
 * returns them at once. Only if there are none does it gather environment codes, and it falls back
 * to OTHER.
 */
package hu.gov.taltatia.ebt.common.validation.eval;

import eu.europa.esig.dss.detailedreport.jaxb.XmlSignature;
import eu.europa.esig.dss.diagnostic.CertificateWrapper;
import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.enumerations.CertificateStatus;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.RevocationType;
import eu.europa.esig.dss.validation.reports.Reports;

import java.util.HashSet;
import java.util.List;

public class ReportEvaluation {

  /**
   * Defaults to true through the no-argument constructor, so a missing or invalid T level fails
   * the signature unless the caller passes false.
   */
  private boolean xadesTRequired;

  public ReportEvaluation() {
    this(true);
  }

  public ReportEvaluation(boolean xadesTRequired) {
    this.xadesTRequired = xadesTRequired;
  }

  public Result evaluate(final Reports reports) {
    List<XmlSignature> sil = reports.getDetailedReport().getSignatures();
    for (XmlSignature info : sil) {
      // For example, TOTAL_PASSED with xadesTRequired false passes without any T-level lookup.
      // With it true, a TOTAL_PASSED signature that has no T level still fails.
      boolean signatureValid = info.getConclusion().getIndication() == Indication.TOTAL_PASSED
                               && (!xadesTRequired
                                    || (reports.getDiagnosticData().isThereTLevel(info.getId()) && reports.getDiagnosticData()
                                                                                                          .isTLevelTechnicallyValid(
                                                                                                              info.getId())));
      if (!signatureValid) {
        // Later signatures are not examined, so only the first failing signature's codes are
        // reported.
        return createError(reports, info);
      }
    }

    // Also reached when the report holds no signatures, which yields a valid result.
    return new Result();
  }

  private Result createError(Reports reports, XmlSignature info) {
    // A set, so each code appears at most once, however many checks add it.
    HashSet<String> hibak = new HashSet<>();

    // ha a vegso allapot nem INDETERMINATE, a T szint kotelezo,
    // de nincs ervenyes T szint: user hiba
    if (xadesTRequired
        && info.getConclusion().getIndication() != Indication.INDETERMINATE
        && (!reports.getDiagnosticData().isThereTLevel(info.getId()) || !reports.getDiagnosticData()
                                                                                .isTLevelTechnicallyValid(
                                                                                    info.getId()))) {
      // A FAILED signature with no T level gets both this code and invalid.signature, since the
      // next check also matches.
      hibak.add("XAdES.T.notReached");
    }

    // se nem TOTAL_PASSED, se nem INDETERMINATE: ervenytelen alairas, user hiba
    if (info.getConclusion().getIndication() != Indication.TOTAL_PASSED
        && info.getConclusion().getIndication() != Indication.INDETERMINATE) {
      hibak.add("invalid.signature");
    }

    // ha van CRL vagy OCSP visszavonasi adat az alairashoz
    SignatureWrapper signature = reports.getDiagnosticData().getSignatureById(info.getId());
    // Adds the code whenever the signature has at least one related CRL or OCSP entry.
    if (signature.foundRevocations().getRelatedRevocationsByType(RevocationType.CRL).size() > 0
        || signature.foundRevocations().getRelatedRevocationsByType(RevocationType.OCSP).size()
           > 0) {
      hibak.add("CertRevocationError");
    }

    // check signing certificate present
    if (signature.getSigningCertificate() == null) {
      hibak.add("SigningCertificateNotPresent");
    }

    // Any user code returns here, so the environment checks below run only when none of the four
    // user checks matched.
    if (hibak.size() > 0) {
      return new Result(Error.USER, hibak);
    }

    // ide ma csak network vagy egyeb hibanak kene erni
    List<CertificateWrapper> certs = reports.getDiagnosticData().getUsedCertificates();
    boolean networkError = false;
    StringBuilder sb = new StringBuilder();
    // Covers every used certificate in the diagnostic data, not only this signature's. Several
    // UNKNOWN statuses still add network.error only once.
    for (CertificateWrapper cert : certs) {
      CertificateStatus status = reports.getDiagnosticData().getCertificateRevocationStatus(cert.getId());
      if (status == CertificateStatus.UNKNOWN) {
        hibak.add("network.error");
      }
    }

    // INDETERMINATE, pedig a T szint megvan es ervenyes
    if (xadesTRequired
        && info.getConclusion().getIndication() == Indication.INDETERMINATE
        && reports.getDiagnosticData().isThereTLevel(info.getId())
        && reports.getDiagnosticData().isTLevelTechnicallyValid(info.getId())) {
      // An INDETERMINATE indication despite a present, valid T level is counted as an environment
      // problem.
      hibak.add("XAdES.T.undetermined");
    }

    if (hibak.size() > 0) {
      return new Result(Error.ENVIRONMENT, hibak, sb.toString());
    }

    // For example, INDETERMINATE with xadesTRequired false and every certificate's revocation
    // status known ends here with no codes.
    return new Result(Error.OTHER);
  }
}
