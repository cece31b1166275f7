/*
 * Adapts a WebDAV RemoteFile to AbsFile. Name, folder and full path are derived from its remote
 * path string, directories are recognised by the mime type DIR, and size and time come from the
 * file's metadata. Rename, delete, move, copy and existence checks are forwarded to the protocol
 * of the attached server, which must be a CommonProtocolServer. An IOException from any of those
 * calls is logged and reported as 0, or as false for exists.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import com.owncloud.android.lib.resources.files.RemoteFile;

import java.io.File;
import java.io.IOException;

public class WebdavFileAdapter extends AbsFile {

    private RemoteFile mFile;

    public WebdavFileAdapter(AbsServer server, RemoteFile file){
        mFile = file;
        attachedServer = server;
    }

    @Override
    public String getFileName(){
        String remotePath=mFile.getRemotePath();
        // A directory path may end with a separator; it is dropped first so the last segment is
        // the name, e.g. /docs/work/ gives work.
        if (isDirectory()&&remotePath.endsWith(File.separator)){
            remotePath=remotePath.substring(0,remotePath.length()-1);
        }
        int separatorIndex = remotePath.lastIndexOf(File.separator);
        if (separatorIndex<0){
            // A path with no separator is already the name.
            return remotePath;
        }else {
            return remotePath.substring(separatorIndex+1);
        }
    }

    @Override
    public String getFileId(){
        return getFileName();
    }

    @Override
    public SmartPath getFolder() {
        String remotePath = mFile.getRemotePath();
        // The folder is the text before the last occurrence of the name, e.g. /docs/work/ gives
        // /docs/. If the name is not found, the folder is empty.
        int index = remotePath.lastIndexOf(getFileName());
        String tempPath = index>=0?remotePath.substring(0,index):"";
        return new SmartPath(tempPath,tempPath,true);
    }

    @Override
    public SmartPath getFullPath() {
        String remotePath = mFile.getRemotePath();
        return new SmartPath(remotePath,remotePath,true);
    }

    @Override
    public long getFileSize() {
        // Directories report size 0 regardless of the stored length.
        return isDirectory() ?0: mFile.getLength();
    }

    @Override
    public long getFileTime() {
        return mFile.getModifiedTimestamp();
    }

    @Override
    public boolean isFile() {
        return !"DIR".equals(mFile.getMimeType());
    }

    @Override
    public boolean isDirectory() {
        return "DIR".equals(mFile.getMimeType());
    }

    @Override
    public boolean isLink() {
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
    public boolean isExecutable() {
        return true;
    }

    @Override
    public Object getOriginFile() {
        return mFile;
    }

    @Override
    public boolean hasPermission() {
        return true;
    }

    @Override
    public int renameTo(String newName) {
        try {
            // The cast throws ClassCastException if the attached server is not a
            // CommonProtocolServer; only IOException is caught here.
            return ((CommonProtocolServer) attachedServer).getProtocol().renameTo(this, newName);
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
    public int moveTo(SmartPath destPath) {
        try {
            return ((CommonProtocolServer) attachedServer).getProtocol().moveTo(this,destPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int copyTo(SmartPath destPath) {
        try {
            return ((CommonProtocolServer) attachedServer).getProtocol().copyTo(this,destPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean exists() {
        try {
            // The protocol reports existence as an int, and only 1 counts as existing.
            return ((CommonProtocolServer) attachedServer).getProtocol().exists(this)==1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
