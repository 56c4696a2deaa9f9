/*
 * JDBC LOB helpers written against HSQLDB. They free unused LOBs, load a file into a new BLOB
 * through HSQLDB's internal LobManager, write a BLOB or CLOB to a file, and read a bounded
 * substring for display. readBlob casts the connection to JDBCConnection and its session to an
 * in-process Session, so it works only with an embedded HSQLDB connection. MAX_DISPLAY_SIZE both
 * caps the length accepted by the substring methods and sizes the character copy buffer.
 */
package hu.gov.taltatia.ebt.client.backend.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.hsqldb.Session;
import org.hsqldb.SessionInterface;
import org.hsqldb.jdbc.JDBCBlobClient;
import org.hsqldb.jdbc.JDBCConnection;
import org.hsqldb.persist.LobManager;
import org.hsqldb.types.BlobDataID;

public class LobUtils {

    /**
     * Upper bound on the length argument of both lobSubstr methods, and the size of the char
     * buffer in the Reader-to-Writer copy.
     */
    private static final long MAX_DISPLAY_SIZE = 32000;

    /**
     * Az adatbazisban allokalt LOB temp tableok felszabaditasa
     * @param conn
     * @throws SQLException
     */
    public static void freeTempLobs(Connection conn) throws SQLException {
        CallableStatement cst = null;
        try {
            // HSQLDB system procedure that deletes unused LOBs, called with Long.MAX_VALUE as its
            // limit; the second (OUT) parameter receives the number of deleted LOBs.
            cst = conn.prepareCall("CALL SYSTEM_LOBS.DELETE_UNUSED_LOBS(?, ?)");
            cst.setLong(1, Long.MAX_VALUE);
            cst.registerOutParameter(2, java.sql.Types.INTEGER);
            cst.execute();
        } finally {
            if (cst != null) {
                cst.close();
            }
        }
    }

    /**
     * Returns null when no file exists at path. A connection that is not HSQLDB's JDBCConnection,
     * or a session that is not a local Session, causes a ClassCastException.
     */
    public static Blob readBlob(Connection conn, String path) throws SQLException, IOException {
        JDBCBlobClient lob = null;
        File file = new File(path);
        if (file.exists()) {
            long fileLength = file.length();
            InputStream is = null;
            try {
                SessionInterface sessionInterface = ((JDBCConnection) conn).getSession();
                Session session = (Session) sessionInterface;
                LobManager lobManager = session.database.lobManager;
                // The blob id is reserved with the declared length first, then filled with exactly
                // fileLength bytes from the stream. The returned client only wraps that id and the
                // session.
                long id = lobManager.createBlob(session, fileLength);
                is = new FileInputStream(file);
                lobManager.setBytesForNewBlob(id, is, fileLength);
                lob = new JDBCBlobClient(sessionInterface, new BlobDataID(id));
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
        return lob;
    }

    /**
     * A null Blob writes nothing and creates no file. An existing file at path is overwritten.
     */
    public static void writeLobToFile(Blob lobData, String path) throws SQLException, IOException {
        InputStream in = null;
        OutputStream out = null;
        if (lobData != null) {
            try {
                in = lobData.getBinaryStream();
                File file = new File(path);
                out = new FileOutputStream(file);
                copyData(in, out);
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    public static void writeLobToFile(Clob lobData, String path) throws SQLException, IOException {
        Reader in = null;
        Writer out = null;
        if (lobData != null) {
            try {
                in = lobData.getCharacterStream();
                File file = new File(path);
                // Characters are encoded as UTF-8 whatever the platform default encoding is.
                out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                copyData(in, out);
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * Returns null when offset is outside 1..lob length or length exceeds 32000. For example,
     * offset 5 and length 10 on a 100-byte blob skips 4 bytes and reads up to 10. The bytes are
     * decoded with the platform default charset.
     */
    public static String lobSubstr(Blob lobData, int offset, int length) throws SQLException, IOException {
        InputStream in = null;
        String value = null;
        if (lobData != null) {
            long lobLength = lobData.length();
            if (offset <= 0 || offset > lobLength) {
                return null;
            }
            if (length > MAX_DISPLAY_SIZE) {
                return null;
            }
            try {
                in = lobData.getBinaryStream();
                byte[] buffer = new byte[length];
                // Offset is 1-based, so offset 1 skips nothing and offset 5 skips 4 bytes. skip may
                // skip fewer bytes than asked, so it is repeated until all are skipped.
                IOUtils.skipFully(in, offset - 1);
                // Only a single read is made, so fewer than length bytes may come back and the
                // string is then shorter. A -1 result, meaning end of stream, leaves value null.
                int bytesRead = in.read(buffer);
                if (bytesRead > -1) {
                    value = new String(buffer, 0, bytesRead);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
        return value;
    }

    /**
     * Same bounds as the Blob version, checked against the clob's character length. getSubString
     * takes the 1-based offset directly, so no skipping is needed.
     */
    public static String lobSubstr(Clob lobData, int offset, int length) throws SQLException, IOException {
        String value = null;
        if (lobData != null) {
            long lobLength = lobData.length();
            if (offset <= 0 || offset > lobLength) {
                return null;
            }
            if (length > MAX_DISPLAY_SIZE) {
                return null;
            }
            value = lobData.getSubString(offset, length);
        }

        return value;
    }

    /**
     * Copies in 1024-byte chunks and flushes, but leaves closing both streams to the caller.
     */
    private static void copyData(InputStream is, OutputStream os) throws IOException{
        byte[] data = new byte[1024];
        int len;
        while ((len = is.read(data)) != -1) {
            os.write(data, 0, len);
        }
        os.flush();
    }

    /**
     * Closes the buffered wrappers, and through them the underlying reader and writer, then closes
     * in and out again in finally. The flush before close ensures buffered characters reach the
     * file.
     */
    private static void copyData(Reader in, Writer out) throws IOException {
        try {
            BufferedReader reader = new BufferedReader(in);
            BufferedWriter writer = new BufferedWriter(out);
            char[] chars = new char[(int) MAX_DISPLAY_SIZE];
            int charsRead = 0;
            while ((charsRead = reader.read(chars)) != -1) {
                writer.write(chars, 0, charsRead);
            }
            writer.flush();
            writer.close();
            reader.close();
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
}
