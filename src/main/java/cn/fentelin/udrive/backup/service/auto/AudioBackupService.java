/*
 * Configures the base scanner for type 3. It reports the LOCAL_AUDIO counters from Backupnum,
 * scans with a filter that keeps existing regular files whose FileUtil extension code is 12, 62,
 * 63 or 64, and gives the notification id and title.
 */
package cn.fentelin.udrive.backup.service.auto;

import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.service.BackupService;
import cn.fentelin.udrive.util.Backupnum;
import cn.fentelin.udrive.util.FileUtil;

import java.io.File;
import java.io.FileFilter;

public class AudioBackupService extends AbsAutoBackupService {
    public AudioBackupService(BackupService backupService, BackupPathEntity backupPathEntity) {
        super(backupService, backupPathEntity);
    }

    @Override
    public boolean isInMonitoring() {
        return isInMonitoring;
    }

    @Override
    public int getLocalBackupedN() {
        return Backupnum.LOCAL_AUDIO_backuped;
    }

    @Override
    public int getLocalallN() {
        return Backupnum.LOCAL_AUDIO;
    }

    @Override
    public long getLocalFileSize() {
        return Backupnum.LOCAL_AUDIO_SIZE;
    }

    @Override
    public FileFilter getFilter() {
        // A new filter is built on each call. Missing paths and directories are rejected before
        // the extension is read, so only existing plain files are compared.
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
                return (extensionType == 12 || extensionType == 62 || extensionType == 64 || extensionType == 63);
            }
        };
    }

    @Override
    protected int getNotificationId() {
        // The id posted by initNotification; the same value is used by DocBackupService.
        return 767777;
    }

    @Override
    protected String getNotificationTitle() {
        return "音频自动备份中";
    }

    @Override
    public int getType() {
        return 3;
    }
}
