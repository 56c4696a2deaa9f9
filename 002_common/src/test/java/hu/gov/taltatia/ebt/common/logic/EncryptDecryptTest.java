/*
 * Runs documents through encryption and decryption with throwaway PKCS#12 keystores made in a
 * temporary directory, wiring EncrypterLogicImpl, DecrypterLogicImpl and the Pkcs12 factories by
 * hand. Each keystore holds one fresh key with a self-signed certificate, wrapped in a
 * KeystoreManagerImpl set to PKCS12 and provider BC. The tests cover a plain round trip, a
 * brainpool EC recipient beside an RSA recipient without key usage, and the issuer name and serial
 * number written into the XML. They also cover stream decryption with read, skip and recipients
 * named by subject key identifier. A keystore that holds no recipient key must give
 * UnknownKeyException.
 */
package hu.gov.taltatia.ebt.common.logic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hu.gov.taltatia.ebt.common.dss.ProviderInitializator;
import hu.gov.taltatia.ebt.common.dss.UnknownKeyException;
import hu.gov.taltatia.ebt.common.logic.decrypt.EncryptionAlgorithm;
import hu.gov.taltatia.ebt.common.logic.decrypt.Pkcs12DecrypterFactory;
import hu.gov.taltatia.ebt.common.logic.decrypt.Pkcs12EncrypterFactory;
import hu.gov.taltatia.ebt.common.security.KeystoreManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Titkosítás és visszafejtés PKCS#12 kulccsal, a konfigurált logikai osztályokon át.
 */
class EncryptDecryptTest {

	/**
	 * Holds the generated .p12 files for one test.
	 */
	@TempDir
	Path dir;

	@Test
	void encryptedDocumentComesBackAndForeignKeyIsRefused() throws Exception {
		// BC must be registered before the calls below that ask for provider BC by name.
		ProviderInitializator.initProvider();
		KeystoreManagerImpl recipient = keystore("recipient");
		// Its key is never named as a recipient.
		KeystoreManagerImpl stranger = keystore("stranger");

		// Accented characters in UTF-8 check that the bytes come back unchanged, not only ASCII.
		byte[] plain = "<Test xmlns=\"urn:x\">árvíztűrő tükörfúrógép</Test>".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// No recipient list is given. The decryption below shows that the test expects the
		// encrypter's own keystore certificate to become a recipient.
		encrypter(recipient).encryptDocument(new ByteArrayInputStream(plain), encrypted, new ArrayList<>());

		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		decrypter(recipient).decryptDocument(new ByteArrayInputStream(encrypted.toByteArray()), decrypted);
		assertArrayEquals(plain, decrypted.toByteArray());

		// The stranger's keystore matches no recipient, so decryption must stop before any output.
		assertThrows(UnknownKeyException.class, () -> decrypter(stranger)
				.decryptDocument(new ByteArrayInputStream(encrypted.toByteArray()), new ByteArrayOutputStream()));
	}

	private DecrypterLogicImpl decrypter(KeystoreManagerImpl keystoreManager) {
		DecrypterLogicImpl decrypter = new DecrypterLogicImpl();
		decrypter.setDecrypterFactory(decrypterFactory(keystoreManager));
		return decrypter;
	}

	/** EC címzett nem alapértelmezett görbén (brainpoolP256r1) és kulcshasználat nélküli RSA címzett egy borítékban: mindkettő visszafejti. */
	@Test
	void documentComesBackForBrainpoolRecipientAndForCertificateWithoutKeyUsage() throws Exception {
		ProviderInitializator.initProvider();
		// The brainpool curve is requested from BC explicitly by name.
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "BC");
		ec.initialize(new ECGenParameterSpec("brainpoolP256r1"));
		KeystoreManagerImpl brainpool = keystore("brainpool", ec.generateKeyPair(), "SHA256withECDSA", true);
		// Without the keyUsage extension, this checks that a certificate with no key usage is
		// still accepted as a recipient.
		KeystoreManagerImpl noKeyUsage = keystore("nokeyusage", rsa(), "SHA256withRSA", false);

		byte[] plain = "<Test xmlns=\"urn:x\">EC</Test>".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// Both certificates are named as recipients of one envelope.
		encrypter(brainpool).encryptDocument(new ByteArrayInputStream(plain), encrypted, new ArrayList<>(),
				Arrays.asList(certificate(brainpool), certificate(noKeyUsage)));

