/*
 * Extends the DSS CommonsDataLoader so each HTTP client builder it produces gets either
 * client-certificate or HTTP Basic authentication, plus an optional proxy chosen by URL protocol.
 * init checks the configured mode once the setters have run and fails fast with
 * IllegalStateException. getHttpClientBuilder registers Basic credentials for the target host and
 * hands the same credentials provider to configureProxy. configureProxy adds proxy credentials
 * and, when no-proxy patterns exist, installs a route planner that asks
 * ProxyConfiguration.isProxyNeeded for each host. getSSLKeyStore offers a keystore only in
 * CERTIFICATE mode.
 */
package hu.gov.taltatia.ebt.common.http;

import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.spi.exception.DSSExternalResourceException;
import eu.europa.esig.dss.utils.Utils;

import hu.gov.taltatia.ebt.common.dss.AuthenticationMethod;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.routing.DefaultProxyRoutePlanner;
import org.apache.hc.client5.http.routing.HttpRoutePlanner;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.protocol.HttpContext;

public class ProxyAwareDataLoader extends CommonsDataLoader {

    private static final Log log = LogFactory.getLog(ProxyAwareDataLoader.class);

    /**
     * Keyed by the value URL.getProtocol returns, such as "http" or "https". A null or empty map
     * means no proxy is configured for any request.
     */
    Map<String, ProxyConfiguration> proxies;

    /**
     * Defaults to CERTIFICATE, so init demands a keystore unless BASIC is set first.
     */
    private AuthenticationMethod authenticationMethod = AuthenticationMethod.CERTIFICATE;


    private String basicAuthUsername, basicAuthPassword;

    /**
     * Validates the configuration for the chosen mode. CERTIFICATE needs a non-null keystore, and
     * BASIC needs a non-blank username and password. Any other mode passes without checks.
     */
    public void init() {
        String err = null;
        try {
            if (AuthenticationMethod.CERTIFICATE.equals(getAuthenticationMethod())) {
                KeyStore keystore = getSSLKeyStore(); // keystore can be null, we want it to be fail fast
                if (keystore == null) {
                    err = "when authenticationMethod is CERTIFICATE then SSLKeystore should not be null!";
                }
            } else if (AuthenticationMethod.BASIC.equals(getAuthenticationMethod())) {
                if (Utils.isStringBlank(basicAuthUsername) || Utils.isStringBlank(basicAuthPassword)) {
                    err = "when authenticationMethod is BASIC then basicAuthUsername and basicAuthPassword should not be blank!";
                }
            }
            log.info("ProxyAwareDataLoader init OK, authenticationMethod: " + getAuthenticationMethod().name());
        } catch(Throwable t) {
            log.error("Unable to initialise ProxyAwareDataLoader, " + t.getMessage(), t);
            throw new IllegalStateException("Unable to initialise ProxyAwareDataLoader, " + t.getMessage(), t);
        }
        // Checked outside the try, so this IllegalStateException is not caught and wrapped a
        // second time by the Throwable handler above.
        if( err != null ) {
            err = "Unable to initialise ProxyAwareDataLoader, " + err;
            log.error(err);
            throw new IllegalStateException(err);
        }
    }

    @Override
    protected KeyStore getSSLKeyStore() throws IOException, GeneralSecurityException {
        // Outside CERTIFICATE mode the parent receives no client keystore, and the keystore
        // setting is ignored.
        if (!AuthenticationMethod.CERTIFICATE.equals(getAuthenticationMethod())) {
            return null;
        }
        return super.getSSLKeyStore();
    }


    @Override
    protected synchronized HttpClientBuilder getHttpClientBuilder(final String url) {
        log.trace("getHttpClientBuilder");
        HttpClientBuilder httpClientBuilder = super.getHttpClientBuilder(url);
        BasicCredentialsProvider credentialsProvider = getCredentialsProvider();
        // This skips only empty strings, whereas init also rejects blank ones.
        if (AuthenticationMethod.BASIC.equals(getAuthenticationMethod()) &&
                Utils.isStringNotEmpty(basicAuthUsername) &&
                Utils.isStringNotEmpty(basicAuthPassword)) {
            URL targetUrl = toURL(url);
            int port = targetUrl.getPort();
            if (port == -1) {
                if ("http".equals(targetUrl.getProtocol())) {
                    port = 80;
                } else if ("https".equals(targetUrl.getProtocol())) {
                    port = 443;
                }
            }
            AuthScope auth = new AuthScope(targetUrl.getHost(), port);
            UsernamePasswordCredentials basicAuthCredentials = new UsernamePasswordCredentials(basicAuthUsername, basicAuthPassword.toCharArray());
            credentialsProvider.setCredentials(auth, basicAuthCredentials);
            // The guard avoids building the message when tracing is off, and the password is never
            // printed.
            if (log.isTraceEnabled()) {
                log.trace("Setting basic auth, host: " + targetUrl.getHost() + ", port: " + port +
                        ", basicAuthUsername: " + basicAuthUsername + ", basicAuthPassword: ******");
            }
        }
        // Proxy credentials are added to this same provider object by configureProxy afterwards,
        // so both sets of credentials end up in the default provider.
        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        configureProxy(httpClientBuilder, credentialsProvider, url);
        return httpClientBuilder;
    }

