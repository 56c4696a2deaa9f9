/*
 * Drives two parties, A and B, each with its own ClientContext and work folder under a temporary
 * directory, through the StandIn. The steps are import, prepare, upload, download and process, and
 * message states are checked by SQL on each party's database. The helpers wrap common sequences:
 * importMessage writes a message with TestDataGen and runs uploadImport, send runs prepare and
 * then upload, and receive runs download and then process and returns the process status. The
 * checks cover proof of delivery, storage modes, rejected messages, VPFault and VPAppReceipt
 * replies, and segmentation.
 */
package hu.gov.taltatia.ebt.client.backend.run;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.gov.taltatia.ebt.client.backend.BackendConstants.StatusCode;
import hu.gov.taltatia.ebt.client.sdk.SdkConstants.MESSAGETYPE;
import hu.gov.taltatia.ebt.client.sdk.logic.ClientStorage;
import hu.gov.taltatia.ebt.client.sdk.model.BusinessDataContainer;
import hu.gov.taltatia.ebt.client.sdk.model.VPEnvelopeHeader;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.activation.FileDataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Üzenetek A és B között a helyettesítőn át (imp, prep, up, down, proc): átvételi igazolás, hibás
 * üzenetek, VPFault, VPCommunicationTest és VPAppReceipt, szegmensek, tárolási módok.
 */
class RoundTripTest {

	/**
	 * Every command in these tests uses the StandIn's channel.
	 */
	private static final String CH = StandIn.CHANNEL;
	private static final String CONTENT = "/message/content.xml";
	private static final String HEADER = "/message/VPEnvelopeHeader.properties";

	/**
	 * JUnit gives each test a fresh directory, which holds both parties' work folders and any
	 * generated files.
	 */
	@TempDir
	Path dir;

