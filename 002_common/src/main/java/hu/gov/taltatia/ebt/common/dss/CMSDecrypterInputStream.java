/*
 * Decrypts a CMS enveloped-data stream and exposes the plaintext as an ordinary InputStream. All
 * setup happens in the constructor. It loads the keystore through KeyStoreUtil, parses the
 * recipient list from the input, finds a recipient whose certificate and private key are in the
 * keystore, and opens that recipient's decrypted content stream. Every later read, skip and
 * available call goes to that content stream, not to the raw ciphertext held by the parent. A bad
 * keystore, a missing key or the lack of any usable recipient therefore makes the constructor
 * throw.
 */
package hu.gov.taltatia.ebt.common.dss;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyAgreeRecipientId;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.springframework.util.StringUtils;

public class CMSDecrypterInputStream extends FilterInputStream {

    private static final Log log = LogFactory.getLog(CMSDecrypterInputStream.class);

    /**
     * The decrypted content stream returned by initDecryptInputStream, and the only stream the
     * read methods use.
     */
    private InputStream decrypterInputStream;

    static {
        // Registers the security provider once, at class load, before any instance builds its
        // recipients.
        ProviderInitializator.initProvider();
    }

    public CMSDecrypterInputStream(InputStream inputStream, String keystoreFile, String keystorepassword, String keystoreType, String privateKeyAlias, String privateKeyPass, String provider) throws Exception {
        super(inputStream);
        this.decrypterInputStream = initDecryptInputStream(inputStream, keystoreFile, keystorepassword, keystoreType, privateKeyAlias, privateKeyPass, provider);
    }

    /**
     * Works in two modes. If an alias is given, only that alias's key may decrypt. Otherwise any
     * keystore key whose certificate matches a recipient is tried. In both modes privateKeyPass
     * must be non-null, because toCharArray is called on it. The first recipient that yields a key
     * returns its content stream at once.
     */
    private InputStream initDecryptInputStream(InputStream inputStream, String keystoreFile, String keystorepassword, String keystoreType, String privateKeyAlias, String privateKeyPass, String provider) throws Exception {
        KeyStore ks = KeyStoreUtil.getKeystore(keystoreFile, keystorepassword, keystoreType);

        X509Certificate privateKeyCert = null;
        Key privateKey = null;
        // With an alias, both the private key and its certificate must exist, or a
        // KeyStoreException stops construction before the message is parsed.
        if (privateKeyAlias != null && StringUtils.hasText(privateKeyAlias)) {
            privateKey = ks.getKey(privateKeyAlias, privateKeyPass.toCharArray());
            if (privateKey == null || !(privateKey instanceof PrivateKey)) {
                throw new KeyStoreException("PrivateKey " + privateKeyAlias + " not found");
            }
            privateKeyCert = (X509Certificate) ks.getCertificate(privateKeyAlias);
            if (privateKeyCert == null) {
                throw new KeyStoreException("Certificate for alias " + privateKeyAlias + " not found");
            }
        }

        // Constructing the parser reads the enveloped-data header from the input, so the input
        // must be positioned at the start of the CMS structure.
        CMSEnvelopedDataParser ep = new CMSEnvelopedDataParser(inputStream);
        RecipientInformationStore recipients = ep.getRecipientInfos();
        Collection rec = recipients.getRecipients();
        Iterator it = rec.iterator();
        // Cycle in all recipients
        while (it.hasNext()) {
            RecipientInformation recipient = (RecipientInformation) it.next();

            RecipientId recId = recipient.getRID();
            // Only key transport and key agreement recipients are handled; any other recipient
            // kind is logged and skipped.
            if (!(recId instanceof KeyTransRecipientId) && !(recId instanceof KeyAgreeRecipientId)) {
                log.warn("Unexpected type of recipient: " + recId.getClass());
                continue;
            }

            String info = recId.toString();

            X500Name issuer = null;
            BigInteger serialNumber = null;
            if (recId instanceof KeyTransRecipientId) {
                issuer = ((KeyTransRecipientId) recId).getIssuer();
                serialNumber = ((KeyTransRecipientId) recId).getSerialNumber();
            } else if (recId instanceof KeyAgreeRecipientId) {
                issuer = ((KeyAgreeRecipientId) recId).getIssuer();
                serialNumber = ((KeyAgreeRecipientId) recId).getSerialNumber();
            }

            // Looks up a keystore certificate by the recipient's issuer and serial number; null
            // means this recipient is not ours.
            X509Certificate cert = KeyStoreUtil.findCertificate(ks, issuer, serialNumber);

            if (cert != null) {
                log.debug("Recipient cert: " + cert.toString());
                PrivateKey recipientPrivateKey = null;
                // With a fixed alias, a matching recipient is used only if its certificate equals
                // the alias's certificate. Without one, the key is fetched under the certificate's
                // own alias, using the same password.
                if (privateKeyCert != null) {
                    if (privateKeyCert.equals(cert)) {
                        recipientPrivateKey = (PrivateKey) privateKey;
                    }
                } else {
                    recipientPrivateKey = (PrivateKey) ks.getKey(ks.getCertificateAlias(cert), privateKeyPass.toCharArray());
                }

                // The private key unwraps the content key through the configured provider, while
                // the bulk decryption of the content uses the "BC" provider.
                if (recipientPrivateKey != null) {
                    log.debug("Decrypting with certificate: " + cert);
                    if (recId instanceof KeyTransRecipientId) {
                        JceKeyTransEnvelopedRecipient teRecipient = new JceKeyTransEnvelopedRecipient(recipientPrivateKey);
                        teRecipient.setProvider(provider);
                        teRecipient.setContentProvider("BC");
                        CMSTypedStream recData = recipient.getContentStream(teRecipient);
                        return recData.getContentStream();
                    } else if (recId instanceof KeyAgreeRecipientId) {
                        JceKeyAgreeEnvelopedRecipient keRecipient = new JceKeyAgreeEnvelopedRecipient(recipientPrivateKey);
                        keRecipient.setProvider(provider);
                        keRecipient.setContentProvider("BC");
                        CMSTypedStream recData = recipient.getContentStream(keRecipient);
                        return recData.getContentStream();
                    }
                }

            } else {
                // A recipient named by subject key identifier has no serial number.
                log.debug("No matching certificate found in our keystore for recipientId  " + info + ".  Serial number in hexadecimal format " + (serialNumber == null ? null : serialNumber.toString(16)));
            }
        }
        // Reached when the recipient list is empty or no recipient had both a keystore certificate
        // and a usable key.
        throw new UnknownKeyException("No acceptable privateKey found for decrypting the message");
    }

    @Override
    public int read() throws IOException {
        // Reads from the decrypted stream; reading the inherited raw stream would return
        // ciphertext.
        return decrypterInputStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Goes straight to the three-argument form of the decrypted stream.
        return decrypterInputStream.read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return decrypterInputStream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return decrypterInputStream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return decrypterInputStream.available();
    }

    @Override
    public boolean markSupported() {
        // Mark and reset are not offered, whatever the decrypted stream supports.
        return false;
    }
}
