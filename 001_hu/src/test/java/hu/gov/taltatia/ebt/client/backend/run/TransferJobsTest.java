package hu.gov.taltatia.ebt.client.backend.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.gov.taltatia.ebt.client.backend.BackendConstants.StatusCode;
import hu.gov.taltatia.ebt.client.sdk.exception.SdkUserException;
import hu.gov.taltatia.ebt.client.sdk.logic.EbtTransfer;
import hu.gov.taltatia.ebt.client.sdk.model.VPEnvelopeHeader;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.TestPki;

/**
 * A szolgáltatást használó tesztparancsok (conn, dc, et, st) a valódi kontextuson és a helyettesítőn át.
 */
class TransferJobsTest {

	private static final long DAY = 24L * 3600 * 1000;

	@TempDir
	static Path dir;

	private static StandIn standIn;
	private static ClientContext a;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn(dir);
		a = standIn.start("A", dir.resolve("A"));
	}

	@AfterAll
	static void stop() {
		a.close();
		standIn.close();
	}

	/** conn: a helyettesítő válaszol. */
	@Test
	void connectionTestPasses() {
		assertEquals(StatusCode.NO_ERROR, a.client().connectionTest());
	}

	/** conn: ahol senki sem figyel, ott a kapcsolódási hiba környezeti hiba. */
	@Test
	void connectionTestWithoutServiceIsEnvironmentError() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Map<String, String> settings = standIn.settings("A", dir.resolve("noService"));
		settings.put("ws.url", "https://127.0.0.1:" + port + "/MessageHandler");
		try (ClientContext client = ClientContext.start(dir.resolve("noService"), settings)) {
			assertEquals(StatusCode.ENVIRONMENT_ERROR, client.client().connectionTest());
		}
	}

	/** dc: B ENCR és SIGN tanúsítványa a tanúsítványmappa csatornánkénti és típusonkénti könyvtárába íródik. */
	@Test
	void downloadCertificatesWritesTheOtherPartysCertificates() throws Exception {
		assertEquals(StatusCode.NO_ERROR, a.client().downloadCertificates(StandIn.CHANNEL));

		for (String type : List.of("ENCR", "SIGN")) {
			File[] folders = a.folder("download/certificates").toFile().listFiles((d, name) -> name.startsWith(StandIn.CHANNEL + "." + type + "."));
			assertEquals(1, folders.length, type);
			assertEquals(List.of("1.1.B.cer"), List.of(folders[0].list()));
			assertEquals(certificate(standIn.pki.resolve("channels/TESZT/B/" + type.toLowerCase() + ".pem")), certificate(folders[0].toPath().resolve("1.1.B.cer")));
		}
	}

	/** dc: ismeretlen csatornát a szolgáltatás UserError státusszal utasít el, ez felhasználói hiba. */
	@Test
	void downloadCertificatesOfUnknownChannelIsUserError() {
		// a tanúsítvány gyorsítótár szálanként és típusonként közös, a csatornától független
		a.ctx.getBean("ebtTransfer", EbtTransfer.class).clearCertificateCache();
		assertEquals(StatusCode.USER_ERROR, a.client().downloadCertificates("NINCS"));
	}

	/** et: a minta titkosítása és visszafejtése a PKCS12 kulccsal. */
	@Test
	void encryptTestPasses() {
		assertEquals(StatusCode.NO_ERROR, a.client().encryptTest(StandIn.CHANNEL));
	}

	/**
	 * et a Console-lal külön JVM-ben, a külső paranccsal (openssl cms) a PKI PEM kulcsával, CBC
	 * titkosítással: az átmeneti könyvtár neve szóközt tartalmaz, a parancs a szabványos kimenetét
	 * is teleírja.
	 */
	@Test
	void encryptTestPassesWithTheExternalDecrypter() throws Exception {
		Path work = Files.createDirectories(dir.resolve("external"));
		Path tmp = Files.createDirectories(work.resolve("tmp dir"));
		Path key = standIn.pki.resolve("parties/A");
		Path command = Files.writeString(work.resolve("decrypt.sh"), "head -c 1000000 /dev/zero\n"
				+ "exec openssl cms -decrypt -binary -inform DER -in \"$1\" -out \"$2\" -inkey " + key.resolve("client-key.pem") + " -recip " + key.resolve("client-cert.pem") + "\n");
		Map<String, String> settings = standIn.settings("A", work);
		settings.put("decrypter.factory", "externalDecrypterFactory");
		settings.put("decrypter.command", "sh " + command + " {0} {1}");
		// az openssl cms a GCM-et csak AuthEnvelopedData-ban fejti vissza, EnvelopedData-ban nem
		settings.put("encryption.algorithm", "AES256_CBC");
		List<String> java = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + tmp));
		settings.forEach((name, value) -> java.add("-D" + name + "=" + value));
		java.addAll(List.of(Console.class.getName(), "-o", "et", "-c", StandIn.CHANNEL));
		Path log = work.resolve("console.log");
		Process process = new ProcessBuilder(java).directory(work.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		boolean ended = process.waitFor(120, TimeUnit.SECONDS);
		process.destroyForcibly();

		String output = Files.readString(log);
		assertTrue(ended, output);
		assertEquals(0, process.exitValue(), output);
	}

	/** st: a minta tértivevényként aláírva és offline ellenőrizve. */
	@Test
	void signTestPasses() {
		assertEquals(StatusCode.NO_ERROR, a.client().signTest(StandIn.CHANNEL));
	}

	/** st: lejárt aláíró tanúsítvánnyal certificate_expired felhasználói hiba. */
	@Test
	void signTestWithExpiredCertificateIsUserError() throws Exception {
		KeyStore.PrivateKeyEntry ca = TestPki.readP12(standIn.pki.resolve("ca.p12").toFile(), "ca");
		X509Certificate caCert = (X509Certificate) ca.getCertificate();
		KeyPair key = TestPki.newKeyPair();
		long now = System.currentTimeMillis();
		X509Certificate expired = TestPki.issueParty(caCert, ca.getPrivateKey(), "A", key.getPublic(), new Date(now - 10 * DAY), new Date(now - DAY));
		File keystore = dir.resolve("expired/client.p12").toFile();
		TestPki.writeP12(keystore, "client", key.getPrivate(), expired, caCert);
		Map<String, String> settings = standIn.settings("A", dir.resolve("expired"));
		settings.put("keystore.file", keystore.toString());
		try (ClientContext client = ClientContext.start(dir.resolve("expired"), settings)) {
			assertEquals(StatusCode.USER_ERROR, client.client().signTest(StandIn.CHANNEL));
			assertEquals("sdk_ebttransfer.certificate_expired_exception", signTestError(client).getSubCode());
		}
	}

	/** st: ismeretlen kulcs aliasszal (a TLS nem név szerint választ kulcsot) az aláíró kulcs nincs meg, keystore felhasználói hiba. */
	@Test
	void signTestWithUnknownKeyAliasIsUserError() {
		Map<String, String> settings = standIn.settings("A", dir.resolve("unknownAlias"));
		settings.put("keystore.alias", "nincs");
		try (ClientContext client = ClientContext.start(dir.resolve("unknownAlias"), settings)) {
			assertEquals(StatusCode.USER_ERROR, client.client().signTest(StandIn.CHANNEL));
			assertEquals("sdk_ebttransfer.keystore_exception", signTestError(client).getSubCode());
		}
	}

	/** A st hibája közvetlenül az ebtTransfer hívásából, ahogy a ClientExampleImpl hívja. */
	private static SdkUserException signTestError(ClientContext client) {
		VPEnvelopeHeader header = new VPEnvelopeHeader();
		header.setMessageID(UUID.randomUUID().toString().toUpperCase());
		return assertThrows(SdkUserException.class, () -> client.ctx.getBean("ebtTransfer", EbtTransfer.class).signTest(StandIn.CHANNEL, header));
	}

	private static Certificate certificate(Path file) throws Exception {
		try (InputStream in = Files.newInputStream(file)) {
			return CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}
}