	/** Üzenet melléklettel (és válaszcímmel) A-tól B-ig, B átvételi igazolása vissza A-hoz; a tartalom a tárolási mód szerint BLOB-ban vagy a feldolgozott mappában. */
	@ParameterizedTest(name = "blob.storage={0}, compatibility={1}")
	@CsvSource({ "DATABASE, NONE", "FILESYSTEM, NONE", "DATABASE, PHASE1" })
	void messageWithAttachmentReachesBAndProofOfDeliveryReachesA(String storage, String compatibility) throws Exception {
		// Resources close in reverse order: B first, then A, then the StandIn.
		try (StandIn standIn = new StandIn(dir);
				ClientContext a = start(standIn, "A", "blob.storage", storage, "compatibility", compatibility);
				ClientContext b = start(standIn, "B", "blob.storage", storage, "compatibility", compatibility)) {
			// The id is the name of the import folder, and every later query uses it as the
			// ENVELOPE_MESSAGEID.
			String id = importMessage(a, resource(CONTENT), HEADER, true);

			assertEquals(StatusCode.NO_ERROR, a.run(c -> c.prepareForUpload(CH)));
			// After prepare the business message is UPLOAD_PREPARED; after upload, the envelope
			// row under the same id is UPLOAD_FINISHED.
			assertEquals("UPLOAD_PREPARED", state(a, "BUSINESSMESSAGES", id));
			assertEquals(StatusCode.NO_ERROR, a.run(c -> c.upload(CH)));
			assertEquals("UPLOAD_FINISHED", state(a, "ENVELOPEDMESSAGES", id));

			assertEquals(StatusCode.NO_ERROR, b.run(c -> c.download(CH)));
			// Download only stores the envelope as unprocessed; the business message appears on B
			// only after processDownloaded.
			assertEquals("DOWNLOAD_NOTPROCESSED", state(b, "ENVELOPEDMESSAGES", id));
			assertEquals(StatusCode.NO_ERROR, b.run(c -> c.processDownloaded(CH)));
			assertEquals("DOWNLOAD_PROCESSED", state(b, "BUSINESSMESSAGES", id));
			// B's copy keeps A as its reply-to address.
			assertEquals("A", b.jdbc().queryForObject("SELECT ENVELOPE_REPLYTO FROM BUSINESSMESSAGES WHERE ENVELOPE_MESSAGEID = ?", String.class, id));
			// az első melléklet a miénk, utána az ASiC tároló META-INF/manifest.xml-je jön
			Map<String, Object> attachment = b.jdbc().queryForList(
					"SELECT A.FILENAME, A.CONTENTSTREAM FROM ATTACHMENTS A JOIN BUSINESSMESSAGES M ON A.BUSINESSMESSAGEID = M.BUSINESSMESSAGEID WHERE M.ENVELOPE_MESSAGEID = ? ORDER BY A.ATTACHMENT_ID", id).get(0);
			// get(0) relies on the ORDER BY to put the imported attachment first.
			assertEquals("melleklet.txt", attachment.get("FILENAME"));
			Path processed = b.folder("download/processed").resolve(id);
			// With DATABASE storage the message and attachment bytes are in BLOB columns;
			// otherwise both columns stay null.
			if ("DATABASE".equals(storage)) {
				// The regex turns the whole text into "teszt" only if ">teszt<" occurs in it;
				// otherwise the text is left unchanged and the assertion fails.
				assertEquals("teszt", text(businessMessage(b, id)).replaceAll("(?s).*>(teszt)<.*", "$1"));
				assertEquals("csatolt", text((byte[]) attachment.get("CONTENTSTREAM")));
			} else {
				assertNull(businessMessage(b, id));
				assertNull(attachment.get("CONTENTSTREAM"));
			}
			// Files reach the processed folder with FILESYSTEM storage, and also in PHASE1 mode
			// even when storage is DATABASE.
			if ("FILESYSTEM".equals(storage) || "PHASE1".equals(compatibility)) {
				assertEquals("teszt", Files.readString(processed.resolve("content.xml")).replaceAll("(?s).*>(teszt)<.*", "$1"));
				assertEquals("csatolt", Files.readString(processed.resolve("Attachments/melleklet.txt")));
			}
			// PHASE1 also writes the envelope header as a properties file, whose messageID must
			// equal the id.
			if ("PHASE1".equals(compatibility)) {
				Properties header = new Properties();
				try (InputStream in = Files.newInputStream(processed.resolve("VPEnvelopeHeader.properties"))) {
					header.load(in);
				}
				assertEquals(id, header.getProperty("messageID"));
			}

			// A now downloads and processes B's proof of delivery, whose RELATESTO is the original
			// id.
			assertEquals(StatusCode.NO_ERROR, receive(a));
			assertEquals("DOWNLOAD_PROCESSED", a.jdbc().queryForObject(
					"SELECT STATE FROM ENVELOPEDMESSAGES WHERE ENVELOPE_RELATESTO = ?", String.class, id));
			// The proof's own message ID must be recorded on A's original envelope row.
			assertEquals(a.jdbc().queryForObject("SELECT ENVELOPE_MESSAGEID FROM ENVELOPEDMESSAGES WHERE ENVELOPE_RELATESTO = ?", String.class, id),
					a.jdbc().queryForObject("SELECT PROOFOFDELIVERY_MESSAGEID FROM ENVELOPEDMESSAGES WHERE ENVELOPE_MESSAGEID = ?", String.class, id));
		}
	}

