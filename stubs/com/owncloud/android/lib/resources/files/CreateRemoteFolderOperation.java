// Replacement for the ownCloud Android library (not served by any registry): creates a remote folder.
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.WebdavMethod;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.common.operations.RemoteOperationResult.ResultCode;

import org.apache.commons.httpclient.HttpStatus;

/** MKCOL; with createFullPath, missing parent folders (409) are created first. */
public class CreateRemoteFolderOperation extends RemoteOperation {

    private final String mRemotePath;
    private final boolean mCreateFullPath;

    public CreateRemoteFolderOperation(String remotePath, boolean createFullPath) {
        mRemotePath = remotePath;
        mCreateFullPath = createFullPath;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        String folder = FileOps.withTrailingSlash(mRemotePath);
        if ("/".equals(folder)) {
            return new RemoteOperationResult(ResultCode.FOLDER_ALREADY_EXISTS);
        }
        RemoteOperationResult result = mkcol(client, folder);
        if (!result.isSuccess() && mCreateFullPath && result.getHttpCode() == HttpStatus.SC_CONFLICT) {
            String parent = FileOps.parentOf(folder);
            if (!"/".equals(parent)) {
                RemoteOperationResult parentResult = new CreateRemoteFolderOperation(parent, true).run(client);
                if (!parentResult.isSuccess() && parentResult.getCode() != ResultCode.FOLDER_ALREADY_EXISTS) {
                    return parentResult;
                }
            }
            result = mkcol(client, folder);
        }
        return result;
    }

    private static RemoteOperationResult mkcol(OwnCloudClient client, String folder) throws Exception {
        WebdavMethod method = new WebdavMethod(WebdavMethod.MKCOL, FileOps.uri(client, folder));
        try {
            int status = client.executeMethod(method);
            client.exhaustResponse(method.getResponseBodyAsStream());
            if (status == HttpStatus.SC_METHOD_NOT_ALLOWED) {
                // MKCOL on an existing resource
                return new RemoteOperationResult(ResultCode.FOLDER_ALREADY_EXISTS, status, method.getStatusText());
            }
            return new RemoteOperationResult(status == HttpStatus.SC_CREATED, method);
        } finally {
            method.releaseConnection();
        }
    }
}
