/*
 * Holds one proxy's settings and decides, for each target host, whether that proxy applies.
 * setNoProxyHosts keeps the raw list and compiles its "|"-separated, lower-cased tokens into
 * regexes. isProxyNeeded returns false when no proxy host is set and true when no list was given.
 * Otherwise it returns false only if the lower-cased host fully matches one of the compiled
 * patterns.
 */
package hu.gov.taltatia.ebt.common.http;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ProxyConfiguration {

    private static final Logger LOG = Logger.getLogger(ProxyConfiguration.class.getName());

    private String proxyHost, noProxyHosts;
    private int proxyPort;
    private String proxyUsername, proxyPassword;
    private String hostName, domain;
    private String scheme;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /**
     * Filled by setNoProxyHosts and read by isProxyNeeded.
     */
    private List<Pattern> noProxyPatterns = new ArrayList();

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * For example, "localhost|.*\.intra" compiles two patterns, "localhost" and ".*\.intra". A
     * null list stores null and adds no patterns.
     */
    public void setNoProxyHosts(String noProxyHosts) {
        this.noProxyHosts = noProxyHosts;
        if (noProxyHosts != null) {
            StringTokenizer st = new StringTokenizer(noProxyHosts, "|", false);
            String p = null;
            try {
                while (st.hasMoreTokens()) {
                    p = st.nextToken().toLowerCase();
                    LOG.fine("Compiling pattern : " + p);
                    noProxyPatterns.add(java.util.regex.Pattern.compile(p));
                }
            } catch (java.util.regex.PatternSyntaxException ex) {
                LOG.log(Level.SEVERE, "Wrong pattern syntax: " + p, ex);
            }
        }
    }

    public String getNoProxyHosts() {
        return this.noProxyHosts;
    }

    public boolean isProxyNeeded(String host) {
        LOG.fine("Checking proxy for host: " + host);
        // With no proxy host set there is nothing to route through, so every host connects
        // directly.
        if (getProxyHost() == null || getProxyHost().trim().length() == 0) {
            return false;
        }
        if (getNoProxyHosts() == null) {
            return true;
        }
        String urlhost = host.toLowerCase();
        for (Pattern p : noProxyPatterns) {
            // matches() requires the whole host to match. With ".*\.intra", "app.intra" skips the
            // proxy, while a bare "intra" pattern would not match "app.intra".
            if (p.matcher(urlhost).matches()) {
                LOG.fine("Host " + host + " matches pattern " + p.pattern());
                return false;
            }
        }
        LOG.fine("No pattern found for host " + host);
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Proxy scheme=").append(getScheme());
        sb.append(", proxyHost=").append(getProxyHost());
        sb.append(", proxyPort=").append(getProxyPort());
        sb.append(", proxyUsername=").append(getProxyUsername());
        sb.append(", hostName=").append(getHostName());
        sb.append(", domain=").append(getDomain());
        sb.append(", noProxyHosts=").append(getNoProxyHosts());
        return sb.toString();
    }

}
