package hu.gov.taltatia.ebt.common.dss;

import eu.europa.esig.dss.spi.client.http.DataLoader;
import eu.europa.esig.dss.spi.exception.DSSExternalResourceException;

import hu.gov.taltatia.ebt.common.utils.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirectoryDataLoader implements DataLoader {

    private static final Log log = LogFactory.getLog(DirectoryDataLoader.class);

    private String directory;
    private String contentType;

    public DirectoryDataLoader(String directory) {
        // Adds a trailing slash if missing, so host and path always join as a subdirectory.
        this.directory = directory.endsWith("/") ? directory : directory + "/";
    }

    @Override
    public byte[] get(String url) {
        return load(url);
    }

    protected byte[] load(String url) {
        if (log.isDebugEnabled()) {
            log.debug("Loading url: " + url);
        }

        try {
            // A malformed URL raises MalformedURLException, an IOException, so it ends in the same
            // DSSExternalResourceException as a missing file.
            URL u = new URL(url);
            String host = u.getHost();
            String filepath = u.getPath();

            String file = this.directory + host + filepath;
            if (log.isDebugEnabled()) {
                log.debug("opening file: " + file);
            }
            InputStream inp = new FileInputStream(file);
            return IOUtils.readInputStreamToBuffer(inp);
        } catch(IOException e) {
            String err = "Unable to load url: " + url + " from directory: " + directory;
            log.error(err, e);
            throw new DSSExternalResourceException(err, e);
        }
    }

    @Override
    public DataAndUrl get(List<String> urlStrings) {
        DSSExternalResourceException t = null;
        for (String url : urlStrings) {
            try {
                byte[] data = load(url);
                return new DataAndUrl(url, data);

            } catch (DSSExternalResourceException ex) {
                t = ex;
            }
        }
        throw t;
    }

    @Override
    public byte[] get(String url, boolean refresh) {
        // The refresh flag has no effect; the file is read on every call.
        return load(url);
    }

    @Override
    public byte[] post(String url, byte[] content) {
        // no post supported, always load
        return load(url);
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
