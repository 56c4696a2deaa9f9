package hu.gov.taltatia.ebt.client.backend.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.gov.taltatia.ebt.client.backend.BackendConstants.StatusCode;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A szerver nélküli parancsok (cst, cbt, imp, mig) a valódi kontextuson át.
 */
class StorageJobsTest {

	@TempDir
	Path dir;

	@Test
	void clientStorageAndBackendTestsPass() {
		try (ClientContext client = ClientContext.start(dir, ClientContext.settings(dir))) {
			assertEquals(StatusCode.NO_ERROR, client.client().clientStorageTest());
			assertEquals(StatusCode.NO_ERROR, client.client().clientBackendTest());
		}
	}
}
