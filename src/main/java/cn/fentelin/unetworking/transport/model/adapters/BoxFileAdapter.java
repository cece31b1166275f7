/*
 * Wraps a Box item listed in a directory as an AbsFile, using the item's Box id as the file id and
 * its name as the display name. Size and modification time come from the BoxItem unless
 * setFileSize or setModifyTime has stored a nonzero value, which then takes priority. getFileInfo
 * hands this adapter to the protocol for further details. The display name can be replaced with
 * setFileName. Rename, delete, move, copy and exists are forwarded to the attached remote server's
 * protocol.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;

import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;

import java.io.IOException;
import java.util.Date;

public class BoxFileAdapter extends AbsFile {
    private static final String TAG = "BoxFileAdapter";
    private BoxItem mFile;
    private BoxItem mFileAlt;
    /**
     * Starts as the item's name and is replaced by setFileName; getFullPath still reads the name
     * from the BoxItem, not from this field.
     */
    private String fileName;
    protected SmartPath currentDirectory;

    public BoxFileAdapter(AbsServer attachedServer, SmartPath currentDirectory, BoxItem origin) {
        mFile = origin;
        fileName = origin.getName();
        this.attachedServer = attachedServer;
        this.currentDirectory = currentDirectory;
    }

    @Override
    public String getFileName() {
        return fileName;
    }


    @Override
    public String getFileId() {
        return mFile.getId();
    }

    @Override
    public SmartPath getFolder() {
        return currentDirectory;
    }

    @Override
    public SmartPath getFullPath() {
        // The appended segment pairs the item's name with its Box id.
        return currentDirectory.appendBy(mFile.getName(), mFile.getId(), false);
    }

    @Override
    public long getFileSize() {
        // A value of 0 means nothing was set through setFileSize, so a stored size of 0 falls back
        // to the item's size; a null item size also gives 0.
        if (fileSize != 0) {
            return fileSize;
        }
        if (mFile.getSize() == null) {
            return 0L;
        } else {
            return mFile.getSize();
        }
    }

    /**
     * Override values for size and time, filled by setFileSize and setModifyTime; 0 means unset.
     */
    private long fileSize;
    private long modifyTime;

    @Override
    public long getFileTime() {
        // Falls back from the modified date to the created date, then to 0 when the item has
        // neither.
        if (modifyTime != 0) {
            return modifyTime;
        }
        Date modifiedAt = mFile.getModifiedAt();
        if (modifiedAt == null) {
            modifiedAt = mFile.getCreatedAt();
        }
        return modifiedAt != null ? modifiedAt.getTime() : 0L;
    }

    @Override
    public Object getOriginFile() {
        return null;
    }

    @Override
    public boolean isFile() {
        // Types other than "file" and "folder" make both isFile and isDirectory false.
        return mFile.getType().equals("file");
    }

    @Override
    public boolean isDirectory() {
        return mFile.getType().equals("folder");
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
            // An IOException is printed and 0 returned; delete, moveTo and copyTo behave alike.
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
    public void setFileName(String newName) {
        this.fileName = newName;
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
            // True only when the protocol returns exactly 1.
            return ((AbsRemoteServer) attachedServer).getProtocol().exists(this) == 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null page of items gives an empty array; otherwise the array is sized by data.size() and
     * filled in iteration order.
     */
    public static AbsFile[] convert(BoxIteratorItems data, AbsServer attachedServer, SmartPath currentDirectory) {
        if (data == null) {
            return new AbsFile[0];
        }
        AbsFile[] ret = new AbsFile[data.size()];
        int i = 0;
        for (BoxItem item : data) {
            ret[i++] = new BoxFileAdapter(attachedServer, currentDirectory, item);
        }
        return ret;
    }

    /**
     * Hands this adapter to the protocol's getFileInfo, with no exception handling here.
     */
    @Override
    public void getFileInfo() {
        ((AbsRemoteServer) attachedServer).getProtocol().getFileInfo(this);
    }

    @Override
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }


    @Override
    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Override
    public void setParentId(String parentId) {
        // Skipped when no directory is known; otherwise the parent id is passed to appendBy with
        // an empty name.
        if (currentDirectory != null) {
            currentDirectory.appendBy("", parentId, false);
        }
    }
}
