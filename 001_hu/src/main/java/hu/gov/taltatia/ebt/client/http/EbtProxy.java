/*
 * A java.net.Proxy that also carries the ProxyConfiguration it was built from, so a caller
 * receiving it from a selector can read credentials and other settings.
 */
package hu.gov.taltatia.ebt.client.http;

import java.net.Proxy;
import java.net.SocketAddress;

public class EbtProxy extends Proxy {

    private ProxyConfiguration proxyConfiguration;

    public EbtProxy(Type type, SocketAddress sa, ProxyConfiguration proxyConfiguration) {
        super(type, sa);
        this.proxyConfiguration = proxyConfiguration;
    }

    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }

}
