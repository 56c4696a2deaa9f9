package hu.gov.taltatia.ebt.common.logic;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads an encrypted XML document and writes only the decrypted payload to output.
 */
public interface DecrypterLogic {

	/**
	 * Kititkositja a titkositott dokumentumot.
	 * 
	 * @param input
	 *            titkositott dokumentum
	 * @param output
	 *            visszafejtett tartalom
	 * @throws Exception
	 */
	void decryptDocument(InputStream input, OutputStream output)
			throws Exception;

}
