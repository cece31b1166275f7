/*
 * Turns the user's current file selection into transfer tasks. The "direction" extra picks the
 * kind: 0 builds uploads from local files to the current remote server (logging in first), and 1
 * builds downloads into the local host's download path. It snapshots the selected files, asks the
 * UI thread to clear the selection and reset the mode, and then creates each task with
 * NormalTask.create, saves it through TaskDBHelper and adds it to TaskUtil. It then passes every
 * running task of that direction to insertTask and notifies the upload or download observers.
 * onCreate promotes the service to the foreground on Android O and later.
 */
package cn.fentelin.udrive.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.model.transmitting.NormalTask;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.PictureThreadUtils;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.TaskDBHelper;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UpLoadIntentService extends IntentService {

    public final static String  TAG = "UpLoadIntentService";

    public UpLoadIntentService() {
        super("UpLoadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AbsRemoteServer server = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
        Log.e(TAG,"onHandleIntent");

        // Missing extra yields -1, for which neither branch creates tasks.
        int direction = intent.getIntExtra("direction",-1);
        Log.e(TAG,"direction:"+ direction);

        if (direction == 0){
            try {
                // A login failure is only logged; upload tasks are still created afterwards.
                server.login();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


       // Copies the selection first, because the runnable below clears the shared list on the UI
       // thread and could otherwise empty it before this loop reads it.
       List<AbsFile> files = new ArrayList<>();
        files.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());

        PictureThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
                // Sets the mode to 0 and notifies observers, on the UI thread, because observers
                // may touch views.
                MySubjects.getInstance().getModeSubject().setMode(0);
                MySubjects.getInstance().getModeSubject().Notify();
            }
        });

        String url = Contracts.BASIC_URL;
        String username = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser();// 网盘用户名
        if (direction == 0) {
            for (AbsFile file : files) {
                // Skips null entries, entries with an empty name and regular files of size 0;
                // directories pass even when their reported size is 0.
                if (file == null || TextUtils.isEmpty(file.getFileName()) || (file.isFile() && file.getFileSize() == 0)) {
                    continue;
                }

                // The upload destination is the path ServerContainer keeps for this server's
                // identifier, and the speed limit comes from the upload setting.
                MyAbsTask task = NormalTask.create(file, server,
                        ServerContainer.getInstance().getServerUploadPath(server.getServerIdentifier()),
                        0, Configurations.getUploadSpeed(BaseApplication.getThis()),url,username);
                if (task != null) {
                    // The direction is set on the task after creation, then saved to the database
                    // before it joins the in-memory list.
                    task.setDirection(direction);
                    TaskDBHelper.getInstance(null).insertRunningTask(task);
                    TaskUtil.getInstance().insertTask2(task);
                }
            }
        } else if (direction == 1) {
            for (AbsFile file : files) {
                // Downloads skip only null entries and empty regular files; unlike uploads, there
                // is no file-name check.
                if (file == null || ((file.isFile() && file.getFileSize() == 0))) {
                    continue;
                }
                MyLocalHostServer locl = MyLocalHostServer.getInstance();
                // Downloads target the local host server's download path with direction 1 and the
                // configured download speed.
                NormalTask task = NormalTask.create(file, locl,
                        locl.getDownloadPath(),
                        1,Configurations.getDownloadSpeed(BaseApplication.getThis()),url,username);
                if (task != null) {
                    TaskDBHelper.getInstance(BaseApplication.getThis()).insertRunningTask(task);
                    TaskUtil.getInstance().insertTask2(task);
                }
            }
        }

        // Runs after all insertTask2 calls, so every running task of this direction, new or old,
        // passes through insertTask once more.
        List<MyAbsTask> tasks = TaskUtil.getInstance().getRunningTaskList(direction);
        for (MyAbsTask task : tasks) {
            TaskUtil.getInstance().insertTask(task);
        }

        if (tasks.size() > 0 && direction == 0) {
            MySubjects.getInstance().getUploadTaskSubject().Notify();
            // Only uploads persist the server container; downloads just notify their observers.
            ServerContainer.getInstance().save(getApplicationContext());
        } else if (tasks.size() > 0 && direction == 1) {
            MySubjects.getInstance().getDownloadTaskSubject().Notify();
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The same foreground setup as TaskIntentService, with the same channel ID and
        // notification ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String notifiId = "SDVN_service_channel";
            String notfiyName = "SDVN foreground service";
            NotificationChannel mChannel = new NotificationChannel(notifiId, notfiyName, NotificationManager.IMPORTANCE_LOW);
            mChannel.enableVibration(false);
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (mNotifyMgr != null) {
                mNotifyMgr.createNotificationChannel(mChannel);
            }

            Notification notification = new Notification
                    .Builder(getApplicationContext(), notifiId)
                    .setContentTitle("正在后台运行")
                    .setSmallIcon(R.mipmap.u_file_logo_android)
                    .build();

            startForeground(1808091016, notification);

        }
    }
}
