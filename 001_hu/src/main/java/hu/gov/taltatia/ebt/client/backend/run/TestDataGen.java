/*
 * Generates cnt test message directories under a client directory, from one content file and one
 * header properties file. Each directory is named by a fresh upper-case UUID. It receives a copy
 * of the header with messageID set to that UUID, stored as VPEnvelopeHeader.properties, and a copy
 * of the content file named content.xml.
 */
package hu.gov.taltatia.ebt.client.backend.run;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class TestDataGen {

	public final static String CONTENT_FILE_NAME = "content.xml";
	public final static String VPENVELOPEHEADER_FILE_NAME = "VPEnvelopeHeader.properties";

	private static final String HELP = "TestDataGen client_dir_path content_file_path header_file_path cnt";

	private static final Integer MAX_CNT = 1000;

	public static void main(String[] args) throws Exception {
		// Exactly four arguments are required. A non-numeric count makes parseInt throw a
		// NumberFormatException.
		if (args.length != 4) {
			System.err.println(HELP);
			System.exit(1);
		}

		String baseDirPath = args[0];
		String contentFilePath = args[1];
		String headerFilePath = args[2];
		Integer cnt = Integer.parseInt(args[3]);

		// Allowed range is 1 to 1000. A count of 0 or 1001 is rejected before anything is written.
		if (cnt < 1 || cnt > MAX_CNT)
			throw new IllegalArgumentException("cnt must be between 1 and " + MAX_CNT);

		for (int i = 0; i < cnt; i++) {
			String uuid = UUID.randomUUID().toString().toUpperCase();
			System.out.println("uuid:" + uuid);
			String dirPath = baseDirPath + File.separator + uuid;
			File directory = new File(dirPath);
			FileUtils.forceMkdir(directory);

			Properties props = new Properties();
			// The header file is reloaded on each pass, so every directory starts from its
			// original values and only messageID differs.
			FileInputStream fis = new FileInputStream(headerFilePath);
			try {
				props.load(fis);
			} finally {
				IOUtils.closeQuietly(fis);
			}
			props.setProperty("messageID", uuid);
			String envelopePath = dirPath + File.separator + VPENVELOPEHEADER_FILE_NAME;
			FileOutputStream fos = new FileOutputStream(envelopePath);
			try {
				props.store(fos, null);
			} finally {
				IOUtils.closeQuietly(fos);
			}

			String contentPath = dirPath + File.separator + CONTENT_FILE_NAME;
			FileUtils.copyFile(new File(contentFilePath), new File(contentPath));
		}
	}

}
