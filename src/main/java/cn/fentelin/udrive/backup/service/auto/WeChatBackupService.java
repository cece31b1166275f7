/*
 * Runs category 5 auto-backup with a file filter driven by a mutable list of string keys "7" to
 * "10". Each key is added in the constructor when Configurations.getAutoBackup reports it enabled,
 * and setList toggles keys afterwards. The filter accepts a file when any listed key matches its
 * FileUtil.getFileExtensionAll code: keys 7 and 8 reuse the photo and video code sets, and keys 9
 * and 10 each match a single code. Counters come from the LOCAL_WECHAT fields of Backupnum.
 */
package cn.fentelin.udrive.backup.service.auto;

import android.util.Log;

import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.service.BackupService;
import cn.fentelin.udrive.util.Backupnum;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class WeChatBackupService extends AbsAutoBackupService {


    /**
     * Returns the live list itself, so a caller that changes it also changes the keys the filter
     * consults.
     */
    public List<String> getList() {
        return list;
    }

    private List<String> list=new ArrayList<>();

    private static final String TAG = "PhotoBackupService";
    public WeChatBackupService(BackupService service, BackupPathEntity backupPathEntity) {
        super(service, backupPathEntity);
        // Keys are stored as strings so they match the switch cases in getFilter and the argument
        // passed to setList.
        if (Configurations.getAutoBackup(getContext(), 10)){
            list.add("10");
        }
        if (Configurations.getAutoBackup(getContext(), 8)){
            list.add("8");
        }
        if (Configurations.getAutoBackup(getContext(), 9)){
            list.add("9");

        }
        if (Configurations.getAutoBackup(getContext(), 7)){
            list.add("7");

        }

    }

    @Override
    public int getType() {
        return 5;
    }
    @Override
    public int getLocalBackupedN() {
        return Backupnum.LOCAL_WECHAT_backuped;
    }

    @Override
    public int getLocalallN() {
        return Backupnum.LOCAL_WECHAT;
    }
    @Override
    public long getLocalFileSize() {
        return Backupnum.LOCAL_WECHAT_SIZE;
    }
    @Override
    protected int getNotificationId() {
        return 10101;
    }

    @Override
    public FileFilter getFilter() {
        Log.e(TAG, "FileFilter: "+list );
        // The filter reads the list field on each call rather than a snapshot, so a setList toggle
        // made after getFilter still changes which files pass.
        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                 int ex7 = FileUtil.getFileExtensionAll(pathname.getName());
                // Keys are tried in list order and the first match returns true. With an empty
                // list or no matching key, every remaining path returns false.
                if (list.size()>0) {
                    for (String s : list) {
                        switch (s) {
                            case "7":
                                if (ex7 == 11
                                        || ex7 == 59
                                        || ex7 == 58
                                        || ex7 == 60
                                        || ex7 == 61)
                                    return true;
                                break;
                            case "8":
                                if (ex7 == 13
                                        || ex7 == 65
                                        || ex7 == 66
                                        || ex7 == 67
                                        || ex7 == 68)
                                    return true;
                                break;
                            case "9":
                                if (FileUtil.getFileExtensionAll(pathname.getName()) == 4)
                                    return true;
                                break;
                            case "10":
                                if (FileUtil.getFileExtensionAll(pathname.getName()) == 0)
                                    return true;
                                break;
                        }
                    }

                }

                if (!pathname.exists()) {
                    return false;
                }

                if(pathname.isDirectory()){
                    return false;
                }

                return false;

            }
        };
    }

    /**
     * Toggles one key: a present key is removed and an absent key is appended. For example,
     * calling setList("9") twice restores the same members, though "9" may end up in a different
     * position.
     */
    public void setList(String list) {
        if (this.list.contains(list)){
            this.list.remove(list);
        }else {
            this.list.add(list);
        }

    }

    @Override
    protected String getNotificationTitle() {
        return "微信自动备份中";
    }

}
