/*
 * Represents a transfer whose stored record says it has finished, ready to be shown or run again.
 * The 15-argument factory sets status 8, zeroed timing, a completed size equal to the transmitted
 * size, null servers and empty work queues. The 18-argument factory does the same but then applies
 * the given status, ip and user name. reset clears progress and sets status 0, after which start
 * can run the transfer again once both servers have been set.
 */
package cn.fentelin.udrive.model.transmitting;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;

public class CompletedTask extends MyAbsTask {
    private static final String TAG = CompletedTask.class.getSimpleName();

    /**
     * The fileSize slot receives whatever the factories pass as totalTransmittedSize.
     */
    protected CompletedTask(String srcServerStr, String srcServerId, String destServerStr, String destServerId, String srcFolderPath, String srcFolderName, String desFolderPath, String desFolderName
            , String fileName, String fileId, long fileSize, long finishTime, boolean isDir, int direction, float speedlimited) {
        super(srcServerStr, srcServerId, destServerStr, destServerId, srcFolderPath, srcFolderName, desFolderPath, desFolderName, fileName, fileId, fileSize, isDir, direction, speedlimited);
        this.finishTime = finishTime;
    }

    public static CompletedTask create(String srcServerStr, String srcServerId, String destServerStr, String destServerId, String srcFolderPath, String srcFolderName, String desFolderPath, String desFolderName
            , String fileName, String fileId, long totalTransmittedSize, long finishTime, boolean isDir, int direction, float speedlimited) {
        CompletedTask task = new CompletedTask(srcServerStr, srcServerId, destServerStr, destServerId, srcFolderPath, srcFolderName, desFolderPath, desFolderName, fileName, fileId, totalTransmittedSize,
                finishTime, isDir, direction, speedlimited);
        // This overwrites fields the constructor already set and adds the zeroed timing and
        // progress that a finished record needs.
        task.pauseFlag = false;
        task.direction = direction;
        task.initialTime = 0;
        task.startTime = 0;
        task.finishTime = finishTime;
        task.duration = 0;
        task.totalTransmittedSize = totalTransmittedSize;
        // The completed size is made equal to the transmitted size, so the task reads as fully
        // done.
        task.completedFilesSize = totalTransmittedSize;
        task.status = 8;
        // With null servers, start only sets status 105 until setSrcServer and setDestServer are
        // called.
        task.srcServer = null;
        task.destServer = null;
        task.subFileToTransQueue = new ArrayDeque<>();
        task.pathMap = new HashMap<>();
        return task;
    }

    public static CompletedTask create(String srcServerStr, String srcServerId, String destServerStr, String destServerId, String srcFolderPath, String srcFolderName, String desFolderPath, String desFolderName
            , String fileName, String fileId, long totalTransmittedSize, long finishTime, boolean isDir, int direction, float speedlimited, String ip, String userName, int status) {
        CompletedTask task = new CompletedTask(srcServerStr, srcServerId, destServerStr, destServerId, srcFolderPath, srcFolderName, desFolderPath, desFolderName, fileName, fileId, totalTransmittedSize,
                finishTime, isDir, direction, speedlimited);
        task.pauseFlag = false;
        task.direction = direction;
        task.initialTime = 0;
        task.startTime = 0;
        task.finishTime = finishTime;
        task.duration = 0;
        task.totalTransmittedSize = totalTransmittedSize;
        task.completedFilesSize = totalTransmittedSize;
        task.status = 8;
        task.srcServer = null;
        task.destServer = null;
        task.subFileToTransQueue = new ArrayDeque<>();
        task.pathMap = new HashMap<>();
        task.ip = ip;
        // The status 8 set above is replaced here by the caller's status.
        task.status = status;
        task.userName = userName;
        return task;
    }

    /**
     * The copy factory keeps the source task's servers and identity fields. Timing, sizes and
     * status are not taken from the source by the MyAbsTask copy constructor.
     */
    public static CompletedTask create(MyAbsTask task) {
        return new CompletedTask(task);
    }

    protected CompletedTask(MyAbsTask task) {
        super(task);
    }

    @Override
    public void reset() {
        pauseFlag = false;
        initialTime = 0;
        startTime = 0;
        // Zeroing totalTransmittedSize makes start's selfpause false, so a reset task transmits
        // from the beginning.
        finishTime = 0;
        duration = 0;
        totalTransmittedSize = 0;
        completedFilesSize = 0;
        status = 0;
    }

    @Override
    public void start() {
        // If either server is missing, the task ends with status 105 without starting a transfer.
        if ((srcServer == null) || destServer == null) {
            this.setStatus(105);
            return;
        }
        initialTime = System.currentTimeMillis();
        prepare();
        int result = 0;
        // selfpause is true when bytes were already sent. For example, 0 bytes after reset gives
        // false, and 4096 bytes gives true.
        boolean selfpause = totalTransmittedSize > 0;
        Log.e(TAG, "CompletedTask start--->:" + fileName);
        // The result code from the source server becomes the task's status.
        result = srcServer.transmit(this, selfpause);
        Log.e(TAG, "CompletedTask result--->" + result + ":" + fileName);
        setStatus(result);
    }

    @Override
    public void setDirection(int direction) {
        this.direction = direction;
    }
}
