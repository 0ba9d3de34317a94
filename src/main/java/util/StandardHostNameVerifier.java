/*
 * Accepts a TLS session only for one expected host name, compared case-insensitively, and then
 * also requires the platform's default hostname verifier to pass.
 */
package util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class StandardHostNameVerifier implements HostnameVerifier {

    private final String hostname;
    private final HostnameVerifier defaultVerifier;

    public StandardHostNameVerifier(String hostname) {
        this.hostname = hostname;
        // Captured once, so a later change to the default verifier does not affect this instance.
        this.defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // A null or empty expected name rejects every host.
        if (this.hostname == null || this.hostname.isEmpty()) {
            return false;
        }
        if (hostname == null || !hostname.equalsIgnoreCase(this.hostname)) {
            return false;
        }
        return defaultVerifier.verify(hostname, session);
    }
}