	/** prep: a csatornától eltérő címzettű és a típusától eltérő gyökerű üzenet UPLOAD_PREPARED_FAILED, az utánuk jövő jó üzenet elkészül, a futás MESSAGE_ERROR. */
	@Test
	void prepFailsMessagesWithWrongToOrWrongRootAndPreparesTheGoodOne() throws Exception {
		try (StandIn standIn = new StandIn(dir); ClientContext a = start(standIn, "A")) {
			// az imp a csatornát a fejléc címzettjéből veszi, így eltérés csak a tárolón át kerülhet be
			VPEnvelopeHeader header = new VPEnvelopeHeader();
			// An upper-cased random UUID serves as the ID, because this message does not go
			// through import.
			header.setMessageIDRaw(UUID.randomUUID().toString().toUpperCase());
			header.setTo("MASIK");
			header.setFrom("A");
			header.setOnBehalfOf("A");
			header.setMessageType("http://example.org/teszt/1.0#Kerelem");
			// Stored directly as uploadable under channel CH while the header addresses MASIK,
			// which gives the channel mismatch.
			a.ctx.getBean(ClientStorage.class).saveUploadableBusinessMessage(
					new BusinessDataContainer(header, new FileDataSource(resource(CONTENT)), CH));
			String wrongTo = header.getMessageIDRaw();
			// The sample content under the ordinary header gives the root that does not match the
			// type.
			String wrongRoot = importMessage(a, resource("/sample.xml"), HEADER, false);
			String good = importMessage(a, resource(CONTENT), HEADER, false);

			// A single run handles all three messages; the failures do not stop the good message,
			// but the status is MESSAGE_ERROR.
			assertEquals(StatusCode.MESSAGE_ERROR, a.run(c -> c.prepareForUpload(CH)));
			assertEquals(List.of("UPLOAD_PREPARED_FAILED", "sdk_ebttransfer.channel_invalid"), failure(a, wrongTo));
			assertEquals(List.of("UPLOAD_PREPARED_FAILED", "sdk_ebttransfer.messageType_invalid"), failure(a, wrongRoot));
			assertEquals("UPLOAD_PREPARED", state(a, "BUSINESSMESSAGES", good));
			// Only the good message gets an envelope row.
			assertEquals(List.of(good), a.jdbc().queryForList("SELECT ENVELOPE_MESSAGEID FROM ENVELOPEDMESSAGES", String.class));
		}
	}

	/** proc: B-nél a sérült titkosított tartalmú üzenet DOWNLOAD_PROCESSED_FAILED és VPFault választ kap, a következő feldolgozódik; a VPFault A back endjébe jut. */
	@Test
	void damagedMessageFailsOnBAndItsVPFaultReachesA() throws Exception {
		try (StandIn standIn = new StandIn(dir); ClientContext a = start(standIn, "A"); ClientContext b = start(standIn, "B")) {
			String damaged = importMessage(a, resource(CONTENT), HEADER, false);
			String good = importMessage(a, resource(CONTENT), HEADER, false);
			send(a);
			assertEquals(StatusCode.NO_ERROR, b.run(c -> c.download(CH)));
			// The damage goes into B's stored envelope after download and before processing.
			damageCipherValue(b, damaged);

			// Processing goes on past the damaged envelope, and the run still reports
			// MESSAGE_ERROR.
			assertEquals(StatusCode.MESSAGE_ERROR, b.run(c -> c.processDownloaded(CH)));
			assertEquals("DOWNLOAD_PROCESSED_FAILED", state(b, "ENVELOPEDMESSAGES", damaged));
			assertEquals(List.of("DOWNLOAD_PROCESSED_FAILED", "sdk_ebttransfer.decrypt_failed"), failure(b, damaged));
			assertEquals("DOWNLOAD_PROCESSED", state(b, "BUSINESSMESSAGES", good));
			// B queues a VPFault reply whose RELATESTO is the damaged id.
			String fault = reply(b, damaged, MESSAGETYPE.VPFAULT);

			send(b);
			assertEquals("UPLOAD_FINISHED", state(b, "ENVELOPEDMESSAGES", fault));
			assertEquals(StatusCode.NO_ERROR, receive(a));
			// On A the fault arrives as a downloaded, processed VPFault that relates to the
			// damaged message.
			assertEquals(List.of("DOWN", "DOWNLOAD_PROCESSED", MESSAGETYPE.VPFAULT.toString(), damaged), received(a, fault));
			// The fault body carries the decrypt failure subcode.
			assertTrue(text(businessMessage(a, fault)).contains("sdk_ebttransfer.decrypt_failed"));
		}
	}

