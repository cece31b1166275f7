// Replacement for the ownCloud Android library (not served by any registry): copies an entry to another path.
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.WebdavMethod;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

/** COPY (Depth infinity) with Destination = webdav URI + encoded target path and Overwrite T/F. */
public class CopyRemoteFileOperation extends RemoteOperation {

    private final String mSrcRemotePath;
    private final String mTargetRemotePath;
    private final boolean mOverwrite;

    public CopyRemoteFileOperation(String srcRemotePath, String targetRemotePath, boolean overwrite) {
        mSrcRemotePath = srcRemotePath;
        mTargetRemotePath = targetRemotePath;
        mOverwrite = overwrite;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        return FileOps.moveOrCopy(client, WebdavMethod.COPY, mSrcRemotePath, mTargetRemotePath, mOverwrite);
    }
}
