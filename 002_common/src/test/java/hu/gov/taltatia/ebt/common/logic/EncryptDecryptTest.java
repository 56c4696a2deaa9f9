package hu.gov.taltatia.ebt.common.logic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hu.gov.taltatia.ebt.common.dss.ProviderInitializator;
import hu.gov.taltatia.ebt.common.dss.UnknownKeyException;
import hu.gov.taltatia.ebt.common.logic.decrypt.Pkcs12DecrypterFactory;
import hu.gov.taltatia.ebt.common.logic.decrypt.Pkcs12EncrypterFactory;
import hu.gov.taltatia.ebt.common.security.KeystoreManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Titkosítás és visszafejtés PKCS#12 kulccsal, a konfigurált logikai osztályokon át.
 */
class EncryptDecryptTest {

	@TempDir
	Path dir;

	@Test
	void encryptedDocumentComesBackAndForeignKeyIsRefused() throws Exception {
		ProviderInitializator.initProvider();
		KeystoreManagerImpl recipient = keystore("recipient");
		KeystoreManagerImpl stranger = keystore("stranger");

		Pkcs12EncrypterFactory encrypterFactory = new Pkcs12EncrypterFactory();
		encrypterFactory.setEbtDecrypterKeystoreManager(recipient);
		EncrypterLogicImpl encrypter = new EncrypterLogicImpl();
		encrypter.setEncrypterFactory(encrypterFactory);

		byte[] plain = "<Test xmlns=\"urn:x\">árvíztűrő tükörfúrógép</Test>".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		encrypter.encryptDocument(new ByteArrayInputStream(plain), encrypted, new ArrayList<>());

		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		decrypter(recipient).decryptDocument(new ByteArrayInputStream(encrypted.toByteArray()), decrypted);
		assertArrayEquals(plain, decrypted.toByteArray());

		assertThrows(UnknownKeyException.class, () -> decrypter(stranger)
				.decryptDocument(new ByteArrayInputStream(encrypted.toByteArray()), new ByteArrayOutputStream()));
	}

	private DecrypterLogicImpl decrypter(KeystoreManagerImpl keystoreManager) {
		Pkcs12DecrypterFactory factory = new Pkcs12DecrypterFactory();
		factory.setEbtDecrypterKeystoreManager(keystoreManager);
		DecrypterLogicImpl decrypter = new DecrypterLogicImpl();
		decrypter.setDecrypterFactory(factory);
		return decrypter;
	}

	private KeystoreManagerImpl keystore(String name) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name subject = new X500Name("CN=" + name);
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 3600000L), subject, pair.getPublic());
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.digitalSignature));
		X509Certificate cert = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(name, pair.getPrivate(), "secret".toCharArray(), new Certificate[] { cert });
		File file = dir.resolve(name + ".p12").toFile();
		try (OutputStream out = new FileOutputStream(file)) {
			ks.store(out, "secret".toCharArray());
		}
		KeystoreManagerImpl manager = new KeystoreManagerImpl();
		manager.setKeystoreFile(file.getAbsolutePath());
		manager.setKeystorePassword("secret");
		manager.setKeystoreType("PKCS12");
		manager.setPrivateKeyPassword("secret");
		manager.setProvider("BC");
		return manager;
	}
}
