/*
 * ProxySelector that picks a ProxyConfiguration by URI scheme from the injected map, falling back
 * to the "other" key. It returns a one-element list: an HTTP EbtProxy to the configured host and
 * port when that configuration says the target host needs a proxy, otherwise Proxy.NO_PROXY.
 * setProxies must be called before select, because select dereferences the map without a null
 * check.
 */
package hu.gov.taltatia.ebt.client.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class EbtProxySelector extends ProxySelector {

    private static final Logger LOG = Logger.getLogger(EbtProxySelector.class.getName());

    public static final String OTHER_SCHEMES = "other";

    /**
     * Keys are URI schemes as returned by getScheme, such as "http" or "https", plus OTHER_SCHEMES
     * as the fallback.
     */
    Map<String, ProxyConfiguration> proxies;

    @Override
    public List<Proxy> select(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("URI can't be null.");
        }

        ArrayList<Proxy> proxyList = new ArrayList<>();

        String protocol = uri.getScheme();
        ProxyConfiguration proxyConfig = proxies.get(protocol);
        if (proxyConfig == null) {
            LOG.fine("No proxyConfig found for protocol: " + protocol + ", using 'other' proxyConfig if available.");
            proxyConfig = proxies.get(OTHER_SCHEMES);
            if (proxyConfig == null) {
                proxyList.add(Proxy.NO_PROXY);
                LOG.fine("No proxy config for URI: " + uri);
                return proxyList;
            }
        }
        // A URI without a host passes null here, which makes isProxyNeeded throw once it reaches
        // its pattern check.
        boolean needed = proxyConfig.isProxyNeeded(uri.getHost());
        if (needed) {
            // createUnresolved skips the DNS lookup of the proxy host here, so the name is
            // resolved when the connection is made.
            InetSocketAddress saddr = InetSocketAddress.createUnresolved(proxyConfig.getProxyHost(), proxyConfig.getProxyPort());
            proxyList.add(new EbtProxy(Proxy.Type.HTTP, saddr, proxyConfig));
        } else {
            LOG.fine("No proxy required for URI: " + uri);
            proxyList.add(Proxy.NO_PROXY);
        }
        return proxyList;
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        if (uri == null || sa == null || ioe == null) {
            throw new IllegalArgumentException("Arguments can't be null.");
        }
    }

    public Map<String, ProxyConfiguration> getProxies() {
        return proxies;
    }

    public void setProxies(Map<String, ProxyConfiguration> proxies) {
        this.proxies = proxies;
    }
}
