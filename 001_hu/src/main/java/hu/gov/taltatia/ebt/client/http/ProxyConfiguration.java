/*
 * Holds one proxy's host, port, credentials and no-proxy list, and decides for each target host
 * whether the proxy is used. setNoProxyHosts splits a "|"-separated string into lowercased regular
 * expressions. isProxyNeeded lowercases the host and tests it against those expressions as
 * whole-string matches. toString reports every setting except the password.
 */
package hu.gov.taltatia.ebt.client.http;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Proxy beállítások tárolására szolgáló osztály.
 */
public class ProxyConfiguration {

    private static final Logger LOG = Logger.getLogger(ProxyConfiguration.class.getName());

    private String proxyHost;
    private int proxyPort;
    private String noProxyHosts;
    private String proxyUsername;
    private String proxyPassword;
    private String hostName;
    private String domain;

    /**
     * Filled only by setNoProxyHosts, and each call appends, so calling it twice keeps the
     * patterns from both calls.
     */
    private List<Pattern> noProxyPatterns = new ArrayList<>();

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

    public void setNoProxyHosts(String noProxyHosts) {
        this.noProxyHosts = noProxyHosts;
        if (noProxyHosts != null) {
            // For example, "localhost|.*\.local" yields two patterns, localhost and .*\.local. The
            // delimiter is not returned as a token, and empty tokens between adjacent bars are
            // skipped.
            final StringTokenizer st = new StringTokenizer(noProxyHosts, "|", false);
            String p = null;
            try {
                while (st.hasMoreTokens()) {
                    // Lowercased so that patterns compare against the lowercased host in
                    // isProxyNeeded.
                    p = st.nextToken().toLowerCase();
                    LOG.fine("Compiling pattern : " + p);
                    noProxyPatterns.add(Pattern.compile(p));
                }
            } catch (PatternSyntaxException ex) {
                LOG.log(Level.SEVERE, "Wrong pattern syntax: " + p, ex);
            }
        }
    }

    public String getNoProxyHosts() {
        return noProxyHosts;
    }

    public boolean isProxyNeeded(String host) {
        LOG.fine("Checking proxy for host: " + host);
        // A missing or blank proxy host means a direct connection for every host.
        if (getProxyHost() == null || getProxyHost().trim().length() == 0) {
            return false;
        }
        // With no no-proxy list at all, every host goes through the proxy.
        if (getNoProxyHosts() == null) {
            return true;
        }
        String urlhost = host.toLowerCase();
        for (Pattern p : noProxyPatterns) {
            if (p.matcher(urlhost).matches()) {
                LOG.fine("Host " + host + " matches pattern " + p.pattern());
                return false;
            }
        }
        LOG.fine("No pattern found for host " + host);
        return true;
    }

    /**
     * The password is deliberately left out of the text.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("proxyHost=").append(getProxyHost());
        sb.append(", proxyPort=").append(getProxyPort());
        sb.append(", proxyUsername=").append(getProxyUsername());
        sb.append(", hostName=").append(getHostName());
        sb.append(", domain=").append(getDomain());
        sb.append(", noProxyHosts=").append(getNoProxyHosts());

        return sb.toString();
    }

}
