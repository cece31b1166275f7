/*
 * Rebuilds the in-memory transfer lists from the task database for the current remote server's
 * user, then requeues unfinished work. For each direction code it reloads the finished list, then
 * fetches running tasks; direction 0 tasks get the local device as source and the current server
 * as destination, and direction 1 tasks the reverse. Those tasks are added with insertTask2, and
 * then refresh passes every running task to insertTask and notifies observers. On Android O and
 * later, onCreate puts the service in the foreground under a low-importance channel before any
 * work runs.
 */
package cn.fentelin.udrive.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.TaskDBHelper;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

import java.util.HashSet;
import java.util.List;

public class TaskIntentService extends IntentService {

    public final static String TAG = "TaskIntentService";

    public TaskIntentService() {
        super("TaskIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        TaskUtil taskUtil = TaskUtil.getInstance();
        // Direction 2 only has its finished list reloaded; its running tasks are fetched, but
        // neither branch below handles them.
        int[] directions = new int[]{0, 1, 2};

        // Read once and reused as the remote end for every restored task in both directions.
        AbsRemoteServer server = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();

        for (int dire : directions) {
            // 加载传输列表
            taskUtil.getFinishedTaskList(dire).clear();
            // Loads at most 5000 finished tasks from offset 0, filtered by the base URL and the
            // current user's display name.
            taskUtil.getFinishedTaskList(dire).addAll(TaskDBHelper.getInstance(BaseApplication.getThis()).fetchFinishedTasks(dire, 5000, 0,
                    Contracts.BASIC_URL,
                    MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser()));
            taskUtil.getRunningTaskList(dire).clear();
            List<MyAbsTask> tasks = TaskDBHelper.getInstance(BaseApplication.getThis()).fetchRunningTasks(dire, 5000, 0,
                    MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser());

            HashSet<String> set = new HashSet<>();
            if (dire == 0) {
                for (MyAbsTask task : tasks) {
                    if (set.contains(task.getFileName())) {
                    } else {
                        set.add(task.getFileName());
                    }
                    // Restored uploads get fresh server objects and are reset to status 0 with
                    // zero bytes sent, so each one restarts from the beginning.
                    task.setSrcServer(new LocalServer(BaseApplication.getThis()));
                    task.setDestServer(server);
                    task.setStatus(0);
                    task.setTotalTransmittedSize(0);
                    TaskUtil.getInstance().insertTask2(task);
                }
                refresh(0);
            } else if (dire == 1) {
                for (MyAbsTask task : tasks) {
                    MyLocalHostServer locl = MyLocalHostServer.getInstance();
                    task.setSrcServer(server);
                    task.setDestServer(locl);
                    // Restored downloads keep their stored status; only the transferred byte count
                    // is reset.
                    task.setTotalTransmittedSize(0);
                    TaskUtil.getInstance().insertTask2(task);
                }
                refresh(1);
            }
        }
    }

    /**
     * Passes each running task of the given direction to insertTask, then notifies the matching
     * observers; the server container is saved only for uploads, and nothing happens when the list
     * is empty.
     */
    private void refresh(int direction) {
        List<MyAbsTask> tasks = TaskUtil.getInstance().getRunningTaskList(direction);
        for (MyAbsTask task : tasks) {
            TaskUtil.getInstance().insertTask(task);
        }

        if (tasks.size() > 0 && direction == 0) {
            MySubjects.getInstance().getUploadTaskSubject().Notify();
            ServerContainer.getInstance().save(getApplicationContext());
        } else if (tasks.size() > 0 && direction == 1) {
            MySubjects.getInstance().getDownloadTaskSubject().Notify();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android O and later the service creates its channel and calls startForeground right
        // away, so the work runs as a foreground service with a visible notification.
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

            // The same ID and channel are used by UpLoadIntentService, so both services share one
            // foreground notification slot.
            startForeground(1808091016, notification);

        }
    }
}
