/*
 * Exercises the commands that need no message handler (storage and backend self-tests, import and
 * migration) through a started ClientContext with its own work directory. Most import and
 * migration cases run once per BLOB_STORAGE_OPTION. They check that content lands in the BLOB
 * column under DATABASE, or that the column is null and the bytes sit in the work folders under
 * any other option. Message folders are built with TestDataGen or by hand. Tables are compared as
 * sorted "id direction state channel" strings, so a failure shows the whole table. One case starts
 * Console in a separate JVM to check the exit code when the database cannot be reached.
 */
package hu.gov.taltatia.ebt.client.backend.run;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.gov.taltatia.ebt.client.backend.BackendConstants.StatusCode;
import hu.gov.taltatia.ebt.client.backend.BackendDbConstants.BLOB_STORAGE_OPTION;
import hu.gov.taltatia.ebt.client.sdk.exception.ClientInternalException;
import hu.gov.taltatia.ebt.client.sdk.exception.ClientMessageException;
import hu.gov.taltatia.ebt.client.sdk.logic.ClientStorage;
import hu.gov.taltatia.ebt.client.sdk.model.Attachment;
import hu.gov.taltatia.ebt.client.sdk.model.BusinessDataContainer;
import hu.gov.taltatia.ebt.client.sdk.model.VPEnvelopeHeader;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.activation.FileDataSource;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A szerver nélküli parancsok (cst, cbt, imp, mig) a valódi kontextuson át.
 */
class StorageJobsTest {

	/** A migrált sorok csatornája (MigrationLogicImpl.CHANNEL_NAME). */
	private static final String MIGRATED_CHANNEL = "http://taltatia.gov.hu/EBT/VHR";

	/**
	 * An instance field, so each test, and each parameterized invocation, gets a fresh work
	 * directory.
	 */
	@TempDir
	Path dir;

	@Test
	void clientStorageAndBackendTestsPass() {
		// try-with-resources closes the context even when an assertion fails.
		try (ClientContext client = ClientContext.start(dir, ClientContext.settings(dir))) {
			assertEquals(StatusCode.NO_ERROR, client.client().clientStorageTest());
			assertEquals(StatusCode.NO_ERROR, client.client().clientBackendTest());
		}
	}

	/** imp: a TestDataGen három mappája feltöltendő üzenet lesz és átkerül a feldolgozottak közé; a fejléc nélküli mappa hibásként megjelölve marad. */
	@ParameterizedTest
	@EnumSource(BLOB_STORAGE_OPTION.class)
	void importStoresGeneratedFoldersAndMarksTheOneWithoutHeader(BLOB_STORAGE_OPTION storage) throws Exception {
		Map<String, String> settings = ClientContext.settings(dir);
		settings.put("blob.storage", storage.name());
		// Sets the import folder explicitly to dir/upload/import, the same place that
		// client.folder("upload/import") is read from below.
		settings.put("client-upload-importFolder", dir.resolve("upload/import").toString());
		try (ClientContext client = ClientContext.start(dir, settings)) {
			Path importFolder = client.folder("upload/import");
			// Three well-formed folders; names() sorts them so they line up with the ORDER BY 1 in
			// rows(jdbc, table).
			generate(importFolder, 3);
			List<String> generated = names(importFolder);
			// A fourth folder with only content.xml and no header file, named by newId in the same
			// uppercase UUID form.
			Path noHeader = Files.createDirectories(importFolder.resolve(newId()));
			Files.copy(resource("content.xml"), noHeader.resolve("content.xml"));

			// One failed folder makes the whole run report MESSAGE_ERROR, while the other three
			// are still stored.
			assertEquals(StatusCode.MESSAGE_ERROR, client.client().uploadImport());

			// Only the three generated ids appear, each with direction UP, state
			// UPLOAD_NOTPREPARED and channel TESZT; the headerless folder adds no row.
			assertEquals(rows(generated, "UP UPLOAD_NOTPREPARED TESZT"), rows(client.jdbc(), "BUSINESSMESSAGES"));
			assertEquals(generated, names(client.folder("upload/importProcessed")));
			assertEquals(List.of(noHeader.getFileName().toString()), names(importFolder));
			// The failed folder stays in import, and its marker file records processed=true,
			// success=false and the exception class with its message key.
			Properties marks = load(noHeader.resolve("_message.properties"));
			assertEquals("true", marks.getProperty("processed"));
			assertEquals("false", marks.getProperty("success"));
			assertTrue(marks.getProperty("messageException").startsWith(ClientMessageException.class.getName()));
			assertTrue(marks.getProperty("messageException").contains("client_storage.message_not_found"));
			byte[] content = Files.readAllBytes(resource("content.xml"));
			for (String id : generated) {
				byte[] blob = client.jdbc().queryForObject("SELECT BUSINESSMESSAGESTREAM FROM BUSINESSMESSAGES WHERE ENVELOPE_MESSAGEID=?", byte[].class, id);
				Path file = client.folder("upload/prepare").resolve(id).resolve("content.xml");
				// Under DATABASE the content exists only in the BLOB column, with no file under
				// upload/prepare; under any other option the column is null and the bytes are in
				// upload/prepare/<id>/content.xml.
				if (storage == BLOB_STORAGE_OPTION.DATABASE) {
					assertArrayEquals(content, blob);
					assertFalse(Files.exists(file));
				} else {
					assertNull(blob);
					assertArrayEquals(content, Files.readAllBytes(file));
				}
			}
		}
	}

