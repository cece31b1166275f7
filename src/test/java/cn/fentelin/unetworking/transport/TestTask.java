/*
 * Fills the protected fields of AbsTask that a server's transmit reads, taking both servers as
 * their saved strings and both folders as plain paths. The tests pass 0 as the direction for an
 * upload from LocalServer and 1 for a download to it.
 */
package cn.fentelin.unetworking.transport;

import java.util.ArrayDeque;
import java.util.HashMap;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

/** The smallest concrete task: what the app's tasks set before a server transmits them. */
class TestTask extends AbsTask {

    TestTask(String srcServerStr, String destServerStr, String srcFolder, String desFolder,
             String fileName, long fileSize, boolean isDir, int direction) {
        this.srcServerStr = srcServerStr;
        this.destServerStr = destServerStr;
        this.srcFolder = new SmartPath(srcFolder, srcFolder, true);
        this.desFolder = new SmartPath(desFolder, desFolder, true);
        this.fileName = fileName;
        this.fileId = fileName;
        this.fileSize = fileSize;
        this.isDir = isDir;
        this.direction = direction;
        // Created empty here so that transmitting a folder task finds both non-null.
        subFileToTransQueue = new ArrayDeque<>();
        pathMap = new HashMap<>();
    }

    /**
     * Left empty: the tests call a server's transmit directly.
     */
    @Override
    public void start() {
    }

    @Override
    public int getDirection() {
        return direction;
    }

    @Override
    public void setDirection(int direction) {
        this.direction = direction;
    }
}
