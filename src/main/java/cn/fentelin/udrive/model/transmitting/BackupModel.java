/*
 * Tracks the live state of one backup category and owns the binder listener that the backup
 * service calls back into. onNotifyProgress writes the counters, a percentage, a "done/total" text
 * and the running flag into this object's fields. It signals the shared backup task subject only
 * when the running flag flips, and onNotifyBackupFinished does the same. Other code reads the
 * values through the getters. The listener only receives events once BackupTask has registered it
 * with the service under this model's type.
 */
package cn.fentelin.udrive.model.transmitting;

import android.os.RemoteException;

import cn.fentelin.udrive.backup.IBackupListener;
import cn.fentelin.udrive.backup.ProgressEntity;
import cn.fentelin.udrive.subject.MySubjects;

public class BackupModel {
    /**
     * Every field is volatile, so values written by the listener callbacks are visible to any
     * other thread that reads the getters.
     */
    private volatile int type;
    private volatile int state;
    private volatile int imageId;
    private volatile int nameid;
    private volatile int allNumber;
    private volatile long allSize;
    private volatile String speed = "速度计算中";
    private volatile long instantaneousSpeed;
    private volatile int countNum;
    /**
     * These three are boxed Booleans, and getStart() is unboxed in the listener and in
     * BackupTask's filters, so isStart must not be null.
     */
    private volatile Boolean isPoused;
    private volatile Boolean isStart;   //isStart true 执行中
    private volatile Boolean isOpen;
    private volatile int progress_b;
    /**
     * This flag picks which counters drive the progress. When true it uses index/allCount, and
     * when false it uses totalCount/allFileNum.
     */
    private volatile boolean isNewBackTask = true;
    private volatile boolean isStop;

    /**
     * The default listener can be replaced through setListener, but only the instance present when
     * BackupTask's connection fires gets registered with the service.
     */
    private IBackupListener listener = new IBackupListener.Stub() {

        @Override
        public void onNotifyBackupStarted() throws RemoteException {

        }

        @Override
        public void onNotifyMonitorStarted() throws RemoteException {

        }

        @Override
        public void onNotifyProgress(ProgressEntity progress) throws RemoteException {
            // A totalCount of zero means no files have been counted yet. The text goes back to the
            // placeholder and only allNumber is updated below.
            if (progress.totalCount != 0) {
                // The running flag and the subject notification fire only on the first non-empty
                // progress event, not on every event.
                if (!getStart()) {
                    setStart(true);
                    MySubjects.getInstance().getBackupTaskSubject().Notify();
                }
                if (isNewBackTask) {
                    // Guards the division. For example, index 3 and allCount 12 give 3*100/12 =
                    // 25.
                    if (progress.allCount > 0) {
                        progress_b = progress.index * 100 / progress.allCount;
                    }
                    // The speed field holds a count text such as "3/12", not a rate.
                    setSpeed(progress.index + "/" + progress.allCount);
                } else {
                    // For example, totalCount 40 and allFileNum 160 give 4000/160 = 25.
                    progress_b = progress.totalCount * 100 / progress.allFileNum;
                    setSpeed(progress.totalCount + "/" + progress.allFileNum);
                }
                countNum = progress.totalCount;
                allSize = progress.allSize;
                // instantaneousSpeed receives the cumulative transmitted size, not a per-second
                // value.
                instantaneousSpeed = progress.totalTransmittedSize;
            } else {
                setSpeed("速度计算中");
            }
            // allNumber is written in both branches. BackupTask.getRun2 relies on it being above
            // zero to keep paused models in the run list.
            allNumber = progress.allCount;
        }

        @Override
        public void onNotifyMonitorStopped() throws RemoteException {

        }

        @Override
        public void onNotifyBackupFinished() throws RemoteException {
            // A finished event only clears the flag and notifies if the model was running, so
            // repeated finish events produce one notification.
            if (getStart()) {
                setStart(false);
                MySubjects.getInstance().getBackupTaskSubject().Notify();
            }
        }

        @Override
        public void onNotifyDifFiles(int num) throws RemoteException {

        }
    };

    /**
     * progress_b, countNum and instantaneousSpeed start at 0, and isNewBackTask starts true, until
     * the listener or the setters change them.
     */
    public BackupModel(int type, int state, int imageId, int allNumber, long allSize, String speed, int nameid, Boolean isPoused, Boolean isStart, Boolean isOpen) {
        this.type = type;
        this.state = state;
        this.imageId = imageId;
        this.allNumber = allNumber;
        this.allSize = allSize;
        this.speed = speed;
        this.nameid = nameid;
        this.isPoused = isPoused;
        this.isStart = isStart;
        this.isOpen = isOpen;
    }

    public long getInstantaneousSpeed() {
        return instantaneousSpeed;
    }

    public void setInstantaneousSpeed(long instantaneousSpeed) {
        this.instantaneousSpeed = instantaneousSpeed;
    }

    public boolean isNewBackTask() {
        return isNewBackTask;
    }

    public void setNewBackTask(boolean newBackTask) {
        isNewBackTask = newBackTask;
    }

    public boolean isStop() {
        return isStop;
    }

    public void setStop(boolean stop) {
        isStop = stop;
    }

    public int getCountNum() {
        return countNum;
    }

    public void setCountNum(int countNum) {
        this.countNum = countNum;
    }

    public Boolean getOpen() {
        return isOpen;
    }

    public void setOpen(Boolean open) {
        isOpen = open;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public int getAllNumber() {
        return allNumber;
    }

    public void setAllNumber(int allNumber) {
        this.allNumber = allNumber;
    }

    public long getAllSize() {
        return allSize;
    }

    public void setAllSize(long allSize) {
        this.allSize = allSize;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public int getNameid() {
        return nameid;
    }

    public void setNameid(int nameid) {
        this.nameid = nameid;
    }

    public Boolean getPoused() {
        return isPoused;
    }

    public void setPoused(Boolean poused) {
        isPoused = poused;
    }

    public Boolean getStart() {
        return isStart;
    }

    public void setStart(Boolean start) {
        isStart = start;
    }

    public IBackupListener getListener() {
        return listener;
    }

    public void setListener(IBackupListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the same field as getProgress_b, as a percentage in the range the listener computed.
     */
    public int getProgress() {
        return progress_b;
    }

    public int getProgress_b() {
        return progress_b;
    }

    public void setProgress_b(int progress_b) {
        this.progress_b = progress_b;
    }

    @Override
    public String toString() {
        return "BackupModel{" +
                "progress_b=" + progress_b +
                ", type=" + type +
                ", state=" + state +
                ", imageId=" + imageId +
                ", nameid=" + nameid +
                ", allNumber=" + allNumber +
                ", allSize=" + allSize +
                ", speed='" + speed + '\'' +
                ", instantaneousSpeed=" + instantaneousSpeed +
                ", countNum=" + countNum +
                ", isPoused=" + isPoused +
                ", isStart=" + isStart +
                ", isOpen=" + isOpen +
                ", isNewBackTask=" + isNewBackTask +
                ", listener=" + listener +
                '}';
    }

    public String getName() {
        return "";
    }

    public long getFinishedTime() {
        return 282828;
    }

    public void pause() {
    }

}
