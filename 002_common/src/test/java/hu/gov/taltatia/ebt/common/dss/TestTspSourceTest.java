/*
 * Creates a self-signed RSA certificate with the critical timestamping extended key usage and
 * stores it with its key in a PKCS#12 file. It then points a TestTspSource at that file through a
 * KeystoreManagerImpl. The test checks that a SHA-256 digest gets back a CMS timestamp token whose
 * message imprint is exactly that digest. It also checks that a SHA-1 request fails with a
 * RuntimeException whose cause is a TSPException.
 */
package hu.gov.taltatia.ebt.common.dss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hu.gov.taltatia.ebt.common.security.KeystoreManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;

/**
 * A helyi időbélyegző (az st és a prep XAdES-T aláírásai): SHA-256 kérésre időbélyeg, más kivonatra
 * elutasítás.
 */
class TestTspSourceTest {

	/**
	 * Holds the keystore file; JUnit creates and removes it for each test.
	 */
	@TempDir
	Path dir;

	@Test
	void sha256RequestGetsTokenOtherDigestIsRejected() throws Exception {
		// initProvider registers BC only if it is missing, so calling it in every test is
		// harmless.
		ProviderInitializator.initProvider();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name subject = new X500Name("CN=tsa");
		// Valid from one minute ago to one hour ahead, so the certificate is valid when the
		// timestamp is made, even with small clock differences.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 3600000L), subject, pair.getPublic());
		// RFC 3161 expects a TSA certificate to carry timestamping as its critical extended key
		// usage.
		builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The entry and the store use the same password.
		ks.setKeyEntry("tsa", pair.getPrivate(), "secret".toCharArray(), new Certificate[] { cert });
		File file = dir.resolve("tsa.p12").toFile();
		try (OutputStream out = new FileOutputStream(file)) {
			ks.store(out, "secret".toCharArray());
		}
		// Only the file path and the store password are set; type and key password are left as the
		// manager has them.
		KeystoreManagerImpl keystore = new KeystoreManagerImpl();
		keystore.setKeystoreFile(file.getAbsolutePath());
		keystore.setKeystorePassword("secret");
		TestTspSource tsp = new TestTspSource();
		tsp.setTspKeystoreManager(keystore);

		byte[] digest = MessageDigest.getInstance("SHA-256").digest(new byte[] { 1, 2, 3 });
		// The response bytes are parsed as CMS SignedData and then as a timestamp token. Its
		// imprint must equal the digest that was sent.
		TimeStampToken token = new TimeStampToken(new CMSSignedData(tsp.getTimeStampResponse(DigestAlgorithm.SHA256, digest).getBytes()));
		assertArrayEquals(digest, token.getTimeStampInfo().getMessageImprintDigest());

		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(new byte[] { 1, 2, 3 });
		// The SHA-1 request is rejected with a RuntimeException that wraps the TSPException.
		assertInstanceOf(TSPException.class, assertThrows(RuntimeException.class, () -> tsp.getTimeStampResponse(DigestAlgorithm.SHA1, sha1)).getCause());
	}
}
