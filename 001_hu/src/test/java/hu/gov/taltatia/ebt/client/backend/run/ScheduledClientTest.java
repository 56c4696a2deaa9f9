package hu.gov.taltatia.ebt.client.backend.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.gov.taltatia.ebt.client.backend.BackendConstants.StatusCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * ScheduledClient mint szolgáltatás A oldalán: a Quartz jobok importálnak, feltöltenek, letöltenek és feldolgoznak.
 */
class ScheduledClientTest {

	private static final String CH = StandIn.CHANNEL;

	@TempDir
	Path dir;

	/** Az import mappába tett üzenetet a szolgáltatás feltölti, B átvételi igazolását feldolgozza; a stop után a start visszatér. */
	@Test
	void jobsUploadTheImportedMessageAndProcessItsProofOfDelivery() throws Exception {
		try (StandIn standIn = new StandIn(dir); ClientContext b = standIn.start("B", dir.resolve("B"))) {
			Path dirA = dir.resolve("A");
			Map<String, String> settings = standIn.settings("A", dirA);
			// Each of the five jobs gets a 500 ms period, so it runs many times inside await's 60
			// second limit.
			Stream.of("import", "prepare", "upload", "download", "process").forEach(job -> settings.put("scheduler.period." + job, "500"));
			settings.put("scheduler.channel", CH);
			// A separate connection to A's file database at work.dir/db/ebt, in Oracle syntax
			// mode, used only to read the rows the service writes.
			JdbcTemplate dbA = new JdbcTemplate(new DriverManagerDataSource(
					"jdbc:hsqldb:file:" + dirA.resolve("db/ebt") + ";sql.syntax_ora=true;hsqldb.write_delay=false", "SA", ""));
			Thread service = new Thread(() -> ScheduledClient.start(new String[0]));
			// The properties are set before the thread is started, so the service sees them when
			// start runs.
			settings.forEach(System::setProperty);
			try {
				service.start();
				// a mappa kész állapotban kerül az import mappába, félkészen az import job nem látja
				Path generated = dir.resolve("generated");
				// Generates exactly one folder outside the import folder; its name is the envelope
				// message id used in every query below.
				TestDataGen.main(new String[] { generated.toString(), resource("content.xml"), resource("VPEnvelopeHeader.properties"), "1" });
				String id;
				try (Stream<Path> folders = Files.list(generated)) {
					id = folders.findFirst().get().getFileName().toString();
				}
				// createDirectories also creates upload/import if the service has not made it yet.
				Files.move(generated.resolve(id), Files.createDirectories(dirA.resolve("upload/import")).resolve(id), StandardCopyOption.ATOMIC_MOVE);

				// Waits for exactly one row in state UPLOAD_FINISHED; an empty list or any other
				// state keeps polling.
				await(() -> List.of("UPLOAD_FINISHED").equals(dbA.queryForList("SELECT STATE FROM ENVELOPEDMESSAGES WHERE ENVELOPE_MESSAGEID = ?", String.class, id)));
				// B has no scheduler here, so its download and processing happen only through
				// these calls.
				assertEquals(StatusCode.NO_ERROR, b.run(c -> c.download(CH)));
				assertEquals(StatusCode.NO_ERROR, b.run(c -> c.processDownloaded(CH)));
				assertEquals("DOWNLOAD_PROCESSED", b.jdbc().queryForObject("SELECT STATE FROM BUSINESSMESSAGES WHERE ENVELOPE_MESSAGEID = ?", String.class, id));
				// The id stays null until A's own jobs have downloaded and processed B's reply.
				await(() -> dbA.queryForObject("SELECT PROOFOFDELIVERY_MESSAGEID FROM ENVELOPEDMESSAGES WHERE ENVELOPE_MESSAGEID = ?", String.class, id) != null);
			} finally {
				// Runs in finally so the service is told to stop even if an assertion above
				// failed.
				ScheduledClient.stop(new String[0]);
				settings.keySet().forEach(System::clearProperty);
			}
			// join waits at most 10 seconds, and assertFalse fails if start has not returned by
			// then.
			service.join(10_000);
			assertFalse(service.isAlive());
			dbA.execute("SHUTDOWN");
		}
	}

	/** Legfeljebb 60 másodpercig vár; amíg A adatbázisa még nem kész, a lekérdezés hibája is várakozás. */
	private static void await(Supplier<Boolean> condition) throws Exception {
		// The deadline is fixed once, 60,000 ms after the first call.
		long end = System.currentTimeMillis() + 60_000;
		while (true) {
			try {
				if (condition.get()) {
					return;
				}
			} catch (DataAccessException e) {
				// még nincs séma
			}
			// Checked only after a failed attempt, so the condition is tried at least once; with
			// 500 ms sleeps that is about 120 attempts.
			assertTrue(System.currentTimeMillis() < end, "timeout");
			Thread.sleep(500);
		}
	}

	private static String resource(String name) throws Exception {
		// If the resource is missing, getResource returns null and this line throws.
		return Paths.get(ScheduledClientTest.class.getResource("/message/" + name).toURI()).toString();
	}
}
