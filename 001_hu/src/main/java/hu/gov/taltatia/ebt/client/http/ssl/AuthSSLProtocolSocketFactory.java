package hu.gov.taltatia.ebt.client.http.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TLS socket factory for commons-httpclient with client certificate authentication.
 * <p>
 * The key managers come from the keystore (its password also unlocks the private key), the trust
 * managers from the truststore. A null keystore means no client certificate, a null truststore the
 * JDK's default trust. The SSLContext is built on first use; a failure raises
 * {@link AuthSSLInitializationError}. No host name check is made.
 */
public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private static final Log log = LogFactory.getLog(AuthSSLProtocolSocketFactory.class);

	private final KeyStore keystore;
	private final String keystorePassword;
	private final KeyStore truststore;

	private SSLContext sslcontext = null;

	/**
	 * @param keystore kliens kulcstár (null: nincs kliens tanúsítvány)
	 * @param keystorePassword a kulcstár és a kulcs jelszava
	 * @param truststore megbízható tanúsítványok tára (null: a JDK alapértelmezése)
	 * @param truststorePassword a megbízható tanúsítványok tárának jelszava (a tár már betöltött,
	 *            ezért nem használjuk)
	 */
	public AuthSSLProtocolSocketFactory(KeyStore keystore, String keystorePassword, KeyStore truststore,
			String truststorePassword) {
		super();
		this.keystore = keystore;
		this.keystorePassword = keystorePassword;
		this.truststore = truststore;
	}

	private SSLContext createSSLContext() {
		try {
			KeyManager[] keymanagers = null;
			if (keystore != null) {
				KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmfactory.init(keystore, keystorePassword != null ? keystorePassword.toCharArray() : null);
				keymanagers = kmfactory.getKeyManagers();
			}
			TrustManager[] trustmanagers = null;
			if (truststore != null) {
				TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmfactory.init(truststore);
				trustmanagers = tmfactory.getTrustManagers();
			}
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keymanagers, trustmanagers, null);
			return context;
		} catch (GeneralSecurityException e) {
			log.error(e.getMessage(), e);
			throw new AuthSSLInitializationError("SSL context initialization failed: " + e);
		}
	}

	private synchronized SSLContext getSSLContext() {
		if (this.sslcontext == null) {
			this.sslcontext = createSSLContext();
		}
		return this.sslcontext;
	}

	/**
	 * A zero connection timeout means a plain connect without a time limit.
	 */
	@Override
	public Socket createSocket(final String host, final int port, final InetAddress localAddress, final int localPort,
			final HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
		int timeout = params.getConnectionTimeout();
		SocketFactory socketfactory = getSSLContext().getSocketFactory();
		if (timeout == 0) {
			return socketfactory.createSocket(host, port, localAddress, localPort);
		}
		Socket socket = socketfactory.createSocket();
		SocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
		SocketAddress remoteaddr = new InetSocketAddress(host, port);
		socket.bind(localaddr);
		socket.connect(remoteaddr, timeout);
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
			throws IOException, UnknownHostException {
		return getSSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return getSSLContext().getSocketFactory().createSocket(host, port);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
