/*
 * Presents one entry of an SFTP directory listing as an AbsFile. Size, time and type come from the
 * entry's attributes, and the path is built by appending the entry name to the listed folder's
 * path. Readable, writable and executable are reported true unconditionally. convert turns a
 * listing into adapters, leaving out the . and .. entries.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import android.util.Log;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.jcraft.jsch.ChannelSftp;

import java.util.Arrays;
import java.util.Vector;

public class SftpFileAdapter extends AbsFile {

    private static final String TAG = "SftpFileAdapter";
    private ChannelSftp.LsEntry mFile;
    private SmartPath fullPath;
    public SftpFileAdapter(AbsRemoteServer server, SmartPath path, ChannelSftp.LsEntry file){
        mFile=file;
        attachedServer =server;
        // The entry's file name serves as both the name and the id of the new last path segment.
        fullPath=path.appendBy(file.getFilename(),file.getFilename(),true);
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
    public SmartPath getFolder(){
        SmartPath path = fullPath.copy();
        path.removeLast();
        return path;
    }

    @Override
    public SmartPath getFullPath() {
        return fullPath.copy();
    }

    @Override
    public long getFileSize() {
        return mFile.getAttrs().getSize();
    }

    @Override
    public long getFileTime() {
        // SFTP mtime is in seconds and getMTime returns an int. Boxing to Long makes the
        // multiplication 64-bit, so e.g. 2000000000 s becomes 2000000000000 ms without int
        // overflow.
        return Long.valueOf(mFile.getAttrs().getMTime())*1000;
    }

    @Override
    public boolean isFile() {
        // Anything that is not a directory, links included, counts as a file.
        return !mFile.getAttrs().isDir();
    }

    @Override
    public boolean isDirectory() {
        return mFile.getAttrs().isDir();
    }

    @Override
    public boolean isLink() {
        return mFile.getAttrs().isLink();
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
    public Object getOriginFile() {
        return mFile;
    }

    public static SftpFileAdapter[] convert(Vector<ChannelSftp.LsEntry> files, AbsRemoteServer server, SmartPath fatherPath){
        if (files==null){
            return new SftpFileAdapter[0];
        }
        SftpFileAdapter[] result = new SftpFileAdapter[files.size()];
        int file_cursor=0;
        for (int i=0;i<files.size();i++){
            ChannelSftp.LsEntry file=files.get(i);
            Log.i(TAG, file.toString());
            // The self and parent entries are skipped, so their unused slots are trimmed off by
            // the copyOf below.
            if (file.getFilename().equals(".")||file.getFilename().equals("..")){
                continue;
            }
            result[file_cursor++]=new SftpFileAdapter(server,fatherPath,files.get(i));
        }
        return Arrays.copyOf(result,file_cursor);
    }
}
