/*
 * Builds an ASiC-E container with a XAdES signature over the given documents and writes it to the
 * output stream. Every convenience overload ends in the four-argument signDocuments: without a
 * level it uses XAdES-BASELINE-T, and without a list it adds no extra certificates. That method
 * loads the private key through the keystore manager and refuses a certificate that is expired or
 * not yet valid. It then asks the DSS service for the bytes to sign, signs them with a JCE
 * Signature and lets the service assemble the container. The keystore manager must be set before
 * any call, because loadKey reads it without a null check.
 */
package hu.gov.taltatia.ebt.common.logic;

import eu.europa.esig.dss.asic.common.ASiCContent;
import eu.europa.esig.dss.asic.xades.ASiCWithXAdESSignatureParameters;
import eu.europa.esig.dss.asic.xades.signature.ASiCWithXAdESService;
import eu.europa.esig.dss.asic.xades.signature.SimpleASiCWithXAdESFilenameFactory;
import eu.europa.esig.dss.enumerations.ASiCContainerType;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import hu.gov.taltatia.ebt.common.dss.InvalidCertificateException;
import hu.gov.taltatia.ebt.common.security.KeystoreManager;
import hu.gov.taltatia.ebt.common.signature.token.EbtKSPrivateKeyEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ASiC-E konténer XAdES aláírással: a dokumentumok, META-INF/signatures.xml, META-INF/manifest.xml
 * és mimetype. A kulcs a {@link KeystoreManager}-ből, az időbélyeg a {@link TSPSource}-ból jön.
 */
public class SignerLogicImpl implements SignerLogic {

	private static final Log log = LogFactory.getLog(SignerLogicImpl.class);

	/**
	 * Supplies the keystore, the private key alias and its password. It is read again on every
	 * signing call.
	 */
	private KeystoreManager keystoreManager;

	/**
	 * Handed unchanged to the DSS service on every signing call.
	 */
	private TSPSource tspSource;

	@Override
	public void signDocuments(List<DSSDocument> documents, OutputStream output)
			throws IOException, KeyStoreException, NoSuchAlgorithmException {
		// No extra certificates and the default level.
		signDocuments(null, defaultLevel(), documents, output);
	}

	@Override
	public void signDocuments(List<X509Certificate> certificates, List<DSSDocument> documents, OutputStream output)
			throws IOException, KeyStoreException, NoSuchAlgorithmException {
		signDocuments(certificates, defaultLevel(), documents, output);
	}

	@Override
	public void signDocuments(SignatureLevel level, List<DSSDocument> documents, OutputStream output)
			throws IOException, KeyStoreException, NoSuchAlgorithmException {
		signDocuments(null, level, documents, output);
	}

