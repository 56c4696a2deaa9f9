package hu.gov.taltatia.ebt.client.backend.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.gov.taltatia.ebt.client.backend.BackendConstants.StatusCode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Üzenet A-tól B-ig a helyettesítőn át (imp, prep, up, down, proc), és B átvételi igazolása vissza A-hoz.
 */
class RoundTripTest {

	private static final String CH = StandIn.CHANNEL;

	@TempDir
	Path dir;

	@Test
	void messageWithAttachmentReachesBAndProofOfDeliveryReachesA() throws Exception {
		try (StandIn standIn = new StandIn(dir);
				ClientContext a = standIn.start("A", dir.resolve("A"));
				ClientContext b = standIn.start("B", dir.resolve("B"))) {
			String id = importMessage(a);

			assertEquals(StatusCode.NO_ERROR, a.run(c -> c.prepareForUpload(CH)));
			assertEquals("UPLOAD_PREPARED", state(a, "BUSINESSMESSAGES", id));
			assertEquals(StatusCode.NO_ERROR, a.run(c -> c.upload(CH)));
			assertEquals("UPLOAD_FINISHED", state(a, "ENVELOPEDMESSAGES", id));

			assertEquals(StatusCode.NO_ERROR, b.run(c -> c.download(CH)));
			assertEquals("DOWNLOAD_NOTPROCESSED", state(b, "ENVELOPEDMESSAGES", id));
			assertEquals(StatusCode.NO_ERROR, b.run(c -> c.processDownloaded(CH)));
			assertEquals("DOWNLOAD_PROCESSED", state(b, "BUSINESSMESSAGES", id));
			assertEquals("teszt", new String(b.jdbc().queryForObject(
					"SELECT BUSINESSMESSAGESTREAM FROM BUSINESSMESSAGES WHERE ENVELOPE_MESSAGEID = ?", byte[].class, id),
					StandardCharsets.UTF_8).replaceAll("(?s).*>(teszt)<.*", "$1"));
			List<Map<String, Object>> attachments = b.jdbc().queryForList(
					"SELECT A.FILENAME, A.CONTENTSTREAM FROM ATTACHMENTS A JOIN BUSINESSMESSAGES M ON A.BUSINESSMESSAGEID = M.BUSINESSMESSAGEID WHERE M.ENVELOPE_MESSAGEID = ?", id);
			assertEquals("melleklet.txt", attachments.get(0).get("FILENAME"));
			assertEquals("csatolt", new String((byte[]) attachments.get(0).get("CONTENTSTREAM"), StandardCharsets.UTF_8));

			assertEquals(StatusCode.NO_ERROR, a.run(c -> c.download(CH)));
			assertEquals(StatusCode.NO_ERROR, a.run(c -> c.processDownloaded(CH)));
			assertEquals("DOWNLOAD_PROCESSED", a.jdbc().queryForObject(
					"SELECT STATE FROM ENVELOPEDMESSAGES WHERE ENVELOPE_RELATESTO = ?", String.class, id));
			assertEquals(a.jdbc().queryForObject("SELECT ENVELOPE_MESSAGEID FROM ENVELOPEDMESSAGES WHERE ENVELOPE_RELATESTO = ?", String.class, id),
					a.jdbc().queryForObject("SELECT PROOFOFDELIVERY_MESSAGEID FROM ENVELOPEDMESSAGES WHERE ENVELOPE_MESSAGEID = ?", String.class, id));
		}
	}

	/** TestDataGen egy üzenetet ír A import mappájába, melléklettel; az imp felveszi. */
	private String importMessage(ClientContext a) throws Exception {
		Path importFolder = a.workDir.resolve("upload/import");
		TestDataGen.main(new String[] { importFolder.toString(), resource("content.xml"), resource("VPEnvelopeHeader.properties"), "1" });
		Path folder;
		try (java.util.stream.Stream<Path> folders = Files.list(importFolder)) {
			folder = folders.findFirst().get();
		}
		Files.createDirectories(folder.resolve("Attachments"));
		Files.write(folder.resolve("Attachments/melleklet.txt"), "csatolt".getBytes(StandardCharsets.UTF_8));
		assertEquals(StatusCode.NO_ERROR, a.run(c -> c.uploadImport()));
		return folder.getFileName().toString();
	}

	private static String state(ClientContext client, String table, String id) {
		return client.jdbc().queryForObject("SELECT STATE FROM " + table + " WHERE ENVELOPE_MESSAGEID = ?", String.class, id);
	}

	private static String resource(String name) throws Exception {
		return Paths.get(RoundTripTest.class.getResource("/message/" + name).toURI()).toString();
	}
}
