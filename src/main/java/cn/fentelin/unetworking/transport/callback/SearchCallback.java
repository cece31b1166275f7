/*
 * Search events: a start, one call for each matched file, then an end.
 */
package cn.fentelin.unetworking.transport.callback;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

public interface SearchCallback {
    void onSearchBegin();

    void onFindAbsFile(AbsFile file);

    void onSearchEnd();
}