	/** imp: a már tárolt azonosítójú üzenet duplicated_message hibával egyedül bukik el, a tárolt tartalom marad, a futás többi üzenete bekerül. */
	@ParameterizedTest
	@EnumSource(BLOB_STORAGE_OPTION.class)
	void importFailsOnlyTheDuplicatedMessage(BLOB_STORAGE_OPTION storage) throws Exception {
		Map<String, String> settings = ClientContext.settings(dir);
		settings.put("blob.storage", storage.name());
		try (ClientContext client = ClientContext.start(dir, settings)) {
			Path importFolder = client.folder("upload/import");
			generate(importFolder, 1);
			String stored = names(importFolder).get(0);
			assertEquals(StatusCode.NO_ERROR, client.client().uploadImport());
			// Puts the already imported folder back into import under the same id, then overwrites
			// its content.xml, so an overwrite of the stored content would show up below.
			FileUtils.copyDirectory(client.folder("upload/importProcessed").resolve(stored).toFile(), importFolder.resolve(stored).toFile());
			write(importFolder.resolve(stored), "content.xml", "<Masik/>");
			// A second, new message in the same run; the filter picks the only name other than
			// stored.
			generate(importFolder, 1);
			String fresh = names(importFolder).stream().filter(name -> !name.equals(stored)).findFirst().get();

			assertEquals(StatusCode.MESSAGE_ERROR, client.client().uploadImport());

			// Two rows: stored from the first run and fresh from the second; the duplicate adds
			// none.
			assertEquals(rows(Stream.of(stored, fresh).sorted().collect(Collectors.toList()), "UP UPLOAD_NOTPREPARED TESZT"), rows(client.jdbc(), "BUSINESSMESSAGES"));
			assertEquals(List.of(stored), names(importFolder));
			Properties marks = load(importFolder.resolve(stored).resolve("_message.properties"));
			assertEquals("true", marks.getProperty("processed"));
			assertEquals("false", marks.getProperty("success"));
			assertTrue(marks.getProperty("messageException").contains("client_storage.duplicated_message"));
			byte[] content = Files.readAllBytes(resource("content.xml"));
			// The stored bytes are still those of the first import, not the <Masik/> text put into
			// the duplicate.
			if (storage == BLOB_STORAGE_OPTION.DATABASE) {
				assertArrayEquals(content, client.jdbc().queryForObject("SELECT BUSINESSMESSAGESTREAM FROM BUSINESSMESSAGES WHERE ENVELOPE_MESSAGEID=?", byte[].class, stored));
			} else {
				assertArrayEquals(content, Files.readAllBytes(client.folder("upload/prepare").resolve(stored).resolve("content.xml")));
			}
		}
	}

