// Replacement for the ownCloud Android library (not served by any registry): builds OwnCloudClient instances.
package com.owncloud.android.lib.common;

import android.content.Context;
import android.net.Uri;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/** Creates clients sharing one pooled connection manager. */
public final class OwnCloudClientFactory {

    public static final int DEFAULT_CONNECTION_TIMEOUT = 60000;
    public static final int DEFAULT_DATA_TIMEOUT = 60000;

    private static MultiThreadedHttpConnectionManager sConnManager;

    private OwnCloudClientFactory() {
    }

    /** Shared pool: the app creates many short-lived clients. */
    public static synchronized MultiThreadedHttpConnectionManager getConnectionManager() {
        if (sConnManager == null) {
            sConnManager = new MultiThreadedHttpConnectionManager();
            HttpConnectionManagerParams p = sConnManager.getParams();
            p.setDefaultMaxConnectionsPerHost(32);
            p.setMaxTotalConnections(64);
            p.setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
            p.setSoTimeout(DEFAULT_DATA_TIMEOUT);
        }
        return sConnManager;
    }

    /**
     * @param uri             server URL (scheme, host, port, optional base path)
     * @param context         unused, kept for call compatibility
     * @param followRedirects whether the client follows 3xx answers itself
     */
    public static OwnCloudClient createOwnCloudClient(Uri uri, Context context, boolean followRedirects) {
        OwnCloudClient client = new OwnCloudClient(uri, getConnectionManager());
        client.setDefaultTimeouts(DEFAULT_CONNECTION_TIMEOUT, DEFAULT_DATA_TIMEOUT);
        client.setFollowRedirects(followRedirects);
        return client;
    }
}
