/*
 * Builds one party's Spring context from applicationContext.xml, or from the files passed in,
 * after turning a settings map into system properties. The party's ClientExample commands then run
 * on one dedicated thread. The class also exposes the party's JdbcTemplate and work folders.
 */
package hu.gov.taltatia.ebt.client.backend.run;

import hu.gov.taltatia.ebt.client.backend.BackendConstants.StatusCode;
import hu.gov.taltatia.ebt.client.backend.logic.ClientExample;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Teszt segéd: a valódi applicationContext.xml egy munkakönyvtárra irányított beállításokkal, ahogy a
 * README szerint a felhasználó is felülírja őket (-Dkulcs=ertek).
 */
final class ClientContext implements AutoCloseable {

	final ClassPathXmlApplicationContext ctx;
	final Path workDir;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private ClientContext(ClassPathXmlApplicationContext ctx, Path workDir) {
		this.ctx = ctx;
		this.workDir = workDir;
	}

	/** Beállítások egy munkakönyvtárhoz; a PKI nélküli futáshoz üres kulcstárral. */
	static Map<String, String> settings(Path workDir) {
		Map<String, String> settings = new HashMap<>();
		settings.put("work.dir", workDir.toString());
		settings.put("keystore.file", "");
		settings.put("truststore.file", "");
		settings.put("validation.cacheDirectory", workDir.toString());
		return settings;
	}

	static ClientContext start(Path workDir, Map<String, String> settings, String... files) {
		// Creates the validation cache directory, with any missing parents, before the context is
		// built.
		new File(settings.get("validation.cacheDirectory")).mkdirs();
		settings.forEach(System::setProperty);
		try {
			return new ClientContext(new ClassPathXmlApplicationContext(files.length == 0 ? new String[] { "/applicationContext.xml" } : files), workDir);
		} finally {
			// Runs even when the context fails to start, so every key set above is cleared and the
			// next start sees only its own map.
			settings.keySet().forEach(System::clearProperty);
		}
	}

	ClientExample client() {
		return (ClientExample) ctx.getBean("clientExample");
	}

	/** A fél parancsai a saját szálán futnak, mint külön folyamatban (a tanúsítvány-gyorsítótár szálanként él). */
	StatusCode run(Function<ClientExample, StatusCode> job) throws Exception {
		// Blocks until the job ends; an exception from the job comes back wrapped in an
		// ExecutionException.
		return executor.submit(() -> job.apply(client())).get();
	}

	JdbcTemplate jdbc() {
		return ctx.getBean(JdbcTemplate.class);
	}

	Path folder(String setting) {
		return workDir.resolve(setting);
	}

	@Override
	public void close() {
		executor.shutdown();
		// Shuts down the database through the context's JdbcTemplate bean, so this must come
		// before ctx.close().
		jdbc().execute("SHUTDOWN");
		ctx.close();
	}
}
