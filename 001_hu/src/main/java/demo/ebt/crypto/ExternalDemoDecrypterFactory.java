package demo.ebt.crypto;

import hu.gov.taltatia.ebt.client.sdk.utils.FileDeleteHelper;
import hu.gov.taltatia.ebt.common.dss.UnknownKeyException;
import hu.gov.taltatia.ebt.common.logic.decrypt.Decrypter;
import hu.gov.taltatia.ebt.common.logic.decrypt.DecrypterFactory;
import hu.gov.taltatia.ebt.common.utils.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dekódoló komponens létrehozására használatos gyártó osztály Külső dekódoló eszköz
 * használatával történő működéshez. Az osztály lehetőséget biztosít arra, hogy egy külső
 * program hívásával történjen meg a titkosított üzenetek dekódolása.
 */
public class ExternalDemoDecrypterFactory implements DecrypterFactory {

    /**
     * Debug information logger
     */
    private static final Log log = LogFactory.getLog(ExternalDemoDecrypterFactory.class);

    /**
     * Konfiguráció a dekódoló eszköz fájl dekódolásához használt parancsának megadásához
     * az alábbi szöveggel megadott formátumban: [programhívás] {0} {1}, ahol: 1)
     * {0}=bemeneti (titkosított) üzenetfájl abszolút elérési útja 2) {1}=kimeneti
     * (dekódolt) üzenetfájl abszolút elérési útja A {0} és {1} jelölések helyére a
     * rendszer helyettesíti be a konkrét fájlok elérési útját.
     */
    private String decryptCommand = null;

    /** Csak az engedélyezett fájlokon megengedett műveletek végrehajtására */
    private hu.gov.taltatia.ebt.client.sdk.utils.FileDeleteHelper fileDeleteHelper;

