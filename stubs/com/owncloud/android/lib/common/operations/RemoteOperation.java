// Replacement for the ownCloud Android library (not served by any registry): base class of remote operations.
package com.owncloud.android.lib.common.operations;

import com.owncloud.android.lib.common.OwnCloudClient;

/** Runs one request sequence against a server; never throws, errors end up in the result. */
public abstract class RemoteOperation {

    public final RemoteOperationResult execute(OwnCloudClient client) {
        if (client == null) {
            return new RemoteOperationResult(new IllegalArgumentException("client must not be null"));
        }
        try {
            return run(client);
        } catch (Exception e) {
            return new RemoteOperationResult(e);
        }
    }

    protected abstract RemoteOperationResult run(OwnCloudClient client) throws Exception;
}
