/*
 * Reports a folder creation as created, already existing or failed, each with its path.
 */
package cn.fentelin.unetworking.transport.callback;

import cn.fentelin.unetworking.transport.data.SmartPath;

public interface CreateFolderCallback {
    void onSuccess(SmartPath newFolder);

    void onFolderExists(SmartPath existingFolder);

    void onFailed(SmartPath targetFolder);
}
