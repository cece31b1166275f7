package cn.fentelin.udrive.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import cn.fentelin.udrive.application.BaseApplication;

/**
 * Where the app keeps the files it downloads for itself.
 */
public class PathUtils {

    private static final String APK_FOLDER = "apk";

    /**
     * Path of a downloaded upgrade APK: the app's external Download folder, or files/apk when
     * there is no external storage. The folder is created; the file is not.
     */
    public static String getApkPath(String fileName) {
        Context context = BaseApplication.getThis();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), APK_FOLDER);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName).getAbsolutePath();
    }
}
