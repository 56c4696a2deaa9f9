package hu.gov.taltatia.ebt.client.sdk.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.gov.taltatia.ebt.client.tools.FileDataSourceFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A szegmensekre bontás (WSUtils.split) a részek méretével és összefűzött tartalmával.
 */
class WSUtilsTest {

	@TempDir
	Path dir;

	/** split: a legnagyobb méret pontos többszöröse csupa teli részt ad, üres utolsó rész nélkül. */
	@Test
	void exactMultipleGivesNoEmptyLastPart() throws Exception {
		assertEquals(List.of(10, 10), partSizes(20, 10));
	}

	/** split: a maradék az utolsó, rövidebb részbe kerül. */
	@Test
	void remainderGoesToTheLastPart() throws Exception {
		assertEquals(List.of(10, 10, 1), partSizes(21, 10));
	}

	/** A length bájtos tartalmat maxSegmentSize részekre bontja; a részek összefűzve az eredetit adják. */
	private List<Integer> partSizes(int length, int maxSegmentSize) throws Exception {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) i;
		}
		Path file = Files.write(dir.resolve("signed.zip"), data);
		List<DataSource> parts = WSUtils.split(new FileDataSource(file.toFile()), maxSegmentSize,
				new FileDataSourceFactory(dir.resolve("tmp").toString(), "N", null), "signed.zip");
		List<Integer> sizes = new ArrayList<>();
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (DataSource part : parts) {
			try (InputStream in = part.getInputStream()) {
				byte[] bytes = in.readAllBytes();
				sizes.add(bytes.length);
				joined.write(bytes);
			}
		}
		assertArrayEquals(data, joined.toByteArray());
		return sizes;
	}
}
