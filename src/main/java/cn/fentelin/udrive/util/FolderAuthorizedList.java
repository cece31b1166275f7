/*
 * Keeps one static, shared list of authorized folders. It is null until a caller sets it, and the
 * getter hands back that same list reference.
 */
package cn.fentelin.udrive.util;

import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.List;

/**
 * 是否授权的文件夹的列表
 */

public class FolderAuthorizedList {
    private static List<AbsFile> FileList_authorized;

    public static List<AbsFile> getFileList_authorized() {
        return FileList_authorized;
    }

    public static void setFileList_authorized(List<AbsFile> fileList_authorized) {
        FileList_authorized = fileList_authorized;
    }
}
