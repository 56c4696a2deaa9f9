package hu.gov.taltatia.ebt.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * IOUtils
 */
@SuppressWarnings("ucd")
public class IOUtils {

  public static final int TRANSFER_BUFFER_SIZE = 10000;

  private static final Log log = LogFactory.getLog(IOUtils.class);

  /**
   * Függvény bemenetéül szolgáló Inputsteam beolvasását valósítja meg.
   *
   * @param inp
   *          bemenet
   * @return beolvasott információ byte tömbként
   */
  public static byte[] readInputStreamToBuffer(final InputStream inp) throws java.io.IOException {

    final ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
    int c = 0;
    final byte[] buffer = new byte[1024];

    // Loops until read returns -1; with a 1024-byte buffer read never returns 0 under the
    // InputStream contract. The stream is left open for the caller.
    while ((c = inp.read(buffer)) > 0) {
      baos.write(buffer, 0, c);
    }

    return baos.toByteArray();
  }

  /**
   * Logol egy byte tömb tartalmát fájlba.
   *
   * @param buffer
   *            a kiírandó tartalom
   * @param file
   *            kimenet
   *
   * @throws java.io.IOException
   *             kivétel
   */
  public static void logToFile(final byte[] buffer, final File file) throws java.io.IOException {

    // An existing file is truncated and overwritten.
    try (final FileOutputStream fout = new java.io.FileOutputStream(file)) {
      fout.write(buffer);
    }
  }

  /**
   * Echo inputstream to output stream.
   *
   * @param is
   *          the is
   * @param os
   *          the os
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public static void copyStream(final InputStream is, final OutputStream os) throws IOException {
    final byte[] bytes = new byte[TRANSFER_BUFFER_SIZE];
    int i = 0;
    long copied = 0L;
    long block = 0;
    // Neither stream is flushed or closed here.
    while ((i = is.read(bytes, 0, TRANSFER_BUFFER_SIZE)) > -1) {
      os.write(bytes, 0, i);
      copied += i;
      // Logs once each time another megabyte boundary is crossed. For example, after 100 reads of
      // 10000 bytes, copied is 1000000, block moves from 0 to 1, and one line is logged.
      if (block != (copied / 1000000)) {
        block = copied / 1000000;
        if (log.isDebugEnabled()) {
          log.debug("Copied: " + copied);
        }
      }
    }
  }
}