	/** imp: ha a feldolgozott mappában már van ilyen nevű mappa, az áthelyezés hibája belső hiba, az üzenet nem tárolódik és az import mappában marad. */
	@Test
	void importWhoseFolderCannotBeMovedIsNotStored() throws Exception {
		try (ClientContext client = ClientContext.start(dir, ClientContext.settings(dir))) {
			Path importFolder = client.folder("upload/import");
			generate(importFolder, 1);
			String id = names(importFolder).get(0);
			// Creating the target folder in importProcessed in advance is what makes the move
			// fail.
			Files.createDirectories(client.folder("upload/importProcessed").resolve(id));

			assertEquals(StatusCode.INTERNAL_ERROR, client.client().uploadImport());

			// No row remains, and unlike the message-error cases no marker file is written.
			assertEquals(0, count(client.jdbc(), "BUSINESSMESSAGES"));
			assertEquals(List.of(id), names(importFolder));
			assertFalse(Files.exists(importFolder.resolve(id).resolve("_message.properties")));
		}
	}

	/** Feltöltendő üzenet FILESYSTEM módban: a feltöltési mappán kívüli (abszolút) mellékletnév elutasítva, oda nem íródik fájl. */
	@Test
	void attachmentNamedOutsideTheUploadFolderIsRefused() throws Exception {
		Map<String, String> settings = ClientContext.settings(dir);
		settings.put("blob.storage", "FILESYSTEM");
		try (ClientContext client = ClientContext.start(dir, settings)) {
			VPEnvelopeHeader header = new VPEnvelopeHeader(load(resource("VPEnvelopeHeader.properties")));
			header.setMessageIDRaw(newId());
			Path outside = dir.resolve("outside.txt");
			Attachment attachment = new Attachment();
			// The attachment name is the absolute path of dir/outside.txt, which lies directly in
			// the work directory, outside its upload folders.
			attachment.setFileName(outside.toString());
			attachment.setContentStream(new FileDataSource(resource("content.xml").toFile()));
			BusinessDataContainer message = new BusinessDataContainer(header, new FileDataSource(resource("content.xml").toFile()), List.of(attachment), "TESZT");

			// Calls the ClientStorage bean directly, without going through the import folder.
			assertThrows(ClientInternalException.class, () -> client.ctx.getBean(ClientStorage.class).saveUploadableBusinessMessage(message));
			// The refusal must come before any byte is written to that path.
			assertFalse(Files.exists(outside));
		}
	}

