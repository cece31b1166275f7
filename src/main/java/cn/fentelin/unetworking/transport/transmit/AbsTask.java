/*
 * Holds the shared state of one transfer task: source and destination, sizes, timing, one status
 * field and an optional progress listener. Subclasses move through the life cycle with prepare,
 * calculateSize, startDataTransfer and setStatus. The transfer reports bytes through the
 * addTransmittedSizeBy methods, which recompute a percentage and push it to the listener. The
 * status field holds either a STATUS_ value or a FAILED_ code, so isFailed, isPaused and isSuccess
 * all read the same int. pauseFlag is volatile, so a pause requested on one thread is visible
 * through checkPauseFlag on another.
 */
package cn.fentelin.unetworking.transport.transmit;

import android.util.Log;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.util.HashMap;
import java.util.Queue;

/**
 * 传输任务基类
 */
public abstract class AbsTask {
    /**
     * 失败原因
     */
    public static final int FAILED_SRC_NOT_FOUND =100;
    public static final int FAILED_DES_FOLDER_ERROR=101;
    public static final int FAILED_DES_FILE_ERROR=102;
    public static final int FAILED_NETWORK_ERROR=103;
    public static final int FAILED_CREATE_FOLDER = 104;
    public static final int FAILED_SERVER_NOT_FOUND =105;
    public static final int FAILED_TRANSMITTING_ERROR=106;
    public static final int FAILED_RENAME_FILE=108;
    public static final int FAILED_UNKNOWN_REASON=199;
    public static final int FAILED_TRANSMITTING_TIMEOUT=107;
    /**
     * 任务状态常量
     */
    public static final int STATUS_IDLE =0;
    public static final int STATUS_PREPARED =1;
    public static final int STATUS_CALCULATING_SIZE =2;
    public static final int STATUS_TRANSMITTING =3;

    /**
     * Values 4 and 5 are not defined. pause sets STATUS_PAUSED directly, and nothing in this class
     * assigns STATUS_PAUSING.
     */
    public static final int STATUS_PAUSING =6;
    public static final int STATUS_PAUSED =7;
    public static final int STATUS_SUCCESS =8;
    public volatile boolean pauseFlag = false;
    public boolean isdownload = true;
    protected String sessionId;
    protected long sessionTime;

    protected String ip;
    protected String userName;
    protected String  srcServerId;
    protected String  srcServerStr;
    protected String  destServerId;
    protected String  destServerStr;

    protected HashMap<SmartPath,SmartPath> pathMap;
    protected SmartPath srcFolder;
    protected SmartPath desFolder;

    protected Queue<AbsFile> subFileToTransQueue;
    protected String fileName;
    protected String fileId;
    protected long fileSize;


    protected long initialTime ;//启动时间
    protected long startTime;
    protected long finishTime;//完成时间
    /**
     * Not assigned in this class; getAverageSpeed divides by it and returns 0 while it is 0.
     */
    protected long duration;

    protected int direction;
    /**
     * Holds either a STATUS_ value or a FAILED_ code; it is volatile so that a change made by one
     * thread is seen by the others.
     */
    protected volatile int status;


    protected boolean isDir;

    /**
     * Volatile gives visibility only. The += updates in addTransmittedSizeBy read, add and write
     * back, so they assume a single updating thread.
     */
    protected volatile long totalTransmittedSize =0;
    protected volatile long completedFilesSize = 0; //已完成的文件大小

    /**
     * Set in bytes per second by the two-argument addTransmittedSizeBy; getInstantaneousSpeed
     * computes its own value and does not read this field.
     */
    protected volatile long InstantaneousSpeed;

    protected float speedlimited;

    /**
     * lastModifyTime and lastSize mark where the current speed-sampling window started;
     * lastModifyTime 0 means no window has been opened yet.
     */
    protected long lastModifyTime = 0; //用于计算实时速度时使用
    protected long lastSize = 0;
    protected long lastSpeed = 0;

    public String errorMsg;

    public void prepare(){
        status = STATUS_PREPARED;
    }

    public void calculateSize(){
        status = STATUS_CALCULATING_SIZE;
    }

    public void startDataTransfer(){
        // This is the reference time that getInstantaneousSpeed measures from.
        initialTime = System.currentTimeMillis();
        status = STATUS_TRANSMITTING;
    }


    public abstract void start();

    /**
     * 暂停准备
     */
    public void pause(){
        // Status becomes PAUSED at once, before any transfer loop has seen pauseFlag.
        status=STATUS_PAUSED;
        pauseFlag = true;
    }

    public String getSrcServerId() {
        return srcServerId;
    }

