package hu.gov.taltatia.ebt.common.logic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Converts between a raw document and its base64 BinaryData wrapper, streaming in both directions.
 * createBinaryData writes the form that extractBinaryData reads.
 */
public interface BinaryDataLogic {

	/**
	 * Visszadja, hogy volt e BinaryData az XML-ben
	 * @param inp az xml dokumentum kulso es belso borítékolja
	 * @param out bemásolja a dokumentumot
	 * @return igaz ha nem üres a Binary Data
	 * @throws Exception
	 */
	boolean extractBinaryData(InputStream inp, OutputStream out)
			throws Exception;

	/**
	 * Beágyazza a BinaryData elemet
	 * @param inp eredeti dokumentum binary dataként való tartalma
	 * @param out a befoglaló borítékba
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	void createBinaryData(InputStream inp, OutputStream out)
			throws UnsupportedEncodingException, IOException;

}
