package hu.gov.taltatia.ebt.client.sdk;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Az SDK verzióazonosítóinak kinyerésére szolgáló segédosztály.<br>
 * 
 */
public class ApplicationVersion {

	/* Mezőnevek */
	public static final String APP_NAME_K = "APP_NAME";
	public static final String VENDOR_ID_K = "VENDOR_ID";
	public static final String BUILD_NUMBER_K = "BUILD_NUMBER";
	public static final String DEPLOY_TIME_K = "DEPLOY_TIME";
	public static final String USER_AGENT_K = "USER_AGENT";

	public static final String UNKNOWN_VERSION = "UNKNOWN_VERSION";

	/* logger */
	private static final Log log = LogFactory.getLog(ApplicationVersion.class);

	/** Infok */
	private static Map<String, String> infos = new HashMap<String, String>();

	/** Osztály betöltésekor meghívja a metódust: verzióinfók betöltése */
	static {
		// Runs once when the class loads. If the class resource cannot be found, the user agent is
		// left null.
		retrieveVersionInfo();
	}

	/* -------------------------------------------------------------------------- */

	/**
	 * Az SDK root jar manifestjéből kiveszi és logolja a verzió azonosítókat. 
	 * A User agent attribútumot innen állítjuk be.
	 */
	@SuppressWarnings("rawtypes")
	public static void retrieveVersionInfo() {

		@SuppressWarnings("unchecked")
		URL classResource = ApplicationVersion.class.getResource(ApplicationVersion.class
				.getSimpleName() + ".class");

		// Returns before the fallback at the end, so in this case the user agent stays null rather
		// than UNKNOWN_VERSION.
		if (classResource == null)
			return;

		log.debug("jar resource: " + classResource);
		String url = classResource.toString();
		// Only a class loaded from a jar file has a manifest to read here. Any other location
		// falls through to UNKNOWN_VERSION.
		if (url.startsWith("jar:file:")) {
			// Keeps only the jar's file URL. For example,
			// jar:file:/x/sdk.jar!/hu/.../ApplicationVersion.class becomes file:/x/sdk.jar.
			String path = url.replaceAll("^jar:(file:.*[.]jar)!/.*", "$1");
			log.debug("Path: " + path);
			try (JarInputStream jis = new JarInputStream(new URL(path).openStream())) {

				Manifest mf = jis.getManifest();
				Attributes attr = mf != null ? mf.getMainAttributes() : null;
				// A jar without a manifest falls through to UNKNOWN_VERSION.
				if (attr != null) {

					for (Object k : attr.keySet()) {
						log.debug("Key: " + k + ", value: " + attr.get(k));
					}

					// A blank or absent attribute leaves its key unset. The user agent built below
					// then shows it as the text null, e.g. "sdk;null;null;vendor".
					addInfo(attr, APP_NAME_K, "Implementation-Title");
					addInfo(attr, VENDOR_ID_K, "Implementation-Vendor");
					addInfo(attr, BUILD_NUMBER_K, "Implementation-Version");
					addInfo(attr, DEPLOY_TIME_K, "Implementation-Build-Date");

					// USER AGENT összeállítás
					infos.put(USER_AGENT_K, infos.get(APP_NAME_K) + ";" + infos.get(BUILD_NUMBER_K) + ";"
							+ infos.get(DEPLOY_TIME_K) + ";" + infos.get(VENDOR_ID_K));

					// Skips the UNKNOWN_VERSION fallback once a manifest has been read.
					return;
				}
			} catch (IOException e) {
				// Read failures are only logged, and the method continues to the fallback.
				log.warn("Unable to read version information, " + e.getMessage());
			}
		}

		infos.put(USER_AGENT_K, UNKNOWN_VERSION);
	}

	/**
	 * Információnak való.
	 * @return Az összes version azonosítót tartalmazó string. A versionInfo
	 * Jar manifestjéből kerültek kiolvasásra.
	 */
	public static String getVersioninfo() {
		return "App. name: [" + infos.get(APP_NAME_K) + "]" +
			   "\tVendor: [" + infos.get(VENDOR_ID_K) + "]" +
			   "\tBuild number: [" + infos.get(BUILD_NUMBER_K) + "]" +
			   "\tDeploy time: [" + infos.get(DEPLOY_TIME_K) + "]" +
			   "\tUser agent: [" + infos.get(USER_AGENT_K) + "]";
	}

	private static void addInfo(Attributes attr, String infoKey, String attrName) {
		// Attributes.Name compares case-insensitively, so the manifest's key casing does not
		// matter.
		String value = (String) attr.get(new Attributes.Name(attrName));
		if (value != null && value.trim().length() > 0) {
			infos.put(infoKey, value);
		}
	}

	/* -------------------------------------------------------------------------- */

	/**
	 * Visszaadja a http hívásokhoz használt User agent headert. 
	 * @return User agent String, mely appNameből, buildNumberből, deployTimeból és vendorId-ből áll,
	 * pontosvesszőkkel tagolva; ha nem olvasható ki, UNKNOWN_VERSION.
	 */
	public static String getUserAgent() {
		// Null if the class resource was not found at load time.
		return infos.get(USER_AGENT_K);
	}

}
