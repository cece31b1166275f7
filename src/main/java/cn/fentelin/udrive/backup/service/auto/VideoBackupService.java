/*
 * Binds AbsAutoBackupService to category 1. Counters come from the LOCAL_VIDEOS fields of
 * Backupnum, which FileCompareUtil fills under case 1. The filter accepts existing non-directory
 * files whose FileUtil.getFileExtension code is 13 or 65 to 68.
 */
package cn.fentelin.udrive.backup.service.auto;

import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.service.BackupService;
import cn.fentelin.udrive.util.Backupnum;
import cn.fentelin.udrive.util.FileUtil;

import java.io.File;
import java.io.FileFilter;

public class VideoBackupService extends AbsAutoBackupService {

    public VideoBackupService(BackupService service, BackupPathEntity backupPathEntity) {
        super(service, backupPathEntity);
    }


    /**
     * Returns the inherited isInMonitoring field unchanged.
     */
    @Override
    public boolean isInMonitoring() {
        return isInMonitoring;
    }

    @Override
    public int getType() {
        return 1;
    }
    @Override
    public int getLocalBackupedN() {
        return Backupnum.LOCAL_VIDEOS_backuped;
    }

    @Override
    public int getLocalallN() {
        return Backupnum.LOCAL_VIDEOS;
    }
    @Override
    public long getLocalFileSize() {
        return Backupnum.LOCAL_VIDEOS_SIZE;
    }
    /**
     * Kept distinct from the photo id 9999 and the WeChat id 10101, so each service posts its own
     * notification instead of replacing another's.
     */
    @Override
    protected int getNotificationId() {
        return 767777;
    }

    @Override
    protected String getNotificationTitle() {
        return "视频自动备份中";
    }




    @Override
    public FileFilter getFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (!pathname.exists()) {
                    return false;
                }

                if(pathname.isDirectory()){
                    return false;
                }

                // These five accepted codes are the same set the WeChat filter checks for its "8"
                // key.
                int ex7 = FileUtil.getFileExtension(pathname.getName());
                return ex7 == 13
                        || ex7 == 65
                        || ex7 == 66
                        || ex7 == 67
                        || ex7 == 68;
            }
        };


    }

}
