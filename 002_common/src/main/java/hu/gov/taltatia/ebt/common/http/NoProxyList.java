/*
 * Splits a no-proxy host list into lower-cased tokens. The separator defaults to "|", and a null
 * list yields null rather than an empty list.
 */
package hu.gov.taltatia.ebt.common.http;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class NoProxyList {

    public List<String> split(String noProxyHosts, String separator) {

        String sep = (separator != null) ? separator : "|";

        if( noProxyHosts != null ) {
            List<String> noProxies = new ArrayList();
            // Each character of sep is a delimiter of its own, and empty tokens are dropped, so
            // "A||b" splits to [a, b].
            StringTokenizer st = new StringTokenizer(noProxyHosts, sep, false);
            String s = null;
            while( st.hasMoreTokens() ) {
                s = st.nextToken().toLowerCase();
                noProxies.add(s);
            }
            return noProxies;
        } else {
            return null;
        }
    }
}
