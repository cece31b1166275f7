/*
 * Adapts a MetaData entry from a Dropbox-style listing to AbsFile. The entry name is used as both
 * name and file id, while the separate metadata id is exposed through getId. The full path is the
 * listing directory's path string with the name added, rebuilt as a new SmartPath whose name and
 * id are that same string. Type comes from the entry tag and time from a DateUtils conversion of
 * the server-modified value. File operations go to the attached server's protocol.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.util.DateUtils;

import com.owncloud.android.lib.common.utils.MetaData;

import java.io.IOException;
import java.util.List;

public class DropboxFileAdapter extends AbsFile {
    protected SmartPath currentDirectory;
    protected MetaData mFile;

    public DropboxFileAdapter(AbsServer attachedServer, SmartPath currentDirectory, MetaData origin) {
        mFile = origin;
        this.attachedServer = attachedServer;
        this.currentDirectory = currentDirectory;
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
        // appendPath yields a string, which becomes both name and id of a fresh SmartPath instead
        // of extending currentDirectory.
        String id = currentDirectory.appendPath(mFile.getName());
        return new SmartPath(id, id, true);
    }

    @Override
    public long getFileSize() {
        return mFile.getSize();
    }

    @Override
    public long getFileTime() {
        // The server-modified value is converted to milliseconds by
        // DateUtils.getDropboxMillisecond.
        return DateUtils.getDropboxMillisecond(mFile.getServer_modified());
    }

    @Override
    public Object getOriginFile() {
        return mFile;
    }

    @Override
    public boolean isFile() {
        // Calling equals on the literal keeps a null tag from throwing; an entry whose tag is
        // neither "file" nor "folder" is neither a file nor a directory.
        return "file".equals(mFile.getTag());
    }

    @Override
    public boolean isDirectory() {
        return "folder".equals(mFile.getTag());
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

    /**
     * The metadata's own id, separate from getFileId, which returns the name.
     */
    public String getId() {
        return mFile.getId();
    }

    @Override
    public int renameTo(String fileName) {
        try {
            // An IOException is printed and 0 returned; delete, moveTo and copyTo follow the same
            // pattern.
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
            // Exists only when the protocol reports exactly 1.
            return ((AbsRemoteServer) attachedServer).getProtocol().exists(this) == 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static AbsFile[] convert(List<MetaData> data, AbsServer attachedServer, SmartPath currentDirectory) {
        // A null listing returns an empty array; otherwise each entry is wrapped with the same
        // server and directory.
        if (data == null) {
            return new AbsFile[0];
        }
        AbsFile[] ret = new AbsFile[data.size()];
        for (int i = 0; i < data.size(); ++i) {
            ret[i] = new DropboxFileAdapter(attachedServer, currentDirectory, data.get(i));
        }
        return ret;
    }
}
