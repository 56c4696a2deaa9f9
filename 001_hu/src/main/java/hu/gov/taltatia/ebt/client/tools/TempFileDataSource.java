package hu.gov.taltatia.ebt.client.tools;

import hu.gov.taltatia.ebt.client.sdk.utils.FileDeleteHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Ideiglenes adatforrás létrehozása fájl kezeléssel.
 */
public class TempFileDataSource implements DataSource {

    private File tempFile;

    private String contentType = "application/octet-stream";

    private String fileName;

    /**
     * Controls deletion both at JVM exit and in finalize.
     */
    private boolean deleteOnExit;
    
    private FileDeleteHelper fileDeleteHelper;


    /**
     * Ideiglenes adatforrás létrehozás.
     * 
     * @param id a fájl neve
     * @param alias a fájl neve helyett használt név, ha meg van adva
     * @param tmpDir az ideiglenes könyvtár név
     * @param deleteOnExit delete-nek jelzi, ha törlést kérünk
     * @param fileDeleteHelper törléshez használt segédosztály, lehet null
     */
    public TempFileDataSource(String id, String alias, File tmpDir, boolean deleteOnExit, FileDeleteHelper fileDeleteHelper) {
        this.deleteOnExit = deleteOnExit;
        try {
            // The random part keeps names unique, so an id can repeat, e.g. "x1" gives
            // "x1.<random>.tmp". createTempFile needs a prefix of at least three characters, so id
            // needs at least two.
            this.tempFile = File.createTempFile(id + ".", ".tmp", tmpDir);
            // getName returns this name, never the generated file name.
            this.fileName = (alias == null? id : alias);

            if (deleteOnExit)
                tempFile.deleteOnExit();
            
            this.fileDeleteHelper = fileDeleteHelper;
            
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }

    }

    public TempFileDataSource(String id, File tmpDir, boolean deleteOnExit, FileDeleteHelper fileDeleteHelper) {
        this(id, null, tmpDir, deleteOnExit, fileDeleteHelper);
    }

    /**
     * Deletes on garbage collection too, since deleteOnExit alone keeps the file until JVM exit.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (tempFile!= null && deleteOnExit) {
        	if( fileDeleteHelper != null ) {
        		fileDeleteHelper.deleteWithRetries(tempFile);
        	}
        	else {
        		tempFile.delete();
        	}
        }
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(tempFile);
    }


    public OutputStream getOutputStream() throws IOException {

        // Each call truncates the file, replacing earlier content.
        return new FileOutputStream(tempFile);
    }


    public String getContentType() {
        return contentType;
    }


    public String getName() {
        return fileName;
    }

}
