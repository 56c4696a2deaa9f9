// Stand-in for the PKI of the outside world (CA, party keys, TLS, TSA, CRL, trusted list), for tests and local runs only.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes a test PKI at run time:
 * {@code java stubs.TestPki <outDir> <channel> <party> [<party>...]}.
 * Every store is PKCS12 with password (and key password) {@link #PASSWORD}.
 */
public final class TestPki {

	public static final String PASSWORD = "changeit";

	public static final String CRL_URL = "http://crl.ebt.test/ca.crl";

	private static final long DAY = 24L * 3600 * 1000;

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final String ADDRESS = "<tsl:PostalAddresses><tsl:PostalAddress xml:lang=\"en\"><tsl:StreetAddress>-</tsl:StreetAddress>"
			+ "<tsl:Locality>Budapest</tsl:Locality><tsl:CountryName>HU</tsl:CountryName></tsl:PostalAddress></tsl:PostalAddresses>"
			+ "<tsl:ElectronicAddress><tsl:URI xml:lang=\"en\">mailto:test@ebt.test</tsl:URI></tsl:ElectronicAddress>";

	private TestPki() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: TestPki <outDir> <channel> <party> [<party>...]");
			System.exit(10);
		}
		File out = new File(args[0]);
		Date from = new Date(System.currentTimeMillis() - DAY);
		Date to = new Date(System.currentTimeMillis() + 3650 * DAY);

		KeyPair ca = newKeyPair();
		X509Certificate caCert = issue(null, ca.getPrivate(), "EBT Test CA", ca.getPublic(), from,
				new Date(System.currentTimeMillis() + 7300 * DAY),
				Extension.create(Extension.basicConstraints, true, new BasicConstraints(true)),
				keyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		writePem(new File(out, "ca.pem"), "CERTIFICATE", caCert.getEncoded());
		writeP12(new File(out, "ca.p12"), "ca", ca.getPrivate(), caCert);

		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", caCert);
		try (OutputStream os = new FileOutputStream(new File(out, "truststore.p12"))) {
			trust.store(os, PASSWORD.toCharArray());
		}

		for (int i = 2; i < args.length; i++) {
			String party = args[i];
			KeyPair kp = newKeyPair();
			X509Certificate cert = issueParty(caCert, ca.getPrivate(), party, kp.getPublic(), from, to);
			File dir = new File(out, "parties/" + party);
			writeP12(new File(dir, "client.p12"), "client", kp.getPrivate(), cert, caCert);
			writePem(new File(dir, "client-key.pem"), "PRIVATE KEY", kp.getPrivate().getEncoded());
			writePem(new File(dir, "client-cert.pem"), "CERTIFICATE", cert.getEncoded());
			File ch = new File(out, "channels/" + args[1] + "/" + party);
			for (String name : new String[] {"client.pem", "encr.pem", "sign.pem"}) {
				writePem(new File(ch, name), "CERTIFICATE", cert.getEncoded());
			}
		}

		KeyPair server = newKeyPair();
		X509Certificate serverCert = issue(caCert, ca.getPrivate(), "localhost", server.getPublic(), from, to,
				keyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment),
				Extension.create(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth)),
				Extension.create(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
						new GeneralName(GeneralName.dNSName, "localhost"),
						new GeneralName(GeneralName.iPAddress, "127.0.0.1")})));
		writeP12(new File(out, "server.p12"), "server", server.getPrivate(), serverCert, caCert);

		KeyPair tsa = newKeyPair();
		X509Certificate tsaCert = issue(caCert, ca.getPrivate(), "EBT Test TSA", tsa.getPublic(), from, to,
				keyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation),
				Extension.create(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)),
				crlDistributionPoint());
		writeP12(new File(out, "tsa.p12"), "tsa", tsa.getPrivate(), tsaCert, caCert);

		writeFile(new File(out, "online/crl.ebt.test/ca.crl"), emptyCrl(caCert, ca.getPrivate()));
		writeFile(new File(out, "online/tl.ebt.test/tl.xml"), trustedList(caCert).getBytes(StandardCharsets.UTF_8));
		writeFile(new File(out, "online/tl.ebt.test/lotl.xml"), listOfTrustedLists("http://tl.ebt.test/tl.xml").getBytes(StandardCharsets.UTF_8));
		// the client's trusted-list cache (validation.cacheDirectory) must exist; it goes with this PKI,
		// so a list cached from an earlier PKI is dropped
		File cache = new File(out, "tsl-cache");
		File[] cached = cache.listFiles();
		for (int i = 0; cached != null && i < cached.length; i++) {
			cached[i].delete();
		}
		cache.mkdirs();
		System.err.println("TestPki: written into " + out.getAbsolutePath());
	}

	public static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/**
	 * A party certificate (CN=party), usable for TLS client auth, signing and encryption, with
	 * the CRL distribution point of the CA.
	 */
	public static X509Certificate issueParty(X509Certificate caCert, PrivateKey caKey, String party,
			PublicKey key, Date notBefore, Date notAfter) throws Exception {
		return issue(caCert, caKey, party, key, notBefore, notAfter,
				keyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment),
				Extension.create(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth)),
				crlDistributionPoint());
	}

	/**
	 * Issues a certificate CN=cn with SHA256withRSA; issuer null makes it self-signed.
	 * Subject and authority key identifiers are added to the given extensions.
	 */
	public static X509Certificate issue(X509Certificate issuer, PrivateKey issuerKey, String cn, PublicKey key,
			Date notBefore, Date notAfter, Extension... extensions) throws Exception {
		X500Name subject = new X500Name("CN=" + cn);
		X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, new BigInteger(64, RANDOM).abs(),
				notBefore, notAfter, subject, key);
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
		b.addExtension(Extension.authorityKeyIdentifier, false, issuer == null
				? utils.createAuthorityKeyIdentifier(key) : utils.createAuthorityKeyIdentifier(issuer.getPublicKey()));
		for (Extension e : extensions) {
			b.addExtension(e);
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(signer(issuerKey)));
	}

	/** An empty CRL of the CA, next update in 20 years, DER. */
	public static byte[] emptyCrl(X509Certificate caCert, PrivateKey caKey) throws Exception {
		Date now = new Date();
		// The CRL gets no revoked entries and there is no way to add any, so checking any
		// certificate of this CA against it finds it not revoked. A real CA's CRL lists the serial
		// numbers it has revoked.
		X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), now);
		b.setNextUpdate(new Date(now.getTime() + 7300 * DAY));
		b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCert.getPublicKey()));
		b.addExtension(Extension.cRLNumber, false, new org.bouncycastle.asn1.ASN1Integer(now.getTime()));
		return new JcaX509CRLConverter().getCRL(b.build(signer(caKey))).getEncoded();
	}

	/** A PKCS12 store with one key entry (key password = store password = PASSWORD). */
	public static void writeP12(File file, String alias, PrivateKey key, Certificate... chain) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(alias, key, PASSWORD.toCharArray(), chain);
		file.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file)) {
			ks.store(os, PASSWORD.toCharArray());
		}
	}

	/** Reads a key entry of a store written by writeP12. */
	public static KeyStore.PrivateKeyEntry readP12(File file, String alias) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(file)) {
			ks.load(is, PASSWORD.toCharArray());
		}
		return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
	}

	public static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n"
				+ Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
				+ "\n-----END " + type + "-----\n";
	}

	public static void writePem(File file, String type, byte[] der) throws IOException {
		writeFile(file, pem(type, der).getBytes(StandardCharsets.US_ASCII));
	}

	private static void writeFile(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	private static ContentSigner signer(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(key);
	}

	private static Extension keyUsage(int bits) throws IOException {
		return Extension.create(Extension.keyUsage, true, new KeyUsage(bits));
	}

	private static Extension crlDistributionPoint() throws IOException {
		GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, CRL_URL));
		return Extension.create(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
				new DistributionPoint(new DistributionPointName(names), null, null)}));
	}

	/**
	 * An ETSI TS 119 612 trusted list with the CA as one granted CA/QC service, schema-valid.
	 * Not signed: the list of trusted lists names no signing certificate for it, so DSS 5.12 ends
	 * the signature check in an error without a result, and its default sync strategy then takes
	 * the list as long as NextUpdate lies in the future.
	 */
	public static String trustedList(X509Certificate caCert) throws Exception {
		String now = xsdDate(new Date());
		return schemeInformation("EUgeneric", "HU", "")
				+ "<tsl:TrustServiceProviderList><tsl:TrustServiceProvider><tsl:TSPInformation>"
				+ "<tsl:TSPName><tsl:Name xml:lang=\"en\">EBT Test CA</tsl:Name></tsl:TSPName>"
				+ "<tsl:TSPAddress>" + ADDRESS + "</tsl:TSPAddress>"
				+ "<tsl:TSPInformationURI><tsl:URI xml:lang=\"en\">http://tl.ebt.test/</tsl:URI></tsl:TSPInformationURI>"
				+ "</tsl:TSPInformation><tsl:TSPServices><tsl:TSPService><tsl:ServiceInformation>"
				+ "<tsl:ServiceTypeIdentifier>http://uri.etsi.org/TrstSvc/Svctype/CA/QC</tsl:ServiceTypeIdentifier>"
				+ "<tsl:ServiceName><tsl:Name xml:lang=\"en\">EBT Test CA</tsl:Name></tsl:ServiceName>"
				+ "<tsl:ServiceDigitalIdentity><tsl:DigitalId><tsl:X509Certificate>"
				+ Base64.getEncoder().encodeToString(caCert.getEncoded())
				+ "</tsl:X509Certificate></tsl:DigitalId></tsl:ServiceDigitalIdentity>"
				+ "<tsl:ServiceStatus>http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted</tsl:ServiceStatus>"
				+ "<tsl:StatusStartingTime>" + now + "</tsl:StatusStartingTime>"
				+ "</tsl:ServiceInformation></tsl:TSPService></tsl:TSPServices></tsl:TrustServiceProvider></tsl:TrustServiceProviderList>"
				+ "</tsl:TrustServiceStatusList>\n";
	}

	/** The list of trusted lists (the client's validation.trustedListUrl), pointing at the HU trusted list; not signed either. */
	public static String listOfTrustedLists(String tlUrl) {
		return schemeInformation("EUlistofthelists", "EU", "<tsl:PointersToOtherTSL><tsl:OtherTSLPointer>"
				+ "<tsl:TSLLocation>" + tlUrl + "</tsl:TSLLocation>"
				+ "<tsl:AdditionalInformation><tsl:OtherInformation><tsl:TSLType>http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUgeneric</tsl:TSLType></tsl:OtherInformation>"
				+ "<tsl:OtherInformation><tsl:SchemeTerritory>HU</tsl:SchemeTerritory></tsl:OtherInformation>"
				+ "<tsl:OtherInformation><tslx:MimeType xmlns:tslx=\"http://uri.etsi.org/02231/v2/additionaltypes#\">application/vnd.etsi.tsl+xml</tslx:MimeType></tsl:OtherInformation>"
				+ "</tsl:AdditionalInformation></tsl:OtherTSLPointer></tsl:PointersToOtherTSL>")
				+ "</tsl:TrustServiceStatusList>\n";
	}

	private static String xsdDate(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	/** The list's start up to its SchemeInformation end: TSLType .../TSLType/type, SchemeTerritory territory, then pointers. */
	private static String schemeInformation(String type, String territory, String pointers) {
		String next = xsdDate(new Date(System.currentTimeMillis() + 3650 * DAY));
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<tsl:TrustServiceStatusList xmlns:tsl=\"http://uri.etsi.org/02231/v2#\" Id=\"TL\" TSLTag=\"http://uri.etsi.org/19612/TSLTag\">"
				+ "<tsl:SchemeInformation>"
				+ "<tsl:TSLVersionIdentifier>5</tsl:TSLVersionIdentifier>"
				+ "<tsl:TSLSequenceNumber>1</tsl:TSLSequenceNumber>"
				+ "<tsl:TSLType>http://uri.etsi.org/TrstSvc/TrustedList/TSLType/" + type + "</tsl:TSLType>"
				+ "<tsl:SchemeOperatorName><tsl:Name xml:lang=\"en\">EBT test</tsl:Name></tsl:SchemeOperatorName>"
				+ "<tsl:SchemeOperatorAddress>" + ADDRESS + "</tsl:SchemeOperatorAddress>"
				+ "<tsl:SchemeName><tsl:Name xml:lang=\"en\">" + territory + ":EBT test</tsl:Name></tsl:SchemeName>"
				+ "<tsl:SchemeInformationURI><tsl:URI xml:lang=\"en\">http://tl.ebt.test/</tsl:URI></tsl:SchemeInformationURI>"
				+ "<tsl:StatusDeterminationApproach>http://uri.etsi.org/TrstSvc/TrustedList/StatusDetn/EUappropriate</tsl:StatusDeterminationApproach>"
				+ "<tsl:SchemeTypeCommunityRules><tsl:URI xml:lang=\"en\">http://uri.etsi.org/TrstSvc/TrustedList/schemerules/EUcommon</tsl:URI></tsl:SchemeTypeCommunityRules>"
				+ "<tsl:SchemeTerritory>" + territory + "</tsl:SchemeTerritory>"
				+ "<tsl:PolicyOrLegalNotice><tsl:TSLLegalNotice xml:lang=\"en\">Test only.</tsl:TSLLegalNotice></tsl:PolicyOrLegalNotice>"
				+ "<tsl:HistoricalInformationPeriod>65535</tsl:HistoricalInformationPeriod>"
				+ pointers
				+ "<tsl:ListIssueDateTime>" + xsdDate(new Date()) + "</tsl:ListIssueDateTime>"
				+ "<tsl:NextUpdate><tsl:dateTime>" + next + "</tsl:dateTime></tsl:NextUpdate>"
				+ "</tsl:SchemeInformation>";
	}
}
