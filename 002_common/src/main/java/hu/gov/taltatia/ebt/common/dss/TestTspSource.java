/*
 * Answers DSS timestamp requests locally, without a network call, by signing each one with the
 * first key of a PKCS12 keystore given by a KeystoreManager. getTimeStampResponse wraps the
 * caller's digest in an RFC 3161 request, getTSAResponse opens the keystore and builds a token
 * generator and a response generator around that key, and only the encoded token goes back to DSS.
 * setTspKeystoreManager must be called before the first request, and the keystore file and
 * password are read again on every request.
 */
package hu.gov.taltatia.ebt.common.dss;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.TimestampBinary;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;

import hu.gov.taltatia.ebt.common.security.KeystoreManager;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.Store;

/**
 * TSP source for given PKCS12 keystore
 *
 */
public class TestTspSource implements TSPSource {

	/**
	 * Shared by all instances and calls; getDigestCalculator builds a fresh provider from it each
	 * time, and unlike getTSAResponse it names no provider, so the default JCA lookup applies.
	 */
	private static JcaDigestCalculatorProviderBuilder jcaDigestCalculatorProviderBuilder = new JcaDigestCalculatorProviderBuilder();

	private KeystoreManager tspKeystoreManager;
	
	/**
	 * The default constructor for TestTspSource.
	 */
	public TestTspSource() {
		// Implementation intentionally left empty.
	}

	@Override
	public TimestampBinary getTimeStampResponse(final DigestAlgorithm digestAlgorithm, final byte[] digest) {
		try {
			// Create Timestamp Request Generator
			final TimeStampRequestGenerator tsqGenerator = new TimeStampRequestGenerator();
			// Asks for the TSA certificate to be put in the token, so the chain added in
			// getTSAResponse ends up in the response.
			tsqGenerator.setCertReq(true);
			// Generate Timestamp Request
			final BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
			// The nonce is the current time in milliseconds, so two requests made in the same
			// millisecond carry the same nonce; the digest algorithm OID is taken from the
			// caller's DSS enum value.
			final TimeStampRequest request = tsqGenerator.generate(new ASN1ObjectIdentifier(digestAlgorithm.getOid()), digest, nonce);
			final TimeStampResponse response = getTSAResponse(request);
			// A rejected request (e.g. a digest other than SHA-256) carries no token, only a status.
			if (response.getTimeStampToken() == null) {
				throw new TSPException("Timestamp request rejected: " + response.getStatusString());
			}

			// Create Timestamp Token: the caller gets the token, not the whole response
			return new TimestampBinary(response.getTimeStampToken().getEncoded());
		} catch (final TSPException ex) {
			// Every checked failure and IllegalArgumentException becomes a RuntimeException with
			// the same message; the IllegalStateException thrown when the keystore cannot be
			// opened is not caught here and reaches the caller unwrapped.
			throw new RuntimeException("Invalid TSP response", ex);
		} catch (final IllegalArgumentException e) {
			throw new RuntimeException("Invalid TSP response", e);
		} catch (final OperatorCreationException e) {
			throw new RuntimeException("Invalid TSP response", e);
		} catch (final KeyStoreException e) {
			throw new RuntimeException("Invalid TSP response", e);
		} catch (final CertificateEncodingException e) {
			throw new RuntimeException("Invalid TSP response", e);
		} catch (final IOException e) {
			throw new RuntimeException("Invalid TSP response", e);
		}
	}

	private TimeStampResponse getTSAResponse(final TimeStampRequest request)
			throws KeyStoreException,
			OperatorCreationException, CertificateEncodingException,	IllegalArgumentException, TSPException {

		Pkcs12SignatureToken signatureToken;
		try {
			// The password must not be null, since toCharArray is called on it; an IOException
			// while opening becomes an IllegalStateException that names the keystore file.
			signatureToken = new Pkcs12SignatureToken(getTspKeystoreManager().getKeystoreFile(), new KeyStore.PasswordProtection(getTspKeystoreManager().getKeystorePassword().toCharArray()));
		} catch (IOException e) {
			throw new IllegalStateException("Unable to open keystore: " + getTspKeystoreManager().getKeystoreFile() + ", " + e.getMessage(), e);
		}
		// Only the first key of the keystore is used, together with its certificate and chain.
		KSPrivateKeyEntry keyEntry = (KSPrivateKeyEntry)signatureToken.getKeys().get(0);

		// The token is signed with SHA-256 and RSA through the provider named BC, so BouncyCastle
		// must be registered as a JCA provider or building the signer fails with
		// OperatorCreationException.
		JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder("SHA256WithRSAEncryption");
		contentSignerBuilder.setProvider("BC");
		ContentSigner contentSigner = contentSignerBuilder.build(keyEntry.getPrivateKey());

		DigestCalculatorProvider digestCalculatorProvider  = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
		final SignerInfoGenerator signerInfoGenerator = new JcaSignerInfoGeneratorBuilder(digestCalculatorProvider).build(contentSigner, keyEntry.getCertificate().getCertificate());

		// Create Timestamp Token Generator
		String tsaPolicyOID = new ASN1ObjectIdentifier("1.2").getId();
		// The policy OID is fixed at 1.2 for every token, and the SHA-256 digest calculator is
		// used for the signing-certificate identifier placed in the token.
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(signerInfoGenerator, getDigestCalculator(DigestAlgorithm.SHA256), new ASN1ObjectIdentifier(tsaPolicyOID));
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		// The key's whole certificate chain goes into a JcaCertStore, so the token carries it for
		// verifiers.
		for (CertificateToken token : keyEntry.getCertificateChain()) {
			chain.add(token.getCertificate());
		}
		Store certStore = new JcaCertStore(chain);
		tokenGenerator.addCertificates(certStore);

		// Create Timestamp Response Generator
		Set<String> acceptedAlgorithms = Collections.singleton(DigestAlgorithm.SHA256.getOid());
		// Only SHA-256 request digests are accepted. The response serial number is random, so each
		// token has its own, and the time is the local clock.
		final TimeStampResponseGenerator responseGenerator = new TimeStampResponseGenerator(tokenGenerator, acceptedAlgorithms);

		// Generate Timestamp Response
		return responseGenerator.generate(request, new BigInteger(64, new SecureRandom()), new Date());
	}

	/**
	 * Until this is set, any timestamp request fails with a NullPointerException in
	 * getTSAResponse.
	 */
	public void setTspKeystoreManager(KeystoreManager tspKeystoreManager) {
		this.tspKeystoreManager = tspKeystoreManager;
	}

	public KeystoreManager getTspKeystoreManager() {
		return tspKeystoreManager;
	}

	/**
	 * Returns a DigestCalculator for the given DigestAlgorithm.
	 *
	 * @param digestAlgorithm
	 * @return
	 */
	public static DigestCalculator getDigestCalculator(DigestAlgorithm digestAlgorithm) {
		try {
			final DigestCalculatorProvider digestCalculatorProvider = jcaDigestCalculatorProviderBuilder.build();
			// The AlgorithmIdentifier carries the DSS OID with NULL parameters; an algorithm the
			// provider cannot handle ends in a DSSException that names it.
			return digestCalculatorProvider.get(new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestAlgorithm.getOid()), DERNull.INSTANCE));
		} catch (OperatorCreationException e) {
			throw new DSSException(String.format("Unable to create a DigestCalculator instance. DigestAlgorithm %s is not supported", digestAlgorithm.name()), e);
		}
	}
	
}
