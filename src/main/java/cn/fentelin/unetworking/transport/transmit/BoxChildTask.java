/*
 * Plain mutable record for one file inside a larger transfer: source and destination folders,
 * name, expected size and a running byte count. Nothing checks the count against fileSize, and the
 * class does no synchronization, so only one thread should update it.
 */
package cn.fentelin.unetworking.transport.transmit;

import cn.fentelin.unetworking.transport.data.SmartPath;

public class BoxChildTask {

    private SmartPath srcFolder;
    private SmartPath desFolder;
    private String fileName;

    private long fileSize;
    private long totalTransmittedSize;

    /**
     * Leaves the folders and name null and both sizes 0 until the setters run.
     */
    public BoxChildTask() {
    }


    public BoxChildTask(SmartPath srcFolder, SmartPath desFolder, String fileName, long fileSize) {
        this.srcFolder = srcFolder;
        this.desFolder = desFolder;
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public SmartPath getSrcFolder() {
        return srcFolder;
    }

    public void setSrcFolder(SmartPath srcFolder) {
        this.srcFolder = srcFolder;
    }

    public SmartPath getDesFolder() {
        return desFolder;
    }

    public void setDesFolder(SmartPath desFolder) {
        this.desFolder = desFolder;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getTotalTransmittedSize() {
        return totalTransmittedSize;
    }

    public void setTotalTransmittedSize(long totalTransmittedSize) {
        this.totalTransmittedSize = totalTransmittedSize;
    }

    /**
     * Adds without any checks, so a negative amount lowers the count; unlike AbsTask, no listener
     * is notified.
     */
    public void addTransmittedSizeBy(long size){
        totalTransmittedSize +=size;
    }
}