	/** mig: az öt mappa egy-egy üzenete a táblákba kerül, MIGRATION_LOG és MIGRATION_COMPLETE íródik; a második futás elutasítva, új sor nélkül. */
	@ParameterizedTest
	@EnumSource(BLOB_STORAGE_OPTION.class)
	void migrateMovesTheFiveFoldersOnce(BLOB_STORAGE_OPTION storage) throws Exception {
		Map<String, String> settings = ClientContext.settings(dir);
		settings.put("blob.storage", storage.name());
		try (ClientContext client = ClientContext.start(dir, settings)) {
			// One message id per source folder, so each resulting row can be traced back to its
			// folder.
			String downloaded = newId(), processed = newId(), prepare = newId(), upload = newId(), finished = newId();
			// Each folder gets only the files its stage has: Enveloped.xml plus an unprocessed
			// marker in download/downloaded and upload/upload, content.xml plus the sample header
			// in the processed and prepare folders, and only Enveloped.xml in finished.
			write(client.folder("download/downloaded").resolve(downloaded), "_message.properties", "processed=false\n");
			// The content files hold the id itself as text, so assertStored can compare the BLOB
			// with the id's UTF-8 bytes.
			write(client.folder("download/downloaded").resolve(downloaded), "Enveloped.xml", downloaded);
			write(client.folder("download/processed").resolve(processed), "content.xml", processed);
			Files.copy(resource("VPEnvelopeHeader.properties"), client.folder("download/processed").resolve(processed).resolve("VPEnvelopeHeader.properties"));
			write(client.folder("upload/prepare").resolve(prepare), "content.xml", prepare);
			Files.copy(resource("VPEnvelopeHeader.properties"), client.folder("upload/prepare").resolve(prepare).resolve("VPEnvelopeHeader.properties"));
			write(client.folder("upload/upload").resolve(upload), "_message.properties", "processed=false\n");
			write(client.folder("upload/upload").resolve(upload), "Enveloped.xml", upload);
			write(client.folder("upload/finished").resolve(finished), "Enveloped.xml", finished);

			assertEquals(StatusCode.NO_ERROR, client.client().migrate());

			JdbcTemplate jdbc = client.jdbc();
			// The enveloped folders (downloaded, upload, finished) map to ENVELOPEDMESSAGES and
			// the content folders (processed, prepare) to BUSINESSMESSAGES, and every row carries
			// MIGRATED_CHANNEL.
			assertEquals(Stream.of(downloaded + " DOWN DOWNLOAD_NOTPROCESSED", upload + " UP UPLOAD_PREPARED", finished + " UP UPLOAD_FINISHED")
					.map(row -> row + " " + MIGRATED_CHANNEL).sorted().collect(Collectors.toList()), rows(jdbc, "ENVELOPEDMESSAGES"));
			assertEquals(Stream.of(processed + " DOWN DOWNLOAD_PROCESSED", prepare + " UP UPLOAD_NOTPREPARED")
					.map(row -> row + " " + MIGRATED_CHANNEL).sorted().collect(Collectors.toList()), rows(jdbc, "BUSINESSMESSAGES"));
			// One error-free MIGRATION_LOG row per message, naming the setting alias of the folder
			// it came from.
			assertEquals(Stream.of(downloaded + " client-download-downloadedFolder", processed + " client-download-downloadProcessedFolder",
					prepare + " client-upload-uploadPrepareFolder", upload + " client-upload-uploadFolder", finished + " client-upload-uploadFinishedFolder").sorted().collect(Collectors.toList()),
					jdbc.queryForList("SELECT MESSAGEID || ' ' || FOLDER_ALIAS FROM MIGRATION_LOG WHERE MESSAGEEXCEPTION IS NULL ORDER BY 1", String.class));
			// X_PARAM holds exactly one row after the first run.
			assertEquals(List.of("MIGRATION_COMPLETE"), jdbc.queryForList("SELECT PNAME FROM X_PARAM", String.class));
			assertEquals("true", load(client.folder("upload/upload").resolve(finished).resolve("_message.properties")).getProperty("success"));
			// Enveloped content goes to CONTENTSTREAM and business content to
			// BUSINESSMESSAGESTREAM; both are checked the same way by assertStored.
			for (String id : List.of(downloaded, upload, finished)) {
				assertStored(storage, id, jdbc.queryForObject("SELECT CONTENTSTREAM FROM ENVELOPEDMESSAGES WHERE ENVELOPE_MESSAGEID=?", byte[].class, id));
			}
			for (String id : List.of(processed, prepare)) {
				assertStored(storage, id, jdbc.queryForObject("SELECT BUSINESSMESSAGESTREAM FROM BUSINESSMESSAGES WHERE ENVELOPE_MESSAGEID=?", byte[].class, id));
			}

			assertEquals(StatusCode.MESSAGE_ERROR, client.client().migrate());

			// The counts stay at 3 enveloped, 2 business, 5 log rows and 1 parameter row, so the
			// refused run wrote nothing.
			assertEquals(List.of(3, 2, 5, 1), List.of(count(jdbc, "ENVELOPEDMESSAGES"), count(jdbc, "BUSINESSMESSAGES"), count(jdbc, "MIGRATION_LOG"), count(jdbc, "X_PARAM")));
		}
	}

