package hu.gov.taltatia.ebt.client.tools;

import hu.gov.taltatia.ebt.client.sdk.utils.FileDeleteHelper;

import java.io.File;
import java.io.IOException;

import javax.activation.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fájl alapú adatforrás gyártására szolgáló factory.
 * Az egyes szálak (threadek) saját ideiglenes könyvtárban tárolhatják az adatokat. 
 */
public class FileDataSourceFactory extends DataSourceFactory {
	
    private File baseTmpDir;

    private boolean keepTmpDir;
    
    private FileDeleteHelper fileDeleteHelper;

    private static final String YES = "Y";

    /**
     * Holds one directory per thread, set by init and cleared by release; threads without init
     * fall back to baseTmpDir.
     */
    private static final ThreadLocal<File> tmpDir = new ThreadLocal<File>();

    private final static Log log = LogFactory.getLog(FileDataSourceFactory.class);

    
	/**
	 * Egyes szalakhoz kapcsolodo adatokat a megadott temp. konyvtaron belul kulon konyvtarakban menti.
	 * 
	 * @param tmpDirPath A szalak temp. konyvtarainak letrehozasa a megadott konyvtar alatt tortenik (ha nem letezik, letrehozza).
	 * @param keepTmpDir "Y" eseten a release nem torli a szal temp. konyvtarat
	 * @param fileDeleteHelper torleshez hasznalt segedosztaly, lehet null
	 * @throws IOException ha a temp. konyvtar nem hozhato letre
	 */
	public FileDataSourceFactory(String tmpDirPath, String keepTmpDir, FileDeleteHelper fileDeleteHelper) throws IOException {
        // Only "Y" in any case, e.g. "y", keeps directories; null or any other value means delete.
        this.keepTmpDir = YES.equalsIgnoreCase(keepTmpDir);
        this.baseTmpDir = new File(tmpDirPath);
        if (!baseTmpDir.exists()) {
            FileUtils.forceMkdir(baseTmpDir);
        }
        this.fileDeleteHelper = fileDeleteHelper;
    }

    @Override
    public String toString() {
        return "FileDataSourceFactory [baseTmpDir=" + baseTmpDir + ", keepTmpDir=" + keepTmpDir + "]";
    }

    @Override
    public DataSource createDataSource(String tokenId, String nameAlias) {
        
    	File localTmpDir = tmpDir.get();

        boolean initialized = localTmpDir != null;

        if (!initialized) {
            // inicializalatlan szal eseten az alap temp. konyvtarat hasznaljuk
            localTmpDir=baseTmpDir;
        }
        
        // The file is created later by createTempFile with only the last name segment as prefix,
        // e.g. "a/b" gives "b.<random>.tmp" directly in localTmpDir.
        String tempFilePath = localTmpDir.getAbsolutePath() + File.separator + tokenId;
        File tempFile = new File(tempFilePath);
        File parent = new File(tempFile.getParent());
        try {
        	// a tokenId alkonyvtarat is tartalmazhat, ezt letre kell hozni
			if (!parent.exists()) {
				FileUtils.forceMkdir(parent);
			}
		} catch (IOException ioe) {
			// Unchecked because createDataSource declares no IOException.
			throw new RuntimeException(ioe);
		}
        
        return new TempFileDataSource(
                tempFile.getName(),
                nameAlias,
                localTmpDir,
                !initialized,  // a szal konyvtarat a release torli, kulonben a fajlt egyenkent kell torolni
                fileDeleteHelper
            );
    }

    public DataSource createDataSource(String tokenId) {
        return createDataSource(tokenId, null);
    }

    public void release() throws IOException {
        try {
            if (!keepTmpDir) {
                File localTmpDir = tmpDir.get();
                if (localTmpDir != null) {
                    if (localTmpDir.exists()) {
                    	if( fileDeleteHelper != null ) {
                    		fileDeleteHelper.deleteWithRetries( tmpDir.get() );
                    	}
                    	else {
                    		FileUtils.forceDelete(tmpDir.get());
                    	}
                    }
                }
            }
        } finally {
            // Runs even when keepTmpDir is set or the delete fails, so a pooled thread uses
            // baseTmpDir again until its next init.
            tmpDir.remove();
        }
    }

    /**
     * tid names a directory under baseTmpDir; an existing one is deleted and recreated, so data
     * from an earlier run with the same tid is lost.
     */
    public void init(String tid) throws IOException {
        File localTmpDir = new File(baseTmpDir, tid);
        if (localTmpDir.exists()) {
        	if( fileDeleteHelper != null ) {
        		fileDeleteHelper.deleteWithRetries( localTmpDir );
        	}
        	else {
                FileUtils.forceDelete(localTmpDir);
        	}
        }

        // forceMkdir also recreates baseTmpDir if it was removed after construction.
        FileUtils.forceMkdir(localTmpDir);

        // Set only after the directory exists, so a failed init leaves the thread's previous
        // binding unchanged.
        tmpDir.set(localTmpDir);
        if (log.isDebugEnabled()) {
        	log.debug("temp folder is:"+localTmpDir.getAbsolutePath());
        }
    }

}
