// Replacement for the ownCloud Android library (not served by any registry): credentials factory.
package com.owncloud.android.lib.common;

/** Creates credentials objects for OwnCloudClient.setCredentials. */
public final class OwnCloudCredentialsFactory {

    private OwnCloudCredentialsFactory() {
    }

    public static OwnCloudCredentials newBasicCredentials(String username, String password) {
        return new OwnCloudBasicCredentials(username, password);
    }
}
