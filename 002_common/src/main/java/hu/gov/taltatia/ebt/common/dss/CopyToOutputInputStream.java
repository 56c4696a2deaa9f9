/*
 * Copies every byte read through it into a second output stream, so the clone receives exactly the
 * bytes the caller consumed, in order. The clone may be null, which makes this a plain
 * pass-through. skip is inherited and goes straight to the source, so skipped bytes never reach
 * the clone.
 */
package hu.gov.taltatia.ebt.common.dss;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Minden egyes utan masolja az InputStream tartalmat a cloneOutputStreambe is
public class CopyToOutputInputStream extends FilterInputStream {

    private static final Log log = LogFactory.getLog(CopyToOutputInputStream.class);

    private OutputStream cloneOutputStream;

    public CopyToOutputInputStream(InputStream inputStream, OutputStream cloneOutputStream) {
        super(inputStream);
        this.cloneOutputStream = cloneOutputStream;
    }

    @Override
    public int read() throws IOException {
        final int c = in.read();
        // The end-of-stream marker -1 is never written to the clone.
        if (cloneOutputStream != null && c != -1) cloneOutputStream.write(c);
        return c;
    }

    @Override
    public int read(byte b[]) throws IOException {
        int c = in.read(b, 0, b.length);
        // Only the count actually read is copied; a result of 0 or -1 copies nothing.
        if (cloneOutputStream != null && c > 0) cloneOutputStream.write(b, 0, c);
        return c;
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        int c = in.read(b, off, len);
        // Copies from the same offset the source filled, so the bytes sit in the clone just as
        // they sit in the caller's array.
        if (cloneOutputStream != null && c > 0) cloneOutputStream.write(b, off, c);
        return c;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