    /**
     * Returns the builder unchanged when no proxy applies, which covers no map, no entry for the
     * URL's protocol, or a blank proxy host. Otherwise it sets the proxy and, if needed, a route
     * planner.
     */
    private HttpClientBuilder configureProxy(final HttpClientBuilder httpClientBuilder, BasicCredentialsProvider credentialsProvider, final String url) {
        log.trace("ConfigureProxy1" + ", url: " + url);
        if (proxies == null || proxies.isEmpty()) {
            log.trace("No proxies configured.");
            return httpClientBuilder;
        }
        String protocol = toURL(url).getProtocol();
        // For example, an "https" URL uses the entry stored under "https". A protocol with no
        // entry connects directly.
        ProxyConfiguration proxyProps = proxies.get(protocol);
        if (proxyProps == null) {
            log.trace("No proxy configured for protocol: " + protocol);
            return httpClientBuilder;
        }
        log.trace("ConfigureProxy2, " + proxyProps + ", protocol: " + protocol + ", url: " + url);

        String proxyScheme = proxyProps.getScheme();
        String proxyHost = proxyProps.getProxyHost();
        if (Utils.isStringBlank(proxyHost)) {
            log.trace("No proxy host not configured for protocol: " + protocol);
            return httpClientBuilder;
        }
        int proxyPort = proxyProps.getProxyPort();
        String proxyUser = proxyProps.getProxyUsername();
        // A null password becomes an empty array, so the check below skips proxy credentials
        // instead of failing.
        char[] proxyPassword = proxyProps.getProxyPassword() != null ? proxyProps.getProxyPassword().toCharArray() : new char[0];

        // Proxy credentials are registered only when both a username and a password are present.
        // They are scoped to the proxy's host and port.
        if (Utils.isStringNotEmpty(proxyUser) && Utils.isArrayNotEmpty(proxyPassword)) {
            AuthScope proxyAuth = new AuthScope(proxyHost, proxyPort);
            UsernamePasswordCredentials proxyCredentials = new UsernamePasswordCredentials(proxyUser, proxyPassword);
            credentialsProvider.setCredentials(proxyAuth, proxyCredentials);
        }

        log.trace("Selected proxy host/port: " + proxyHost + ":" + proxyPort + ", scheme: " + proxyScheme);

        HttpHost proxy = new HttpHost(proxyScheme, proxyHost, proxyPort);

        // The per-host route planner is installed only when a no-proxy list exists. Without it,
        // every request through this builder goes via the proxy.
        if (Utils.isStringNotEmpty(proxyProps.getNoProxyHosts())) {
            HttpRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy) {
                @Override
                protected HttpHost determineProxy(HttpHost host, HttpContext context) throws HttpException {
                    String hostname = host != null ? host.getHostName() : null;
                    String scheme = host != null ? host.getSchemeName() : null;
                    boolean isProxyNeeded = proxyProps.isProxyNeeded(hostname);
                    log.trace("determineProxy, scheme: " + scheme + ", hostname: " + hostname +
                            ", proxyProps.isProxyNeeded: " + isProxyNeeded);
                    // Returning null tells the route planner to connect directly. Otherwise the
                    // parent's implementation returns the configured proxy.
                    if (hostname != null && !isProxyNeeded) {
                        return null;
                    }
                    return super.determineProxy(host, context);
                }
            };

            httpClientBuilder.setRoutePlanner(routePlanner);
        }
        log.trace("Configured proxy: " + proxy);
        return httpClientBuilder.setProxy(proxy);
    }

    public String getBasicAuthUsername() {
        return basicAuthUsername;
    }

    public void setBasicAuthUsername(String basicAuthUsername) {
        this.basicAuthUsername = basicAuthUsername;
    }

    public String getBasicAuthPassword() {
        return basicAuthPassword;
    }

    public void setBasicAuthPassword(String basicAuthPassword) {
        this.basicAuthPassword = basicAuthPassword;
    }

    public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return authenticationMethod;
    }

    public Map<String, ProxyConfiguration> getProxies() {
        return proxies;
    }

    public void setProxies(Map<String, ProxyConfiguration> proxies) {
        this.proxies = proxies;
    }

    /**
     * A malformed URL surfaces as DSSExternalResourceException, so callers see the library's
     * external-resource error type.
     */
    protected URL toURL(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            throw new DSSExternalResourceException("Unable to create URL instance", e);
        }
    }
}
