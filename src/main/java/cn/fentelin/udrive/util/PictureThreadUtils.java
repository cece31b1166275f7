package cn.fentelin.udrive.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread from background services and threads.
 */
public class PictureThreadUtils {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /** Runs now when already on the main thread, otherwise posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }
}
