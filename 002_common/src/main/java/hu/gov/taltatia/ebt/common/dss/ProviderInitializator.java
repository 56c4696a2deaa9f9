package hu.gov.taltatia.ebt.common.dss;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Registers the BouncyCastle provider ("BC") once.
 */
public final class ProviderInitializator {

	private ProviderInitializator() {
	}

	/**
	 * Adds the BouncyCastle provider unless a provider named "BC" is already registered.
	 */
	public static synchronized void initProvider() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
