// Replacement for the ownCloud Android library (not served by any registry): deletes a remote file or folder.
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;

/** DELETE of a file or (recursively, by the server) a folder. */
public class RemoveRemoteFileOperation extends RemoteOperation {

    private final String mRemotePath;

    public RemoveRemoteFileOperation(String remotePath) {
        mRemotePath = remotePath;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        DeleteMethod method = new DeleteMethod(FileOps.uri(client, mRemotePath));
        try {
            int status = client.executeMethod(method);
            client.exhaustResponse(method.getResponseBodyAsStream());
            // a 207 answer lists members that could not be deleted
            boolean ok = status == HttpStatus.SC_OK || status == HttpStatus.SC_NO_CONTENT
                    || status == HttpStatus.SC_ACCEPTED;
            return new RemoteOperationResult(ok, method);
        } finally {
            method.releaseConnection();
        }
    }
}
