/*
 * Wraps one Aliyun OSS object listing entry, or a bare key, as an AbsFile. Its path, folder and
 * name all come from a single SmartPath built from the object key. Metadata reads are answered
 * from fields captured at construction. Rename, delete, move, copy and exists are forwarded to the
 * protocol of the attached server, which must be an AbsRemoteServer. convert turns a list of these
 * adapters into the AbsFile array the rest of the model works with.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import com.alibaba.sdk.android.oss.model.OSSObjectSummary;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AliyunAdapter extends AbsFile {
    private boolean isFolder;
    private long mTime;
    private long mSize;
    private String mKey;
    /**
     * Built with the key as both name and id; getFolder and getFullPath work from fullPath.copy()
     * instead of returning the field itself.
     */
    private SmartPath fullPath;

    public AliyunAdapter(OSSObjectSummary origin, AbsServer server) {
        attachedServer = server;
        mKey = origin.getKey();
        // A key counts as a folder only when it ends with File.separator, which is "/" on Android:
        // "photos/" is a folder and "photos/a.jpg" is a file.
        isFolder = mKey.endsWith(File.separator);
        mTime = origin.getLastModified().getTime();
        mSize = origin.getSize();
        fullPath = new SmartPath(origin.getKey(), origin.getKey(), true);
    }

    /**
     * Creates a folder entry from a key alone, with no listing metadata, so time and size are 0
     * and isDirectory always returns true.
     */
    public AliyunAdapter(String key, AbsServer server) {
        attachedServer = server;
        mKey = key;
        isFolder = true;
        mTime = 0;
        mSize = 0;
        fullPath = new SmartPath(key, key, true);

    }

    @Override
    public String getFileName() {
        return fullPath.getLastName();
    }

    @Override
    public String getFileId() {
        return fullPath.getLastId();
    }

    @Override
    public SmartPath getFolder() {
        SmartPath ret = fullPath.copy();
        // removeLast is applied to the copy, so fullPath itself keeps its last segment.
        ret.removeLast();
        return ret;
    }

    @Override
    public SmartPath getFullPath() {
        return fullPath.copy();
    }

    @Override
    public long getFileSize() {
        return mSize;
    }

    @Override
    public long getFileTime() {
        return mTime;
    }

    @Override
    public Object getOriginFile() {
        // Returns the adapter itself rather than the OSS summary, which is not kept after
        // construction.
        return this;
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    @Override
    public boolean isDirectory() {
        return isFolder;
    }

    @Override
    public boolean isExecutable() {
        return true;
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public boolean isLink() {
        return false;
    }

    @Override
    public int renameTo(String fileName) {
        // An IOException from the protocol is printed and not rethrown, and 0 is returned instead;
        // delete, moveTo and copyTo follow the same pattern.
        try {
            return ((AbsRemoteServer) attachedServer).getProtocol().renameTo(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int delete() {
        try {
            return ((AbsRemoteServer) attachedServer).getProtocol().delete(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int moveTo(SmartPath dstFolder) {
        try {
            return ((AbsRemoteServer) attachedServer).getProtocol().moveTo(this, dstFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int copyTo(SmartPath dstFolder) {
        try {
            return ((AbsRemoteServer) attachedServer).getProtocol().copyTo(this, dstFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean exists() {
        try {
            // Only a protocol result of exactly 1 means the object exists; any other value, or an
            // IOException, gives false.
            return ((AbsRemoteServer) attachedServer).getProtocol().exists(this) == 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Places each adapter at the same index without wrapping it, so the array keeps the list's
     * order and length.
     */
    public static AbsFile[] convert(List<AliyunAdapter> data) {
        AbsFile[] ret = new AbsFile[data.size()];
        for (int i = 0; i < data.size(); ++i) {
            ret[i] = data.get(i);
        }
        return ret;
    }

}
