/*
 * Walks a ZIP stream entry by entry and passes each file entry's name and data to a ContentSaver.
 */
package hu.gov.taltatia.ebt.common.logic;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZipExtractLogicImpl implements ZipExtractLogic {
    private static final Log log = LogFactory.getLog(ZipExtractLogicImpl.class);

    public void extractZip(InputStream input, ContentSaver contentSaver) throws IOException {
        // A 50000-byte buffer sits between the caller's stream and the ZIP decoder.
        ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(input,50000));
        ZipEntry entry = null;
        while ((entry = zipStream.getNextEntry()) != null) {
            log.debug("NextEntry: "+entry.getName()+", isDir: "+entry.isDirectory());
            // Directory entries are skipped, so the saver only ever sees file entries.
            if(entry.isDirectory()) continue;

            // The saver gets the ZIP stream itself, which yields only the current entry's bytes;
            // closeEntry then skips whatever the saver left unread before the next entry is read.
            contentSaver.handleContent(entry.getName(), zipStream);
            zipStream.closeEntry();
        }
    }
}
