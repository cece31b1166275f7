// Replacement for the ownCloud Android library (not served by any registry): moves an entry to another path.
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.WebdavMethod;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

/** MOVE with Destination = webdav URI + encoded target path and Overwrite T/F. */
public class MoveRemoteFileOperation extends RemoteOperation {

    private final String mSrcRemotePath;
    private final String mTargetRemotePath;
    private final boolean mOverwrite;

    public MoveRemoteFileOperation(String srcRemotePath, String targetRemotePath, boolean overwrite) {
        mSrcRemotePath = srcRemotePath;
        mTargetRemotePath = targetRemotePath;
        mOverwrite = overwrite;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        return FileOps.moveOrCopy(client, WebdavMethod.MOVE, mSrcRemotePath, mTargetRemotePath, mOverwrite);
    }
}
