package hu.gov.taltatia.ebt.client.sdk.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for deleting files.
 * <p/>
 * Uses a configurable number of retries with waiting a configured number of seconds after each attempts.
 */
public class FileDeleteHelper {

	private static final Log log = LogFactory.getLog(FileDeleteHelper.class);

	/** Number of delete attempts */
	private int numRetries = 3;

	/** Number of seconds to wait between retries */
	private int secondsBetweenRetries = 5;

	public FileDeleteHelper() {
	}

	/**
	 * Constructor
	 *
	 * @param numRetries           Number of delete attempts
	 * @param secondsBetweenRetries Number of seconds to wait between retries
	 */
	public FileDeleteHelper(int numRetries, int secondsBetweenRetries) {
		this.numRetries = numRetries;
		this.secondsBetweenRetries = secondsBetweenRetries;
	}

	/**
	 * @return Number of delete attempts
	 */
	public int getNumRetries() {
		return numRetries;
	}

	/**
	 * Sets the number of delete attempts.
	 *
	 * @param numRetries Delete attempts count
	 */
	public void setNumRetries(int numRetries) {
		this.numRetries = numRetries;
	}

	/**
	 * @return Number of seconds to wait between retries
	 */
	public int getSecondsBetweenRetries() {
		return secondsBetweenRetries;
	}

	/**
	 * Sets the number of seconds to wait between retries.
	 *
	 * @param secondsBetweenRetries Number of seconds to wait between retries
	 */
	public void setSecondsBetweenRetries(int secondsBetweenRetries) {
		this.secondsBetweenRetries = secondsBetweenRetries;
	}

	/**
	 * Deletes the given file with retries provided by numRetries and secondsBetweenRetries.
	 *
	 * @param file File to delete
	 * @throws IOException I/O problem, can't be retried further
	 */
	public void deleteWithRetries (File file) throws IOException {
		for (int retry = 1; retry <= numRetries; retry++) {
			try {
				FileUtils.forceDelete(file);
				if (retry > 1) {
					log.info("File successfully deleted: " + file.getAbsolutePath());
				}
			} catch(IOException ioex) {
				if (retry < numRetries) {
					log.warn("Unable to delete file: " + file.getAbsolutePath() + ", " + ioex.getMessage() + ", retrying " + (numRetries - retry) + " more time(s)", ioex);
					log.debug("Sleeping " + secondsBetweenRetries + " second(s) between retries");
					try {
						Thread.sleep(secondsBetweenRetries * 1000);
					} catch(InterruptedException e) {
						log.warn("Wait interrupted, " + e.getMessage(), e);
						// no more retries once interrupted; the interrupt is kept for the caller
						Thread.currentThread().interrupt();
						throw ioex;
					}
				} else {
					log.error("Unable to delete file: " + file.getAbsolutePath() + ", " + ioex.getMessage(), ioex);
					throw ioex;
				}
				continue; // Retry
			}
			break;
		}
	}
}
