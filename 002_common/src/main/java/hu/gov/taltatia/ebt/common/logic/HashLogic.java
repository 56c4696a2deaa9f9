package hu.gov.taltatia.ebt.common.logic;

import hu.gov.taltatia.ebt.common.dto.Hash;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import javax.xml.stream.XMLStreamException;

/**
 * Algorithm names are EBT names, not JCA names. An unknown name is rejected with
 * NoSuchAlgorithmException.
 */
public interface HashLogic {
	/**
	 * hash kiszámítása
	 * @param algorithm a algoritmus neve az EBT szerint
	 * @param inp a bemeneti adatfolyam
	 * @return hex kódolt hash
	 * @throws NoSuchAlgorithmException ismeretlen algoritmus esetén
	 * @throws IOException IO hibák esetén
	 */
	public String  getHash(String algorithm,InputStream inp) throws NoSuchAlgorithmException, IOException;
	

	/**
	 * hash kinyerése nyugta xml-ből
	 * @param inp nyugta xml
	 * @return hash, null ha nincs is (RelatedMessageHash nem létezik)
	 * @throws XMLStreamException hibás xml esetén
	 */
	public Hash extractHash(InputStream inp) throws XMLStreamException;
}
