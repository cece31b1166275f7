/*
 * Holds shared static values: five numbered file categories, photo 1 through others 5, and a
 * static reference to a backup task.
 */
package cn.fentelin.udrive.util;

import cn.fentelin.udrive.model.transmitting.BackupTask;

public class LenovoUtil {
    public static int photo = 1;
    public static int doc = 2;
    public static int video = 3;
    public static int audio = 4;
    public static int others = 5;
    /**
     * A static slot shared by the whole process, holding whichever BackupTask was last stored
     * here.
     */
    public static BackupTask backupTask; //备份任务指针
}
