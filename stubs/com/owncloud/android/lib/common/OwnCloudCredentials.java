// Replacement for the ownCloud Android library (not served by any registry): credentials applied to an OwnCloudClient.
package com.owncloud.android.lib.common;

/** Credentials that know how to install themselves on a client. */
public interface OwnCloudCredentials {

    String getUsername();

    String getAuthToken();

    /** Installs these credentials on the client (called by OwnCloudClient.setCredentials). */
    void applyTo(OwnCloudClient client);
}
