// Replacement for the ownCloud Android library (not served by any registry): checks whether a remote path exists.
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.WebdavMethod;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.common.operations.RemoteOperationResult.ResultCode;

import org.apache.commons.httpclient.HttpStatus;

/**
 * PROPFIND Depth 0 on the path. Succeeds when the path exists, or, with successIfAbsent,
 * when it does not. A 401 gives a result whose isAccountError() is true.
 */
public class ExistenceCheckRemoteOperation extends RemoteOperation {

    private final String mPath;
    private final boolean mSuccessIfAbsent;

    public ExistenceCheckRemoteOperation(String remotePath, boolean successIfAbsent) {
        mPath = remotePath;
        mSuccessIfAbsent = successIfAbsent;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        WebdavMethod method = WebdavMethod.propfind(FileOps.uri(client, mPath), 0);
        try {
            int status = client.executeMethod(method);
            client.exhaustResponse(method.getResponseBodyAsStream());
            boolean exists = status == HttpStatus.SC_MULTI_STATUS || status == HttpStatus.SC_OK;
            boolean absent = status == HttpStatus.SC_NOT_FOUND;
            if (exists) {
                return mSuccessIfAbsent
                        ? new RemoteOperationResult(ResultCode.UNHANDLED_HTTP_CODE, status, method.getStatusText())
                        : new RemoteOperationResult(ResultCode.OK, status, method.getStatusText());
            }
            if (absent && mSuccessIfAbsent) {
                return new RemoteOperationResult(ResultCode.OK, status, method.getStatusText());
            }
            return new RemoteOperationResult(false, method);
        } finally {
            method.releaseConnection();
        }
    }
}
