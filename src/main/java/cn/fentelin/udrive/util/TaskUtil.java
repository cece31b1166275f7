/*
 * Keeps one shared registry of upload, download and photo backup tasks and runs them on three
 * fixed-size thread pools. Each pool's queue orders work by PriorityRunnable priority, then
 * estTime. Each kind has a running list, a finished list and a pause flag, all chosen by transType
 * or a task's direction (0, 1 or 2). insertTask2 puts a task in a running list and insertTask
 * starts it; resumeTask, retryTask and reInsertTask first wrap the task in a new object that takes
 * its place. sortTasks moves succeeded tasks to the finished list, records them through
 * TaskDBHelper and reorders both lists.
 */
package cn.fentelin.udrive.util;

import android.content.Context;

import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.model.transmitting.CompletedTask;
import cn.fentelin.udrive.model.transmitting.FailedTask;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.model.transmitting.PausedTask;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TaskUtil {

    private static final String TAG = TaskUtil.class.getSimpleName();
    /**
     * Set once by getInstance; volatile so the unlocked first check sees a fully built object.
     */
    private static volatile TaskUtil instance;

    private PausableThreadPool uploadService = null;
    private PausableThreadPool downloadService = null;
    private PausableThreadPool backupService = null;

    /**
     * Orders queued runnables: higher priority first, and on equal priority the smaller estTime
     * first.
     */
    private static final Comparator<Runnable> myComparator = new Comparator<Runnable>() {
        @Override
        public int compare(Runnable o1, Runnable o2) {
            if (o1 instanceof PriorityRunnable && o2 instanceof PriorityRunnable) {
                PriorityRunnable p1 = (PriorityRunnable) o1;
                PriorityRunnable p2 = (PriorityRunnable) o2;
                // Negated difference puts the larger priority first: priorities 5 and 3 give -(5 -
                // 3) = -2, so p1 runs before p2.
                int ret = -(p1.priority - p2.priority);
                if (ret == 0) {
                    ret = (int) (p1.estTime - p2.estTime);
                }
                return ret;
            } else {
                // A pair that is not both PriorityRunnable compares equal, so such runnables get
                // no defined order in the queue.
                return 0;
            }
        }
    };

    /**
     * Set by pause and cleared by resume for each kind; only isPaused reads them, and clearing one
     * does not restart any task.
     */
    private boolean downloadPauseTag = false;
    private boolean uploadPauseTag = false;
    private boolean backupPauseTag = false;

    // 默认并发下载为2, 上传个数为2, 备份个数为1
    private static final int THREAD_POOL_DOWN_NUM = 2;
    private static final int THREAD_POOL_UP_NUM = 2;
    private static final int THREAD_POOL_BACKUP_NUM = 1;

    /**
     * Live lists of unfinished tasks, returned as-is by getRunningTaskList; copy-on-write, so each
     * loop here walks a snapshot while other calls add or replace entries.
     */
    private CopyOnWriteArrayList<MyAbsTask> uploadingTaskList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<MyAbsTask> downloadingTaskList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<MyAbsTask> backupingTaskList = new CopyOnWriteArrayList<>();
    /**
     * Holds download tasks whose isdownload was false when insertTask2 added them; no method here
     * removes entries.
     */
    private CopyOnWriteArrayList<MyAbsTask> openTaskList = new CopyOnWriteArrayList<>();

    /**
     * Finished tasks per kind, newest finished first after a sortTasks run; the sort methods fill
     * them and reInsertTask takes entries back out.
     */
    private CopyOnWriteArrayList<MyAbsTask> uploadedTaskList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<MyAbsTask> downloadedTaskList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<MyAbsTask> backupedTaskList = new CopyOnWriteArrayList<>();

    /**
     * Orders running tasks by the rank getPriorityForTask gives their status, highest rank first;
     * a task with status 8 (rank 4) comes before one with status 7 (rank 1).
     */
    private static final Comparator<AbsTask> runningTaskComparator = new Comparator<AbsTask>() {
        @Override
        public int compare(AbsTask o1, AbsTask o2) {
            int priority1 = getPriorityForTask(o1);
            int priority2 = getPriorityForTask(o2);

            if (priority1 > priority2) {
                return -1;
            } else if (priority1 < priority2) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Puts the most recently finished task first by comparing getFinishedTime in descending order.
     */
    private static final Comparator<AbsTask> completedTaskComparator = new Comparator<AbsTask>() {
        @Override
        public int compare(AbsTask o1, AbsTask o2) {

            long finishedTime1 = o1.getFinishedTime();
            long finishedTime2 = o2.getFinishedTime();

            if (finishedTime1 > finishedTime2) {
                return -1;
            } else if (finishedTime1 < finishedTime2) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    private TaskUtil() {
        // Core and maximum sizes are equal, giving 2 upload, 2 download and 1 backup worker; the
        // PriorityBlockingQueue is unbounded, so its capacity argument is only an initial size and
        // extra work waits in comparator order.
        uploadService = new PausableThreadPool(THREAD_POOL_UP_NUM, THREAD_POOL_UP_NUM, 0L,
                TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(THREAD_POOL_UP_NUM,
                myComparator));
        downloadService = new PausableThreadPool(THREAD_POOL_DOWN_NUM, THREAD_POOL_DOWN_NUM, 0L,
                TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(THREAD_POOL_DOWN_NUM,
                myComparator));
        backupService = new PausableThreadPool(THREAD_POOL_BACKUP_NUM, THREAD_POOL_BACKUP_NUM, 0L,
                TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(THREAD_POOL_BACKUP_NUM,
                myComparator));
    }

    /**
     * Lazily builds the single instance with double-checked locking; the first call also creates
     * the three pools.
     */
    public static TaskUtil getInstance() {
        if (instance == null) {
            synchronized (ServerContainer.class) {
                if (instance == null) {
                    instance = new TaskUtil();
                }
            }
        }
        return instance;
    }

    // transType: 0 upload, 1 download, 2 photo backup
    public boolean isPaused(int transType) {
        switch (transType) {
            case 0:
                return uploadPauseTag;
            case 1:
                return downloadPauseTag;
            case 2:
                return backupPauseTag;
        }
        // Any transType other than 0, 1 or 2 reports not paused.
        return false;
    }

    /**
     * Sets the kind's pause flag and asks every task in its running list to pause; unknown types
     * do nothing.
     */
    public void pause(int transType) {
        switch (transType) {
            case 0:
                pauseUpload();
                break;
            case 1:
                pauseDownload();
                break;
            case 2:
                pauseBackup();
                break;
            default:
                return;
        }
    }

    private void pauseBackup() {
        backupPauseTag = true;
        if (null != backupingTaskList && backupingTaskList.size() > 0) {
            for (MyAbsTask t : backupingTaskList) {
                t.pause();
            }
        }
    }

    private synchronized void resumeBackup() {
        backupPauseTag = false;
    }

    /**
     * Only clears the kind's pause flag; paused tasks keep waiting until resumeTask or taskStart
     * submits them again.
     */
    public void resume(int transType) {
        switch (transType) {
            case 0:
                resumeUpload();
                break;
            case 1:
                resumeDownload();
                break;
            case 2:
                resumeBackup();
                break;
            default:
                return;
        }
    }

    private synchronized void pauseUpload() {
        uploadPauseTag = true;
        if (null != uploadingTaskList && uploadingTaskList.size() > 0) {
            for (MyAbsTask t : uploadingTaskList) {
                t.pause();
            }
        }
    }

    private synchronized void resumeUpload() {
        uploadPauseTag = false;
    }

    private void pauseDownload() {
        downloadPauseTag = true;

        if (null != downloadingTaskList && downloadingTaskList.size() > 0) {
            for (MyAbsTask t : downloadingTaskList) {
                t.pause();
            }
        }
    }

    private void resumeDownload() {
        downloadPauseTag = false;
    }

    /**
     * Returns the live list itself, so a caller's changes alter the shared state; an unknown type
     * gets a new empty list that is tied to nothing.
     */
    public List<MyAbsTask> getRunningTaskList(int transType) {
        switch (transType) {
            case 0:
                return uploadingTaskList;
            case 1:
                return downloadingTaskList;
            case 2:
                return backupingTaskList;
        }
        return new ArrayList<>();
    }

    /**
     * Removes failed tasks from the kind's running list and deletes each one through TaskDBHelper;
     * paused or succeeded tasks stay.
     */
    public void clearFailTaskList(int transType) {
        List<MyAbsTask> failTaskList = new ArrayList<>();

        switch (transType) {
            case 0:
                if (null != uploadingTaskList && uploadingTaskList.size() > 0) {
                    for (MyAbsTask t : uploadingTaskList) {
                        if (t.isFailed()) {
                            failTaskList.add(t);
                            TaskDBHelper.getInstance(null).deleteTask(t);
                        }
                    }
                    // Failed tasks are gathered during the loop and dropped in one removeAll
                    // afterwards.
                    uploadingTaskList.removeAll(failTaskList);
                }
                break;
            case 1:
                if (null != downloadingTaskList && downloadingTaskList.size() > 0) {
                    for (MyAbsTask t : downloadingTaskList) {
                        if (t.isFailed()) {
                            failTaskList.add(t);
                            TaskDBHelper.getInstance(null).deleteTask(t);
                        }
                    }
                    downloadingTaskList.removeAll(failTaskList);
                }
                break;
            case 2:
                if (null != backupingTaskList && backupingTaskList.size() > 0) {
                    for (MyAbsTask t : backupingTaskList) {
                        if (t.isFailed()) {
                            failTaskList.add(t);
                            TaskDBHelper.getInstance(null).deleteTask(t);
                        }
                    }
                    backupingTaskList.removeAll(failTaskList);
                }
            default:
                break;
        }
    }

    /**
     * Restarts every failed upload or download through resumeTask; backup (2) and other types do
     * nothing here.
     */
    public void resumeFailTask(int transType) {
        List<MyAbsTask> failTaskList = new ArrayList<>();

        switch (transType) {
            case 0:
                if (null != uploadingTaskList && uploadingTaskList.size() > 0) {
                    for (MyAbsTask t : uploadingTaskList) {
                        if (t.isFailed()) {
                            failTaskList.add(t);
                        }
                    }

                    // resumeTask swaps each entry for a new PausedTask in the same running list,
                    // so the failed tasks are collected before any replacement happens.
                    for (MyAbsTask t : failTaskList) {
                        resumeTask(t);
                    }
                }
                break;
            case 1:
                if (null != downloadingTaskList && downloadingTaskList.size() > 0) {
                    for (MyAbsTask t : downloadingTaskList) {
                        if (t.isFailed()) {
                            failTaskList.add(t);
                        }
                    }

                    for (MyAbsTask t : failTaskList) {
                        resumeTask(t);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the live finished list for the kind; an unknown type gets a new empty list.
     */
    public CopyOnWriteArrayList<MyAbsTask> getFinishedTaskList(int transType) {
        switch (transType) {
            case 0:
                return uploadedTaskList;
            case 1:
                return downloadedTaskList;
            case 2:
                return backupedTaskList;
        }
        return new CopyOnWriteArrayList<>();
    }

    /**
     * Unknown types leave every list untouched.
     */
    public void sortTasks(int transType) {
        switch (transType) {
            case 0:
                sortUploadTasks();
                break;
            case 1:
                sortDownloadTasks();
                break;
            case 2:
                sortBackupTasks();
                break;
            default:
                break;
        }
    }

    /**
     * Moves each succeeded backup task to the front of the finished list and records it as
     * finished through TaskDBHelper, then sorts the running list by status rank and the finished
     * list by finished time.
     */
    public void sortBackupTasks() {
        List<MyAbsTask> newFinishedList = new ArrayList<>();
        for (MyAbsTask t : backupingTaskList) {
            if (t.isSuccess()) {
                newFinishedList.add(t);
                TaskDBHelper.getInstance(null).insertFinishedTask(t);
            }
        }
        if (newFinishedList.size() > 0) {
            backupingTaskList.removeAll(newFinishedList);
            backupedTaskList.addAll(0, newFinishedList);
        }

        // The sort works on a detached array copy, after which the live list is cleared and
        // refilled in the sorted order.
        Object[] arr = backupingTaskList.toArray();
        List list = Arrays.asList(arr);

        // Collections.sort is stable, so running tasks with the same rank keep their current
        // relative order.
        Collections.sort(list, runningTaskComparator);
        backupingTaskList.clear();
        backupingTaskList.addAll(list);

        arr = backupedTaskList.toArray();
        list = Arrays.asList(arr);
        Collections.sort(list, completedTaskComparator);
        backupedTaskList.clear();
        backupedTaskList.addAll(list);
    }

    /**
     * Same steps as sortBackupTasks, applied to the download running and finished lists.
     */
    private void sortDownloadTasks() {
        List<MyAbsTask> newFinishedList = new ArrayList<>();
        for (MyAbsTask t : downloadingTaskList) {
            if (t.isSuccess()) {
                newFinishedList.add(t);
                TaskDBHelper.getInstance(null).insertFinishedTask(t);
            }
        }
        if (newFinishedList.size() > 0) {
            downloadingTaskList.removeAll(newFinishedList);
            downloadedTaskList.addAll(0, newFinishedList);
        }

        Object[] arr = downloadingTaskList.toArray();
        List list = Arrays.asList(arr);

        Collections.sort(list, runningTaskComparator);
        downloadingTaskList.clear();
        downloadingTaskList.addAll(list);

        arr = downloadedTaskList.toArray();
        list = Arrays.asList(arr);
        Collections.sort(list, completedTaskComparator);
        downloadedTaskList.clear();
        downloadedTaskList.addAll(list);
    }

    /**
     * Same steps as sortBackupTasks for uploads, and for certain file extension codes also stores
     * the uploaded file's local path with Configurations.
     */
    private void sortUploadTasks() {
        List<MyAbsTask> newFinishedList = new ArrayList<>();
        for (MyAbsTask t : uploadingTaskList) {
            if (t.isSuccess()) {
                newFinishedList.add(t);
                TaskDBHelper.getInstance(null).insertFinishedTask(t);

                // The path stored is the source folder's namePath plus "/" plus the file name,
                // tagged 2 for the first group of codes and 1 for the second; other codes store
                // nothing.
                int extension = FileUtil.getFileExtension(t.getFileName());
                switch (extension) {
                    case 13:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                        Configurations.addUploadLocalFolders(BaseApplication.getThis(), t.getSrcFolder().namePath() + "/" + t.getFileName(), 2);
                        break;
                    case 11:
                    case 59:
                    case 58:
                    case 60:
                    case 61:
                        Configurations.addUploadLocalFolders(BaseApplication.getThis(), t.getSrcFolder().namePath() + "/" + t.getFileName(), 1);
                        break;
                }
            }
        }
        if (newFinishedList.size() > 0) {
            uploadingTaskList.removeAll(newFinishedList);
            uploadedTaskList.addAll(0, newFinishedList);
        }

        Object[] arr = uploadingTaskList.toArray();
        List list = Arrays.asList(arr);

        Collections.sort(list, runningTaskComparator);
        uploadingTaskList.clear();
        uploadingTaskList.addAll(list);

        arr = uploadedTaskList.toArray();
        list = Arrays.asList(arr);
        Collections.sort(list, completedTaskComparator);
        uploadedTaskList.clear();
        uploadedTaskList.addAll(list);
    }

    /**
     * Applies the limit only to running download tasks whose current limit differs; tasks added
     * later are not updated here.
     */
    public void setDownloadTasksSpeedLimited(float speedLimit) {
        for (MyAbsTask t : downloadingTaskList) {
            if (speedLimit != t.getSpeedLimited()) {
                t.setSpeedLimited(speedLimit);
            }
        }
    }

    public void setUploadTasksSpeedLimited(float speedLimit) {
        for (MyAbsTask t : uploadingTaskList) {
            if (speedLimit != t.getSpeedLimited()) {
                t.setSpeedLimited(speedLimit);
            }
        }
    }

    /**
     * Puts newTask at oldTask's position in the running list picked by oldTask's direction;
     * returns false when oldTask is not in that list or the direction is unknown.
     */
    public boolean replaceTask(MyAbsTask oldTask, MyAbsTask newTask) {
        int direction = oldTask.getDirection();
        switch (direction) {
            case 0:
                int index = uploadingTaskList.indexOf(oldTask);
                if (index >= 0) {
                    uploadingTaskList.remove(oldTask);
                    // Re-adding at the same index keeps the order: [a, b, old, c] becomes [a, b,
                    // new, c].
                    uploadingTaskList.add(index, newTask);
                    return true;
                }
                break;
            case 1:
                index = downloadingTaskList.indexOf(oldTask);
                if (index >= 0) {
                    downloadingTaskList.remove(oldTask);
                    downloadingTaskList.add(index, newTask);
                    return true;
                }
                break;
            case 2:
                index = backupingTaskList.indexOf(oldTask);
                if (index >= 0) {
                    backupingTaskList.remove(oldTask);
                    backupingTaskList.add(index, newTask);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Maps a task status to a sort rank from 0 to 4; statuses 1 to 3 rank 2, 7 ranks 1, 8 ranks 4,
     * the listed 100-range codes rank 3 and any other status ranks 0.
     */
    private static int getPriorityForTask(AbsTask task) {
        int status = task.getStatus();
        switch (status) {
            case 1:
            case 2:
            case 3:
                return 2;
            case 7:
                return 1;
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 108:
            case 199:
                return 3;
            case 8:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Only submits a start runnable to the pool for the task's direction; it does not add the task
     * to a running list, which insertTask2 does.
     */
    public void insertTask(MyAbsTask task) {
        int direction = task.getDirection();
        switch (direction) {
            case 0:
                uploadService.execute(PriorityRunnable.createStartRunnable(task));
                break;
            case 1:
                downloadService.execute(PriorityRunnable.createStartRunnable(task));
                break;
            case 2:
                backupService.execute(PriorityRunnable.createStartRunnable(task));
                break;
        }
    }

    /**
     * Adds the task to the running list for its direction without starting it; unknown directions
     * are ignored.
     */
    public void insertTask2(MyAbsTask task) {
        int direction = task.getDirection();
        switch (direction) {
            case 0:
                uploadingTaskList.add(task);
                break;
            case 1:
                if (!task.isdownload) {
                    openTaskList.add(task);
                }

                downloadingTaskList.add(task);
                break;
            case 2:
                backupingTaskList.add(task);
                break;
        }
    }

    /**
     * Moves a finished task back to running: removes it from its finished list, wraps it in a
     * reset CompletedTask, appends that to the running list and submits a start runnable for it.
     */
    public void reInsertTask(MyAbsTask completedTask) {
        int direction = completedTask.getDirection();
        switch (direction) {
            case 0:
                uploadedTaskList.remove(completedTask);
                CompletedTask completedTaskObj = CompletedTask.create(completedTask);
                completedTaskObj.reset();
                uploadingTaskList.add(completedTaskObj);
                uploadService.execute(PriorityRunnable.createStartRunnable(completedTaskObj));
                break;
            case 1:
                downloadedTaskList.remove(completedTask);
                completedTaskObj = CompletedTask.create(completedTask);
                completedTaskObj.reset();
                downloadingTaskList.add(completedTaskObj);
                downloadService.execute(PriorityRunnable.createStartRunnable(completedTaskObj));
                break;
            case 2:
                backupedTaskList.remove(completedTask);
                completedTaskObj = CompletedTask.create(completedTask);
                completedTaskObj.reset();
                backupingTaskList.add(completedTaskObj);
                backupService.execute(PriorityRunnable.createStartRunnable(completedTaskObj));
                break;
        }
    }

    /**
     * Wraps the task in a reset PausedTask that takes its place in the running list.
     */
    public void resumeTask(MyAbsTask pausedTask) {
        PausedTask resumedTask = new PausedTask(pausedTask);
        resumedTask.reset();
        // The resume runnable is submitted only when the swap succeeded, so a task that is not in
        // a running list is never restarted.
        if (replaceTask(pausedTask, resumedTask)) {
            int direction = pausedTask.getDirection();
            switch (direction) {
                case 0:
                    uploadService.execute(PriorityRunnable.createResumeRunnable(resumedTask));
                    break;
                case 1:
                    downloadService.execute(PriorityRunnable.createResumeRunnable(resumedTask));
                    break;
                case 2:
                    backupService.execute(PriorityRunnable.createResumeRunnable(resumedTask));
                    break;
            }
        }
    }

    /**
     * Same flow as resumeTask, but the replacement is a reset FailedTask.
     */
    public void retryTask(MyAbsTask failedTask) {
        FailedTask retriedTask = new FailedTask(failedTask);
        retriedTask.reset();
        if (replaceTask(failedTask, retriedTask)) {
            int direction = failedTask.getDirection();
            switch (direction) {
                case 0:
                    uploadService.execute(PriorityRunnable.createResumeRunnable(retriedTask));
                    break;
                case 1:
                    downloadService.execute(PriorityRunnable.createResumeRunnable(retriedTask));
                    break;
                case 2:
                    backupService.execute(PriorityRunnable.createResumeRunnable(retriedTask));
                    break;
            }
        }
    }

    /**
     * Reads the configured speeds through the application context and passes them to the running
     * tasks.
     */
    public void setTasksSpeedLimited(int transType, Context appContext) {
        switch (transType) {
            case 0:
                setUploadTasksSpeedLimited(Configurations.getUploadSpeed(appContext.getApplicationContext()));
            case 1:
                setDownloadTasksSpeedLimited(Configurations.getDownloadSpeed(appContext.getApplicationContext()));
        }
    }

    /**
     * Builds a new list of the kind's running tasks that are not paused; an unknown type gets an
     * empty list.
     */
    public List<MyAbsTask> getTransmissingTaskList(int type) {
        List<MyAbsTask> transmittingList = new ArrayList<>();
        switch (type) {
            case 0:
                for (MyAbsTask t : uploadingTaskList) {
                    if (!t.isPaused()) {
                        transmittingList.add(t);
                    }
                }
                break;
            case 1:
                for (MyAbsTask t : downloadingTaskList) {
                    if (!t.isPaused()) {
                        transmittingList.add(t);
                    }
                }
                break;
            case 2:
                for (MyAbsTask t : backupingTaskList) {
                    if (!t.isPaused()) {
                        transmittingList.add(t);
                    }
                }
                break;
            default:
                return new ArrayList<>();
        }
        return transmittingList;
    }

    /**
     * Pauses uploads, downloads and backups in that order, setting each pause flag.
     */
    public void taskPause() {
        pause(0);
        pause(1);
        pause(2);
    }

    /**
     * Clears all three pause flags, then restarts every task in each running list through
     * resumeTask.
     */
    public void taskStart() {
        resume(0);
        resume(1);
        resume(2);
        // Iteration runs over a snapshot, so resumeTask can replace entries in the live list
        // without disturbing the loop.
        for (MyAbsTask upload : uploadingTaskList) {
            resumeTask(upload);
        }
        for (MyAbsTask download : downloadingTaskList) {
            resumeTask(download);
        }
        for (MyAbsTask myAbsTask: backupingTaskList){
            resumeTask(myAbsTask);
        }
    }

    public List<MyAbsTask> getOpenTaskList() {
        return openTaskList;
    }

    /**
     * Counts running uploads and downloads only; backup tasks are not included.
     */
    public int getRunningTaskListSize() {
        return uploadingTaskList.size() + downloadingTaskList.size();
    }

    /**
     * True only when both the running and the finished list of the kind are empty; an unknown type
     * returns false.
     */
    public boolean isEmpty(int transType) {
        switch (transType) {
            case 0:
                return uploadedTaskList.size() + uploadingTaskList.size() == 0;
            case 1:
                return downloadedTaskList.size() + downloadingTaskList.size() == 0;
            case 2:
                return backupedTaskList.size() + backupingTaskList.size() == 0;
        }
        return false;
    }
}