	/** proc: B a VPCommunicationTest üzenetre VPAppReceipt választ ad, ez A back endjébe jut. */
	@Test
	void communicationTestIsAnsweredWithAnAppReceipt() throws Exception {
		try (StandIn standIn = new StandIn(dir); ClientContext a = start(standIn, "A"); ClientContext b = start(standIn, "B")) {
			String id = importMessage(a, resource("/sample.xml"), "/message/VPCommunicationTest.properties", false);
			send(a);
			assertEquals(StatusCode.NO_ERROR, receive(b));
			// Arrays.asList is needed because the expected RELATESTO is null, which List.of
			// rejects.
			assertEquals(Arrays.asList("DOWN", "DOWNLOAD_PROCESSED", MESSAGETYPE.VPCOMMUNICATIONTEST.toString(), null), received(b, id));
			// B's answer is queued as a VPAppReceipt that relates to the test message.
			String receipt = reply(b, id, MESSAGETYPE.VPAPPRECEIPT);

			send(b);
			assertEquals(StatusCode.NO_ERROR, receive(a));
			assertEquals(List.of("DOWN", "DOWNLOAD_PROCESSED", MESSAGETYPE.VPAPPRECEIPT.toString(), id), received(a, receipt));
			assertTrue(text(businessMessage(a, receipt)).contains("Processed"));
		}
	}

	/** prep 2000 bájtos szegmensmérettel több, 1..n sorszámú szegmenst készít; B összefűzi őket egy üzleti üzenetté, A minden szegmensre átvételi igazolást kap. */
	@Test
	void smallSegmentSizeSplitsTheMessageAndBJoinsIt() throws Exception {
		// Only A gets the 2000-byte segment limit; B keeps its default settings.
		try (StandIn standIn = new StandIn(dir); ClientContext a = start(standIn, "A", "upload.maxSegmentSize", "2000"); ClientContext b = start(standIn, "B")) {
			// véletlen hexa tartalom, hogy maga a tartalom is több szegmensre essen
			byte[] random = new byte[3000];
			// The fixed seed 1 gives the same content on every run.
			new Random(1).nextBytes(random);
			// Each byte becomes two hex digits, so 3000 random bytes give 6000 characters of
			// content, more than the 2000-byte limit.
			String hex = IntStream.range(0, random.length).mapToObj(i -> String.format("%02x", random[i])).collect(Collectors.joining());
			// The XML declaration and root element wrap the hex text; later the file is compared
			// byte for byte with B's result.
			Path content = Files.writeString(dir.resolve("big.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Kerelem xmlns=\"http://example.org/teszt/1.0\">" + hex + "</Kerelem>");
			String id = importMessage(a, content.toString(), HEADER, true);

			send(a);
			// Uploaded segments carry the message id as their order tag.
			List<Integer> ordinals = a.jdbc().queryForList(
					"SELECT SEGMENT_ORDINAL FROM ENVELOPEDMESSAGES WHERE DIRECTION = 'UP' AND SEGMENT_ORDERTAG = ? ORDER BY SEGMENT_ORDINAL", Integer.class, id);
			assertTrue(ordinals.size() > 2, ordinals.toString());
			// Ordinals must run from 1 to n with no gap; for example, three segments must give [1,
			// 2, 3].
			assertEquals(IntStream.rangeClosed(1, ordinals.size()).boxed().collect(Collectors.toList()), ordinals);
			// Exactly one segment, the one with the highest ordinal, is flagged as the last.
			assertEquals(List.of(ordinals.size()), a.jdbc().queryForList(
					"SELECT SEGMENT_ORDINAL FROM ENVELOPEDMESSAGES WHERE DIRECTION = 'UP' AND SEGMENT_ORDERTAG = ? AND SEGMENT_LASTMESSAGE = 1", Integer.class, id));

			assertEquals(StatusCode.NO_ERROR, receive(b));
			// B ends up with a single downloaded business message, under the original id.
			assertEquals(List.of(id), b.jdbc().queryForList("SELECT ENVELOPE_MESSAGEID FROM BUSINESSMESSAGES WHERE DIRECTION = 'DOWN'", String.class));
			assertEquals("DOWNLOAD_PROCESSED", state(b, "BUSINESSMESSAGES", id));
			// The joined message equals the original file byte for byte.
			assertArrayEquals(Files.readAllBytes(content), businessMessage(b, id));

			assertEquals(StatusCode.NO_ERROR, receive(a));
			// No uploaded segment may be left without a proof of delivery.
			assertEquals(0, a.jdbc().queryForObject(
					"SELECT COUNT(*) FROM ENVELOPEDMESSAGES WHERE DIRECTION = 'UP' AND SEGMENT_ORDERTAG = ? AND PROOFOFDELIVERY_MESSAGEID IS NULL", Integer.class, id));
		}
	}

	/** Egy fél a helyettesítő beállításaival, kiegészítve a kulcs-érték párokkal. */
	private ClientContext start(StandIn standIn, String party, String... settings) {
		// Starts from the StandIn's settings for this party and its work folder.
		Map<String, String> values = standIn.settings(party, dir.resolve(party));
		// The extra arguments are read as key and value pairs that override the StandIn's values;
		// an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2) {
			values.put(settings[i], settings[i + 1]);
		}
		// No context files are passed, so the default applicationContext.xml is used.
		return ClientContext.start(dir.resolve(party), values);
	}

