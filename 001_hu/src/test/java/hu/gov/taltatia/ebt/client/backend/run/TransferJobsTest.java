package hu.gov.taltatia.ebt.client.backend.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.gov.taltatia.ebt.client.backend.BackendConstants.StatusCode;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A szolgáltatást használó tesztparancsok (conn, dc, et, st) a valódi kontextuson és a helyettesítőn át.
 */
class TransferJobsTest {

	@TempDir
	Path dir;

	@Test
	void connectionTest() throws Exception {
		try (StandIn standIn = new StandIn(dir); ClientContext a = standIn.start("A", dir.resolve("A"))) {
			assertEquals(StatusCode.NO_ERROR, a.client().connectionTest());
			assertEquals(StatusCode.NO_ERROR, a.client().signTest(StandIn.CHANNEL));
			assertEquals(StatusCode.NO_ERROR, a.client().encryptTest(StandIn.CHANNEL));
			assertEquals(StatusCode.NO_ERROR, a.client().downloadCertificates(StandIn.CHANNEL));
		}
	}
}
