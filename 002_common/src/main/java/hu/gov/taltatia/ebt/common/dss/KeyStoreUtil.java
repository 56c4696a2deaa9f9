package hu.gov.taltatia.ebt.common.dss;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * Kulcstár segédfüggvények.
 */
public final class KeyStoreUtil {

	private KeyStoreUtil() {
	}

	/**
	 * Loads a keystore from a file.
	 *
	 * @param file a kulcstár fájl
	 * @param password a kulcstár jelszava (null is passed on as null)
	 * @param type a kulcstár típusa (pl. PKCS12, JKS)
	 * @return a betöltött kulcstár
	 */
	public static KeyStore getKeystore(String file, String password, String type)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore ks = KeyStore.getInstance(type);
		InputStream in = new FileInputStream(file);
		try {
			ks.load(in, password == null ? null : password.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	/**
	 * Returns the first X509 certificate of the keystore (in alias order) whose issuer and serial
	 * number match. A null issuer or serial number (a recipient named by subject key identifier)
	 * matches no certificate.
	 *
	 * @return a tanúsítvány, vagy null, ha nincs egyező
	 */
	public static X509Certificate findCertificate(KeyStore keyStore, X500Name issuer, BigInteger serialNumber)
			throws KeyStoreException {
		for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
			Certificate cert = keyStore.getCertificate(aliases.nextElement());
			if (!(cert instanceof X509Certificate)) {
				continue;
			}
			X509Certificate x509 = (X509Certificate) cert;
			if (serialNumber == null || !serialNumber.equals(x509.getSerialNumber())) {
				continue;
			}
			if (issuer == null || !issuer.equals(X500Name.getInstance(x509.getIssuerX500Principal().getEncoded()))) {
				continue;
			}
			return x509;
		}
		return null;
	}
}
