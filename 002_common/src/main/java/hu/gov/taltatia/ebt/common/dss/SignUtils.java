/*
 * Keeps the DSS HTTP data loaders and a trust list certificate source that callers set through the
 * setters, and builds CRL, OCSP and AIA sources wired to the matching loader. Each create method
 * reads its loader at the moment it is called, so the loader must be set before the source is
 * built; setting it later does not reach sources already made. The TSL loader and the trust list
 * certificate source are only stored and returned here.
 */
package hu.gov.taltatia.ebt.common.dss;

import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.spi.client.http.DataLoader;
import eu.europa.esig.dss.spi.x509.CertificateSource;
import eu.europa.esig.dss.spi.x509.aia.AIASource;
import eu.europa.esig.dss.spi.x509.aia.DefaultAIASource;
import eu.europa.esig.dss.spi.x509.revocation.crl.CRLSource;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPSource;

public class SignUtils {

	private CertificateSource trustListCertificateSource;
	
	private DataLoader tslHttpDataLoader = null;
	
	private DataLoader crlHttpDataLoader = null;
	
	private DataLoader ocspHttpDataLoader = null;
	
	private DataLoader aiaHttpDataLoader = null;

	public SignUtils() {
		// Implementation intentionally left empty.
	}

	/**
	 * Returns a new OnlineCRLSource on each call; if no CRL loader was set, the source is given
	 * null as its loader.
	 */
	public CRLSource createCrlSource() {
		final OnlineCRLSource crlSource = new OnlineCRLSource();
		crlSource.setDataLoader(getCrlHttpDataLoader());
		return crlSource;
	}

	public OCSPSource createOcspSourceInstance() {
		return null;
	}

	/**
	 * As shown, createOcspSourceInstance returns null, so this returns null; the instanceof test
	 * is false for null and for any OCSPSource that is not an OnlineOCSPSource, and only an
	 * OnlineOCSPSource receives the OCSP loader.
	 */
	public OCSPSource createOcspSource() {
		final OCSPSource ocspSource = createOcspSourceInstance();
		if (ocspSource instanceof OnlineOCSPSource) {
			((OnlineOCSPSource) ocspSource).setDataLoader(getOcspHttpDataLoader());
		}
		return ocspSource;
	}

	public DataLoader getAiaHttpDataLoader() {
		return aiaHttpDataLoader;
	}

	public void setAiaHttpDataLoader(final DataLoader aiaHttpDataLoader) {
		this.aiaHttpDataLoader = aiaHttpDataLoader;
	}

	/**
	 * A new DefaultAIASource is built around the current AIA loader on each call.
	 */
	public AIASource createAiaSource() {
		return new DefaultAIASource(getAiaHttpDataLoader());
	}

	public void setCrlHttpDataLoader(final DataLoader crlHttpDataLoader) {
		this.crlHttpDataLoader = crlHttpDataLoader;
	}

	public DataLoader getCrlHttpDataLoader() {
		return crlHttpDataLoader;
	}

	public void setTslHttpDataLoader(DataLoader tslHttpDataLoader) {
		this.tslHttpDataLoader = tslHttpDataLoader;
	}

	public DataLoader getTslHttpDataLoader() {
		return tslHttpDataLoader;
	}
	
	public void setOcspHttpDataLoader(DataLoader ocspHttpDataLoader) {
		this.ocspHttpDataLoader = ocspHttpDataLoader;
	}
	
	public DataLoader getOcspHttpDataLoader() {
		return ocspHttpDataLoader;
	}

	public void setTrustListCertificateSource(CertificateSource trustListCertificateSource) {
		this.trustListCertificateSource = trustListCertificateSource;
	}

	public CertificateSource getTrustListCertificateSource() {
		return trustListCertificateSource;
	}
	
}
