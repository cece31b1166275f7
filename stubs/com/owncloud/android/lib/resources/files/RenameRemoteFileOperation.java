// Replacement for the ownCloud Android library (not served by any registry): renames an entry inside its folder.
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.WebdavMethod;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.common.operations.RemoteOperationResult.ResultCode;

/** MOVE of oldRemotePath to a sibling called newName; never overwrites an existing entry. */
public class RenameRemoteFileOperation extends RemoteOperation {

    private final String mOldName;
    private final String mOldRemotePath;
    private final String mNewName;
    private final boolean mIsFolder;

    public RenameRemoteFileOperation(String oldName, String oldRemotePath, String newName, boolean isFolder) {
        mOldName = oldName;
        mOldRemotePath = oldRemotePath;
        mNewName = newName;
        mIsFolder = isFolder;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        if (mNewName == null || mNewName.length() == 0 || mNewName.indexOf('/') >= 0
                || ".".equals(mNewName) || "..".equals(mNewName)) {
            return new RemoteOperationResult(ResultCode.INVALID_CHARACTER_IN_NAME);
        }
        String src = FileOps.withoutTrailingSlash(mOldRemotePath);
        String dst = FileOps.parentOf(src) + mNewName;
        if (mIsFolder) {
            src = src + "/";
            dst = dst + "/";
        }
        // same name: moveOrCopy answers OK without a request
        return FileOps.moveOrCopy(client, WebdavMethod.MOVE, src, dst, false);
    }
}
