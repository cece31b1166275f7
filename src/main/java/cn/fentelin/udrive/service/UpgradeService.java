/*
 * Downloads an app-update APK from the URL in the TAG_APK_URL extra, shows progress in a custom
 * notification, and opens the installer when the download finishes. onStartCommand resets the
 * cancel flag and calls downloadApk, which registers the clear receiver, posts the notification,
 * and either reuses an already-saved file or streams the URL with OkHttp on a new thread. That
 * thread reports to mHandler through WHAT_UPDATE_PROGRESS, WHAT_INSTALL and WHAT_FAILED messages;
 * the handler updates the notification, or saves the path, launches the installer and stops the
 * service. The notification's clear button broadcasts ACTION_ClEAR, which sets the cancel flag
 * read by the download loop.
 */
package cn.fentelin.udrive.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpgradeService extends Service {
    public static final String TAG_APK_PATH = "apk_local_path";
    /**
     * Action of the broadcast sent by the notification's clear button; only ClearBroadcastReceiver
     * listens for it.
     */
    public static final String ACTION_ClEAR = "action_clear";
    public static final String TAG_APK_URL = "apk_url";
    public static final int NOTIFY_ID = 101;
    private static final String TAG = "UpgradeService";
    /**
     * Shares the value 101 with NOTIFY_ID; it only has to differ from the other two message codes.
     */
    private final int WHAT_INSTALL = NOTIFY_ID;
    private final int WHAT_FAILED = 102;
    private final int WHAT_UPDATE_PROGRESS = 103;
    /**
     * Created during field initialisation on the main thread, so the toast, notification updates
     * and startActivity run there while the download thread only posts messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case WHAT_INSTALL:
                    String path = (String) msg.obj;
                    // Saving the path lets a later start for a URL with the same file name install
                    // the existing file without downloading again.
                    Configurations.getSP(getApplicationContext()).edit().putString(TAG_APK_PATH, path).commit();
                    openFile(UpgradeService.this, new File(path));
                    UpgradeService.this.stopSelf();
                    break;
                case WHAT_FAILED:
                    Toast.makeText(getApplicationContext(), R.string.download_apk_failed, Toast.LENGTH_SHORT).show();
                    UpgradeService.this.stopSelf();
                    break;
                case WHAT_UPDATE_PROGRESS:
                    // arg1 carries a percentage from 1 to 100, matching the progress bar maximum
                    // set in updateNotification.
                    int progress = msg.arg1;
                    updateNotification(progress);
                    break;
            }
        }
    };
    private NotificationCompat.Builder mBuilder;
    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    private String apkUrl;
    /**
     * Set by ClearBroadcastReceiver and read by the download thread after each chunk; reset at
     * every start so an earlier cancel does not abort a new download.
     */
    private boolean cancel = false;
    private ClearBroadcastReceiver clearBroadcastReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 每次都重置cancel
        cancel = false;

        // A null intent gives no URL to fetch, so the service stops at once.
        if (intent == null) {
            stopSelf();
        } else {
            apkUrl = intent.getStringExtra(TAG_APK_URL);
            if (TextUtils.isEmpty(apkUrl)) {
                stopSelf();
            } else {
                downloadApk();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void downloadApk() {
        // The receiver is registered before the notification appears, so the clear button works
        // from the first moment.
        IntentFilter intentFilter = new IntentFilter(ACTION_ClEAR);
        clearBroadcastReceiver = new ClearBroadcastReceiver();
        registerReceiver(clearBroadcastReceiver, intentFilter);

        // showNotification
        showNotification();

        // The file name is the part of the URL after the last slash, so a URL ending in /u.apk
        // saves to PathUtils.getApkPath("u.apk").
        int index = apkUrl.lastIndexOf("/");
        String name = apkUrl.substring(index + 1);
        String path = PathUtils.getApkPath(name);
        File file = new File(path);

        String localPath = Configurations.getSP(getApplicationContext()).getString(TAG_APK_PATH, "");

        // Same path as the last installed file and the file still exists: go straight to install,
        // skipping the network.
        if (path.equals(localPath)) {
            if (file.exists()) {
                Message message = Message.obtain();
                message.what = WHAT_INSTALL;
                message.obj = path;
                mHandler.sendMessage(message);
                return;
            }
        }

        // Any other existing file with this name is deleted and recreated empty before the stream
        // writes to it.
        if (file.exists()) {
            file.delete();
        }

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // The HTTP call blocks, so it runs on its own thread rather than the main thread, where
        // Android forbids network access.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                try {
                    Request request = new Request.Builder().url(apkUrl).build();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        OutputStream out = new FileOutputStream(file);
                        long sum = 0L;
                        InputStream is = null;
                        long total = response.body().contentLength();
                        is = response.body().byteStream();
                        byte[] buf = new byte[1024];
                        int len = 0;
                        int old_progress = 0;
                        while ((len = is.read(buf)) != -1) {
                            out.write(buf, 0, len);
                            sum += len;
                            // Integer percentage of bytes written; for example, with total 2048
                            // the first 1024-byte read gives 1024 * 100 / 2048 = 50.
                            int progress = (int) (sum * 100 / total);
                            // Sends a message only when the percentage rises, so at most 100
                            // progress updates reach the handler.
                            if (progress > old_progress) {
                                Log.e(TAG, "run: " + old_progress);
                                Message message = Message.obtain();
                                message.what = WHAT_UPDATE_PROGRESS;
                                message.arg1 = progress;
                                mHandler.sendMessage(message);
                                old_progress = progress;
                            }

                            // Cancel is checked after each chunk is written, so the partial file
                            // is removed below instead of being installed.
                            if (cancel) {
                                break;
                            }
                        }

                        // Streams are closed before the permission change and install so the
                        // installer sees the complete file.
                        out.flush();
                        out.close();
                        is.close();

                        if (!cancel) {
                            // Sets mode 644 (owner read-write, others read) so processes other
                            // than the app can read the file; an exec failure is only logged.
                            String commond = "chmod 644 " + path;
                            Runtime runtime = Runtime.getRuntime();
                            try {
                                runtime.exec(commond);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            Message message = Message.obtain();
                            message.what = WHAT_INSTALL;
                            message.obj = path;
                            mHandler.sendMessage(message);
                        } else {
                            file.delete();
                        }
                    } else {
                        // A non-2xx response shows the failure toast and stops the service.
                        mHandler.sendEmptyMessage(WHAT_FAILED);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Network or file errors take the same failure path as an unsuccessful
                    // response.
                    mHandler.sendEmptyMessage(WHAT_FAILED);
                }
            }
        }).start();
    }

    /**
     * Same installer launch as in DownloadService, but the FileProvider authority is built from
     * the package name plus ".provider".
     */
    private void openFile(Context context, File file) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // N 以后通过 FileProvider 获取 Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String authority = context.getApplicationContext().getPackageName() + ".provider";
            Uri contentUri = FileProvider.getUriForFile(context, authority, file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            Uri uri = Uri.fromFile(file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    private void updateNotification(int progress) {
        // Depends on showNotification having created remoteViews, mBuilder and notificationManager
        // first; progress messages only follow downloadApk, which calls it.
        remoteViews.setProgressBar(R.id.upgrade_seekBar_progress, 100, progress, false);
        notificationManager.notify(NOTIFY_ID, mBuilder.build());
    }

    /**
     * Builds the custom notification layout and wires its clear view to a broadcast PendingIntent;
     * FLAG_UPDATE_CURRENT with request code 1 reuses one PendingIntent across starts.
     */
    private void showNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.u_file_logo_android);
        mBuilder.setContentTitle("UDrive");
        mBuilder.setContentText(getResources().getString(R.string.version_update));
        remoteViews = new RemoteViews(getPackageName(), R.layout.layout_upgrade_notification);
        mBuilder.setCustomContentView(remoteViews);

        Intent cancelIntent = new Intent(ACTION_ClEAR);
        cancelIntent.putExtra("ButtonId", 1);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.upgrade_view_clear, cancelPendingIntent);
        notificationManager.notify(NOTIFY_ID, mBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver exists only if downloadApk ran; a start with no URL stops without
        // registering one.
        if (clearBroadcastReceiver != null) {
            unregisterReceiver(clearBroadcastReceiver);
        }
    }

    /**
     * Non-static inner class, so it can set the service's cancel flag and cancel its notification.
     */
    public class ClearBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes the notification at once; the download thread stops at its next chunk check
            // and deletes the partial file.
            cancel = true;
            notificationManager.cancel(NOTIFY_ID);

        }
    }
}
