package hu.gov.taltatia.ebt.client.sdk.model;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/**
 * A szervertől letöltött tanúsítványok gyorsítótára, cacheTimeSeconds másodpercig érvényes.
 */
public class CertificateCache {

	private final Integer cacheTimeSeconds;
	private List<Collection<X509Certificate>> certificates;
	/** a tanúsítványok tárolásának ideje (System.currentTimeMillis()) */
	private long timestamp;

	public CertificateCache(Integer cacheTimeSeconds) {
		this.cacheTimeSeconds = cacheTimeSeconds;
	}

	/**
	 * @return a tárolt lista, vagy null, ha üres vagy régebbi a cache időnél
	 */
	public List<Collection<X509Certificate>> getCertificates() {
		if (certificates == null || certificates.isEmpty()) {
			return null;
		}
		if (System.currentTimeMillis() - timestamp > cacheTimeSeconds * 1000L) {
			return null;
		}
		return certificates;
	}

	/**
	 * Eltárolja a listát és a tárolás idejét; null törli a gyorsítótárat.
	 */
	public void setCertificates(List<Collection<X509Certificate>> certificates) {
		this.certificates = certificates;
		this.timestamp = System.currentTimeMillis();
	}
}
