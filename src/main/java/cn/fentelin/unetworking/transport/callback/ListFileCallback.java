/*
 * Receives a directory listing as file objects, or an integer error code.
 */
package cn.fentelin.unetworking.transport.callback;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

public interface ListFileCallback {
    void onSuccess(AbsFile[] files);

    void onFailed(int errCode);
}
