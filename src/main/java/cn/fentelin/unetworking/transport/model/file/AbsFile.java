/*
 * Base type for a file or folder from any backend: subclasses report its name, id, paths, size,
 * time and flags from their own file object, which getOriginFile exposes raw. The file operations
 * here do no work of their own. Each one hands the file to the protocol of the AbsRemoteServer it
 * is attached to and turns an IOException into a 0 result. The setters do nothing in this class,
 * while permission and duration are plain fields.
 */
package cn.fentelin.unetworking.transport.model.file;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

/**
 * A file or folder on any server; each backend wraps its own file object in a subclass.
 */
public abstract class AbsFile {

    /**
     * Every file operation below needs this field. It is transient, so serialization leaves it
     * out.
     */
    protected transient AbsServer attachedServer;
    /**
     * Starts true, so a file counts as permitted until something clears it.
     */
    private boolean permission = true;
    private long duration;

    public abstract String getFileName();

    public abstract String getFileId();

    public abstract SmartPath getFolder();

    public abstract SmartPath getFullPath();

    public abstract long getFileSize();

    public abstract long getFileTime();

    public abstract boolean isFile();

    public abstract boolean isDirectory();

    public abstract boolean isLink();

    public abstract boolean isReadable();

    public abstract boolean isWritable();

    public abstract boolean isExecutable();

    public abstract Object getOriginFile();

    public AbsServer getAttachedServer() {
        return attachedServer;
    }

    /**
     * Precondition for these operations: attachedServer must be set and must be an
     * AbsRemoteServer, or the cast fails. The protocol's int result is returned unchanged.
     */
    public int renameTo(String newName) {
        try {
            return ((AbsRemoteServer) attachedServer).getProtocol().renameTo(this, newName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int delete() {
        try {
            return ((AbsRemoteServer) attachedServer).getProtocol().delete(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int moveTo(SmartPath destPath) {
        try {
            return ((AbsRemoteServer) attachedServer).getProtocol().moveTo(this, destPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int copyTo(SmartPath destPath) {
        try {
            return ((AbsRemoteServer) attachedServer).getProtocol().copyTo(this, destPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public boolean exists() {
        try {
            // Only a protocol result of 1 means the file exists; any other value, or an
            // IOException, gives false.
            return ((AbsRemoteServer) attachedServer).getProtocol().exists(this) == 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setFileName(String fileName) {
    }

    public void getFileInfo() {
    }

    public void setFileSize(long fileSize) {
    }

    public void setModifyTime(long modifyTime) {
    }

    public void setParentId(String parentId) {
    }

    public boolean hasPermission() {
        return permission;
    }

    public void setPermission(boolean permission) {
        this.permission = permission;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** Keeps the files the filter accepts; a null filter keeps all. */
    public static AbsFile[] filter(AbsFile[] files, AbsFileFilter filter) {
        // Example: three files with a filter that accepts one give a new one-element array. A null
        // array or a null filter returns the same array unchanged, and no accepted file gives an
        // empty array.
        if (files == null || filter == null) {
            return files;
        }
        List<AbsFile> kept = new ArrayList<AbsFile>();
        for (AbsFile file : files) {
            if (filter.accept(file)) {
                kept.add(file);
            }
        }
        return kept.toArray(new AbsFile[kept.size()]);
    }
}
