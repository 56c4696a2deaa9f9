/*
 * Builds and runs a trusted-list download once, when Spring calls afterPropertiesSet. The run uses
 * the URL of the list of trusted lists, the injected DataLoader wrapped in a file-caching loader,
 * and a cache cleaner that shares that loader. The job writes into the certificate source handed
 * to the constructor, so the caller's instance is filled in place. The setters must run before
 * afterPropertiesSet, which reads dataLoader, lotlUrl and fileCacheDirectory.
 */
package hu.gov.taltatia.ebt.common.validation.lotl;

import eu.europa.esig.dss.service.http.commons.FileCacheDataLoader;
import eu.europa.esig.dss.spi.client.http.DataLoader;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.tsl.cache.CacheCleaner;
import eu.europa.esig.dss.tsl.job.TLValidationJob;
import eu.europa.esig.dss.tsl.source.LOTLSource;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Spring bean that fills the TrustedListsCertificateSource passed in with the certificates from
 * the trusted lists that the configured list of trusted lists points to, once, at bean
 * initialisation.
 */
public class NewTrustedListCertificateSource implements InitializingBean {

  private static final Logger log = LoggerFactory.getLogger(NewTrustedListCertificateSource.class);

  /**
   * The same instance the caller passed in. The validation job adds the loaded certificates to it.
   */
  private TrustedListsCertificateSource tslCertificateSource;

  private DataLoader dataLoader;

  private List<String> filteredTerritories;

  /**
   * Default list location. It can be replaced through setLotlUrl before initialisation.
   */
  private String lotlUrl = "https://ec.europa.eu/tools/lotl/eu-lotl.xml";

  /**
   * When null or blank, the caching loader keeps its own default directory.
   */
  private String fileCacheDirectory;

  public NewTrustedListCertificateSource(TrustedListsCertificateSource tslCertificateSource) {
    this.tslCertificateSource = tslCertificateSource;
  }

  @Override
  public void afterPropertiesSet() {
    LOTLSource lotlSource = new LOTLSource();
    lotlSource.setUrl(lotlUrl);

    FileCacheDataLoader onlineFileLoader = new FileCacheDataLoader(dataLoader);
    if (StringUtils.isNotBlank(fileCacheDirectory)) {
      File dir = new File(fileCacheDirectory);
      // The directory is not created here. A missing one stops bean initialisation with
      // IllegalStateException.
      if (!dir.exists()) {
        throw new IllegalStateException("fileCacheDirectory does not exist: " + dir.getAbsolutePath());
      }
      onlineFileLoader.setFileCacheDirectory(dir);
    }

    CacheCleaner cacheCleaner = new CacheCleaner();
    // With file-system cleaning on, the cleaner can also delete cached files through the same
    // loader that downloads them.
    cacheCleaner.setCleanFileSystem(true);
    cacheCleaner.setDSSFileLoader(onlineFileLoader);

    TLValidationJob validationJob = new TLValidationJob();
    validationJob.setTrustedListCertificateSource(tslCertificateSource);
    validationJob.setOnlineDataLoader(onlineFileLoader);
    validationJob.setCacheCleaner(cacheCleaner);
    validationJob.setListOfTrustedListSources(lotlSource);
    // The download and trusted-list processing run here, during bean initialisation, before the
    // certificates are logged below.
    validationJob.onlineRefresh();

    // Logs the whole certificate collection, which can be long.
    log.info("Loaded certificates: {}", tslCertificateSource.getCertificates());
  }

  public DataLoader getDataLoader() {
    return dataLoader;
  }

  public void setDataLoader(DataLoader dataLoader) {
    this.dataLoader = dataLoader;
  }

  public String getLotlUrl() {
    return lotlUrl;
  }

  public void setLotlUrl(String lotlUrl) {
    this.lotlUrl = lotlUrl;
  }

  public List<String> getFilteredTerritories() {
    return filteredTerritories;
  }

  public void setFilteredTerritories(List<String> filteredTerritories) {
    this.filteredTerritories = filteredTerritories;
  }

  public String getFileCacheDirectory() {
    return fileCacheDirectory;
  }

  public void setFileCacheDirectory(String fileCacheDirectory) {
    this.fileCacheDirectory = fileCacheDirectory;
  }

}
