// Replacement for the ownCloud Android library (not served by any registry): HTTP Basic credentials.
package com.owncloud.android.lib.common;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/** User name and password sent with HTTP Basic authentication. */
public class OwnCloudBasicCredentials implements OwnCloudCredentials {

    private final String mUsername;
    private final String mPassword;

    public OwnCloudBasicCredentials(String username, String password) {
        // Nulls become "" here.
        mUsername = username != null ? username : "";
        mPassword = password != null ? password : "";
    }

    @Override
    public String getUsername() {
        return mUsername;
    }

    @Override
    public String getAuthToken() {
        return mPassword;
    }

    @Override
    public void applyTo(OwnCloudClient client) {
        // preemptive: the Authorization header goes out with the first request,
        // so streamed PUT bodies are never lost to a 401 round trip
        client.getParams().setAuthenticationPreemptive(true);
        client.getParams().setCredentialCharset("UTF-8");
        client.getState().clearCredentials();
        client.getState().setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(mUsername, mPassword));
    }
}
