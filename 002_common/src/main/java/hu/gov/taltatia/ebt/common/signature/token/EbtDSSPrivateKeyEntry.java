package hu.gov.taltatia.ebt.common.signature.token;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

/**
 * Keystore key entry together with its alias.
 *
 */
public interface EbtDSSPrivateKeyEntry extends DSSPrivateKeyEntry {

	/**
	 * Key alias 
	 * @return the alias of the key
	 */
	String getAlias();
	
}
