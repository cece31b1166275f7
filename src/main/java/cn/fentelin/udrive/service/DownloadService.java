/*
 * Downloads an APK from the URL carried in the incoming intent's data and opens the system
 * installer for it. If the same URL was downloaded before and the file is still on disk, it
 * installs at once; otherwise it hands the download to the system DownloadManager (Wi‑Fi only, no
 * roaming) and polls its status on the IntentService worker thread. When the download succeeds,
 * the URL is saved in shared preferences under TAG_APK_PATH so a later request for the same URL
 * can skip the download. The APK always lives at one fixed name, update_udrive.apk, in the app's
 * external Downloads folder.
 */
package cn.fentelin.udrive.service;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.fentelin.udrive.util.Configurations;

import java.io.File;

public class DownloadService extends IntentService {
    public static final String BROADCAST_ACTION = "com.example.android.threadsample.BROADCAST";
    public static final String EXTENDED_DATA_STATUS = "com.example.android.threadsample.STATUS";
    /**
     * Preference key; in this class it stores the URL of the last successful download, not a file
     * path.
     */
    public static final String TAG_APK_PATH = "apk_local_path";
    private String TAG = "DownloadService";
    private LocalBroadcastManager mLocalBroadcastManager;

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * Builds an ACTION_VIEW intent with the APK MIME type so the package installer opens the file;
     * the intent starts from a service, so it needs FLAG_ACTIVITY_NEW_TASK.
     */
    private void install(String path){
        Log.i(TAG, "开始执行安装: " + path);
        File file = new File(path);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            Log.w(TAG, "版本大于 N ，开始使用 fileProvider 进行安装");
            // setFlags replaces every earlier flag, including NEW_TASK from above, which is why
            // NEW_TASK is added back after the branch.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(this, "cn.fentelin.udrive.provider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        }else{
            Log.w(TAG, "正常进行安装");
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent
        String url = workIntent.getDataString();
        Log.i(TAG, url);
        // An empty default never equals a real URL, so on the first run the code always falls
        // through to a fresh download.
        String localPath = Configurations.getSP(getApplicationContext()).getString(TAG_APK_PATH, "");
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/update_udrive.apk");
        // Same URL and file present means install without downloading; same URL with the file
        // missing falls through to a new download.
        if (url.equals(localPath)){
            if (file.exists()){
                install(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/update_udrive.apk");
                return;
            }
        }else{
            // A different URL means the file on disk is a stale APK, so it is removed before the
            // new download writes to the same name.
            if (file.exists()){
                file.delete();
            }
        }

        Log.e(TAG, "url--->" + url);
        DownloadManager manager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.trim()));

        // Set local destination for download file to a path within the application's
        // external files directory
        request.setDestinationInExternalFilesDir(this,
                Environment.DIRECTORY_DOWNLOADS, "update_udrive.apk");
        // Restrict the types of networks over which this download may proceed
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        // Shows the system download notification while the transfer runs.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("");
        request.setDescription("应用正在下载");
        // Set whether this download may proceed over a roaming connection.
        request.setAllowedOverRoaming(false);
        // Enqueue a new download and save the referenceId
        long downloadReferenceId = manager.enqueue(request);

        // Add the downloadReferenceId to our broadcast Intent
        Intent localIntent =
                new Intent(BROADCAST_ACTION)
                        .putExtra(EXTENDED_DATA_STATUS, downloadReferenceId);

        // The loop polls the DownloadManager row for this download until it reports success or
        // failure, or the row disappears; it blocks only this service's worker thread.
        boolean running = true;

        DownloadManager.Query query = null;
        query = new DownloadManager.Query();
        query.setFilterById(downloadReferenceId);

        while (running) {
            Cursor c = null;
            try {
                c = manager.query(query);
                // A missing row (for example, a download removed from DownloadManager) ends the
                // loop without installing.
                if (c != null && c.moveToFirst()) {
                    if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                        // Records the URL only after success, so a failed or partial download is
                        // never reused by the shortcut above.
                        Configurations.getSP(getApplicationContext()).edit().putString(TAG_APK_PATH, url).commit();
                        install(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/update_udrive.apk");
                        running = false;
                    } else if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                        running = false;
                    }
                } else {
                    running = false;
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                // Any query or cursor error is logged and ends polling; the cursor is not closed
                // on this path.
                e.printStackTrace();
                break;
            }
        }
    }
}