		// Each recipient decrypts the same bytes on its own.
		for (KeystoreManagerImpl recipient : Arrays.asList(brainpool, noKeyUsage)) {
			ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
			decrypter(recipient).decryptDocument(new ByteArrayInputStream(encrypted.toByteArray()), decrypted);
			assertArrayEquals(plain, decrypted.toByteArray());
		}
	}

	/** Címzett és kibocsátója: az X509IssuerSerial a kibocsátó nevét és a címzett sorszámát hordozza. */
	@Test
	void issuerSerialNamesTheRecipientsSerialNumber() throws Exception {
		ProviderInitializator.initProvider();
		KeystoreManagerImpl recipient = keystore("recipient");
		// A separate self-signed certificate plays the issuer; it is paired with the recipient
		// only through certList.
		X509Certificate issuer = certificate(keystore("issuer"));
		List<Collection<X509Certificate>> certList = new ArrayList<>();
		certList.add(Arrays.asList(certificate(recipient), issuer));
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		encrypter(recipient).encryptDocument(new ByteArrayInputStream("<a/>".getBytes(StandardCharsets.UTF_8)), encrypted, certList, Arrays.asList(certificate(recipient)));

		String xml = encrypted.toString(StandardCharsets.UTF_8.name());
		// (?s) lets the dots cross line breaks, and the greedy leading .* makes the capture the
		// last X509SerialNumber element if there are several.
		assertEquals(certificate(recipient).getSerialNumber().toString(), xml.replaceAll("(?s).*<enc:X509SerialNumber>(.*?)</enc:X509SerialNumber>.*", "$1"));
		// The expected issuer name is the issuer's subject in getName() form, RFC 2253.
		assertEquals(issuer.getSubjectX500Principal().getName(), xml.replaceAll("(?s).*<enc:X509IssuerName>(.*?)</enc:X509IssuerName>.*", "$1"));
	}

	/**
	 * A visszafejtő folyam: a skip a nyílt szövegben lép előre; a tárolótól SKI-vel megnevezett
	 * idegen címzett átlépve, a saját (kibocsátó és sorszám) címzett visszafejt, más kulcs
	 * UnknownKeyException.
	 */
	@Test
	void decryptingStreamSkipsPlainTextAndPassesOverRecipientsNamedBySubjectKeyIdentifier() throws Exception {
		ProviderInitializator.initProvider();
		KeystoreManagerImpl recipient = keystore("recipient");
		KeyPair foreign = rsa();
		// A 100000-byte random payload.
		byte[] plain = new byte[100000];
		new Random().nextBytes(plain);

		ByteArrayOutputStream cms = new ByteArrayOutputStream();
		// The stream is closed by try-with-resources before cms is read, because closing completes
		// the enveloped output.
		try (OutputStream out = new Pkcs12EncrypterFactory().createEncrypter().encryptStream(cms, Arrays.asList(certificate(recipient)), EncryptionAlgorithm.AES256_GCM)) {
			out.write(plain);
		}
		try (InputStream in = decrypterFactory(recipient).createDecrypter().decryptStream(new ByteArrayInputStream(cms.toByteArray()))) {
			// read returns the byte as 0 to 255, hence & 0xFF. After one read and a skip of 9, the
			// rest must start at index 10.
			assertEquals(plain[0] & 0xFF, in.read());
			assertEquals(9, in.skip(9));
			assertArrayEquals(Arrays.copyOfRange(plain, 10, plain.length), IOUtils.toByteArray(in));
		}

		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		// The first recipient is named by subject key identifier with a foreign key, so the
		// decrypter has to pass over it and reach the next recipient.
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(new byte[] { 1, 2, 3, 4 }, foreign.getPublic()).setProvider("BC"));
		// The second recipient is named by the certificate's issuer and serial number and can be
		// decrypted with the recipient keystore.
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate(recipient)).setProvider("BC"));
		byte[] enveloped = generator.generate(new CMSProcessableByteArray(plain),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build()).getEncoded();
		try (InputStream in = decrypterFactory(recipient).createDecrypter().decryptStream(new ByteArrayInputStream(enveloped))) {
			assertArrayEquals(plain, IOUtils.toByteArray(in));
		}
		// A fresh stranger keystore matches neither recipient, so decryptStream throws at once.
		assertThrows(UnknownKeyException.class, () -> decrypterFactory(keystore("stranger")).createDecrypter().decryptStream(new ByteArrayInputStream(enveloped)));
	}

	private EncrypterLogicImpl encrypter(KeystoreManagerImpl keystoreManager) {
		Pkcs12EncrypterFactory factory = new Pkcs12EncrypterFactory();
		// The encrypter factory reads its keys through the same keystore manager setter name as
		// the decrypter factory.
		factory.setEbtDecrypterKeystoreManager(keystoreManager);
		EncrypterLogicImpl encrypter = new EncrypterLogicImpl();
		encrypter.setEncrypterFactory(factory);
		return encrypter;
	}

	private Pkcs12DecrypterFactory decrypterFactory(KeystoreManagerImpl keystoreManager) {
		Pkcs12DecrypterFactory factory = new Pkcs12DecrypterFactory();
		factory.setEbtDecrypterKeystoreManager(keystoreManager);
		return factory;
	}

	private static X509Certificate certificate(KeystoreManagerImpl keystoreManager) throws Exception {
		// Each keystore here holds exactly one entry, so the first alias is the only one.
		return (X509Certificate) keystoreManager.getKeyStore().getCertificate(keystoreManager.getKeyStore().aliases().nextElement());
	}

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private KeystoreManagerImpl keystore(String name) throws Exception {
		return keystore(name, rsa(), "SHA256withRSA", true);
	}

	private KeystoreManagerImpl keystore(String name, KeyPair pair, String signatureAlgorithm, boolean keyUsage) throws Exception {
		X500Name subject = new X500Name("CN=" + name);
		// The serial number comes from System.nanoTime, so certificates made in one run get
		// distinct serials, while the issuer and subject are both CN plus the name.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 3600000L), subject, pair.getPublic());
		if (keyUsage) {
			// The critical key usage covers keyEncipherment for RSA, keyAgreement for EC and
			// digitalSignature.
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.keyAgreement | KeyUsage.digitalSignature));
		}
		X509Certificate cert = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder(signatureAlgorithm).setProvider("BC").build(pair.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The key is stored under the name as its alias.
		ks.setKeyEntry(name, pair.getPrivate(), "secret".toCharArray(), new Certificate[] { cert });
		File file = dir.resolve(name + ".p12").toFile();
		try (OutputStream out = new FileOutputStream(file)) {
			ks.store(out, "secret".toCharArray());
		}
		KeystoreManagerImpl manager = new KeystoreManagerImpl();
		manager.setKeystoreFile(file.getAbsolutePath());
		manager.setKeystorePassword("secret");
		// The manager gets type, provider and key password, so the factories can open the store
		// and the private key entry.
		manager.setKeystoreType("PKCS12");
		manager.setPrivateKeyPassword("secret");
		manager.setProvider("BC");
		return manager;
	}
}
