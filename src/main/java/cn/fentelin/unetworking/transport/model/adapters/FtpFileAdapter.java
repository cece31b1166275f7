/*
 * Wraps an Apache Commons Net FTPFile from a directory listing as an AbsFile. Name, type, size,
 * time, symbolic-link flag and permissions are read from the FTPFile each time they are asked for,
 * and permissions come from the user-access bits only. The full path appends the entry name, used
 * as both name and id, to the listing directory. File operations are passed to the protocol of the
 * attached server, which is cast to CommonProtocolServer.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpFileAdapter extends AbsFile {
    protected SmartPath currentDirectory;
    protected FTPFile mFile;
    protected FTPClient ftpClient;

    public FtpFileAdapter(AbsRemoteServer attachedServer, SmartPath currentDirectory, FTPFile origin) {
        mFile = origin;
        mFile.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION);
        mFile.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.WRITE_PERMISSION);
        mFile.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.WRITE_PERMISSION);
        this.attachedServer = attachedServer;
        this.currentDirectory = currentDirectory;
        ftpClient = new FTPClient();
    }

    @Override
    public String getFileName() {
        return mFile.getName();
    }

    @Override
    public String getFileId() {
        return mFile.getName();
    }

    @Override
    public SmartPath getFolder() {
        return currentDirectory;
    }

    @Override
    public SmartPath getFullPath() {
        // Name and id are both the FTP entry name; for "a.txt" in directory d this gives d
        // extended by ("a.txt", "a.txt").
        return currentDirectory.appendBy(mFile.getName(), mFile.getName(), false);
    }

    @Override
    public long getFileSize() {
        // Directories report size 0, whatever size the listing gave.
        if (isDirectory())
            return 0;
        return mFile.getSize();
    }

    @Override
    public long getFileTime() {
        // An entry with no timestamp reports 0.
        if (mFile != null && mFile.getTimestamp() != null) {
            return mFile.getTimestamp().getTimeInMillis();
        }
        return 0;
    }

    @Override
    public boolean isFile() {
        return mFile.isFile();
    }

    @Override
    public boolean isLink() {
        return mFile.isSymbolicLink();
    }

    @Override
    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    @Override
    public boolean isExecutable() {
        // Only the owner's (USER_ACCESS) execute bit is checked, and group and world bits do not
        // count; the same holds for read and write below.
        return mFile.hasPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION);
    }

    @Override
    public boolean isReadable() {
        return mFile.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION);
    }

    @Override
    public boolean isWritable() {
        return mFile.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION);
    }

    @Override
    public int renameTo(String fileName) {
        try {
            // The server is cast to CommonProtocolServer; an IOException is printed and 0
            // returned, likewise for delete, moveTo and copyTo.
            return ((CommonProtocolServer) attachedServer).getProtocol().renameTo(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int delete() {
        try {
            return ((CommonProtocolServer) attachedServer).getProtocol().delete(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int moveTo(SmartPath dstFolder) {
        try {
            return ((CommonProtocolServer) attachedServer).getProtocol().moveTo(this, dstFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int copyTo(SmartPath dstFolder) {
        try {
            return ((CommonProtocolServer) attachedServer).getProtocol().copyTo(this, dstFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean exists() {
        try {
            // True only when the protocol returns exactly 1; an IOException gives false.
            return ((CommonProtocolServer) attachedServer).getProtocol().exists(this) == 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public Object getOriginFile() {
        // Exposes the underlying FTPFile for callers that need listing details not mapped by this
        // adapter.
        return mFile;
    }

    /**
     * The array matches the listing's length and order, and each entry shares the same server and
     * directory.
     */
    public static AbsFile[] convert(FTPFile[] data, AbsRemoteServer attachedServer, SmartPath currentDirectory) {
        AbsFile[] ret = new AbsFile[data.length];
        for (int i = 0; i < data.length; ++i) {
            ret[i] = new FtpFileAdapter(attachedServer, currentDirectory, data[i]);
        }
        return ret;
    }
}
