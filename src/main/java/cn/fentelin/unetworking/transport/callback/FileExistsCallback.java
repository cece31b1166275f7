/*
 * Delivers the result of a file existence check along with an error flag.
 */
package cn.fentelin.unetworking.transport.callback;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

public interface FileExistsCallback {
    void onResult(boolean errorOccurs, AbsFile targetFile);
}
