/*
 * Callback that receives a named content stream; it may throw IOException.
 */
package hu.gov.taltatia.ebt.common.logic;

import java.io.IOException;
import java.io.InputStream;

public interface ContentSaver {
	void handleContent(String name, InputStream stream) throws IOException;
}
