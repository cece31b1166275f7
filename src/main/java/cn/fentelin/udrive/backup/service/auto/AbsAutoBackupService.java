/*
 * Periodically compares the monitored local folders with the backup target, queues an upload task
 * for each differing file, then waits on those tasks to report per-file progress and the end of
 * the run to BackupService. Once monitoring is on, a Handler tick fires 5 s after it is scheduled
 * and then every 10 s. Each tick submits a scan to a single-thread executor, so scans run one
 * after another, never in parallel. Subclasses supply the type, filter, counters and notification
 * text, and may override compareDifFiles. The flags and progress fields are volatile because the
 * Handler thread, the executor thread and outside callers all touch them.
 */
package cn.fentelin.udrive.backup.service.auto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.ProgressEntity;
import cn.fentelin.udrive.backup.WechatBackUp;
import cn.fentelin.udrive.backup.data.BackupEntity;
import cn.fentelin.udrive.backup.service.BackupService;
import cn.fentelin.udrive.backup.service.util.FileCompareUtil;
import cn.fentelin.udrive.backup.service.util.MyFileObserver;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.model.transmitting.NormalTask;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.NetworkUtil;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AbsAutoBackupService implements IAutoBackupService {

    /**
     * Gap between ticks after the first, in milliseconds; the first tick comes 5000 ms after
     * applyTimeScheduledWatch.
     */
    private static final long AUTO_BACKUP_INTERVAL = 10000L;

    private final static String TAG = "AUTO_BACKUP_SERVICE";

    /**
     * Message code of the repeating tick; removeMessages with this code cancels every pending tick
     * at once.
     */
    private static final int AUTO_BACKUP_TICK = 123;

    private BackupService backupService;         //服务对象

    protected ExecutorService singleThreadPool;  //线程池
    protected NotificationManager notificationManager; //通知管理
    protected RemoteViews remoteViews;     //通知视图
    protected Notification notification;  //通知
    boolean showNotification = false; //是否显示通知

    AbsRemoteServer remoteServer;       //远程服务

    BackupPathEntity backupPathEntity;
    /**
     * Maps each monitored local folder path to the name it is backed up under, as
     * FileBackupService reads it.
     */
    HashMap<String, String> monitorDirectories;
    /**
     * Pending replacement for monitorDirectories; it is applied and nulled only when the next scan
     * starts, so a change made during a run takes effect on the following one.
     */
    HashMap<String, String> monitorDirectories_new;


    volatile boolean isInBackup = false;
    volatile boolean isInMonitoring = false;
    /**
     * Set by stopCurrentBackupTask and cleared at the start of every scan; the wait loop in
     * scanAndBackup2 checks it on each 200 ms poll.
     */
    volatile boolean taskCancelFlag = false;
    volatile boolean runInProgress = false;  // a run waits for its tasks: the timer starts no other scan
    List<MyFileObserver> observers = new ArrayList<>();

    /**
     * Snapshot of the running scan, read by getBackupProgress(); each scan resets path, index and
     * count but not currentProgress.
     */
    volatile String currentPath = "";
    volatile int currentIndex = 0;
    volatile int currentCount = 0;
    volatile int currentProgress = 0;

    volatile int allCount = 0;
    //已经加入下载队列的File
    HashSet<String> mPathMap = new HashSet<>();

    /**
     * backupService must be assigned first because setBackupPath and resetState use it; getType()
     * is called here, before subclass fields exist, so overrides must return values that do not
     * depend on them.
     */
    public AbsAutoBackupService(BackupService backupService, BackupPathEntity backupPathEntity) {
        this.backupService = backupService;
        singleThreadPool = Executors.newSingleThreadExecutor();
        setBackupPath(backupPathEntity);
        resetState();
        initNotification();
    }

    /**
     * After shutdown the executor rejects new work, so this instance cannot scan again;
     * stopMonitoring's cancel flag lets a run that is waiting on tasks leave its polling loop.
     */
    public void onStop() {
        stopMonitoring();
        for (MyFileObserver myFileObserver : observers) {
            myFileObserver.stopWatching();
        }
        //暂停正在上传的任务
        List<MyAbsTask> mr = TaskUtil.getInstance().getRunningTaskList(2);
        if (mr != null && mr.size() > 0)
            TaskUtil.getInstance().pause(2);
        if (singleThreadPool != null)
            singleThreadPool.shutdown();
    }

    /**
     * A non-null entity loads its server and the persisted folder map for this type; null empties
     * the map in place or creates one, so compareDifFiles sees size 0 and returns nothing instead
     * of hitting null.
     */
    public void setBackupPath(BackupPathEntity path) {
        if (path != null) {
            Log.e(TAG, "setBackupPath setBackupPath setBackupPath:"+path.toString());
            this.backupPathEntity = path;
            this.remoteServer = path.getServer(backupService);
            this.monitorDirectories = Configurations.getBackupMonitorPath(backupService, getType());
            Log.e(TAG,getType()+":"+this.monitorDirectories.size());
        } else {
            this.backupPathEntity = null;
            this.remoteServer = null;
            if (monitorDirectories != null) {
                monitorDirectories.clear();
            } else {
                monitorDirectories = new HashMap<>();
            }
        }
    }

    /**
     * Restores the persisted on/off state. It starts ticking without going through
     * startMonitoring, so mPathMap stays empty and isInBackup stays false.
     */
    private void resetState() {
        //从配置中读取是否开启了自动备份
        isInMonitoring = Configurations.getAutoBackup(getContext(), getType());
        if (isInMonitoring()) {
            //开启定时监控
            applyTimeScheduledWatch();
        }
    }

    /**
     * Returns at once while showNotification is false, which is always the case when the
     * constructor calls it, since field initializers run before the constructor body. Otherwise it
     * builds one ongoing notification, reused across calls, whose close button broadcasts
     * ACTION_AUTO_BACKUP_RECEIVER with this type.
     */
    private void initNotification() {
        if (!showNotification) {
            Log.i(TAG, "return");
            return;
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) backupService.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Intent backupReceiverIntent = new Intent("ACTION_AUTO_BACKUP_RECEIVER");
        backupReceiverIntent.putExtra("KEY_STOP_MONITORING", getType());
        PendingIntent backupReceiverPendingIntent = PendingIntent.getBroadcast(backupService, 0, backupReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String notification_title = getNotificationTitle();
        if (remoteViews == null) {
            remoteViews = new RemoteViews("com.lenovo.microcloudlnas", R.layout.notification_backup_info);
            remoteViews.setTextViewText(R.id.tv_backup, getNotificationTitle());
            remoteViews.setOnClickPendingIntent(R.id.iv_close, backupReceiverPendingIntent);
        }

        Log.i(TAG, Build.VERSION.SDK_INT + "");
        if (Build.VERSION.SDK_INT < 26) {
            if (notification == null) {
                Notification.Builder builder = new Notification.Builder(backupService);
                builder.setSmallIcon(R.drawable.language_icon)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setContent(remoteViews).setTicker(notification_title);
                notification = builder.build();
            }
            notificationManager.notify(getNotificationId(), notification);
        } else if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a notification needs an existing channel, so the channel is created
            // before the builder that names it.
            if (notification == null) {
                String channelId = "abs_auto_backup_service_id";
                String channelName = "abs_auto_backup_service_name";
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);

                Notification.Builder notificationBuilder = new Notification.Builder(backupService, channelId);
                notification = notificationBuilder.setSmallIcon(R.drawable.language_icon)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setContent(remoteViews).setTicker(notification_title)
                        .build();
            }
            notificationManager.notify(getNotificationId(), notification);
        }
    }

    protected final Context getContext() {
        return backupService;
    }

    protected abstract int getNotificationId();

    //通知显示的文字
    protected abstract String getNotificationTitle();

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, which must have one.
     * Each tick reposts itself, so the chain runs until stopTimeScheduledWatch removes it.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == AUTO_BACKUP_TICK) {
                doScheduledBackup();
                Log.e(TAG, "handleMessage backup");
                sendEmptyMessageDelayed(AUTO_BACKUP_TICK, AUTO_BACKUP_INTERVAL);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Clearing mPathMap lets files queued in an earlier session be queued again. The persisted
     * flag is what resetState reads on the next construction.
     */
    @Override
    public final void startMonitoring() {
        isInMonitoring = true;
        isInBackup = true;
        taskCancelFlag = false;
        mPathMap.clear();
        Configurations.setAutoBackup(getContext(), getType(), true);
        applyTimeScheduledWatch();
        Log.e(TAG, "applyTimeScheduledWatch 2");
    }

    /**
     * Cancels pending ticks and signals the waiting run; tasks already handed to TaskUtil are not
     * touched here.
     */
    @Override
    public void stopMonitoring() {
        isInMonitoring = false;
        isInBackup = false;
        stopTimeScheduledWatch();
        stopCurrentBackupTask();
    }

    @Override
    public boolean isInMonitoring() {
        return isInMonitoring;
    }

    /**
     * The remaining count is all minus backed up; for example, 50 and 42 give 8.
     */
    public ProgressEntity getBackupProgress(String path, int index, int count, int progress) {
        return new ProgressEntity(path, index, count, progress,
                (getLocalallN() - getLocalBackupedN()), getLocalallN(), getLocalFileSize());
    }

    public ProgressEntity getBackupProgress(String path, int index, int count, int progress, long totalSize) {
        return new ProgressEntity(path, index, count, progress,
                (getLocalallN() - getLocalBackupedN()), getLocalallN(), totalSize, getLocalFileSize());
    }

    @Override
    public ProgressEntity getBackupProgress() {
        return new ProgressEntity(currentPath, currentIndex, currentCount, currentProgress,
                (getLocalallN() - getLocalBackupedN()), getLocalallN(), getLocalFileSize());
    }

    @Override
    public void setMonitorDirectories(HashMap<String, String> directories) {
        // Only the reference is stored; compareDifFiles adopts it at the start of the next scan.
        monitorDirectories_new = directories;
    }

    @Override
    public void onFindModifiedFile(String path) {

    }

    /**
     * Dereferences the argument for logging, so it must not be null; use removeBackupPathEntity to
     * clear.
     */
    public void setBackupPathEntity(BackupPathEntity backupPathEntity) {
        this.backupPathEntity = backupPathEntity;
        Log.e(TAG, "setBackupPathEntity: "+ backupPathEntity.getBackupPath().namePath());
        setBackupPath(backupPathEntity);
    }

    public void removeBackupPathEntity() {
        this.backupPathEntity = null;
        setBackupPath(null);
    }

    /**
     * Submits a scan straight away, skipping the tick path's runInProgress and network checks;
     * scanAndBackup2 still checks shouldAllowTransmitBackUp.
     */
    @Override
    public final void doFullBackup() {
        Log.e(TAG, "doFullBackup: "+TAG );
        scanAndBackup2();
    }

    //是否在备份状态
    @Override
    public boolean isInBackup() {
        return isInBackup;
    }

    /**
     * 定时备份
     */

    private void doScheduledBackup() {
        // While a previous run is still waiting on its tasks, the tick does nothing; otherwise
        // every 10 s tick would pile another scan behind it on the executor.
        if (runInProgress) {
            return;
        }
        // With no network, or with network but transfer not allowed, the tick ends without
        // scanning.
        if (!NetworkUtil.networkAvailable()) {
            Log.e(TAG, "noNetWork" + getNotificationTitle());
            return;
        }else if(NetworkUtil.shouldAllowTransmitBackUp()){
            Log.e(TAG, "doScheduledBackup:" + getNotificationTitle());
            scanAndBackup2();
        }

    }

    /**
     * Runs entirely on the executor thread: compare, queue new tasks, then block until each queued
     * task succeeds, fails or the run is cancelled.
     */
    private void scanAndBackup2() {
        singleThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                taskCancelFlag = false;

                currentPath = "";
                currentIndex = 0;
                currentCount = 0;

                // Checked again here because doFullBackup arrives without the tick's checks, and
                // conditions can change while the job waits in the executor queue.
                if (!NetworkUtil.shouldAllowTransmitBackUp()) {
                    return;
                }

                List<BackupEntity> backupFiles = compareDifFiles();
                //微信备份时记录待备份的文件
                if (getType() == 5) {
                    WechatBackUp.getInstance().setAbsFiles(backupFiles);
                }
                // Counted before the mPathMap check, so allCount and notifyDifFiles can exceed the
                // number of tasks actually queued; with zero files, no started or finished notice
                // is sent.
                int totalFiles = backupFiles.size();
                Log.e(TAG, "backup num:" + totalFiles);
                if (totalFiles > 0) {
                    allCount = totalFiles;
                    // Starts at the subclass's backed-up count and rises by one per successful
                    // task; for example, 40 plus two successes out of three gives 42.
                    currentCount = getLocalBackupedN();

                    backupService.notifyBackupStarted(getType());
                    backupService.notifyDifFiles(getType(), totalFiles);
                    String taskPath = Contracts.BASIC_URL;
                    String taskUser = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser();
                    List<MyAbsTask> queued = new ArrayList<>();
                    List<String> queuedPaths = new ArrayList<>();
                    for (int i = 0; i < backupFiles.size(); i++) {
                        BackupEntity backupEntity = backupFiles.get(i);
                        Log.e(TAG, "file path:" + backupEntity.file.getAbsolutePath());
                        //以路径和MD5标识文件，避免重复加入队列
                        String path = String.format("%s_%s", backupEntity.file.getAbsolutePath(), getFileMD5(backupEntity.file));
                        // mPathMap is emptied only by startMonitoring, so within one session each
                        // path-and-hash pair is queued at most once.
                        if (!mPathMap.contains(path)) {
                            mPathMap.add(path);
                            Log.e(TAG, "file path: add");
                            MyAbsTask task = NormalTask.create(
                                    new LocalFileAdapter(new LocalServer(backupService), backupEntity.file),
                                    remoteServer,
                                    backupEntity.remoteFolderPath,
                                    2,
                                    0.0F,
                                    taskPath,
                                    taskUser);
                            task.setDirection(2);
                            TaskUtil.getInstance().insertTask2(task);
                            queued.add(task);
                            queuedPaths.add(backupEntity.file.getAbsolutePath());
                        }
                    }

                    // The running tasks in list 2 are passed to insertTask after the new ones are
                    // inserted with insertTask2.
                    List<MyAbsTask> mr = TaskUtil.getInstance().getRunningTaskList(2);
                    if (mr != null && mr.size() > 0) {
                        for (MyAbsTask task : mr) {
                            TaskUtil.getInstance().insertTask(task);
                        }
                    }
                    MySubjects.getInstance().getBackupTaskSubject().Notify();
                    // tell the listeners of each file as its task ends, then of the end of the run
                    runInProgress = true;
                    try {
                        // Tasks are awaited in queue order, so progress for a later task is
                        // reported only after every earlier one has ended.
                        for (int i = 0; i < queued.size() && !taskCancelFlag; i++) {
                            MyAbsTask task = queued.get(i);
                            while (!task.isSuccess() && !task.isFailed() && !taskCancelFlag) {
                                Thread.sleep(200);
                            }
                            currentPath = queuedPaths.get(i);
                            currentIndex = i + 1;
                            // Failed tasks advance currentIndex but not currentCount.
                            currentCount += task.isSuccess() ? 1 : 0;
                            currentProgress = 100;
                            backupService.notifyProgress(getType(), getBackupProgress());
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, "backup run interrupted");
                    }
                    runInProgress = false;
                    // Sent after a cancel as well as after normal completion.
                    backupService.notifyBackupFinished(getType());
                }
            }
        });
    }

    /**
     * 自动备份线程
     */
    private void applyTimeScheduledWatch() {
        //设置定时5秒
        mHandler.sendEmptyMessageDelayed(AUTO_BACKUP_TICK, 5 * 1000);
        // Sent on every scheduling, including the one from resetState during construction.
        backupService.notifyMonitorStarted(getType());
    }

    /**
     * 停止备份监控，当停止自动备份时调用
     */
    private void stopTimeScheduledWatch() {
        mHandler.removeMessages(AUTO_BACKUP_TICK);
        backupService.notifyMonitorStopped(getType());
    }

    /**
     * Never returns null: it is empty when there are no folders, no backup path or no server;
     * otherwise it returns FileCompareUtil's result, filtered by getFilter().
     */
    protected List<BackupEntity> compareDifFiles() {
        List<BackupEntity> backupFiles = new ArrayList<>();
        if (monitorDirectories_new != null){
            Log.e(TAG, "backup 111");
            monitorDirectories.clear();
            monitorDirectories.putAll(monitorDirectories_new);
            monitorDirectories_new = null;
        }else{
            Log.e(TAG, "backup 111 null");
        }
        if (monitorDirectories.size() > 0 && backupPathEntity != null && remoteServer != null) {
            Log.e(TAG, "backup 222");
            backupFiles.addAll(FileCompareUtil.getCompareResult(getType(), backupPathEntity, remoteServer, monitorDirectories, getFilter()));
        }else{
            Log.e(TAG, "backup 222 null");
        }
        return backupFiles;
    }

    @Override
    public final void stopCurrentBackupTask() {
        taskCancelFlag = true;
    }

    /**
     * 根据监控的文件类型决定扫描的文件类型
     */
    public abstract FileFilter getFilter();

    /**
     * The backed-up, total and size values are read on every progress snapshot, and subclasses
     * answer them from Backupnum.
     */
    public abstract int getLocalBackupedN();

    public abstract int getLocalallN();

    public abstract long getLocalFileSize();

    /**
     * Keys the persisted settings and monitor folders, tags every notification sent to
     * BackupService and selects the remote category path.
     */
    public abstract int getType();

    /**
     * Returns null for non-files and on any read error. Otherwise it hashes the file in 1024-byte
     * chunks, reading the whole file once per candidate on each scan.
     */
    public static String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Signum 1 makes the digest a positive number; hex output drops leading zeros, so the
        // string can be shorter than 32 characters.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16);
    }
}
