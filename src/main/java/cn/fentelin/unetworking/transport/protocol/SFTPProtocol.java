/*
 * Carries out remote file operations over SFTP with the JSch library: listing, existence checks,
 * rename, move, delete, copy, folder creation, resumable single-file and folder transfers, and
 * stream access for readers and writers. Most operations open a fresh SSH session and SFTP channel
 * with connectChannel and always release it with disconnectChannel before returning. Folder
 * transfers are the exception: one channel is shared by the whole traversal and by every sub-file
 * transfer. For stream access, prepareForTransmitting or prepareForReceiving hands out a channel,
 * and the caller keeps it until it passes it to closeConnection. Outcomes are reported as integer
 * codes, with a pause flag checked between chunks and a bounded retry loop for folder contents.
 */
package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.SftpFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.reader.SFTPBytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.model.writer.SFTPBytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;

public class SFTPProtocol extends IProtocol{
    private static final String TAG = "SFTPProtocol";
    /**
     * Size of each read and write chunk in transmitSingleFile. The pause flag is checked once per
     * chunk, so a pause takes effect within at most this many bytes; copyFile uses its own 16 KiB
     * buffer instead.
     */
    private static final int SFTP_BUFFER_SIZE = 10240;
    /**
     * The standard SSH port.
     */
    public static final int DEFAULT_PORT = 22;
    /**
     * Passed to Session.setTimeout, which JSch reads in milliseconds, so connecting and socket
     * reads give up after five seconds.
     */
    private static final int TIME_OUT_LIMIT = 5000;


    public SFTPProtocol(Context context, AbsRemoteServer server){
        super(context,server);
    }


    @Override
    public int getType() {
        return 1200;
    }