	/**
	 * @param certificates further certificates put into the signature beside the key's chain (may be null)
	 */
	@Override
	public void signDocuments(List<X509Certificate> certificates, SignatureLevel level, List<DSSDocument> documents, OutputStream output)
			throws IOException, KeyStoreException, NoSuchAlgorithmException {
		// The key is loaded from the keystore again on every call, so changes to the keystore
		// manager take effect on the next signature.
		EbtKSPrivateKeyEntry key = loadKey();
		try {
			// An expired or not yet valid signing certificate is refused before anything is signed.
			key.getCertificate().getCertificate().checkValidity();
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			// Wrapped unchecked, so it escapes the declared throws clause; the cause keeps the
			// exact reason.
			throw new InvalidCertificateException(e);
		}

		ASiCWithXAdESSignatureParameters parameters = new ASiCWithXAdESSignatureParameters();
		// ASiC-E is the container type that can hold several documents, which the list-based
		// overloads rely on.
		parameters.aSiC().setContainerType(ASiCContainerType.ASiC_E);
		parameters.setSignatureLevel(level);
		parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
		parameters.setSigningCertificate(key.getCertificate());
		// The key's own chain comes first, then the caller's certificates are appended in list
		// order. Duplicates are not filtered out.
		List<CertificateToken> chain = new ArrayList<CertificateToken>();
		Collections.addAll(chain, key.getCertificateChain());
		if (certificates != null) {
			for (X509Certificate certificate : certificates) {
				chain.add(new CertificateToken(certificate));
			}
		}
		parameters.setCertificateChain(chain);

		ASiCWithXAdESService service = new ASiCWithXAdESService(new CommonCertificateVerifier());
		service.setTspSource(tspSource);
		// Every container gets the SIGNATURE_FILE_NAME constant as the name of its signature
		// entry, instead of the name the default factory would choose.
		SimpleASiCWithXAdESFilenameFactory filenameFactory = new SimpleASiCWithXAdESFilenameFactory() {
			@Override
			public String getSignatureFilename(ASiCContent asicContent) {
				return SIGNATURE_FILE_NAME;
			}
		};
		service.setAsicFilenameFactory(filenameFactory);

		// Signing takes two steps with the same documents and the same parameters object: compute
		// the data to sign here, then pass the external signature value to signDocument below.
		ToBeSigned dataToSign = service.getDataToSign(documents, parameters);
		// Combines the key's algorithm with SHA-256. For an RSA key this gives RSA_SHA256, whose
		// JCE id SHA256withRSA is used below.
		SignatureAlgorithm algorithm = SignatureAlgorithm.getAlgorithm(key.getEncryptionAlgorithm(), parameters.getDigestAlgorithm());
		SignatureValue signatureValue;
		try {
			Signature signature = Signature.getInstance(algorithm.getJCEId());
			signature.initSign(key.getPrivateKey());
			signature.update(dataToSign.getBytes());
			signatureValue = new SignatureValue(algorithm, signature.sign());
		} catch (NoSuchAlgorithmException e) {
			// NoSuchAlgorithmException is itself a GeneralSecurityException, so it has to be
			// caught first to pass through unwrapped.
			throw e;
		} catch (GeneralSecurityException e) {
			// Other failures, such as an unsuitable key or a signing error, become
			// KeyStoreException to fit the declared throws.
			throw new KeyStoreException(e);
		}
		DSSDocument signed = service.signDocument(documents, parameters, signatureValue);
		// The guard avoids building the message string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("signed " + documents.size() + " document(s) at " + level + " with " + key.getAlias());
		}
		// Nothing reaches the output until signing has succeeded.
		signed.writeTo(output);
	}

	@Override
	public void signDocument(DSSDocument document, OutputStream output)
			throws IOException, KeyStoreException, NoSuchAlgorithmException {
		// A single document goes through the list overload, so it is signed at the default level.
		signDocuments(Collections.singletonList(document), output);
	}

	@Override
	public void signDocument(SignatureLevel level, DSSDocument document, OutputStream output)
			throws IOException, KeyStoreException, NoSuchAlgorithmException {
		signDocuments(level, Collections.singletonList(document), output);
	}

	/**
	 * The configured key (privateKeyAlias), or the first key entry of the keystore.
	 */
	private EbtKSPrivateKeyEntry loadKey() throws KeyStoreException, NoSuchAlgorithmException {
		// Returns the configured key entry, or the first key entry in the keystore's alias order
		// when no alias is configured.
		KeyStore keyStore = keystoreManager.getKeyStore();
		String alias = keystoreManager.getPrivateKeyAlias();
		// A null or empty alias falls back to the first alias that is a key entry. If there is
		// none, alias keeps its null or empty value and the lookup below fails.
		if (alias == null || alias.isEmpty()) {
			for (String candidate : Collections.list(keyStore.aliases())) {
				if (keyStore.isKeyEntry(candidate)) {
					alias = candidate;
					break;
				}
			}
		}
		String password = keystoreManager.getPrivateKeyPassword();
		try {
			// A null password is passed on as a null char array.
			KeyStore.Entry entry = keyStore.getEntry(alias, new KeyStore.PasswordProtection(password == null ? null : password.toCharArray()));
			// Covers a missing alias, where getEntry returns null, as well as a certificate or
			// secret-key entry. Both are reported with the alias name.
			if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
				throw new KeyStoreException("PrivateKey " + alias + " not found");
			}
			return new EbtKSPrivateKeyEntry((KeyStore.PrivateKeyEntry) entry, alias);
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			// These already fit the declared throws and are rethrown as they are.
			throw e;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// Any other security failure, for example a wrong key password, and
			// IllegalArgumentException are turned into KeyStoreException.
			throw new KeyStoreException(e);
		}
	}

	/** Without a given level the signature is timestamped (XAdES-T). */
	private SignatureLevel defaultLevel() {
		return SignatureLevel.XAdES_BASELINE_T;
	}

	public void setKeystoreManager(KeystoreManager keystoreManager) {
		this.keystoreManager = keystoreManager;
	}

	public void setTspSource(TSPSource tspSource) {
		this.tspSource = tspSource;
	}
}
