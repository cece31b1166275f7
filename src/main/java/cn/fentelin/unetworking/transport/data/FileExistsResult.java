/*
 * Result of a file-existence check: an error flag plus the target file it concerns.
 */
package cn.fentelin.unetworking.transport.data;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

/**
 * 文件操作. 文件是否存在的操作
 */
public class FileExistsResult {
    public boolean errorOccurs;
    public AbsFile targetFile;

    public FileExistsResult(boolean errorOccurs, AbsFile targetFile) {
        this.errorOccurs = errorOccurs;
        this.targetFile = targetFile;
    }
}