    /**
     * {@inheritDoc}
     */
    @Override
    public Decrypter createDecrypter() {
        // The decrypter reads decryptCommand and fileDeleteHelper when each stream is decrypted,
        // so setter calls after creation still take effect.
        return new Decrypter() {
            @Override
            public InputStream decryptStream(InputStream cmsEncryptedInput) throws Exception {
                // Checked before any temp file is created, so a missing command leaves nothing on
                // disk.
                if (getDecryptCommand() == null) {
                    throw new IllegalStateException("decryptCommand should be configured!");
                }

                if (cmsEncryptedInput == null) {
                    throw new IllegalArgumentException("cmsEncrypterInput should not be null!");
                }

                // The external program works on file paths, so the encrypted input is spooled to a
                // temp file first.
                File encryptedFile = File.createTempFile("ebt-dec", ".bin");
                File decryptedFile = null;
                try {
                    // The output file is created empty so its path exists before the command runs
                    // and writes the plain content into it.
                    decryptedFile = File.createTempFile("ebt-dec", ".bin2");

                    FileOutputStream out = new FileOutputStream(encryptedFile);
                    try {
                        IOUtils.copyStream(cmsEncryptedInput, out);
                    } finally {
                        // Closed before exec so all bytes are flushed to disk before the external
                        // program reads the file.
                        out.close();
                    }

                    log.info("Configured decrypt command: " + decryptCommand);

                    // The command is split at whitespace first, then {0} becomes the encrypted
                    // path and {1} the decrypted path in each argument, e.g. "tool {0} {1}" gives
                    // [tool, /tmp/ebt-dec1.bin, /tmp/ebt-dec2.bin2], so a path with spaces stays one
                    // argument. Single quotes in the command are MessageFormat quote characters.
                    List<String> command = new ArrayList<String>();
                    for (String argument : decryptCommand.trim().split("\\s+")) {
                        command.add(MessageFormat.format(argument, encryptedFile
                                .getAbsolutePath(), decryptedFile.getAbsolutePath()));
                    }

                    log.info("Executing command to decrypt document: " + command);

                    // Standard output is not used, so it is discarded rather than left to fill
                    // the pipe and block the command.
                    Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

                    BufferedReader stdError = new BufferedReader(new InputStreamReader(
                            process.getErrorStream()));

                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    // Standard error is read to its end before waitFor; the lines are joined with
                    // "\r" for the log.
                    while ((line = stdError.readLine()) != null) {
                        sb.append(line).append("\r");
                    }

                    int exitCode = process.waitFor();
                    // Any non-zero exit code is a failure and the collected standard error is
                    // logged first.
                    if (exitCode != 0) {
                        log.error("Here is the standard error of the command:\n");
                        log.error(sb.toString());

                        // UnknownKeyException dobasa esetben letrejon az exit code 4
                        if (exitCode == 4) {
                            throw new UnknownKeyException("Unable to decrypt message, maybe due to unknown key");
                        } else {
                            throw new RuntimeException("Unable to decrypt message, exit code: "
                                    + exitCode);
                        }
                    } else {
                        // The caller owns the decrypted file from here; it is deleted when the
                        // returned stream is closed.
                        InputStream decrypted = new TmpFileInputStream(decryptedFile, fileDeleteHelper);
                        decryptedFile = null;
                        return decrypted;
                    }
                } finally {
                    // With trace logging enabled, the temp files are kept on disk for inspection.
                    if (!log.isTraceEnabled()) {
                        // Still set only when no stream was handed out, e.g. after a failed command.
                        if (decryptedFile != null) {
                            if (fileDeleteHelper != null) {
                                fileDeleteHelper.deleteWithRetries(decryptedFile);
                            } else {
                                decryptedFile.delete();
                            }
                        }
                        if (encryptedFile != null) {
                            // The helper is optional; without it a plain File.delete is used.
                            if (fileDeleteHelper != null) {
                                fileDeleteHelper.deleteWithRetries(encryptedFile);
                            } else {
                                encryptedFile.delete();
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Set decrypt command.
     *
     * @param decryptCommand the decryptCommand to set
     */
    public void setDecryptCommand(String decryptCommand) {
        // Leaving this null makes every decryptStream call throw IllegalStateException.
        this.decryptCommand = decryptCommand;
    }

    /**
     * Get decrypt command.
     *
     * @return the decryptCommand
     */
    public String getDecryptCommand() {
        return decryptCommand;
    }

    /**
     * Ez az osztály lehetővé teszi a használt fájlokra vonatkozó olyan műveletek hívását,
     * amelyek csak bizonyos feltételek szerint lehetnek engedélyezettek.
     *
     * @return FileDeleteHelper példány
     */
    public hu.gov.taltatia.ebt.client.sdk.utils.FileDeleteHelper getFileDeleteHelper() {
        return fileDeleteHelper;
    }

    /**
     * Ez az osztály lehetővé teszi a használt fájlokra vonatkozó olyan műveletek hívását,
     * amelyek csak bizonyos feltételek szerint lehetnek engedélyezettek.
     *
     * @param fileDeleteHelper FileDeleteHelper példány
     */
    public void setFileDeleteHelper(hu.gov.taltatia.ebt.client.sdk.utils.FileDeleteHelper fileDeleteHelper) {
        this.fileDeleteHelper = fileDeleteHelper;
    }

    /**
     * Temporary file input stream implementation, which removes file after stream used.
     */
    public static class TmpFileInputStream extends FileInputStream {

        private File file;

        /** Csak az engedélyezett fájlokon megengedett műveletek végrehajtására. */
        private hu.gov.taltatia.ebt.client.sdk.utils.FileDeleteHelper fileDeleteHelper;

        /**
         * Opens the file at once and throws FileNotFoundException if it does not exist;
         * fileDeleteHelper may be null.
         */
        public TmpFileInputStream(File file, hu.gov.taltatia.ebt.client.sdk.utils.FileDeleteHelper fileDeleteHelper)
                throws FileNotFoundException {
            super(file);
            this.file = file;
            this.fileDeleteHelper = fileDeleteHelper;
        }

        @Override
        public void close() throws IOException {
            // The file handle is released first, because an open file may not be deletable on some
            // platforms.
            super.close();
            if (file != null) {
                if (fileDeleteHelper != null) {
                    fileDeleteHelper.deleteWithRetries(this.file);
                } else {
                    this.file.delete();
                }
            }
        }

    }
}
