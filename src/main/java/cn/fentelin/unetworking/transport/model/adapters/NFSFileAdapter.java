/*
 * Wraps an NFSv3 file as an AbsFile using one attribute snapshot taken when it is built. Later
 * type, size, time and permission answers therefore do not contact the server again. The
 * Nfs3File's path serves as both name and id of the full path. convert fetches attributes for each
 * listed file with one retry, and drops any file whose attributes never arrive.
 */
package cn.fentelin.unetworking.transport.model.adapters;

import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import com.emc.ecs.nfsclient.nfs.NfsGetAttributes;
import com.emc.ecs.nfsclient.nfs.NfsType;
import com.emc.ecs.nfsclient.nfs.io.Nfs3File;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class NFSFileAdapter extends AbsFile {

    private static final int FILE_INFO_RETRIEVE_TIME = 2;

    private Nfs3File mFile;
    private SmartPath fullPath;
    private boolean isFile = false, isDirectory = false, isReadable = false, isWritable = false;
    /**
     * Private: instances come only from convert, which has already fetched the attributes.
     */
    private NFSFileAdapter(AbsRemoteServer server,Nfs3File file,NfsGetAttributes attribute){
        mFile=file;
        attachedServer = server;
        fileTime = attribute.getMtime().getTimeInMillis();
        isFile = attribute.getType() == NfsType.NFS_REG;
        isDirectory = attribute.getType() == NfsType.NFS_DIR;
        fileSize = isDirectory ? 0 : attribute.getSize();
        // Read and write are tested on mode bits 0x4 and 0x2, which in the POSIX mode layout
        // belong to the lowest (others) permission triple.
        isReadable = (attribute.getMode() & 0x4) != 0;
        isWritable = (attribute.getMode() & 0x2 )!= 0;
        fullPath=new SmartPath(file.getPath(),file.getPath(),true);
    }

    /**
     * These initializers run before the constructor body even though they appear after it, so the
     * values the constructor assigns are kept.
     */
    private long fileSize = 0;
    private long fileTime = 0;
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
        return fileSize;
    }

    @Override
    public long getFileTime() {
        return fileTime;
    }

    @Override
    public boolean isFile() {
        return isFile;
    }

    @Override
    public boolean isDirectory() {
        return isDirectory;
    }

    @Override
    public boolean isLink() {
        return false;
    }

    @Override
    public boolean isReadable() {
        return isReadable;
    }

    @Override
    public boolean isWritable() {
        return isWritable;
    }

    @Override
    public boolean isExecutable() {
        return false;
    }

    @Override
    public Object getOriginFile() {
        return mFile;
    }

    public static AbsFile[] convert(List<Nfs3File>files,AbsRemoteServer server){
        AbsFile[] result = new AbsFile[files.size()];
        int files_cursor= 0;
        for (Nfs3File file:files){
            // Up to FILE_INFO_RETRIEVE_TIME attempts per file. A success stores the adapter and
            // breaks, while an IOException is logged and the attempt repeats.
            for (int i = 0;i < FILE_INFO_RETRIEVE_TIME;i++){
                try {
                    NfsGetAttributes nfsAttribute = file.getAttributes();
                    NFSFileAdapter currentFile = new NFSFileAdapter(server,file,nfsAttribute);
                    result[files_cursor++]=currentFile;
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Files that failed every attempt take no slot, so the array is trimmed to the filled
        // count; e.g. 3 files with the second failing twice yield 2 adapters.
        return Arrays.copyOf(result,files_cursor);
    }
}
