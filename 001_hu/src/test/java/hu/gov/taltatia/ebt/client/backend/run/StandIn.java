package hu.gov.taltatia.ebt.client.backend.run;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import stubs.MessageHandlerStandIn;
import stubs.TestPki;

/**
 * Teszt segéd: teszt PKI (TESZT csatorna, A és B fél) és a futó üzenetkezelő helyettesítő.
 */
final class StandIn implements AutoCloseable {

	static final String CHANNEL = "TESZT";

	final Path pki;
	final MessageHandlerStandIn server;

	StandIn(Path dir) throws Exception {
		this.pki = dir.resolve("pki");
		TestPki.main(new String[] { pki.toString(), CHANNEL, "A", "B" });
		this.server = MessageHandlerStandIn.start(0, pki.toFile());
	}

	/** Egy fél beállításai: saját munkakönyvtár, a PKI-ból a kulcsa, a helyettesítő címe. */
	Map<String, String> settings(String party, Path workDir) {
		Map<String, String> settings = new HashMap<>();
		settings.put("work.dir", workDir.toString());
		settings.put("pki.dir", pki.toString());
		settings.put("party", party);
		settings.put("validation.cacheDirectory", pki.resolve("tsl-cache").toString());
		settings.put("ws.url", "https://127.0.0.1:" + server.getPort() + "/MessageHandler");
		return settings;
	}

	ClientContext start(String party, Path workDir, String... files) {
		return ClientContext.start(workDir, settings(party, workDir), files);
	}

	@Override
	public void close() {
		server.stop();
	}
}
