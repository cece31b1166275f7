/*
 * Plain holder for one backup item: the local file, the remote folder it should go into, and the
 * name to give it there.
 */
package cn.fentelin.udrive.backup.data;

import cn.fentelin.unetworking.transport.data.SmartPath;

import java.io.File;

/**
 * 可备份的文件对象
 *
 */
public class BackupEntity {
    public File file;
    public SmartPath remoteFolderPath;
    public String newName;

    public BackupEntity(File file, SmartPath remoteFolderPath, String newName) {
        this.file = file;
        this.remoteFolderPath = remoteFolderPath;
        this.newName = newName;
    }

    public BackupEntity() {
    }
}
