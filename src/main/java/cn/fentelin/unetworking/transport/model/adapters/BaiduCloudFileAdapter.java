/*
 * Adapts a Baidu BOS object summary listed in a directory to AbsFile. Name and id are both the
 * last "/"-separated segment of the object key, worked out by getFileName(String). A key ending in
 * "/" marks a directory. The full path appends that segment to the listing directory, and file
 * operations go through the attached remote server's protocol.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import com.baidubce.services.bos.model.BosObjectSummary;

import java.io.IOException;

public class BaiduCloudFileAdapter extends AbsFile {
    private static final String TAG = "BaiduCloudFileAdapter";
    private BosObjectSummary mFile;
    protected SmartPath currentDirectory;

    public BaiduCloudFileAdapter(AbsServer attachedServer, SmartPath currentDirectory, BosObjectSummary origin) {
        mFile = origin;
        this.attachedServer = attachedServer;
        this.currentDirectory = currentDirectory;
    }

    @Override
    public String getFileName() {
        return getFileName(mFile.getKey());
    }


    @Override
    public String getFileId() {
        return getFileName(mFile.getKey());
    }

    @Override
    public SmartPath getFolder() {
        return currentDirectory;
    }

    @Override
    public SmartPath getFullPath() {
        // Name and id are the same segment; for example, key "docs/report.pdf" in directory d
        // gives d extended by "report.pdf".
        String fileName = getFileName(mFile.getKey());
        return currentDirectory.appendBy(fileName, fileName, false);
    }

    @Override
    public long getFileSize() {
        return mFile.getSize();
    }

    @Override
    public long getFileTime() {
        // An object summary with no last-modified date reports 0.
        if (mFile.getLastModified() != null) {
            return mFile.getLastModified().getTime();
        }
        return 0;
    }

    @Override
    public Object getOriginFile() {
        return mFile;
    }

    @Override
    public boolean isFile() {
        // A key without a trailing "/" is a file and one with it is a directory; this check and
        // isDirectory are exact opposites.
        return !mFile.getKey().endsWith("/");
    }

    @Override
    public boolean isDirectory() {
        return mFile.getKey().endsWith("/");
    }

    @Override
    public boolean isExecutable() {
        return false;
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
        try {
            // An IOException from the protocol is printed and 0 returned; delete, moveTo and
            // copyTo do the same.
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
            // True only for a protocol result of exactly 1; an IOException gives false.
            return ((AbsRemoteServer) attachedServer).getProtocol().exists(this) == 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * String.split drops trailing empty strings, so "docs/sub/" yields ["docs", "sub"] and returns
     * "sub", while "docs/report.pdf" returns "report.pdf". The key "/" splits to an empty array
     * and returns "", and the empty key splits to [""] and also returns "".
     */
    public String getFileName(String key) {

        String[] split = key.split("/");
        if (split.length != 0) {
            return split[split.length - 1];
        }
        return "";
    }
}
