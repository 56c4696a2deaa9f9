package hu.gov.taltatia.ebt.common.logic;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/**
 * Recipient certificates come grouped as a list of collections, and a group may be empty. The
 * second overload also takes bootstrap certificates, and a non-null value changes how the key is
 * derived. Both overloads write the encrypted document to output.
 */
public interface EncrypterLogic {
	/**
	 * Titkositja az input tartalmat.
	 * 
	 * @param input
	 *            titkositando tartalom
	 * @param output
	 *            a titkositott tartalom
	 * @param encryptedKeys
	 *            kulcslista, minden csoport 0, vagy annal tobb kulcsot
	 *            tartalmaz, mely publikus kulcsaival titkosit. A legalabb egy
	 *            elemet tartalmazo lista eseten minden csoporthoz keszul egy
	 *            KeyInfo szekcio, melynek tartalma a csoportban szereplo ugynevu
	 *            kulcsokkal lesz titkositva
	 */
	void encryptDocument(final InputStream input, final OutputStream output,
			final List<Collection<X509Certificate>> encryptedKeys)
			throws Exception;

	/**
	 * Titkositja az input tartalmat.
	 * 
	 * @param input
	 *            titkositando tartalom
	 * @param output
	 *            a titkositott tartalom
	 * @param encryptedKeys
	 *            kulcslista, minden csoport 0, vagy annal tobb kulcsot
	 *            tartalmaz, mely publikus kulcsaival titkosit. A legalabb egy
	 *            elemet tartalmazo lista eseten minden csoporthoz keszul egy
	 *            KeyInfo szekcio, melynek tartalma a csoportban szereplo ugynevu
	 *            kulcsokkal lesz titkositva
	 * @param bootstrap
	 * 			nem nullas eseten kibovitett key derivation eljarast vegrehajtja
	 */
	void encryptDocument(
			final InputStream input,
			final OutputStream output,
			final List<Collection<X509Certificate>> encryptedKeys,
			final Collection<X509Certificate> bootstrap)
			throws Exception;
}
