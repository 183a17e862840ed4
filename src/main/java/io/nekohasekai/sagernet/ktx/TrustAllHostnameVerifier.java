/*
 * Hostname verifier that passes every check straight to the default HttpsURLConnection verifier
 * and returns its answer unchanged. Its results therefore match what the platform would decide on
 * its own.
 */
package io.nekohasekai.sagernet.ktx;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class TrustAllHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