	/** Console -o cst külön JVM-ben elérhetetlen adatbázissal: a kontextus nem indul, a kilépési kód 1. */
	@Test
	void consoleExitsWithOneWhenTheDatabaseCannotBeReached() throws Exception {
		Path log = dir.resolve("console.log");
		// Builds the java command from the running JVM's home and class path. The keystore and
		// truststore settings are empty, and db.url points at port 1, where the connection is
		// expected to be refused.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"-Dwork.dir=" + dir, "-Dkeystore.file=", "-Dtruststore.file=", "-Dvalidation.cacheDirectory=" + dir,
				"-Ddb.url=jdbc:hsqldb:hsql://127.0.0.1:1/nodb",
				Console.class.getName(), "-o", "cst")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// waitFor returns false if the process is still running after 120 seconds, which fails the
		// test.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		// The supplier reads the log only when the assertion fails, and the console output becomes
		// the failure message.
		assertEquals(1, process.exitValue(), () -> readQuietly(log));
		// The connection failure must reach the output, not merely some other start-up error with
		// exit code 1.
		assertTrue(readQuietly(log).contains("java.net.ConnectException"));
	}

	private static Path resource(String name) throws Exception {
		return Paths.get(StorageJobsTest.class.getResource("/message/" + name).toURI());
	}

	private static String newId() {
		// A random uppercase UUID, used both as a message id and as a folder name.
		return UUID.randomUUID().toString().toUpperCase();
	}

	private static void generate(Path importFolder, int cnt) throws Exception {
		// TestDataGen arguments: target folder, content file, header file and folder count; each
		// folder it creates is named by a message id.
		TestDataGen.main(new String[] { importFolder.toString(), resource("content.xml").toString(), resource("VPEnvelopeHeader.properties").toString(), String.valueOf(cnt) });
	}

	private static Path write(Path folder, String name, String text) throws Exception {
		// Creates the folder if it is missing and returns the path of the written file.
		return Files.writeString(Files.createDirectories(folder).resolve(name), text);
	}

	private static List<String> names(Path folder) {
		// A missing folder makes File.list return null, and this throws; the result is sorted so
		// comparisons do not depend on directory order.
		return Stream.of(folder.toFile().list()).sorted().collect(Collectors.toList());
	}

	private static Properties load(Path file) throws Exception {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			props.load(in);
		}
		return props;
	}

	private static List<String> rows(List<String> ids, String rest) {
		// Builds the expected strings in the same "id rest" form; the ids must already be sorted
		// to match ORDER BY 1.
		return ids.stream().map(id -> id + " " + rest).collect(Collectors.toList());
	}

	private static List<String> rows(JdbcTemplate jdbc, String table) {
		// Joins four columns into one string per row and sorts by it, which in effect sorts by id
		// first.
		return jdbc.queryForList("SELECT ENVELOPE_MESSAGEID || ' ' || DIRECTION || ' ' || STATE || ' ' || CHANNELNAME FROM " + table + " ORDER BY 1", String.class);
	}

	private static int count(JdbcTemplate jdbc, String table) {
		// The table name is concatenated into the SQL; only literal table names are passed here.
		return jdbc.queryForObject("SELECT COUNT(1) FROM " + table, Integer.class);
	}

	private static void assertStored(BLOB_STORAGE_OPTION storage, String text, byte[] blob) {
		// Content files hold the id as text, so DATABASE mode must store exactly its UTF-8 bytes,
		// and any other mode a null column.
		if (storage == BLOB_STORAGE_OPTION.DATABASE) {
			assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), blob);
		} else {
			assertNull(blob);
		}
	}

	/**
	 * Never throws: an unreadable log gives the exception's text, so the result can always serve
	 * as an assertion message.
	 */
	private static String readQuietly(Path file) {
		try {
			return FileUtils.readFileToString(file.toFile(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return e.toString();
		}
	}
}
