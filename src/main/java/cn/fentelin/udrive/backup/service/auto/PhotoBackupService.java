/*
 * Configures the shared auto-backup logic of AbsAutoBackupService for category 0. It reports that
 * category's counters from Backupnum, along with a fixed notification id and title. Its filter
 * selects files whose FileUtil.getFileExtension code is one of five values.
 */
package cn.fentelin.udrive.backup.service.auto;

import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.service.BackupService;
import cn.fentelin.udrive.util.Backupnum;
import cn.fentelin.udrive.util.FileUtil;

import java.io.File;
import java.io.FileFilter;

public class PhotoBackupService extends AbsAutoBackupService {


    private static final String TAG = "PhotoBackupService";

    public PhotoBackupService(BackupService service, BackupPathEntity backupPathEntity) {
        super(service, backupPathEntity);
    }

    @Override
    public int getType() {
        // Matches case 0 in FileCompareUtil's counter switches, which fill the LOCAL_PICTURES
        // fields returned by the getters below.
        return 0;
    }

    @Override
    public int getLocalBackupedN() {
        return Backupnum.LOCAL_PICTURES_backuped;
    }

    @Override
    public int getLocalallN() {
        return Backupnum.LOCAL_PICTURES;
    }
    @Override
    public long getLocalFileSize() {
        return Backupnum.LOCAL_PICTURES_SIZE;
    }
    @Override
    protected int getNotificationId() {
        return 9999;
    }

    @Override
    public FileFilter getFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Missing paths and directories are rejected before the extension lookup, so only
                // existing non-directory entries are tested by code.
                if (!pathname.exists()) {
                    return false;
                }

                if(pathname.isDirectory()){
                    return false;
                }
                int ex7 = FileUtil.getFileExtension(pathname.getName());
                return ex7 == 11
                        || ex7 == 59
                        || ex7 == 58
                        || ex7 == 60
                        || ex7 == 61;
            }
        };
    }

    @Override
    protected String getNotificationTitle() {
        return "照片自动备份中";
    }


}
