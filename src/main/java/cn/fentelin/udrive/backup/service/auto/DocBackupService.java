/*
 * Configures the base scanner for type 4. It reports the LOCAL_DOC counters from Backupnum, scans
 * with a filter that keeps existing regular files whose FileUtil extension code is 2, 4 or 14, and
 * gives the notification title.
 */
package cn.fentelin.udrive.backup.service.auto;

import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.service.BackupService;
import cn.fentelin.udrive.util.Backupnum;
import cn.fentelin.udrive.util.FileUtil;

import java.io.File;
import java.io.FileFilter;

public class DocBackupService extends AbsAutoBackupService {
    public DocBackupService(BackupService backupService, BackupPathEntity backupPathEntity) {
        super(backupService, backupPathEntity);
    }

    @Override
    public boolean isInMonitoring() {
        return isInMonitoring;
    }

    @Override
    public int getLocalBackupedN() {
        return Backupnum.LOCAL_DOC_backuped;
    }

    @Override
    public int getLocalallN() {
        return Backupnum.LOCAL_DOC;
    }

    @Override
    public long getLocalFileSize() {
        return Backupnum.LOCAL_DOC_SIZE;
    }

    @Override
    public FileFilter getFilter() {
        // Missing paths and directories return false before the extension code is looked up.
        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (!pathname.exists()){
                    return false;
                }
                if (pathname.isDirectory()) {
                    return false;
                }
                int extensionType = FileUtil.getFileExtension(pathname.getName());
                return (extensionType == 4 || extensionType == 2 || extensionType == 14);
            }
        };
    }

    @Override
    protected int getNotificationId() {
        // Same id as AudioBackupService; NotificationManager.notify with an equal id replaces the
        // notification already shown.
        return 767777;
    }

    @Override
    protected String getNotificationTitle() {
        return "文档自动备份中";
    }

    @Override
    public int getType() {
        return 4;
    }
}
