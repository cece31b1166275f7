/*
 * Opens a file in a WPS app with extras that ask WPS for save and close broadcasts, and relays
 * those broadcasts to the WpsInterface callback through a receiver registered on the activity.
 * openDocument registers the receiver at most once while it is registered. The close broadcast
 * unregisters it and then calls doFinish, so save broadcasts sent after a close no longer reach
 * the callback. Each instance is tied to one activity and one mode, read-only or editable.
 */
package cn.fentelin.udrive.util.wps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens a document in WPS Office through its third-party open intent and reports back WPS's
 * save broadcast (doRequest, with the saved file's path) and close broadcast (doFinish).
 */
public class WpsUtil {
    private static final String TAG = "WpsUtil";
    // broadcasts WPS sends when asked to by the extras below
    static final String ACTION_SAVE = "cn.wps.moffice.file.save";
    static final String ACTION_CLOSE = "cn.wps.moffice.file.close";

    public interface WpsInterface {
        void doRequest(String filePathNew);

        void doFinish();
    }

    private final WpsInterface mCallback;
    private final Activity mActivity;
    private final boolean mEditable;
    /**
     * Prevents a second registration across repeated openDocument calls, and an unregister of a
     * receiver that is not registered.
     */
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: " + intent.getAction());
            if (ACTION_SAVE.equals(intent.getAction())) {
                // Reads the SavePath extra; doRequest gets null if the broadcast carries none.
                mCallback.doRequest(intent.getStringExtra("SavePath"));
            } else if (ACTION_CLOSE.equals(intent.getAction())) {
                // Unregisters before doFinish, so the callback can open another document and
                // openDocument will register again.
                unregister();
                mCallback.doFinish();
            }
        }
    };

    public WpsUtil(WpsInterface callback, Activity activity, boolean editable) {
        mCallback = callback;
        mActivity = activity;
        mEditable = editable;
    }

    /** Opens the file in the WPS package given (one of the cn.wps.moffice* apps). */
    public void openDocument(File file, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri uri = Build.VERSION.SDK_INT >= 24
                ? FileProvider.getUriForFile(mActivity, "cn.fentelin.udrive.provider", file) : Uri.fromFile(file);
        intent.setData(uri);
        // "Normal" lets the user edit the file; "ReadOnly" is used otherwise.
        intent.putExtra("OpenMode", mEditable ? "Normal" : "ReadOnly");
        intent.putExtra("SendSaveBroad", true);
        intent.putExtra("SendCloseBroad", true);
        intent.putExtra("ThirdPackage", mActivity.getPackageName());
        intent.putExtra("ClearTrace", true);
        if (!mRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_SAVE);
            filter.addAction(ACTION_CLOSE);
            // From API 33 a receiver that must get broadcasts from other apps has to be registered
            // with an export flag; RECEIVER_EXPORTED lets the WPS broadcasts arrive.
            if (Build.VERSION.SDK_INT >= 33) {
                mActivity.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                mActivity.registerReceiver(mReceiver, filter);
            }
            mRegistered = true;
        }
        // The receiver is registered before the activity starts, so no broadcast is missed.
        mActivity.startActivity(intent);
    }

    private void unregister() {
        if (mRegistered) {
            mActivity.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }
}
