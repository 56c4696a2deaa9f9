package hu.gov.taltatia.ebt.client.backend.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.gov.taltatia.ebt.client.backend.BackendConstants.StatusCode;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tester: B automatikusan válaszol A kérésére a paraméterfájl szerint (scheduledTester.process, ahogy a Tester ciklusa hívja).
 */
class TesterTest {

	private static final String CH = StandIn.CHANNEL;
	/**
	 * Namespace of the request and reply content; each message type is this namespace, '#' and the
	 * root element name.
	 */
	private static final String NS = "http://example.org/teszt/1.0";

	@TempDir
	Path dir;

	/** A Kerelem-re B a sablonból válaszol (azonosító, bank, melléklet a helyén), A megkapja; a második futás nem válaszol újra. */
	@Test
	void configuredRequestIsAnsweredOnce() throws Exception {
		// Only B is started with /applicationContext.xml and /scheduler.xml; process looks up the
		// scheduledTester bean in B's context.
		try (StandIn standIn = new StandIn(dir);
				ClientContext a = standIn.start("A", dir.resolve("A"));
				ClientContext b = standIn.start("B", dir.resolve("B"), "/applicationContext.xml", "/scheduler.xml")) {
			String params = params();
			String azonosito = UUID.randomUUID().toString();
			// The random value lets the reply check below prove it was copied from this request.
			String id = send(a, "Kerelem", azonosito);

			process(b, params);
			// A non-null RECEIVED on B's DOWN row is how the request is checked as handled.
			assertNotNull(b.jdbc().queryForObject("SELECT RECEIVED FROM BUSINESSMESSAGES WHERE ENVELOPE_MESSAGEID = ? AND DIRECTION = 'DOWN'", Object.class, id));
			// The reply is B's UP message whose RELATESTO is the request id; queryForObject throws
			// if there is none or more than one.
			String replyId = b.jdbc().queryForObject("SELECT ENVELOPE_MESSAGEID FROM BUSINESSMESSAGES WHERE ENVELOPE_RELATESTO = ? AND DIRECTION = 'UP'", String.class, id);
			assertEquals("UPLOAD_FINISHED", b.jdbc().queryForObject("SELECT STATE FROM ENVELOPEDMESSAGES WHERE ENVELOPE_MESSAGEID = ?", String.class, replyId));

			downAndProc(a);
			Map<String, Object> reply = a.jdbc().queryForMap(
					"SELECT ENVELOPE_RELATESTO, ENVELOPE_MESSAGETYPE, STATE, BUSINESSMESSAGESTREAM FROM BUSINESSMESSAGES WHERE ENVELOPE_MESSAGEID = ? AND DIRECTION = 'DOWN'", replyId);
			assertEquals(id, reply.get("ENVELOPE_RELATESTO"));
			assertEquals(NS + "#Valasz", reply.get("ENVELOPE_MESSAGETYPE"));
			assertEquals("DOWNLOAD_PROCESSED", reply.get("STATE"));
			// Decoded as UTF-8 and passed as the failure message, so a mismatch shows the whole
			// reply.
			String content = new String((byte[]) reply.get("BUSINESSMESSAGESTREAM"), StandardCharsets.UTF_8);
			assertTrue(content.contains("<MegkeresesAzonosito>" + azonosito + "</MegkeresesAzonosito>"), content);
			assertTrue(content.contains("<UzenetAzonosito>" + replyId + "</UzenetAzonosito>"), content);
			assertTrue(content.contains("<Bank>B</Bank>"), content);
			assertTrue(content.contains("<Melleklet>melleklet/valasz.txt</Melleklet>"), content);
			// The attachment keeps the relative name melleklet/valasz.txt and the text written by
			// params().
			assertEquals("csatolt valasz", new String(a.jdbc().queryForObject(
					"SELECT A.CONTENTSTREAM FROM ATTACHMENTS A JOIN BUSINESSMESSAGES M ON A.BUSINESSMESSAGEID = M.BUSINESSMESSAGEID WHERE M.ENVELOPE_MESSAGEID = ? AND A.FILENAME = 'melleklet/valasz.txt'",
					byte[].class, replyId), StandardCharsets.UTF_8));

			// A second run on the same request must leave B with a single UP message.
			process(b, params);
			assertEquals(1, count(b, "SELECT COUNT(*) FROM BUSINESSMESSAGES WHERE DIRECTION = 'UP'"));
			downAndProc(a);
			// After another download A still has exactly one Valasz.
			assertEquals(1, count(a, "SELECT COUNT(*) FROM BUSINESSMESSAGES WHERE DIRECTION = 'DOWN' AND ENVELOPE_MESSAGETYPE = ?", NS + "#Valasz"));
		}
	}

