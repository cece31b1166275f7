package cn.fentelin.udrive.util;

/**
 * Local file counts and sizes per backup kind, refreshed by the backup scans:
 * LOCAL_X = files found, LOCAL_X_backuped = of those already on the server, LOCAL_X_SIZE = bytes found.
 */
public class Backupnum {

    public static volatile int LOCAL_PICTURES;
    public static volatile int LOCAL_PICTURES_backuped;
    public static volatile long LOCAL_PICTURES_SIZE;

    public static volatile int LOCAL_AUDIO;
    public static volatile int LOCAL_AUDIO_backuped;
    public static volatile long LOCAL_AUDIO_SIZE;

    public static volatile int LOCAL_VIDEOS;
    public static volatile int LOCAL_VIDEOS_backuped;
    public static volatile long LOCAL_VIDEOS_SIZE;

    public static volatile int LOCAL_DOC;
    public static volatile int LOCAL_DOC_backuped;
    public static volatile long LOCAL_DOC_SIZE;

    public static volatile int LOCAL_WECHAT;
    public static volatile int LOCAL_WECHAT_backuped;
    public static volatile long LOCAL_WECHAT_SIZE;

    public static volatile int LOCAL_FILES;
    public static volatile int LOCAL_FILES_backuped;
    public static volatile long LOCAL_FILES_SIZE;
}