	/** TestDataGen egy üzenetet ír A import mappájába (kérésre melléklettel); az imp felveszi. */
	private String importMessage(ClientContext a, String content, String header, boolean attachment) throws Exception {
		Path importFolder = a.workDir.resolve("upload/import");
		TestDataGen.main(new String[] { importFolder.toString(), content, resource(header), "1" });
		Path folder;
		// The first entry of the import folder is taken as the new message's folder, and its name
		// is returned as the message ID.
		try (Stream<Path> folders = Files.list(importFolder)) {
			folder = folders.findFirst().get();
		}
		// The attachment goes into an Attachments subfolder of the message folder before the
		// import runs.
		if (attachment) {
			Files.createDirectories(folder.resolve("Attachments"));
			Files.write(folder.resolve("Attachments/melleklet.txt"), "csatolt".getBytes(StandardCharsets.UTF_8));
		}
		// Import runs on A's own thread and must succeed before the id is returned.
		assertEquals(StatusCode.NO_ERROR, a.run(c -> c.uploadImport()));
		return folder.getFileName().toString();
	}

	/** prep és up hiba nélkül. */
	private static void send(ClientContext client) throws Exception {
		// Prepare comes first, because upload sends the envelopes that prepare produced.
		assertEquals(StatusCode.NO_ERROR, client.run(c -> c.prepareForUpload(CH)));
		assertEquals(StatusCode.NO_ERROR, client.run(c -> c.upload(CH)));
	}

	/** down hiba nélkül, majd proc; a proc eredménye. */
	private static StatusCode receive(ClientContext client) throws Exception {
		assertEquals(StatusCode.NO_ERROR, client.run(c -> c.download(CH)));
		// Only the download is asserted; the processing status is returned for the caller to
		// check.
		return client.run(c -> c.processDownloaded(CH));
	}

	/** A letöltött boríték CipherValue tartalmának egy karakterét átírja (a base64 érvényes marad). */
	private static void damageCipherValue(ClientContext client, String id) {
		String sql = "SELECT CONTENTSTREAM FROM ENVELOPEDMESSAGES WHERE DIRECTION = 'DOWN' AND ENVELOPE_MESSAGEID = ?";
		StringBuilder envelope = new StringBuilder(text(client.jdbc().queryForObject(sql, byte[].class, id)));
		// start points at the first character after the first "CipherValue>".
		int start = envelope.indexOf("CipherValue>") + "CipherValue>".length();
		// i starts halfway through the CipherValue text; for example, text from 100 to 200 gives
		// 150.
		int i = (start + envelope.indexOf("<", start)) / 2;
		// Moves forward to a letter, so the swap below keeps the text valid base64 and only the
		// decoded bytes change.
		while (!Character.isLetter(envelope.charAt(i))) {
			i++;
		}
		// Any letter other than 'A' becomes 'A', and 'A' becomes 'B'.
		envelope.setCharAt(i, envelope.charAt(i) == 'A' ? 'B' : 'A');
		// Writes the altered envelope back as UTF-8 bytes over B's stored download.
		client.jdbc().update("UPDATE ENVELOPEDMESSAGES SET CONTENTSTREAM = ? WHERE DIRECTION = 'DOWN' AND ENVELOPE_MESSAGEID = ?",
				envelope.toString().getBytes(StandardCharsets.UTF_8), id);
	}

