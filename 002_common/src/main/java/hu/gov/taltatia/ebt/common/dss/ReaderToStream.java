/*
 * Turns a character Reader into a byte InputStream. It reads up to 50000 characters at a time and
 * encodes each chunk with the given charset, UTF-8 by default. Reads are served from the current
 * encoded chunk, and the next chunk is read and encoded when it drains. An unknown charset name
 * surfaces as an IOException on the first read.
 */
package hu.gov.taltatia.ebt.common.dss;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReaderToStream extends InputStream {
    private static final Log log = LogFactory.getLog(ReaderToStream.class);

    private Reader reader;

    /**
     * cbuf holds the latest characters read. bbuf holds their encoded bytes, boff is the next
     * unread index in bbuf and blen is its length.
     */
    private char[] cbuf = new char[50000];
    private byte[] bbuf = null;
    private int boff;
    private int blen;
    private int clen;
    /**
     * The first chunk is loaded lazily on the first read call, not in the constructor.
     */
    private boolean initialized = false;

    private String encoding;

    public ReaderToStream(Reader reader, String encoding) {
        this.reader = reader;
        this.encoding = encoding;
    }

    public ReaderToStream(Reader reader) {
        this(reader, "UTF-8");
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masking with 0xFF maps byte values to 0–255, so a 0xFF byte is not mistaken for the end
        // marker -1.
        int ch = read(b);
        if (ch == -1) {
            return -1;
        }
        return b[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int available() throws IOException {
        // Before the first read nothing is buffered; afterwards only the bytes left in the current
        // chunk count, not what the reader still holds.
        if(!initialized) {
            return 0;
        }
        return blen - boff;
    }
    
    @Override
    public int read(byte b[], int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException("Buffer must not be null");
        }
        if(log.isDebugEnabled()) {
            log.debug("b.length: " + b.length + ", off: " + off + ", len: " + len); 
        }
        if ((off < 0) || (len < 0) || (off + len > b.length)) {
            throw new IndexOutOfBoundsException("Invalid parameters, off:" + off + ", len: " + 
                    len + ", buffer length: " + b.length);
        }
        // A zero-length request returns 0 without touching the reader.
        if (len == 0) {
            return 0;
        }

        // An empty reader leaves blen at 0, and every read then returns -1.
        if(!initialized) {
            clen = reader.read(cbuf);
            if (clen > 0) {
                bbuf = new String(cbuf, 0, clen).getBytes(encoding);
                blen = bbuf.length;
            } else {
                blen = 0;
            }
            boff = 0;
            initialized = true;
        }
        if (blen <= 0) {
            return -1;
        }

        int minlen = -1;
        int numread = 0;

        // Each pass copies the smaller of the bytes left in the chunk and the bytes still wanted,
        // refilling when the chunk drains. For len 10 with 4 bytes buffered, it copies 4, loads
        // the next chunk, then copies 6.
        while(numread < len) {
            minlen = Math.min(blen-boff, len - numread);
            // This happens only when an earlier call drained the last chunk. minlen is set to -1
            // so the end-of-stream check below can tell this case apart.
            if(minlen <= 0) {
                minlen = -1;
                break;
            }
            if(log.isDebugEnabled()) {
                log.debug("arraycopy, minlen: " + minlen + ", numread: " + numread); 
            }
            System.arraycopy(bbuf, boff, b, off+numread, minlen);
            numread+=minlen;
            boff+=minlen;
            if(boff == blen) {
                clen = reader.read(cbuf);
                // At the reader's end boff stays equal to blen, so the next call finds nothing to
                // copy and returns -1.
                if(clen <= 0) {
                    break;
                }
                bbuf = new String(cbuf, 0, clen).getBytes(encoding);
                blen = bbuf.length;
                boff = 0;
            } 
        }
        int retVal = 0;
        // -1 is returned only when nothing was copied and the data is exhausted; a partial read
        // returns its count.
        if(numread == 0 && minlen == -1) {
            retVal = -1;
        } else {
            retVal = numread;
        }
        if(log.isDebugEnabled()) {
            log.debug("returning: " + retVal);
        }
        return retVal;
    }
}
