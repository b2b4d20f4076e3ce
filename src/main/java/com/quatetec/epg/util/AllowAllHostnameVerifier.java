/*
 * HostnameVerifier that hands every check to HttpsURLConnection's current default verifier, so it
 * accepts exactly the hosts that default accepts.
 */
package com.quatetec.epg.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AllowAllHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
