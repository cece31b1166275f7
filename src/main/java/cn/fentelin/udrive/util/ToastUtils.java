package cn.fentelin.udrive.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.fentelin.udrive.application.BaseApplication;

/**
 * Toasts on the application context, callable from any thread.
 */
public class ToastUtils {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    // the one toast reused by showNoShort()
    private static Toast sSingleToast;

    /** A short toast. */
    public static void showIsShort(String message) {
        show(message, Toast.LENGTH_SHORT, false);
    }

    /** A long toast. */
    public static void showIsLong(String message) {
        show(message, Toast.LENGTH_LONG, false);
    }

    /** A short toast that replaces the previous one instead of queueing behind it. */
    public static void showNoShort(String message) {
        show(message, Toast.LENGTH_SHORT, true);
    }

    private static void show(final String message, final int duration, final boolean reuse) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(message, duration, reuse);
                }
            });
            return;
        }
        BaseApplication context = BaseApplication.getThis();
        if (context == null || message == null) {
            return;
        }
        if (!reuse) {
            Toast.makeText(context, message, duration).show();
            return;
        }
        if (sSingleToast != null) {
            sSingleToast.cancel();
        }
        sSingleToast = Toast.makeText(context, message, duration);
        sSingleToast.show();
    }
}