	/** Nem konfigurált típus: megválaszoltnak jelölve, válasz nélkül; hiányzó paraméterfájl: a process a saját hibájával áll le. */
	@Test
	void unconfiguredTypeIsMarkedWithoutReplyAndMissingParameterFileStops() throws Exception {
		try (StandIn standIn = new StandIn(dir);
				ClientContext a = standIn.start("A", dir.resolve("A"));
				ClientContext b = standIn.start("B", dir.resolve("B"), "/applicationContext.xml", "/scheduler.xml")) {
			String id = send(a, "Egyeb", "x");

			process(b, params());
			assertNotNull(b.jdbc().queryForObject("SELECT RECEIVED FROM BUSINESSMESSAGES WHERE ENVELOPE_MESSAGEID = ? AND DIRECTION = 'DOWN'", Object.class, id));
			// Zero UP rows: B produced no reply at all.
			assertEquals(0, count(b, "SELECT COUNT(*) FROM BUSINESSMESSAGES WHERE DIRECTION = 'UP'"));

			// process unwraps the ExecutionException, so the RuntimeException from tester.process
			// arrives here with its own message.
			RuntimeException e = assertThrows(RuntimeException.class, () -> process(b, dir.resolve("nincs.xml").toString()));
			assertEquals("parameter file not exists!", e.getMessage());
		}
	}

