/*
 * Traversal events: a start, one call for each visited file, then an end.
 */
package cn.fentelin.unetworking.transport.callback;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

public interface TraverseCallback {
    void onTraverseBegin();

    void onTraversedAbsFile(AbsFile file);

    void onTraverseEnd();
}
