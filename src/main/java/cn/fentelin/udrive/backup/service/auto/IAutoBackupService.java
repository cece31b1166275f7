/*
 * Contract for one backup category: switch timed monitoring on or off, change its folders, run a
 * full scan, cancel the current run and read progress.
 */
package cn.fentelin.udrive.backup.service.auto;

import cn.fentelin.udrive.backup.ProgressEntity;

import java.util.HashMap;

public interface IAutoBackupService {
    boolean isInMonitoring();

    //开启监控
    void startMonitoring();

    //更新监控目录(在监控的过程中监控目录发生改变)
    void setMonitorDirectories(HashMap<String, String> map);

    //关闭监控
    void stopMonitoring();

    //执行全目录备份
    void doFullBackup();

    //是否在备份状态
    boolean isInBackup();

    //手工暂停备份
    void stopCurrentBackupTask();

    void onFindModifiedFile(String oldPath);

    ProgressEntity getBackupProgress();

}