    /**
     * Builds a new JSch session from the server's host, port, user and password, then opens an
     * "sftp" channel on it. Every call creates a separate session, so callers own the returned
     * channel and must hand it to disconnectChannel. A JSchException is rethrown as an IOException
     * that keeps only the message text, and login depends on that text.
     */
    private ChannelSftp connectChannel() throws IOException {
        CommonProtocolServer server = (CommonProtocolServer)mServer;
        String username  = server.getAccountInfo().getUser();
        String host = server.getHost();
        String password = server.getAccountInfo().getPassword();
        int port = server.getPort();

        JSch jsch = new JSch();
        try {
            Session sshSession = jsch.getSession(username, host ,port);
            // The password is set only when one is present; otherwise JSch authenticates without
            // it.
            if (password != null) {
                sshSession.setPassword(password);
            }
            Properties sshConfig = new Properties();
            // With StrictHostKeyChecking set to "no", JSch accepts the server's host key without a
            // known-hosts entry, so connecting needs no prior key setup.
            sshConfig.put("StrictHostKeyChecking", "no");
            sshSession.setConfig(sshConfig);
            sshSession.setTimeout(TIME_OUT_LIMIT);
            sshSession.connect();
            ChannelSftp channel = (ChannelSftp) sshSession.openChannel("sftp");
            channel.connect();
            return channel;
        } catch (JSchException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Tears down in order: quit ends the SFTP subsystem, disconnect closes the channel, and then
     * the owning session is closed. Closing the channel alone would leave the SSH session open. A
     * null channel is ignored, which lets finally blocks call this even when connecting failed.
     */
    private void disconnectChannel(ChannelSftp channel){
        if (channel != null){
            channel.quit();
            channel.disconnect();
            try {
                // getSession declares JSchException, so session teardown sits in its own try; a
                // failure there is only printed.
                if (channel.getSession() != null){
                    channel.getSession().disconnect();
                }
            } catch (JSchException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public SmartPath getRootDir() {
        return new SmartPath();
    }

    @Override
    public int login() throws IOException {
        int result = 1;
        ChannelSftp channel = null;
        try{
            channel = connectChannel();
            if(channel != null)
                return 1;
            else
                return 0;
        }catch(IOException e){
            if(e.getMessage().equals("Auth fail"))
                return 3;
            else
                result = 0;
        }finally {
            disconnectChannel(channel);
        }
        return result;
    }

    @Override
    public int login(String accountId) throws IOException {
        return 0;
    }

    @Override
    public int loginAnonymous() throws IOException {
        return 0;
    }

    @Override
    public int logout() throws IOException {
        return 0;
    }

    /**
     * Changes the channel's working directory to the path's name path plus a trailing slash, with
     * backslashes turned into forward slashes. It returns false when the server refuses the cd.
     * createFolder relies on this so that its mkdir with a bare name lands inside the given
     * directory.
     */
    protected boolean changeDir(ChannelSftp channel,SmartPath path){
        String path_string = path.namePath() + "/";
        if((path_string !=null) && (!path_string.trim().equals("")))
        {
            try{
                channel.cd(path_string.replaceAll("\\\\","/"));
                return true;
            }catch(SftpException e){
                return false;
            }
        }
        return false;
    }

    @Override
    public int renameTo(AbsFile absFile, String newName) throws IOException {
        ChannelSftp channel = connectChannel();
        int result = 0;
        String oldPathName = absFile.getFullPath().namePath();
        String newPathName = absFile.getFolder().appendPath(newName);
        try {
            channel.rename(oldPathName,newPathName);
            result = 1;
        } catch (SftpException e){
            e.printStackTrace();
        } finally {
            disconnectChannel(channel);
        }
        return result;
    }

    @Override
    public int switchAccount(AccountInfo accountInfo) throws IOException {
        return 0;
    }

    @Override
    public int replaceFileWithNewName(SmartPath path, String newName) throws IOException {
        int result = 0;
        ChannelSftp channel = connectChannel();
        SmartPath newPath = path.copy();
        newPath.removeLast();
        newPath.appendSelf(newName,newName,false);
        try {
            // A failed rm is only printed, since the usual cause is that no file with the new name
            // exists yet; the rename below still decides the result.
            channel.rm(newPath.namePath());
        } catch (SftpException e) {
            e.printStackTrace();
        }
        try {
            channel.rename(path.namePath(),newPath.namePath());
            result = 1;
        } catch (SftpException e){
            e.printStackTrace();
        } finally {
            disconnectChannel(channel);
        }
        return result;
    }

    @Override
    public int replaceFileWithNewNameAtTaskEnd(SmartPath path, String newName) throws IOException {
        int result = 0;
        ChannelSftp channel = connectChannel();
        SmartPath newPath = path.copy();
        newPath.removeLast();
        newPath.appendSelf(newName,newName,false);

        try {
            channel.rm(newPath.namePath());
        } catch (SftpException e) {
            e.printStackTrace();
        }
        try {
            channel.rename(path.namePath(),newPath.namePath());
            result = 1;
        } catch (SftpException e){
            e.printStackTrace();
        } finally {
            disconnectChannel(channel);
        }
        return result;
    }

    @Override
    public int delete(AbsFile file) throws IOException {
        int result = 0;

        ChannelSftp channel = connectChannel();
        if(file.isDirectory()){
            result = deleteFolder(file,channel);
        }else{
            result = deleteSingleFile(file,channel);
        }
        disconnectChannel(channel);
        return result;
    }

    /**
     * Removes one remote file by its full path. It returns 1 on success and 0 on an SftpException,
     * which is logged and not rethrown.
     */
    protected int deleteSingleFile(AbsFile file,ChannelSftp channel) throws IOException{
        int result = 0;
        try {
            channel.rm(file.getFullPath().namePath());
            Log.i(TAG,"delete file succeed: " + file.getFullPath().namePath());
            result = 1;
        } catch (SftpException e) {
            Log.i(TAG,"delete file failed: " + file.getFullPath().namePath() + " " + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes a directory depth first: each child is removed, recursing into sub-folders, and then
     * the now empty folder is removed with rmdir. If a child fails, the loop stops at once but
     * rmdir is still tried; that rmdir normally fails because entries remain, so the method
     * returns 0. A file passed in gives 0 straight away.
     */
    protected int deleteFolder(AbsFile file,ChannelSftp channel) throws IOException{
        int result = 0;
        if(!file.isDirectory()){
            return  result;
        }
        try {
            SmartPath smartPath = file.getFullPath();
            SftpFileAdapter[] subFiles = SftpFileAdapter.convert(channel.ls(smartPath.namePath()+"/"),mServer,smartPath);
            for(AbsFile subFile : subFiles){
                Log.i(TAG,"try to delete sub file: " + subFile.getFullPath().namePath());
                if(subFile.isDirectory()){
                    if(deleteFolder(subFile,channel) != 1)
                        break;
                }else{
                    if(deleteSingleFile(subFile,channel) != 1)
                        break;
                }
            }
            Log.i(TAG,"try to delete folder: " + smartPath.namePath());
            channel.rmdir(smartPath.namePath());
            Log.i(TAG,"delete folder succeed: " + file.getFullPath().namePath());
            result = 1;
        } catch (SftpException e) {
            Log.i(TAG,"delete folder failed: " + file.getFullPath().namePath() + " " + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int moveTo(AbsFile absFile, SmartPath destinationPath) throws IOException {
        int result = 0;
        ChannelSftp channel = connectChannel();
        String oldPathName = absFile.getFullPath().namePath();
        String newPathName = destinationPath.appendPath(absFile.getFileName());
        try {
            channel.rename(oldPathName,newPathName);
            result = 1;
        } catch (SftpException e){
            e.printStackTrace();
        } finally {
            disconnectChannel(channel);
        }
        return result;
    }

    @Override
    public int copyTo(AbsFile sourceFile, SmartPath destinationPath) throws IOException {
        int result = 0;
        ChannelSftp read_channel = connectChannel();
        ChannelSftp write_channel = connectChannel();

        SmartPath desPath = destinationPath.appendBy(sourceFile.getFileName(),sourceFile.getFileName(),false);

        try {
            write_channel.lstat(desPath.namePath());
            disconnectChannel(read_channel);
            disconnectChannel(write_channel);
            // This IOException is not caught by the SftpException handler below, so it reaches the
            // caller.
            throw new IOException("file exists");
        } catch (SftpException e) {
            // the destination does not exist yet, so the copy can go ahead
            boolean copied = false;
            try {
                if(sourceFile.isFile()){
                    copied =  copyFile(read_channel,write_channel,sourceFile,destinationPath);
                }else{
                    copied = copyFolder(read_channel,write_channel,sourceFile,destinationPath);
                }
            } finally {
                // Both channels are released here whether or not the copy threw, so copyFile and
                // copyFolder never close them.
                disconnectChannel(read_channel);
                disconnectChannel(write_channel);
            }
            if(copied){
                result = 1;
            }
        }
        return result;
    }

    /**
     * Streams one remote file from the read channel into destinationPath plus the file's name on
     * the write channel, in 16 KiB chunks until EOF. It returns true only if the full loop ran.
     * Any SFTP or I/O error is printed and gives false.
     */
    protected boolean copyFile(ChannelSftp read_channel,ChannelSftp write_channel,AbsFile sourceFile, SmartPath destinationPath){
        InputStream in = null;
        OutputStream out = null;
        boolean result = false;

        try {
            in = read_channel.get(sourceFile.getFullPath().namePath());
            String destination = destinationPath.appendPath(sourceFile.getFileName());
            out = write_channel.put(destination);

            if(in != null && out != null){
                byte[] buf = new byte[16 * 1024];
                int len;
                while ((len = in.read(buf)) != -1){
                    out.write(buf,0,len);
                }
                result = true;
            }
        } catch (SftpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if(in != null){
                    in.close();
                }
                if(out != null){
                    // flush before close pushes any buffered bytes to the server before the put
                    // stream ends the remote write.
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Creates the destination folder, lists the source folder and copies each child into that new
     * folder, recursing for sub-folders. A failed child sets the result to false but the loop
     * keeps going, so as much as possible is copied. If mkdir or the listing fails, the
     * SftpException makes the whole folder return false. Example: copying /a/b into /c makes /c/b,
     * and /a/b/f goes to /c/b/f.
     */
    private  boolean copyFolder(ChannelSftp read_channel,ChannelSftp write_channel,AbsFile sourceFile, SmartPath destinationPath) {
        boolean result = true;

        try {
            String folder_destination = destinationPath.appendPath(sourceFile.getFileName());
            write_channel.mkdir(folder_destination);

            SmartPath source_folder = sourceFile.getFullPath();
            SftpFileAdapter[] subFiles = SftpFileAdapter.convert(read_channel.ls(source_folder.namePath()+"/"),mServer,sourceFile.getFullPath());
            for(AbsFile subFile : subFiles){
                if(subFile.isFile()){
                    if(!copyFile(read_channel,write_channel,subFile,destinationPath.appendBy(sourceFile.getFileName(),sourceFile.getFileId(),false)))
                        result = false;
                }else if(subFile.isDirectory()){
                    if(!copyFolder(read_channel,write_channel,subFile,destinationPath.appendBy(sourceFile.getFileName(),sourceFile.getFileId(),false)))
                        result = false;
                }
            }

        } catch (SftpException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    @Override
    public int exists(AbsFile file) throws IOException {
        int result = 0;
        ChannelSftp channel = connectChannel();
        try {
            String fullPath = file.getFullPath().namePath();
            SftpATTRS attrs = channel.lstat(fullPath);
            Log.i(TAG,attrs.toString());
            result = 1;
        } catch (SftpException e) {
            e.printStackTrace();
        } finally {
            disconnectChannel(channel);
        }
        return result;
    }

    @Override
    public AbsFile[] list(SmartPath dir) throws IOException {
        ChannelSftp channel = connectChannel();

        try {
            String namePath = dir.namePath();
            return SftpFileAdapter.convert(channel.ls(namePath+"/"),mServer,dir);
        } catch (SftpException e) {
            e.printStackTrace();
        } finally {
            disconnectChannel(channel);
        }
        return new AbsFile[0];
    }


    @Override
    public Pair<String, String> createFolder(SmartPath containDir, String name) throws IOException {
        ChannelSftp channel = connectChannel();
        try {
            if(changeDir(channel,containDir) == false){
                return null;
            }else{
                channel.mkdir(name);
                return new Pair<String, String>(name,name);
            }
        } catch (SftpException e) {
            e.printStackTrace();
            return null;
        } finally {
            disconnectChannel(channel);
        }
    }


    /**
     * Prepares an upload. When resuming, the size of the existing remote file is the number of
     * bytes to skip. The remote stream is then opened with OVERWRITE when nothing is skipped, or
     * with APPEND plus a matching seek in the local file. Example: 4096 bytes already on the
     * server for a 10000 byte file leads to APPEND, a local seek to 4096, and 5904 bytes left to
     * send. Errors are swallowed, so callers must check isValid.
     */
    protected RafRetriever createUploadRetriever(String localPath, String remotePath,ChannelSftp channel, boolean needBasePosition){

        RafRetriever rafRetriever = new RafRetriever();
        if (needBasePosition){
            try {
                SftpATTRS attrs = channel.lstat(remotePath);
                // If lstat fails, for instance because no remote file exists yet, skippedBytes
                // keeps its starting value and the upload starts from the beginning.
                rafRetriever.skippedBytes = attrs.getSize();
            } catch (SftpException e) {
                e.printStackTrace();
            }
        }

        try{
            rafRetriever.raf = new RandomAccessFile(localPath,"r");
            if(rafRetriever.skippedBytes == 0){
                rafRetriever.outputStream = channel.put(remotePath, ChannelSftp.OVERWRITE);
            }else{
                // continue after the part already on the server
                rafRetriever.outputStream = channel.put(remotePath,ChannelSftp.APPEND);
                rafRetriever.raf.seek(rafRetriever.skippedBytes);
            }
        }catch(SftpException e){
        } catch (IOException e) {
        }
        return rafRetriever;
    }

    /**
     * Prepares a download. When resuming and the local file exists, its length is the offset: the
     * remote read starts there with get(path, null, offset), and the local file is opened in
     * append mode. Example: a 2048 byte partial file resumes the remote read at byte 2048.
     * Otherwise the remote file is read from the start and the local file is truncated. Errors are
     * swallowed, so callers check isValid.
     */
    protected StreamRetriever createDownloadRetriever(String localPath, String remotePath,ChannelSftp channel, boolean needBasePosition){

        StreamRetriever streamRetriever = new StreamRetriever();
        File localFile = new File(localPath);
        if (needBasePosition && localFile.exists()){
            streamRetriever.skippedBytes = localFile.length();
        }

        try {
            if(streamRetriever.skippedBytes != 0){
                streamRetriever.inputStream = channel.get(remotePath,null,streamRetriever.skippedBytes);
                streamRetriever.outputStream = new FileOutputStream(localFile,true);
            }else{
                streamRetriever.inputStream = channel.get(remotePath);
                streamRetriever.outputStream = new FileOutputStream(localFile,false);
            }
        } catch (SftpException e) {

        } catch (IOException e) {

        }
        return streamRetriever;
    }


    @Override
    protected int transmitSingleFile(cn.fentelin.unetworking.transport.transmit.AbsTask task,MyRetriever retriever,boolean isContinue) throws IOException {
        task.setTotalTransmittedSize(isContinue?retriever.skippedBytes : 0);
        byte[] streamBuf = new byte[SFTP_BUFFER_SIZE];
        int len = 0;
        while ((len=retriever.read(streamBuf)) != -1) {
            if(task.checkPauseFlag() == true){
                return 7;
            }
            retriever.write(streamBuf,0,len);
            task.addTransmittedSizeBy(len);
        }
        if(task.getFileSize() == task.getTotalTransmittedSize())
            return 8;
        return 102;
    }


    @Override
    public int uploadSingleFile(AbsTask task, boolean isContinue) {
        String localPath = task.getSrcFolder().appendPath(task.getFileName());
        String remotePath = task.getDesFolder().appendPath(task.getFileName());
        ChannelSftp channel = null;
        try {
            channel = connectChannel();
        } catch (IOException e) {
            return 103;
        }
        RafRetriever retriever = createUploadRetriever(localPath,remotePath,channel,isContinue);
        if(retriever == null){
            if(retriever != null) retriever.releaseStreams();
            disconnectChannel(channel);
            return 103;
        }
        try {
            if(!retriever.isValid()){
                retriever.releaseStreams();
                return 103;
            }
            // startDataTransfer runs only after the streams have opened, just before bytes begin
            // to move.
            task.startDataTransfer();
            return transmitSingleFile(task,retriever,isContinue);
        } catch (IOException e) {
        }finally {
            if(retriever != null) retriever.releaseStreams();
            disconnectChannel(channel);
        }
        return 103;
    }

    @Override
    public int uploadFileInFolder(AbsTask task, File absFile) {
        return 0;
    }

    @Override
    public int uploadFolder(AbsTask task, boolean isContinue) {
        int result = 100;
        if(isContinue == false){
            task.getSubFileToTransQueue().clear();
        }

        SmartPath localBasePath = task.getSrcFolder();
        SmartPath remoteBasePath = task.getDesFolder();
        String folderName = task.getFileName();

        ChannelSftp channel = null;
        try {
            channel = connectChannel();
        } catch (IOException e) {
            return 103;
        }

        try {
            String localDir = localBasePath.appendPath(folderName);
            File localFolder = new File(localDir);
            if(!localFolder.exists()){
                result = 100;
                return result;
            }

            // A depth of 0 is the remote root, which is assumed to exist, so only deeper parents
            // are checked with lstat.
            if(remoteBasePath.getDepth() > 0){
                result = 101;
                try{
                    channel.lstat(remoteBasePath.namePath());
                }catch (SftpException e){
                    return result;
                }
            }

            try{
                // A failed mkdir is only printed because the folder may already exist; the lstat
                // that follows is what decides whether to go on.
                channel.mkdir(remoteBasePath.appendPath(folderName));
            }catch (SftpException e) {
                e.printStackTrace();
            }

            result = 104;
            try{
                channel.lstat(remoteBasePath.appendPath(folderName));
            }catch (SftpException e){
                return result;
            }

            if(isContinue == false){
                result = 103;
                try {
                    // On a fresh start the queue is filled from a local traversal. The total size
                    // then counts file entries only, and both progress counters are reset to zero.
                    task.calculateSize();
                    task.getSubFileToTransQueue().addAll(traverseLocalFolder(task));
                } catch (IOException e) {
                    return result;
                }

                long totalSize = 0;
                for(AbsFile subFile : task.getSubFileToTransQueue()){
                    totalSize += subFile.isFile()?subFile.getFileSize():0;
                }
                task.setSize(totalSize);
                task.setTotalTransmittedSize(0);
                task.setCompletedFilesSize(0);
            }else{
                // On resume, progress falls back to the size of the fully completed files, because
                // any partly sent file is uploaded again from its start.
                task.setTotalTransmittedSize(task.getCompletedFilesSize());
            }

            task.startDataTransfer();

            result = 8;
            List<AbsFile> failed = new ArrayList<>();
            int loop_count = 0;
            final int MAX_COUNT = 3;
            while(!task.getSubFileToTransQueue().isEmpty()){
                if(task.checkPauseFlag() == true){
                    result = 7;
                    return result;
                }

                // The head of the queue is processed until it succeeds or is set aside, so entries
                // are handled strictly in traversal order.
                final AbsFile subFile = task.getSubFileToTransQueue().element();

                // after too many retries the file is set aside and put back into the queue at the end
                if(loop_count > MAX_COUNT){
                    failed.add(subFile);
                    task.getSubFileToTransQueue().remove(subFile);
                    loop_count = 0;
                    continue;
                }

                final long transmittedSize = task.getTotalTransmittedSize();
                int finished = uploadFileInFolderWithChannel(task,(File)subFile.getOriginFile(),channel);

                if(subFile.isFile()){
                    if(finished != 8){
                        // The partial bytes of the failed attempt are taken back out of progress,
                        // and the retry waits three seconds.
                        task.setTotalTransmittedSize(transmittedSize);
                        loop_count ++;

                        try {
                            Thread.sleep(1000 * 3);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else{
                        task.getSubFileToTransQueue().remove(subFile);
                        task.addFolderTransmittedSizeBy(subFile.isFile()?subFile.getFileSize() : 0);
                        loop_count = 0;
                    }
                }else{
                    // Directory entries leave the queue whatever their result, since their mkdir
                    // also fails when the remote folder already exists.
                    task.getSubFileToTransQueue().remove(subFile);
                    task.addFolderTransmittedSizeBy(0);
                    loop_count = 0;
                }

            }

            // Entries that were set aside are put back on the task's queue, so a later resumed
            // call can try them again; any leftover turns the result into 106.
            task.getSubFileToTransQueue().addAll(failed);
            if(task.getSubFileToTransQueue().isEmpty()){
                return result;
            }else{
                result = 106;
                return result;
            }

        } finally {
            disconnectChannel(channel);
        }

    }

    /**
     * Transfers one entry of a folder upload to the matching remote location. The local parent
     * directory, with the local base prefix removed, is appended to the remote base. Example: base
     * /sdcard with file /sdcard/photos/x/1.jpg gives the relative part /photos/x under the
     * destination folder. Directories are created with mkdir, giving 8, or 104 when mkdir fails.
     * Files are always sent from the start with OVERWRITE, and the code from transmitSubFile is
     * returned; an IOException gives 106.
     */
    public int uploadFileInFolderWithChannel(AbsTask task,File absFile,ChannelSftp channel){
        SmartPath localBasePath = task.getSrcFolder();
        SmartPath remoteBasePath = task.getDesFolder();

        String localName = absFile.getName();
        String localParents = absFile.getParent();
        if(localParents.startsWith(localBasePath.namePath())){
            localParents = localParents.substring(localBasePath.namePath().length());
        }
        SmartPath smartPath = remoteBasePath.appendBy(localParents,localParents,true);

        if(absFile.isDirectory()){
            try {
                channel.mkdir(smartPath.appendPath(localName));
                return 8;
            } catch (SftpException e) {
               return 104;
            }
        }else{

            RafRetriever retriever = null;
            try {
                retriever = createUploadRetriever(absFile.getAbsolutePath(),smartPath.appendPath(localName),channel,false);
                if(retriever == null){
                    return 103;
                }

                if(!retriever.isValid()){
                    return 103;
                }

                int finished = transmitSubFile(task,retriever);
                return finished;

            } catch (IOException e){
                return 106;
            } finally {
                if(retriever != null)
                    retriever.releaseStreams();
            }
        }
    }


    @Override
    public int downloadSingleFile(AbsTask task, boolean isContinue) {
        String localpath = task.getDesFolder().appendPath(task.getFileName());
        String remotePath = task.getSrcFolder().appendPath(task.getFileName());
        ChannelSftp channel = null;
        try {
            channel = connectChannel();
        } catch (IOException e) {
            return 103;
        }
        StreamRetriever retriever = createDownloadRetriever(localpath,remotePath,channel,isContinue);
        if(retriever == null){
            if(retriever != null) retriever.releaseStreams();
            disconnectChannel(channel);
            return 103;
        }
        try {
            if(!retriever.isValid()){
                retriever.releaseStreams();
                return 103;
            }
            task.startDataTransfer();

            return transmitSingleFile(task,retriever,isContinue);

        } catch (IOException e) {
        } finally {
            if(retriever != null) retriever.releaseStreams();
            disconnectChannel(channel);
        }
        return 103;
    }

    @Override
    public int downloadFileInFolder(AbsTask task, AbsFile absFile) {
        return 0;
    }

    @Override
    public int downloadFolder(cn.fentelin.unetworking.transport.transmit.AbsTask task, boolean isContinue) {
        int result = 101;
        if(isContinue == false){
            task.getSubFileToTransQueue().clear();
        }
        SmartPath remoteBasePath = task.getSrcFolder();
        SmartPath localBasePath = task.getDesFolder();
        String folderName = task.getFileName();
        ChannelSftp channel = null;
        try {
            channel = connectChannel();
        } catch (IOException e) {
            return 103;
        }
        try {
            result = 100;
            try{
                channel.lstat(remoteBasePath.appendPath(folderName));
            }catch (SftpException e){
                return result;
            }

            String localDir = localBasePath.namePath();
            File localFolder = new File(localDir);
            if(!localFolder.exists()){
                result = 101;
                return result;
            }

            File localChildFolder = new File(localBasePath.appendPath(folderName));
            if(!localChildFolder.exists()){
                if(localChildFolder.mkdir() == false){
                    result = 104;
                    return result;
                }
            }

            if(isContinue == false){
                task.calculateSize();
                // The breadth-first traversal puts each directory ahead of its contents, so local
                // folders are created before the files that go into them.
                Queue<AbsFile> traversed = traverseRemoteFolderWithChannel(task,channel);
                if(traversed == null){
                    return 103;
                }
                task.getSubFileToTransQueue().addAll(traversed);

                long totalSize = 0;
                for(AbsFile subFile : task.getSubFileToTransQueue()){
                    totalSize += subFile.isFile()?subFile.getFileSize():0;
                }
                task.setSize(totalSize);

                task.setTotalTransmittedSize(0);
                task.setCompletedFilesSize(0);
            }else{
                task.setTotalTransmittedSize(task.getCompletedFilesSize());
            }

            task.startDataTransfer();

            result = 8;
            List<AbsFile> failed = new ArrayList<>();
            int loop_count = 0;
            final int MAX_COUNT = 3;
            while(!task.getSubFileToTransQueue().isEmpty()){
                if(task.checkPauseFlag() == true){
                    result = 7;
                    return result;
                }

                final AbsFile subFile = task.getSubFileToTransQueue().element();

                // after too many retries the file is set aside and put back into the queue at the end
                if(loop_count > MAX_COUNT){
                    failed.add(subFile);
                    task.getSubFileToTransQueue().remove(subFile);
                    loop_count = 0;
                    continue;
                }

                // Progress is saved before each attempt so that a failed attempt's partial bytes
                // can be subtracted again.
                final long transmittedSize = task.getTotalTransmittedSize();
                int finished = downloadFileInFolderWithChannel(task,subFile,channel);

                if(finished != 8){
                    task.setTotalTransmittedSize(transmittedSize);
                    loop_count ++;
                    try {
                        Thread.sleep(1000 * 3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else{
                    task.getSubFileToTransQueue().remove(subFile);
                    task.addFolderTransmittedSizeBy(subFile.isFile()?subFile.getFileSize() : 0);
                    loop_count = 0;
                }
            }

            task.getSubFileToTransQueue().addAll(failed);
            if(task.getSubFileToTransQueue().isEmpty()){
                return result;
            }else{
                result = 106;
                return result;
            }

        } finally {
            disconnectChannel(channel);
        }
    }


    /**
     * Maps one remote entry of a folder download to its local place. The entry's parent path, with
     * the remote base prefix removed, is appended to both the remote and the local base. Example:
     * source /home/u with entry folder /home/u/docs/a gives /docs/a under both. Directories return
     * 8 if they already exist or mkdir succeeds, else 104. Files are fetched in full with
     * truncation, and the code from transmitSubFile is returned; an IOException gives 106.
     */
    public int downloadFileInFolderWithChannel(AbsTask task,AbsFile absFile,ChannelSftp channel){
        SmartPath remoteBasePath = task.getSrcFolder();
        SmartPath localBasePath = task.getDesFolder();

        String name = absFile.getFileName();
        String parents = absFile.getFolder().namePath();
        if(parents.startsWith(remoteBasePath.namePath())){
            parents = parents.substring(remoteBasePath.namePath().length());
        }
        SmartPath smartRemotPath = remoteBasePath.appendBy(parents,parents,true);
        SmartPath smartLocalPath = localBasePath.appendBy(parents,parents,true);

        if(absFile.isDirectory()){
            File localDir = new File(smartLocalPath.appendPath(name));
            if(localDir.exists()){
                return 8;
            }else {
                if (localDir.mkdir() == false) {
                    return 104;
                }else{
                    return 8;
                }
            }
        }else{
            StreamRetriever retriever = null;
            try {
                String localPath = smartLocalPath.appendPath(name);
                String remotePath = smartRemotPath.appendPath(name);
                retriever = createDownloadRetriever(localPath,remotePath,channel,false);
                if(retriever == null){
                    return 103;
                }
                if(!retriever.isValid()){
                    return 103;
                }

                int finished = transmitSubFile(task,retriever);
                return finished;

            } catch (IOException e){
            } finally {
                if(retriever != null)
                    retriever.releaseStreams();
            }
        }
        return 106;
    }


    /**
     * Walks the remote folder breadth first and collects every file and sub-directory below it,
     * but not the folder itself. Each directory taken from the work queue is listed, and its
     * children are queued behind the entries already waiting. A failed listing anywhere abandons
     * the walk and returns null, which downloadFolder turns into 103.
     */
    protected Queue<AbsFile> traverseRemoteFolderWithChannel(AbsTask task, ChannelSftp channel){
            Queue<AbsFile> files = new ArrayDeque<>();
        try {
            Queue<AbsFile> dirQueue = new ArrayDeque<>();
            SmartPath folderPath = task.getSrcFolder().appendBy(task.getFileName(),task.getFileName(),false);
            dirQueue.addAll(Arrays.asList(SftpFileAdapter.convert(channel.ls(folderPath.namePath()+"/"),mServer,folderPath)));

            while (!dirQueue.isEmpty()){
                AbsFile file = dirQueue.remove();
                files.add(file);
                if (file.isDirectory()) {
                    dirQueue.addAll(Arrays.asList(SftpFileAdapter.convert(channel.ls(file.getFullPath().namePath()+"/"),mServer,file.getFullPath())));
                }
            }
        } catch (SftpException e) {
            e.printStackTrace();
            return null;
        }

            return files;
    }

    @Override
    public Object prepareForTransmitting() {
        try {
            return connectChannel();
        } catch (IOException e) {
            return 103;
        }
    }

    @Override
    public Object prepareForReceiving() {
        try {
            return connectChannel();
        } catch (IOException e) {
            return 103;
        }
    }

    @Override
    public boolean downloadFileToStream(String s, OutputStream outputStream) {
        return false;
    }

    @Override
    public BytesReader openFileInputStream(SmartPath filePath, long offset,Object param) {
        ChannelSftp channel = null;
        SFTPBytesReader reader = null;
        if(param != null && param instanceof ChannelSftp){
            channel = (ChannelSftp)param;
            reader = new SFTPBytesReader();
            reader.channel = channel;

            try {
                if(offset != 0){
                    reader.inputStream = channel.get(filePath.namePath(), null, offset);
                }else{
                    reader.inputStream = channel.get(filePath.namePath());
                }
            } catch (SftpException e) {
                e.printStackTrace();
            }
        }


        return reader;
    }

    @Override
    public BytesWriter openFileOutputStream(SmartPath filePath, long offset,boolean isContinue,Object param) {
        ChannelSftp channel = null;
        SFTPBytesWriter writer = null;
        if(param != null && param instanceof ChannelSftp){
            channel = (ChannelSftp)param;
            writer = new SFTPBytesWriter();
            writer.channel = channel;
            if(isContinue){
                try {
                    SftpATTRS attrs = channel.lstat(filePath.namePath());
                    writer.skippedBytes = attrs.getSize();
                } catch (SftpException e) {
                    e.printStackTrace();
                }
                try {
                        if(writer.skippedBytes > 0){
                            writer.outputStream = channel.put(filePath.namePath(),ChannelSftp.APPEND);
                        }else{
                            writer.outputStream = channel.put(filePath.namePath(),ChannelSftp.OVERWRITE);
                        }
                } catch (SftpException e) {
                    e.printStackTrace();
                }

            }else{
                try {
                    writer.outputStream = channel.put(filePath.namePath(),ChannelSftp.OVERWRITE);
                } catch (SftpException e) {
                    e.printStackTrace();
                }
            }
        }
        return writer;
    }

    @Override
    public void closeConnection(Object param) {
        if(param != null && param instanceof ChannelSftp){
            disconnectChannel((ChannelSftp)param);
        }
    }

    @Override
    public int initVideoMessage(Map<String, String> map, AbsFile file) {
        int result = 1;
        if(mServer instanceof CommonProtocolServer){
            CommonProtocolServer commonServer = (CommonProtocolServer)mServer;
            String uri = "sftp://" + ((CommonProtocolServer) mServer).getHost() + ":" + commonServer.getPort() + file.getFullPath().namePath();
            if(!commonServer.getAccountInfo().isAnonymous()){
                uri = "sftp://" + commonServer.getAccountInfo().getUser() + ":" + commonServer.getAccountInfo().getPassword() + "@"
                        + ((CommonProtocolServer) mServer).getHost() + ":" + commonServer.getPort() + file.getFullPath().namePath();
            }
            map.put("uri",uri);
            Log.e(TAG,"initVideoMessage: " + file.getFullPath().namePath());
            result = 0;
        }
        return result;
    }
}
