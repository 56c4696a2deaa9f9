/*
 * Contract for unpacking a ZIP stream and handing each entry to a ContentSaver.
 */
package hu.gov.taltatia.ebt.common.logic;

import java.io.IOException;
import java.io.InputStream;

public interface ZipExtractLogic {
    void extractZip(InputStream input, ContentSaver contentSaver) throws IOException ;
}