	/** A feltöltésre váró (UPLOAD_NOTPREPARED) válasz azonosítója, ellenőrizve a típusát. */
	private static String reply(ClientContext client, String relatesTo, MESSAGETYPE type) {
		// queryForMap requires exactly one matching upload row; zero or several rows throw.
		Map<String, Object> reply = client.jdbc().queryForMap(
				"SELECT ENVELOPE_MESSAGEID, STATE, ENVELOPE_MESSAGETYPE, ENVELOPE_TO FROM BUSINESSMESSAGES WHERE DIRECTION = 'UP' AND ENVELOPE_RELATESTO = ?", relatesTo);
		// State, type and addressee are compared together: the reply must be waiting unprepared
		// and must address the channel.
		assertEquals(List.of("UPLOAD_NOTPREPARED", type.toString(), CH), List.of(reply.get("STATE"), reply.get("ENVELOPE_MESSAGETYPE"), reply.get("ENVELOPE_TO")));
		assertNotNull(reply.get("ENVELOPE_MESSAGEID"));
		return (String) reply.get("ENVELOPE_MESSAGEID");
	}

	/** A back end által írt BUSINESSMESSAGES sor: irány, állapot, típus, kapcsolódó üzenet. */
	private static List<Object> received(ClientContext client, String id) {
		Map<String, Object> row = client.jdbc().queryForMap(
				"SELECT DIRECTION, STATE, ENVELOPE_MESSAGETYPE, ENVELOPE_RELATESTO FROM BUSINESSMESSAGES WHERE ENVELOPE_MESSAGEID = ?", id);
		// Arrays.asList allows a null RELATESTO value.
		return Arrays.asList(row.get("DIRECTION"), row.get("STATE"), row.get("ENVELOPE_MESSAGETYPE"), row.get("ENVELOPE_RELATESTO"));
	}

	/** A BUSINESSMESSAGES sor állapota és hibakódja. */
	private static List<String> failure(ClientContext client, String id) {
		// The subcode column holds the failure key, for example sdk_ebttransfer.decrypt_failed.
		Map<String, Object> row = client.jdbc().queryForMap("SELECT STATE, MESSAGEEXCEPTION_SUBCODE FROM BUSINESSMESSAGES WHERE ENVELOPE_MESSAGEID = ?", id);
		return List.of((String) row.get("STATE"), (String) row.get("MESSAGEEXCEPTION_SUBCODE"));
	}

	private static byte[] businessMessage(ClientContext client, String id) {
		// Returns null when the body is not kept in the database, as with FILESYSTEM storage.
		return client.jdbc().queryForObject("SELECT BUSINESSMESSAGESTREAM FROM BUSINESSMESSAGES WHERE ENVELOPE_MESSAGEID = ?", byte[].class, id);
	}

	private static String state(ClientContext client, String table, String id) {
		// The table name is joined into the SQL text, while the id is bound as a parameter.
		return client.jdbc().queryForObject("SELECT STATE FROM " + table + " WHERE ENVELOPE_MESSAGEID = ?", String.class, id);
	}

	private static String text(byte[] bytes) {
		// Decodes as UTF-8; a null array throws NullPointerException.
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static String resource(String name) throws Exception {
		// Turns a classpath resource into a file system path, which works only when the resource
		// is a plain file and not an entry inside a jar.
		return Paths.get(RoundTripTest.class.getResource(name).toURI()).toString();
	}
}
