/*
 * Encrypts everything written to it into a CMS enveloped-data structure for one or more recipient
 * certificates. The constructor checks its arguments and maps the EncryptionAlgorithm to a content
 * algorithm and key size. It then adds one recipient entry per certificate: EC keys get ECDH key
 * agreement with a SHA-256 KDF and AES-128 key wrap, and all other keys get key transport. Written
 * bytes go to the generator's stream, which sends the encrypted output to the target. close must
 * be called to finish the structure.
 */
package hu.gov.taltatia.ebt.common.dss;

import hu.gov.taltatia.ebt.common.logic.decrypt.EncryptionAlgorithm;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMSEncrypterOutputStream extends FilterOutputStream {

    private static final Logger log = LoggerFactory.getLogger(CMSEncrypterOutputStream.class);

    /**
     * Supported content algorithms. A bit length of -1 means the content encryptor builder uses
     * the algorithm's default key size. Any EncryptionAlgorithm missing here is rejected when a
     * stream is created.
     */
    private static Map<EncryptionAlgorithm, CMSAlgorithmWithBitLength> encAlgorithmMap = new HashMap<EncryptionAlgorithm, CMSAlgorithmWithBitLength>();

    static {
        // The provider must be registered before the "BC" lookups made in
        // initEncrypterOutputStream.
        ProviderInitializator.initProvider();

        encAlgorithmMap.put(EncryptionAlgorithm.AES128_CBC, new CMSAlgorithmWithBitLength(CMSAlgorithm.AES128_CBC, 128));
        encAlgorithmMap.put(EncryptionAlgorithm.AES256_CBC, new CMSAlgorithmWithBitLength(CMSAlgorithm.AES256_CBC, 256));
        encAlgorithmMap.put(EncryptionAlgorithm.CAMELLIA128_CBC, new CMSAlgorithmWithBitLength(CMSAlgorithm.CAMELLIA128_CBC, -1));
        encAlgorithmMap.put(EncryptionAlgorithm.CAMELLIA192_CBC, new CMSAlgorithmWithBitLength(CMSAlgorithm.CAMELLIA192_CBC, -1));
        encAlgorithmMap.put(EncryptionAlgorithm.CAMELLIA256_CBC, new CMSAlgorithmWithBitLength(CMSAlgorithm.CAMELLIA256_CBC, -1));
        encAlgorithmMap.put(EncryptionAlgorithm.DES_EDE3_CBC, new CMSAlgorithmWithBitLength(CMSAlgorithm.DES_EDE3_CBC, -1));
        encAlgorithmMap.put(EncryptionAlgorithm.AES128_GCM, new CMSAlgorithmWithBitLength(CMSAlgorithm.AES128_GCM, 128));
        encAlgorithmMap.put(EncryptionAlgorithm.AES192_GCM, new CMSAlgorithmWithBitLength(CMSAlgorithm.AES192_GCM, 192));
        encAlgorithmMap.put(EncryptionAlgorithm.AES256_GCM, new CMSAlgorithmWithBitLength(CMSAlgorithm.AES256_GCM, 256));
    }

    /**
     * The generator's encrypting stream; the write methods use it instead of the inherited target.
     */
    private OutputStream encrypterOutputStream;

    /**
     * Shared by all instances. The later static block assigns it, and static blocks run in textual
     * order before any constructor, so it is set before genEccKeyPair uses it.
     */
    private static SecureRandom secureRandom;

    public CMSEncrypterOutputStream(OutputStream outputStream, Collection<X509Certificate> recipientCertificates, EncryptionAlgorithm encryptionAlgorithm) throws Exception {
        super(outputStream);
        this.encrypterOutputStream = initEncrypterOutputStream(outputStream, recipientCertificates, encryptionAlgorithm);
    }

    private OutputStream initEncrypterOutputStream(OutputStream outputStream, Collection<X509Certificate> recipientCertificates, EncryptionAlgorithm encryptionAlgorithm) throws Exception {
        // Ephemeral EC key pairs keyed by curve. The map is new for each stream, so a pair is
        // reused only among recipients of one message.
        Map<EllipticCurve, KeyPair> eccKeyPairMap = new HashMap<>();

        log.debug("encryptionAlgorithm: {}", encryptionAlgorithm);

        // Checks run in this order: a null target, then an unmapped algorithm, then a null or
        // empty certificate collection. Each raises IllegalArgumentException.
        if (outputStream == null) {
            throw new IllegalArgumentException("OutputStream must be given");
        }

        CMSAlgorithmWithBitLength encryptAlg = encAlgorithmMap.get(encryptionAlgorithm);
        if (encryptAlg == null) {
            throw new IllegalArgumentException("Unsupported encryption algorithm: " + encryptionAlgorithm);
        }

        if (recipientCertificates == null || recipientCertificates.size() == 0) {
            throw new IllegalArgumentException("RecipientCertificates must not be null or empty");
        }

        CMSEnvelopedDataStreamGenerator edGen = new CMSEnvelopedDataStreamGenerator();

        for (X509Certificate recipientCert : recipientCertificates) {
            log.debug("key algorithm: {}", recipientCert.getPublicKey().getAlgorithm());
            // Only a key algorithm named exactly "EC" takes the key agreement path; every other
            // key type is sent to key transport.
            if ("EC".equals(recipientCert.getPublicKey().getAlgorithm())) {
                int bitLength = getEcKeyBitLength((ECPublicKey) recipientCert.getPublicKey());
                log.debug("Encrypting with ECC cert, bit length: {}", bitLength);
                // The value is the bit length of the curve's group order, 256 for a P-256 key. It
                // is 0 when the key has no parameters, and such a certificate is rejected.
                if (bitLength <= 0) {
                    log.error("Unknown bit length of EC certificate: {}", recipientCert);
                    throw new IllegalStateException("Unknown bit length of EC certificate");
                }
                // Recipients on the same curve share one ephemeral pair, made on the recipient's
                // curve; for example, two P-256 certificates use a single key.
                KeyPair eccKeyPair = genEccKeyPair(eccKeyPairMap, ((ECPublicKey) recipientCert.getPublicKey()).getParams());

                // Key agreement always wraps the content key with AES-128, whatever content
                // algorithm was chosen.
                JceKeyAgreeRecipientInfoGenerator kaRecInfoGen = new JceKeyAgreeRecipientInfoGenerator(
                        CMSAlgorithm.ECDH_SHA256KDF,
                        eccKeyPair.getPrivate(), eccKeyPair.getPublic(), CMSAlgorithm.AES128_WRAP);
                kaRecInfoGen.addRecipient(recipientCert).setProvider("BC");
                edGen.addRecipientInfoGenerator(kaRecInfoGen);
            } else {
                log.debug("Encrypting with RSA cert");
                edGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipientCert).setProvider("BC"));
            }
        }

        // A positive size is passed explicitly; AES256_GCM gives 256. CAMELLIA128_CBC maps to -1,
        // so the builder's default size is used instead.
        if (encryptAlg.getBitLength() > 0) {
            return edGen.open(outputStream, new JceCMSContentEncryptorBuilder(encryptAlg.getAlgorithm(), encryptAlg.getBitLength()).setProvider("BC").build());
        } else {
            return edGen.open(outputStream, new JceCMSContentEncryptorBuilder(encryptAlg.getAlgorithm()).setProvider("BC").build());
        }
    }

    @Override
    public void write(int b) throws IOException {
        encrypterOutputStream.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        encrypterOutputStream.write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        encrypterOutputStream.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        // Flushes the encrypting stream first, so its buffered output reaches the target before
        // the target is flushed.
        encrypterOutputStream.flush();
        super.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing the encrypting stream writes the end of the enveloped-data structure; after
        // that, super.close flushes and closes the target.
        encrypterOutputStream.close();
        super.close();
    }

    /**
     * Returns the cached pair for this curve, or generates one with the BC "ECDSA" generator on
     * the curve of the given parameters.
     */
    private KeyPair genEccKeyPair(Map<EllipticCurve, KeyPair> eccKeyPairMap, ECParameterSpec params) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        // If a pair for this curve is already cached, it is returned without locking or
        // generating.
        KeyPair kp = eccKeyPairMap.get(params.getCurve());
        if (kp != null) {
            return kp;
        }
        KeyPair eccKeyPair;
        synchronized (eccKeyPairMap) {
            KeyPairGenerator ecDsaKpg = KeyPairGenerator.getInstance("ECDSA", "BC");
            // The pair is generated on the recipient's own curve parameters, so the ECDH agreement
            // uses matching domains.
            ecDsaKpg.initialize(params, secureRandom);

            eccKeyPair = ecDsaKpg.generateKeyPair();
            eccKeyPairMap.put(params.getCurve(), eccKeyPair);
        }
        return eccKeyPair;
    }

    /**
     * Returns the bit length of the group order, or 0 when the key carries no parameters; the
     * caller rejects values of 0 or below.
     */
    private int getEcKeyBitLength(ECPublicKey ecPubKey) {
        int len = -1;
        ECParameterSpec spec = ecPubKey.getParams();
        if (spec != null) {
            len = spec.getOrder().bitLength();
        } else {
            len = 0;
        }
        return len;
    }

    /**
     * Holds a content algorithm identifier and a key size in bits. A size of -1 tells
     * initEncrypterOutputStream to use the builder's default.
     */
    private static class CMSAlgorithmWithBitLength {
        private ASN1ObjectIdentifier algorithm;
        private int bitLength;

        CMSAlgorithmWithBitLength(ASN1ObjectIdentifier algorithm, int bitLength) {
            this.algorithm = algorithm;
            this.bitLength = bitLength;
        }

        public ASN1ObjectIdentifier getAlgorithm() {
            return algorithm;
        }

        public int getBitLength() {
            return bitLength;
        }
    }

    static {
        secureRandom = new SecureRandom();
    }

}