	/** A valódi Tester main külön JVM-ben B mappájában: megválaszolja A kérését, és a standard bemenetre 0 kóddal kilép. */
	@Test
	void testerMainAnswersAndExitsOnInput() throws Exception {
		try (StandIn standIn = new StandIn(dir); ClientContext a = standIn.start("A", dir.resolve("A"))) {
			// The request is already uploaded when the child JVM starts.
			String id = send(a, "Kerelem", "kulso");
			Path dirB = Files.createDirectories(dir.resolve("B"));
			List<String> command = new ArrayList<>();
			command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
			command.add("-cp");
			command.add(System.getProperty("java.class.path"));
			// B's settings become -D system properties of the child JVM, which runs in dirB.
			standIn.settings("B", dirB).forEach((key, value) -> command.add("-D" + key + "=" + value));
			// Tester arguments: -c channel, -p the absolute parameter file path, -w 500.
			Stream.of(Tester.class.getName(), "-c", CH, "-p", params(), "-w", "500").forEach(command::add);
			Path log = dir.resolve("tester.log");
			Process tester = new ProcessBuilder(command).directory(dirB.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
			try {
				// 60 second deadline; each round first checks that the child is still alive, then
				// waits 500 ms and lets A download and process.
				long end = System.currentTimeMillis() + 60_000;
				do {
					assertTrue(tester.isAlive() && System.currentTimeMillis() < end, () -> readQuietly(log));
					Thread.sleep(500);
					downAndProc(a);
				} while (count(a, "SELECT COUNT(*) FROM BUSINESSMESSAGES WHERE DIRECTION = 'DOWN' AND ENVELOPE_RELATESTO = ? AND ENVELOPE_MESSAGETYPE = ?", id, NS + "#Valasz") == 0);
				try (OutputStream stdin = tester.getOutputStream()) {
					// The newline is written and stdin is closed; the child must then exit with
					// code 0.
					stdin.write('\n');
				}
				assertTrue(tester.waitFor(30, TimeUnit.SECONDS), () -> readQuietly(log));
				assertEquals(0, tester.exitValue(), () -> readQuietly(log));
			} finally {
				// Kills the child if an assertion failed before it exited.
				tester.destroyForcibly();
			}
		}
	}

	/** A sablonok abszolút útvonallal; a melléklet a munkakönyvtárba kerül. */
	private String params() throws Exception {
		// Rewrites valasz.txt and params.xml in dir on each call.
		Path attachment = Files.writeString(dir.resolve("valasz.txt"), "csatolt valasz");
		// The @SABLON@ and @CSATOLMANY@ placeholders become absolute paths, so the file also works
		// from the child JVM's working directory dirB.
		String text = new String(Files.readAllBytes(resource("params.xml")), StandardCharsets.UTF_8)
				.replace("@SABLON@", resource("valasz.xml").toString()).replace("@CSATOLMANY@", attachment.toString());
		return Files.writeString(dir.resolve("params.xml"), text).toString();
	}

	/** A üzenetet küld (imp, prep, up): a gyökérelem a típus, az Azonosito az azonosító. */
	private String send(ClientContext a, String root, String azonosito) throws Exception {
		// root names both the files and the element, so two sends with the same root in one test
		// would overwrite each other's files.
		Path content = Files.writeString(dir.resolve(root + ".xml"), "<" + root + " xmlns=\"" + NS + "\"><Azonosito>" + azonosito + "</Azonosito></" + root + ">");
		Path header = Files.writeString(dir.resolve(root + ".properties"), "to=" + CH + "\nfrom=A\nonBehalfOf=A\nmessageType=" + NS + "#" + root + "\n");
		Path importFolder = a.workDir.resolve("upload/import");
		// findFirst below is correct only because A's import folder is empty before this call,
		// leaving this single folder.
		TestDataGen.main(new String[] { importFolder.toString(), content.toString(), header.toString(), "1" });
		String id;
		try (Stream<Path> folders = Files.list(importFolder)) {
			id = folders.findFirst().get().getFileName().toString();
		}
		// Import, prepare for the channel and upload, each of which must return NO_ERROR.
		assertEquals(StatusCode.NO_ERROR, a.run(c -> c.uploadImport()));
		assertEquals(StatusCode.NO_ERROR, a.run(c -> c.prepareForUpload(CH)));
		assertEquals(StatusCode.NO_ERROR, a.run(c -> c.upload(CH)));
		return id;
	}

	/** B scheduledTester.process-e B saját szálán, ahogy a Tester ciklusa hívja. */
	private static void process(ClientContext b, String params) throws Exception {
		// The bean comes from B's context; run executes the lambda on B's thread and reports a
		// failure as ExecutionException.
		ScheduledTester tester = b.ctx.getBean("scheduledTester", ScheduledTester.class);
		try {
			b.run(c -> {
				try {
					tester.process(params, CH);
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					// Checked exceptions are wrapped only to get them out of the lambda; the
					// unwrapping below hands on this wrapper.
					throw new IllegalStateException(e);
				}
				return StatusCode.NO_ERROR;
			});
		} catch (ExecutionException e) {
			// Rethrows the cause, so callers see the exception thrown inside the lambda, not the
			// ExecutionException.
			throw (Exception) e.getCause();
		}
	}

	private static void downAndProc(ClientContext a) throws Exception {
		// One download and one process for channel TESZT, so a single call picks up only what is
		// already waiting at the handler.
		assertEquals(StatusCode.NO_ERROR, a.run(c -> c.download(CH)));
		assertEquals(StatusCode.NO_ERROR, a.run(c -> c.processDownloaded(CH)));
	}

	private static int count(ClientContext client, String sql, Object... args) {
		// args are passed as query parameters in order.
		return client.jdbc().queryForObject(sql, Integer.class, args);
	}

	private static Path resource(String name) throws Exception {
		// Reads from the /tester resources, separate from the /message ones used elsewhere.
		return Paths.get(TesterTest.class.getResource("/tester/" + name).toURI());
	}

	private static String readQuietly(Path file) {
		try {
			// Never throws: a missing or unreadable log gives the exception's text instead.
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return e.toString();
		}
	}
}
