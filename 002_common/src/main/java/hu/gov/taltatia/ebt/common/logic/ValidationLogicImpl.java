/*
 * Checks a signature document against one or more detached signed documents with DSS and packages
 * the outcome for callers. Every overload ends in the four-argument validate; a null validator
 * there means one is chosen from the signature document. Each call builds its own certificate
 * verifier from the trust list, CRL, OCSP and AIA sources that signUtils supplies, so signUtils
 * must be injected first. The DSS reports are then read three ways: signing certificates are
 * collected per signature, the report is scored by ReportEvaluation, and the detailed report is
 * rendered to HTML, all returned in one ValidationResult.
 */
package hu.gov.taltatia.ebt.common.logic;

import eu.europa.esig.dss.detailedreport.DetailedReportFacade;
import eu.europa.esig.dss.detailedreport.jaxb.XmlSignature;
import eu.europa.esig.dss.jaxb.object.Message;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.validation.AdvancedSignature;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;

import hu.gov.taltatia.ebt.common.dss.SignUtils;
import hu.gov.taltatia.ebt.common.validation.eval.ReportEvaluation;
import hu.gov.taltatia.ebt.common.validation.eval.Result;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidationLogicImpl implements ValidationLogic {
    private static final Log log = LogFactory.getLog(ValidationLogicImpl.class);

    /**
     * Source of the trust list and revocation sources; it is dereferenced at the start of every
     * validation, so it must be set before any validate call.
     */
    private SignUtils signUtils;

    /**
     * Passes a null validator, so the validator is later picked from signatureDoc itself.
     */
    public ValidationResult validate(DSSDocument signatureDoc, DSSDocument signedDocument) throws IOException {
        return validate(signatureDoc, signedDocument, null);
    }

    /**
     * Wraps the single signed document in a one-element list so that all paths reach the
     * list-based overload.
     */
    public ValidationResult validate(DSSDocument signatureDoc, DSSDocument signedDocument, SignedDocumentValidator docValidator) throws IOException {
        List<DSSDocument> signedDocuments = new ArrayList<DSSDocument>();
        signedDocuments.add(signedDocument);
        return validate(signatureDoc, signedDocuments, docValidator);
    }

    public ValidationResult validate(DSSDocument signatureDoc, List<DSSDocument> signedDocuments) throws IOException {
        return validate(signatureDoc, signedDocuments, null);
    }

    public ValidationResult validate(DSSDocument signatureDoc, List<DSSDocument> signedDocuments, SignedDocumentValidator docValidator) throws IOException {
        // A fresh verifier per call means no trust or revocation configuration is shared between
        // validations.
        CertificateVerifier certVerifier = new CommonCertificateVerifier();
        certVerifier.setTrustedCertSources(signUtils.getTrustListCertificateSource());
        certVerifier.setCrlSource(getSignUtils().createCrlSource());
        certVerifier.setOcspSource(getSignUtils().createOcspSource());
        certVerifier.setAIASource(getSignUtils().createAiaSource());

        // DSS inspects the signature document to choose a matching validator implementation; a
        // validator passed in by the caller is used as is.
        if(docValidator==null) {
            docValidator = SignedDocumentValidator.fromDocument(signatureDoc);
        }

        log.debug("docValidator: "+docValidator.getClass().getName());

        // Detached contents must be attached before validateDocument, because the signatures cover
        // data that is not inside signatureDoc.
        docValidator.setDetachedContents(signedDocuments);

        docValidator.setCertificateVerifier(certVerifier);
        Reports report = docValidator.validateDocument();
        List<XmlSignature> infos = report.getDetailedReport().getSignatures();
        ArrayList<X509Certificate> signingCerts = new ArrayList<X509Certificate>();

        log.debug("xmlSimpleReport: "+report.getXmlValidationReport());
        // One pass per signature in the detailed report; the debug block is guarded so the
        // simple-report lookups are skipped unless debug logging is on.
        for (XmlSignature info : infos) {
            if(log.isDebugEnabled()) {
                log.debug("--------------------");
                log.debug("SignatureId: " + info.getId());
                log.debug("Indication: " + report.getSimpleReport().getIndication(info.getId()));
                log.debug("FinalConclusion: "+info.getConclusion().toString());
                log.debug("SignatureFormat: " + report.getSimpleReport().getSignatureFormat(info.getId()));

                logDebugMessages("AdESValidationErrors", report.getSimpleReport().getAdESValidationErrors(info.getId()));
                logDebugMessages("AdESValidationInfo", report.getSimpleReport().getAdESValidationInfo(info.getId()));
                logDebugMessages("AdESValidationWarnings", report.getSimpleReport().getAdESValidationWarnings(info.getId()));
                logDebugMessages("QualificationErrors", report.getSimpleReport().getQualificationErrors(info.getId()));
                logDebugMessages("QualificationInfo", report.getSimpleReport().getQualificationInfo(info.getId()));
                logDebugMessages("QualificationWarnings", report.getSimpleReport().getQualificationWarnings(info.getId()));
            }

            // The AdvancedSignature is looked up by the same id as the report entry. A signature
            // without a signing-certificate token is only logged, and one whose token yields no
            // certificate adds nothing, so signingCerts can be shorter than infos or empty.
            AdvancedSignature sig = docValidator.getSignatureById(info.getId());
            if (sig != null && sig.getSigningCertificateToken() != null) {
                X509Certificate signingCert = sig.getSigningCertificateToken().getCertificate();
                if(signingCert!=null) {
                    signingCerts.add(signingCert);
                    if(log.isDebugEnabled()) log.debug("Signing cert subject: "+signingCert.getSubjectX500Principal().getName());
                }
            } else {
                log.warn("Empty SignatureInformation??? "+info);
            }
        }

        // Fixed to true, so every evaluation made here runs with the XAdES-T requirement switched
        // on.
        boolean xadesTRequired = true;

        ReportEvaluation evaluation = new ReportEvaluation(xadesTRequired);
        Result evaluationResult = evaluation.evaluate(report);

        // A rendering failure is logged and leaves htmlReport null instead of failing the
        // validation, so callers must accept a result without report text.
        DetailedReportFacade detailedReportFacade  = DetailedReportFacade.newFacade();
        String htmlReport = null;
        try {
            htmlReport = detailedReportFacade.generateHtmlReport(report.getDetailedReportJaxb());
        } catch (IOException | TransformerException | JAXBException e) {
            String err = "Unable to generate report, "+e.getMessage();
            log.error(err,e);
        }

        // The error argument is always null on this path; exceptions from validateDocument
        // propagate to the caller instead of being stored.
        ValidationResult result = new ValidationResult(signingCerts, evaluationResult, htmlReport, null);
        if(log.isDebugEnabled()) log.debug("ValidationResult: "+result.toString());
        return result;
    }

    /**
     * Writes one debug line per message as "title: key -> value"; an empty list logs nothing. It
     * is only called inside the debug guard above.
     */
    protected void logDebugMessages(String title, List<Message> messages) {
        for (Message msg : messages)
            log.debug(title+": " + msg.getKey() + " -> " + msg.getValue());
    }

    public void setSignUtils(SignUtils signUtils) {
        this.signUtils = signUtils;
    }

    public SignUtils getSignUtils() {
        return signUtils;
    }
}