    public String getSrcServerStr() {
        return srcServerStr;
    }

    public String getDestServerId() {
        return destServerId;
    }

    public String getDestServerStr() {
        return destServerStr;
    }

    public float getSpeedLimited() {
        return speedlimited;
    }

    /**
     * 获取源路径
     * @return 源路径的副本
     */
    public SmartPath getSrcFolder() {
        // Throws NullPointerException if setSrcFolder was never called; the same holds for
        // getDesFolder below.
        return srcFolder.copy();
    }

    /**
     * 获取目的路径
     * @return 目的路径的副本
     */
    public SmartPath getDesFolder() {
        return desFolder.copy();
    }

    public void setDesFolder(SmartPath desFolder) {
        this.desFolder = desFolder;
    }

    public void setSrcFolder(SmartPath srcFolder) {
        this.srcFolder = srcFolder;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isDir() {
        return isDir;
    }

    /**
     * Returns the live queue, not a copy, so callers share it with the task; getPathMap behaves
     * the same way.
     */
    public Queue<AbsFile> getSubFileToTransQueue() {
        return subFileToTransQueue;
    }

    public HashMap<SmartPath, SmartPath> getPathMap() {
        return pathMap;
    }

    //===============================文件传输大小===============================
    public long getTotalTransmittedSize() {
        return totalTransmittedSize;
    }

    public long getCompletedFilesSize() {
        return completedFilesSize;
    }

    /**
     * 给传输大小赋初值
     * @param size
     */
    public void setTotalTransmittedSize(long size){
        Log.e("MyAbsTask","totalTransmittedSize size:"+size);
        totalTransmittedSize = size;
        int progress;
        // Progress is the byte count divided by one percent of fileSize: fileSize 1000 with 995
        // bytes gives 995 / 10 = 99. A file under 100 bytes has onePercent 0, so nothing is
        // reported here, unlike addTransmittedSizeBy.
        if(fileSize !=0) {
            long onePercent = fileSize/100;
            if (onePercent == 0) {
                return;
            }
            progress = (int)(totalTransmittedSize / onePercent);
            // Integer division can reach 100 before the last byte. fileSize 1050 gives onePercent
            // 10, so 1000 bytes would read 100; the value is held at 99 until the full size
            // arrives.
            if (progress == 100 && totalTransmittedSize < fileSize) {
                progress = 99;
            }
            if (progressListener != null) {
                progressListener.progressUpdate(progress);
            }
        }
    }

    public void addTransmittedSizeBy(long size) {
        // Zero or negative amounts change nothing and trigger no report.
        if(size<=0){
            return;
        }
        totalTransmittedSize +=size;
        int progress;
        if(fileSize !=0) {
            long onePercent = fileSize/100;
            // Under 100 bytes onePercent is 0, so any positive amount counts as full; the check
            // below turns that into 99 while bytes remain.
            if (onePercent == 0) {
                progress = 100;
            }else {
                progress = (int)(totalTransmittedSize / onePercent);
            }
            if (progress == 100 && totalTransmittedSize < fileSize) {
                progress = 99;
            }
            if (progressListener != null) {
                progressListener.progressUpdate(progress);
            }
        }
    }

    /**
     * 在此基础上同时计算瞬时速率
     * @param speed 未使用
     * @param size
     */
    public void addTransmittedSizeBy(long speed, long size) {
        if(size<=0){
            return;
        }
        totalTransmittedSize +=size;
        long current = System.currentTimeMillis();
        // The first call opens a sampling window at the current time and total.
        if (lastModifyTime == 0){
            lastModifyTime = current;
            lastSize = totalTransmittedSize;
        }
        long tSize = totalTransmittedSize - lastSize ;
        // On the first call tSize is 0, so the window simply restarts. Later calls see a positive
        // tSize because size is positive, unless setTotalTransmittedSize lowered the total, which
        // also restarts the window.
        if (tSize <=0){
            lastModifyTime = current;
            lastSize = totalTransmittedSize;
        }
        long tTime = current - lastModifyTime;
        // Progress and speed are published at most once per window of more than 800 ms. For
        // example, 4,000,000 bytes over 1000 ms gives 4,000,000 * 1000 / 1000 = 4,000,000 bytes
        // per second, and the window then restarts at the current time and total.
        if (tTime > 800  && tSize > 0){
            int progress;
            if(fileSize !=0) {
                long onePercent = fileSize/100;
                if (onePercent == 0) {
                    progress = 100;
                }else {
                    progress = (int)(totalTransmittedSize / onePercent);
                }
                if (progress == 100 && totalTransmittedSize < fileSize) {
                    progress = 99;
                }
                if (progressListener != null) {
                    progressListener.progressUpdate(progress);
                }
            }
            if (tSize >0) {
                long sp = tSize * 1000 / tTime;
                lastSize = totalTransmittedSize;
                lastModifyTime = current;
                setInstantaneousSpeed(sp);
            }
        }
    }

    public void setInstantaneousSpeed(long InstantaneousSpeed){
        this.InstantaneousSpeed = InstantaneousSpeed;
    }

    public void setCompletedFilesSize(long completedFileSize){
        this.completedFilesSize = completedFileSize;
    }

    public void addFolderTransmittedSizeBy(long size) {
        if(size<=0){
            return;
        }
        // Unlike addTransmittedSizeBy, this only grows completedFilesSize and reports nothing to
        // the listener.
        completedFilesSize +=size;
    }

    public int getProgress() {
        int progress;
        if(fileSize !=0) {
           // Uses floating-point division, so unlike the listener path it also works for files
           // under 100 bytes: 50 of 80 bytes gives 62.
           progress = (int)((((double) totalTransmittedSize / fileSize)*100));
           if(progress==100 && totalTransmittedSize<fileSize){
                progress =99;
            }
        }else{
            progress =0;
        }
        return progress;
    }

    public int getCompletedFilesProgress() {
        int progress;
        if(fileSize !=0) {
            // Same rounding and 99 cap as getProgress, but applied to completedFilesSize.
            progress = (int)((((double) completedFilesSize / fileSize)*100));
            if(progress==100 && completedFilesSize<fileSize){
                progress =99;
            }
        }else{
            progress =0;
        }
        return progress;
    }

    public synchronized long getInstantaneousSpeed(){
        // Average rate in bytes per millisecond since startDataTransfer: 5,000,000 bytes after
        // 2,000 ms gives 2,500. The guard also avoids dividing by zero within the first
        // millisecond.
        if(System.currentTimeMillis()<=initialTime){
            return 0;
        }
        return totalTransmittedSize /(System.currentTimeMillis()-initialTime);

    }
    public long getAverageSpeed(){
        // Returns 0 rather than dividing by zero while duration is unset.
        if(duration ==0){
            return 0;
        }
        return totalTransmittedSize /duration;
    }
    public long getInitialTime() {
        return initialTime;
    }

    //=============================任务状态========================================
    public long getStartTime() {
        return startTime;
    }
    public long getFinishedTime() {
        return finishTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setStatus(int status){
        this.status = status;
        // Only success stamps finishTime; failures and pauses leave it unchanged.
        if(status == AbsTask.STATUS_SUCCESS) {
           finishTime = System.currentTimeMillis();
        }
    }


    public int getStatus() {
        return status;
    }

    /**
     * 返回是否需要暂停
     * @return true为需要暂停
     */
    public boolean checkPauseFlag() {
        return pauseFlag;
    }
    /**
     * 返回是否已暂停
     * @return true为已暂停
     */
    public boolean isPaused() {
        return (status == STATUS_PAUSED);
    }
    /**
     * 返回任务是否成功
     * @return true为成功
     */
    public boolean isSuccess() {
        return (status == STATUS_SUCCESS);
    }
    /**
     * 任务是否失败
     *
     * @return true表示失败，false表示没失败
     */
    public boolean isFailed(){
        // Compares against each FAILED_ constant one by one rather than a range, so any new
        // failure code must be added here as well as declared above.
        return status==FAILED_SRC_NOT_FOUND || status==FAILED_DES_FOLDER_ERROR
                || status==FAILED_DES_FILE_ERROR || status==FAILED_NETWORK_ERROR
                || status==FAILED_CREATE_FOLDER || status==FAILED_SERVER_NOT_FOUND
                || status==FAILED_TRANSMITTING_ERROR || status==FAILED_RENAME_FILE
                || status == FAILED_UNKNOWN_REASON || status == FAILED_TRANSMITTING_TIMEOUT;
    }

    public long getSessionTime() {
        return sessionTime;
    }

    public void setSessionTime(long sessionTime) {
        this.sessionTime = sessionTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    //========================================================================
    private ProgressListener progressListener;

    /**
     * The listener is optional: every report site checks for null, so with no listener the
     * progress is computed and discarded.
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * progressUpdate receives a percentage derived from fileSize; onFinished is never invoked
     * anywhere in this class.
     */
    public interface ProgressListener {
        void progressUpdate(int progress);
        void onFinished(int status);
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public abstract int getDirection();

    public abstract void setDirection(int direction);
}
