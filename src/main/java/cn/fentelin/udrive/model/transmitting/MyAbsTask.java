/*
 * Base transfer task on top of AbsTask. It holds the source and destination servers, builds both
 * folders as SmartPath values, and gives each instance its own empty sub-file queue and path map.
 * Its constructors fill the identity fields, and the copy constructor also shares the servers but
 * leaves progress, timing and status at their defaults. getInstantaneousSpeed turns the growth of
 * totalTransmittedSize into a rate, resampled at most every 500 ms. checkPauseFlag reports a pause
 * either when the pause flag is set or when NetworkUtil disallows transmitting.
 */
package cn.fentelin.udrive.model.transmitting;

import android.util.Log;

import cn.fentelin.udrive.util.NetworkUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import java.util.ArrayDeque;
import java.util.HashMap;

public abstract class MyAbsTask extends AbsTask {
    /**
     * Direction codes stored in direction: 0 for upload, 1 for download, 2 for backup.
     */
    public static final int UPLOAD = 0;
    public static final int DOWNLOAD = 1;

    public static final int BACKUP = 2;

    protected AbsServer srcServer;
    protected AbsServer destServer;
    /**
     * The minimum sampling interval in milliseconds that getInstantaneousSpeed waits before
     * recomputing a nonzero speed.
     */
    private int CAL_SPEED_INTERVAL = 500; // 速度最多每500ms重新计算一次

    public void setSrcServer(AbsServer src) {
        this.srcServer = src;
    }

    public void setDestServer(AbsServer dest) {
        this.destServer = dest;
    }

    protected MyAbsTask(String srcServerStr, String srcServerId, String destServerStr, String destServerId, String srcFolderPath, String srcFolderName, String desFolderPath, String desFolderName, String fileName,
                        String fileId, long fileSize, boolean isDir, int direction, float speedlimited) {
        this.srcServerStr = srcServerStr;
        this.srcServerId = srcServerId;

        this.destServerStr = destServerStr;
        this.destServerId = destServerId;

        this.srcFolder = new SmartPath(srcFolderPath, srcFolderName, true);
        this.desFolder = new SmartPath(desFolderPath, desFolderName, true);
        this.fileName = fileName;
        this.fileId = fileId;
        this.fileSize = fileSize;

        this.isDir = isDir;
        this.direction = direction;
        subFileToTransQueue = new ArrayDeque<>();
        pathMap = new HashMap<>();
        this.speedlimited = speedlimited;
    }

    protected MyAbsTask(String srcServerStr, String srcServerId, String destServerStr, String destServerId, String srcFolderPath, String srcFolderName, String desFolderPath, String desFolderName, String fileName,
                        String fileId, long fileSize, boolean isDir, int direction, float speedlimited, String ip, String userName) {
        this.srcServerStr = srcServerStr;
        this.srcServerId = srcServerId;

        this.destServerStr = destServerStr;
        this.destServerId = destServerId;

        this.srcFolder = new SmartPath(srcFolderPath, srcFolderName, true);
        this.desFolder = new SmartPath(desFolderPath, desFolderName, true);
        this.fileName = fileName;
        this.fileId = fileId;
        this.fileSize = fileSize;

        this.isDir = isDir;
        this.direction = direction;
        subFileToTransQueue = new ArrayDeque<>();
        pathMap = new HashMap<>();
        this.speedlimited = speedlimited;
        this.ip = ip;
        this.userName = userName;
    }

    @Override
    public int getDirection() {
        return direction;
    }

    public AbsServer getSrcServer() {
        return srcServer;
    }

    public AbsServer getDestServer() {
        return destServer;
    }

    /**
     * Both folders are copied through SmartPath.copy, while the server objects are shared by
     * reference with the source task.
     */
    protected MyAbsTask(MyAbsTask task) {
        this.srcServerStr = task.srcServerStr;
        this.srcServerId = task.srcServerId;

        this.destServerStr = task.destServerStr;
        this.destServerId = task.destServerId;

        this.srcFolder = task.srcFolder.copy();
        this.desFolder = task.desFolder.copy();
        this.fileName = task.fileName;
        this.fileId = task.fileId;
        this.fileSize = task.fileSize;

        this.isDir = task.isDir;
        this.direction = task.direction;
        this.srcServer = task.getSrcServer();
        this.destServer = task.getDestServer();
        subFileToTransQueue = new ArrayDeque<>();
        pathMap = new HashMap<>();
        this.speedlimited = task.speedlimited;
    }

    /**
     * Assigns only when the value differs, which ends up the same as a plain assignment.
     */
    public void setSpeedLimited(float mSpeedlimited) {
        if (speedlimited != mSpeedlimited) {
            this.speedlimited = mSpeedlimited;
        }
    }


    /**
     * lastModifyTime, lastSize and lastSpeed hold the previous sample and are read and written
     * only inside the synchronized speed method.
     */
    protected long lastModifyTime = 0;

    protected long lastSize = 0;

    protected long lastSpeed = 0;

    @Override
    public synchronized long getInstantaneousSpeed() {

        // The first call seeds the sample from initialTime and the current size, so its size delta
        // is 0 and it returns 0 whenever time has passed.
        if (lastModifyTime == 0) {
            lastModifyTime = initialTime;
            lastSize = totalTransmittedSize;
        }
        long recent = System.currentTimeMillis();
        long size = totalTransmittedSize;
        // A nonzero speed is reused until 500 ms have passed since the last sample. A zero speed
        // is recomputed on every call.
        if (lastSpeed > 0 && (recent - lastModifyTime) < CAL_SPEED_INTERVAL) {
            return lastSpeed;
        }
        long durationTemp = recent - lastModifyTime;

        // Negative deltas, from a clock change or a size that went down, are clamped to 0 instead
        // of producing a negative rate.
        durationTemp = (durationTemp < 0) ? 0 : durationTemp;

        long sizeTemp = size - lastSize;

        sizeTemp = (sizeTemp < 0) ? 0 : (sizeTemp);
        if (durationTemp > 0) {
            // The rate is in bytes per millisecond with integer division. For example, 1,048,576
            // bytes over 512 ms gives 2048. When the time delta is 0, the previous speed is kept.
            lastSpeed = sizeTemp / durationTemp;
        }
        lastModifyTime = recent;
        lastSize = size;

        Log.i("SPEED", String.valueOf(lastSpeed) + " " + String.valueOf(durationTemp) + " " + String.valueOf(sizeTemp));
        return lastSpeed;
    }


    @Override
    public boolean checkPauseFlag() {
        // The task also reports paused when NetworkUtil.shouldAllowTransmit() returns false, even
        // if pauseFlag is false.
        return pauseFlag || !NetworkUtil.shouldAllowTransmit();
    }


    /**
     * The base reset does nothing; CompletedTask and FailedTask override it to clear their own
     * state.
     */
    public void reset() {
    }

    @Override
    public void setDirection(int direction) {
        this.direction = direction;
    }

}
