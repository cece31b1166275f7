/*
 * Presents one AwsItem listed inside a known directory as an AbsFile. The item's file name doubles
 * as its id. The full path is formed by appending that name to the directory passed in, so every
 * adapter from one listing shares that SmartPath. File operations are delegated to the attached
 * server's protocol, and IOExceptions are printed and turned into 0 or false. convert builds the
 * adapters for a whole listing.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.entity.aws.AwsItem;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import java.io.IOException;
import java.util.List;

public class AwsFileAdapter extends AbsFile {
    private AwsItem mFile;
    /**
     * The listing directory; getFolder returns this object directly, and getFullPath appends the
     * item name to it.
     */
    protected SmartPath currentDirectory;

    public AwsFileAdapter(AbsServer attachedServer, SmartPath currentDirectory, AwsItem origin) {
        mFile = origin;
        this.attachedServer = attachedServer;
        this.currentDirectory = currentDirectory;
    }

    @Override
    public String getFileName() {
        return mFile.getFileName();
    }

    @Override
    public String getFileId() {
        return mFile.getFileName();
    }

    @Override
    public SmartPath getFolder() {
        return currentDirectory;
    }

    @Override
    public SmartPath getFullPath() {
        // Name and id are both the file name, so for "a.txt" in directory d the result is d
        // extended by ("a.txt", "a.txt").
        return currentDirectory.appendBy(mFile.getFileName(), mFile.getFileName(), false);
    }

    @Override
    public long getFileSize() {
        return mFile.getSize();
    }

    @Override
    public long getFileTime() {
        // Items without a last-modified date report 0.
        if (mFile.getLastModify() != null) {
            return mFile.getLastModify().getTime();
        }
        return 0;
    }

    @Override
    public Object getOriginFile() {
        // No original object is exposed for AWS items.
        return null;
    }

    @Override
    public boolean isFile() {
        return mFile.getType().equals("file");
    }

    @Override
    public boolean isDirectory() {
        // Any type other than "file" is treated as a directory, so each item is exactly one of
        // file or directory.
        return !mFile.getType().equals("file");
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
            // The server is cast to AbsRemoteServer; an IOException is printed and 0 returned, as
            // in the other operations below.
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
            // True only when the protocol reports exactly 1.
            return ((AbsRemoteServer) attachedServer).getProtocol().exists(this) == 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static AbsFile[] convert(List<AwsItem> data, AbsServer attachedServer, SmartPath currentDirectory) {
        // A null listing becomes an empty array rather than an error.
        if (data == null) {
            return new AbsFile[0];
        }
        AbsFile[] ret = new AbsFile[data.size()];
        int i = 0;
        for (AwsItem awsItem : data) {
            ret[i++] = new AwsFileAdapter(attachedServer, currentDirectory, awsItem);
        }
        return ret;
    }

}
