/*
 * Gives FTP access to a remote server through Apache Commons Net. Nearly every operation builds a
 * fresh FTPClient with createNewClient, connects and logs in through openConnect with the server's
 * current account, issues its FTP commands, then logs out and disconnects with closeConnect. File
 * management maps onto FTP commands: rename, move and delete run on the server, while copies
 * stream bytes between two logged-in clients. Transfers pair local and FTP data streams through
 * retrieveUploadStreams or retrieveDownloadStreams and hand them to the inherited
 * transmitSingleFile or transmitSubFile; folder transfers drain a per-task queue with retries. The
 * instance-wide state is encodingCharset, which falls back from UTF-8 to GBK for good once a
 * server rejects OPTS UTF8, plus a client counter used only for logging.
 */
package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.FtpFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.reader.FTPBytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.model.writer.FTPBytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.unetworking.transport.util.FileUtil;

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
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Protocol type 1100. Each call opens and closes its own connection, except the methods that take
 * an FTPClient and closeConnection, which work on a client the caller supplies.
 */
public class FTPProtocol extends IProtocol {


    /**
     * Standard FTP control port.
     */
    public static final int DEFAULT_PORT = 21;
    /**
     * Control-channel charset applied at the start of each connect. It is shared by every client
     * this instance creates, so after a GBK fallback all later connections start in GBK.
     */
    protected String encodingCharset = encodingUTF_8;
    protected static final String encodingUTF_8 = "UTF-8";
    protected static final String encodingGBK = "GBK";
    /**
     * Credentials sent whenever the account reports isAnonymous.
     */
    protected static final String ANONYMOUS_USER = "anonymous";
    protected static final String ANONYMOUS_PASSWORD = "123456";

    /**
     * Only incremented, and only for the debug log line in createNewClient.
     */
    int clientCount = 0;

    protected static final String TAG = "FTP";
    /**
     * Read buffer size for downloadFileToStream. copyFile uses its own 16 KiB buffer.
     */
    protected static final int BUFFER_SIZE = 8192;

    public FTPProtocol(Context context, AbsRemoteServer server){
        super(context,server);
    }

    /**
     * Returns an unconfigured client. Encoding, timeouts, passive mode and binary type are all set
     * later in openConnectWithPlainFTP.
     */
    protected FTPClient createNewClient(){
        Log.d(TAG,"create client " + String.valueOf(++clientCount));
        FTPClient ftpClient = new FTPClient();
        return ftpClient;
    }
    @Override
    public String getTypeString() {
        return "FTP";
    }

    @Override
    public int getType() {
        return 1100;
    }

    @Override
    public int login() throws IOException {
        // A trial connection only checks the stored account. On result 1 it is closed at once; on
        // 3 openConnect has already disconnected, so the code is passed back without a close.
        FTPClient ftpClient = createNewClient();
        int result = openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo());
        if (result == 1) closeConnect(ftpClient);
        return result;
    }

    @Override
    public int login(String password) throws IOException {
        return 0;
    }

    @Override
    public int loginAnonymous() throws IOException {
        // The account is stored on the server only after the trial login succeeds, so a rejected
        // attempt (result 3, returned here as 0) leaves the current account in place.
        AccountInfo loginAccount = new AccountInfo(true,null,null);
        FTPClient ftpClient = createNewClient();
        int result = openConnect(ftpClient, loginAccount);
        if (result == 1) {
            closeConnect(ftpClient);
            ((CommonProtocolServer) mServer).changeAccount(loginAccount);
            return 1;
        }else return 0;
    }

    @Override
    public int switchAccount(AccountInfo account) throws IOException {
        // Same trial-then-commit pattern as loginAnonymous, but for an explicit account.
        // Connection errors propagate as IOException rather than returning 0.
        FTPClient ftpClient = createNewClient();
        int res = openConnect(ftpClient, account);
        if (res == 1){
            closeConnect(ftpClient);
            ((CommonProtocolServer) mServer).changeAccount(account);
            return 1;
        }
        return 0;
    }

    @Override
    public SmartPath getRootDir() {
        return new SmartPath();
    }

    @Override
    public int logout() throws IOException {
        return 0;
    }

    @Override
    public int renameTo(AbsFile file, String newName) throws IOException {
        // Result 3 from openConnect (login rejected) also lands in the else branch, so callers see
        // an IOException with no message.
        FTPClient ftpClient = createNewClient();
        if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) == 1){

            // Both paths sit in the file's own folder, so only the last name segment changes.
            boolean res = ftpClient.rename(file.getFolder().appendPath(file.getFileName()),
                    file.getFolder().appendPath(newName));

            closeConnect(ftpClient);

            return res ? 1 : 0;
        }else {
            throw new IOException();
        }
    }

    @Override
    public int replaceFileWithNewName(SmartPath sourceName, String targetName) throws IOException {
        FTPClient ftpClient = createNewClient();
        if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) == 1){
            // Works on a copy so the caller's sourceName stays intact. It drops the last segment
            // and appends targetName, giving the target as a sibling of the source.
            SmartPath sp = sourceName.copy();
            sp.removeLast();
            sp.appendSelf(targetName,targetName,false);
            // Any file already at the target is deleted first, because FTP rename onto an existing
            // name can fail on many servers. The delete result is only logged, so a missing target
            // is not an error.
            Log.i(TAG,"delete result:" + String.valueOf(ftpClient.deleteFile(sp.namePath())));
            boolean res = ftpClient.rename(sourceName.namePath(), sp.namePath());

            closeConnect(ftpClient);
            return res ? 1 : 0;
        }else {
            throw new IOException();
        }
    }
    @Override
    public int replaceFileWithNewNameAtTaskEnd(SmartPath sourceName, String targetName) throws IOException {
        // Runs exactly the same delete-then-rename steps as replaceFileWithNewName.
        FTPClient ftpClient = createNewClient();
        if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) == 1){
            SmartPath sp = sourceName.copy();
            sp.removeLast();
            sp.appendSelf(targetName,targetName,false);
            Log.i(TAG,"delete result:" + String.valueOf(ftpClient.deleteFile(sp.namePath())));
            boolean res = ftpClient.rename(sourceName.namePath(), sp.namePath());

            closeConnect(ftpClient);
            return res ? 1 : 0;
        }else {
            throw new IOException();
        }
    }

    @Override
    public int delete(AbsFile file) throws IOException {
        FTPClient ftpClient = createNewClient();
        if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) == 1){
            // isFile decides whether a single DELE suffices or the tree must be emptied first.
            boolean res = deleteFileAndFolderRecrusively(file.getFolder().appendPath(file.getFileName()),file.isFile(),ftpClient);
            closeConnect(ftpClient);
            return res ? 1 : 0;
        }else {
            throw new IOException();
        }
    }

    /**
     * Depth-first: folders are listed, each child is removed recursively, then the now-empty
     * folder is removed. The first failing child stops the walk and returns false, leaving earlier
     * deletions in place. A connection drop midway raises IOException.
     */
    private boolean deleteFileAndFolderRecrusively(String path,boolean isFile,FTPClient ftpClient) throws IOException {
        if (ftpClient.isConnected()) {
            if (isFile){
                return ftpClient.deleteFile(path);
            }else {
                FTPFile[] files = ftpClient.listFiles(path);
                for (FTPFile file : files) {
                    if (!deleteFileAndFolderRecrusively(path + "/" + file.getName(), file.isFile(), ftpClient)) return false;
                }
                return ftpClient.removeDirectory(path);
            }
        } else throw new IOException();
    }

    @Override
    public int moveTo(AbsFile file, SmartPath desFolder) throws IOException {
        FTPClient ftpClient = createNewClient();
        // A move is a server-side rename into desFolder with the same name, so no data passes
        // through the client.
        if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) == 1){
            //重命名路径完成移动操作
            boolean res = ftpClient.rename(file.getFolder().appendPath(file.getFileName()),
                    desFolder.appendPath(file.getFileName()));
            closeConnect(ftpClient);
            return res ? 1 : 0;
        }else {
            throw new IOException();
        }
    }


    @Override
    public int copyTo(AbsFile file, SmartPath desFolder) throws IOException {
        // FTP has no server-side copy, so the data goes through this device. One client streams
        // RETR from the source while the second streams STOR to the target, because a single
        // control connection cannot run two data transfers at once.
        FTPClient ftpClient = createNewClient();
        FTPClient loginedClientInOrder = createNewClient();
        boolean open1 = openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) == 1;
        // Short-circuits, so the second client is not connected when the first login fails.
        boolean open2 = open1 && openConnect(loginedClientInOrder, ((CommonProtocolServer) mServer).getAccountInfo()) == 1;
        if (open1 && open2){
            boolean res = false;
            // Uses ftpClient's working directory for the listing. This is harmless because
            // copyFile and copyFolder work from full paths.
            String suitableFileName = findSuitableFileName(ftpClient,file,desFolder);
            if (file.isFile()){
                res = copyFile(ftpClient,loginedClientInOrder,file,suitableFileName);
            }else {
                res = copyFolder(ftpClient,loginedClientInOrder,file,suitableFileName);
            }
            closeConnect(ftpClient);
            closeConnect(loginedClientInOrder);
            return res ? 1 : 0;
        }else {
            throw new IOException();
        }

    }
    /**
     * Returns the full target path: the original name if it is free, otherwise name_N.ext with the
     * smallest free N >= 1. Example: for "a.txt" with "a.txt", "a_1.txt" and "a_3.txt" present,
     * the numbers are [0,1,3], and the search ends at "a_2.txt". A listing IOException leaves the
     * name array empty, so the original name is returned.
     */
    public String findSuitableFileName(FTPClient ftpClient, AbsFile file, SmartPath desFolder){
        String[] fileNames = new String[0];
        try {
            ftpClient.changeWorkingDirectory(desFolder.namePath());
            fileNames = ftpClient.listNames();
        } catch (IOException e) {
        }
        boolean hasSameName = false;
        // Exact, case-sensitive name comparison.
        for (String oriName : fileNames) {
            if (oriName.equals(file.getFileName())) {
                hasSameName = true;
                break;
            }
        }
        if (!hasSameName) return  desFolder.appendPath(file.getFileName());

        String fileName     = FileUtil.getFileNameWithoutExtension(file.getFileName());
        String fileEnding   = FileUtil.getFileExtensionString(file.getFileName());
        int extensionIndex = 1;
        // Entries that do not start with "name_" keep the default 0, which the search below
        // ignores.
        int[] coverNumbers= new int[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
            String oriName = fileNames[i];
            String oriFileName = FileUtil.getFileNameWithoutExtension(oriName);
            String oriFileEnding = FileUtil.getFileExtensionString(oriName);
            String fileNameWithSubfix = fileName + "_";
            if (oriFileName.startsWith(fileNameWithSubfix)){
                String noName = oriFileName.substring(fileNameWithSubfix.length());
                // matches() must cover the whole suffix, so "2b" or "" is rejected. Only names
                // with the same extension count as taken.
                Pattern pattern =Pattern.compile("[0-9]+$");
                Matcher matcher = pattern.matcher(noName);
                if (matcher.matches() && fileEnding.equals(oriFileEnding)) {
                    try {
                        // Digit strings too long for int throw NumberFormatException and count as
                        // 0.
                        coverNumbers[i] = Integer.parseInt(noName);
                    }catch (NumberFormatException e){
                        coverNumbers[i] = 0;
                        e.printStackTrace();
                    }
                }else {
                    coverNumbers[i] = 0;
                }
            }
        }
        // Sorting lets one pass find the first gap. Numbers below the candidate are skipped
        // (duplicates included), an equal number bumps the candidate, and a larger one means the
        // candidate is free. Example: [0,1,1,2,5] gives 3.
        Arrays.sort(coverNumbers);
        for (int coverNum : coverNumbers) {
            if (coverNum < extensionIndex) continue;
            else {
                if (coverNum == extensionIndex){
                    extensionIndex += 1;
                }else {
                    break;
                }
            }
        }
        // A name ending in "." keeps that trailing dot after the number. A name with no extension
        // gets no dot at all.
        if (file.getFileName().endsWith("."))
            return desFolder.appendPath(File.separator + fileName + "_" + extensionIndex + ".");
        else {
            if (TextUtils.isEmpty(fileEnding)) {
                return desFolder.appendPath(File.separator + fileName + "_" + extensionIndex);
            } else {
                return desFolder.appendPath(File.separator + fileName + "_" + extensionIndex + "." + fileEnding);
            }
        }
    }
    /**
     * Streams the source to the target through two clients at once. It returns false if either
     * data stream could not be opened or a read/write fails, and true otherwise, even if a close
     * fails.
     */
    protected boolean copyFile(FTPClient ftpClient,FTPClient loginedClientInOrder, AbsFile file,String suitableFileName) {
        InputStream input = null;
        OutputStream output = null;
        try {
            // Source uses its full path, so the working directory set by findSuitableFileName or
            // copyFolder does not matter.
            input = ftpClient.retrieveFileStream(file.getFullPath().namePath());
            output = loginedClientInOrder.storeFileStream(suitableFileName);
            byte[] b = new byte[1024 * 16];
            if (input != null && output != null) {
                int length;
                while ((length = input.read(b)) != -1) {
                    output.write(b, 0, length);
                }
            } else return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.flush();
                    output.close();
                }
                // Each client must read the transfer-complete reply after its data stream closes,
                // or the next command on that control connection reads a stale reply. This also
                // runs when a stream was null.
                ftpClient.completePendingCommand();
                loginedClientInOrder.completePendingCommand();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Copies a folder by creating desFolder on the target client and recursing. The makeDirectory
     * result is folded into the returned flag together with every child's result.
     */
    private boolean copyFolder(FTPClient ftpClient,FTPClient loginedClientInOrder, AbsFile file, String desFolder) {
        try {
            boolean creResult = loginedClientInOrder.makeDirectory(desFolder);
            ftpClient.changeWorkingDirectory(file.getFullPath().namePath());

            // The listing is fetched once before the loop, so recursive calls that change
            // ftpClient's working directory do not disturb this iteration.
            for (FTPFile f : ftpClient.listFiles()) {
                if (f.isFile()) {
                    AbsFile subFile = new FtpFileAdapter(mServer,file.getFullPath(), f);
                    // Child target paths are joined with the local File.separator.
                    creResult &= copyFile(ftpClient,loginedClientInOrder,subFile,desFolder + File.separator + f.getName());
                } else if (f.isDirectory()) {
                    AbsFile subFile = new FtpFileAdapter(mServer,file.getFullPath(), f);
                    creResult &= copyFolder(ftpClient,loginedClientInOrder,subFile,desFolder + File.separator + f.getName());
                }
            }
            return creResult;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int exists(AbsFile file) throws IOException {
        // Lists the parent over its own connection and compares names exactly. It returns 1 on a
        // match and 0 otherwise.
        AbsFile[] files = list(file.getFolder());
        for (AbsFile f : files) {
            if (f.getFileName().equals(file.getFileName())){
                return 1;
            }
        }
        return 0;
    }

    @Override
    public AbsFile[] list(SmartPath folder) throws IOException {
        FTPFile[] fs;
        FTPClient ftpClient = createNewClient();
        try {
            if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) == 1) {
                Log.e(TAG,"list: " + folder.namePath());
                // The result of the directory change is not checked. listFiles then lists whatever
                // the working directory is.
                ftpClient.changeWorkingDirectory(folder.namePath());
                fs = ftpClient.listFiles();
                return FtpFileAdapter.convert(fs, mServer, folder);
            }
            throw new IOException();
        }catch (Exception e){
            throw new IOException();
        }finally {
            closeConnect(ftpClient);
        }
    }


    @Override
    public Pair<String, String> createFolder(SmartPath path, String folderName) throws IOException {
        FTPClient ftpClient = createNewClient();
        if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) == 1){

            boolean result = ftpClient.makeDirectory(path.appendPath(folderName));

            closeConnect(ftpClient);

            return result ? new Pair<String, String>(folderName, folderName) : null;
        }else {
            throw new IOException();
        }
    }

    /**
     * The single entry point used throughout the class for connecting.
     */
    public int openConnect(final FTPClient ftpClient, final AccountInfo account) throws IOException {
        return openConnectWithPlainFTP(ftpClient, account);
    }

    /**
     * 连接并登录FTP服务器
     *
     * @param account 需要登录的账号
     * @return  1 right
     *          3 need login
     */
    private int openConnectWithPlainFTP(final FTPClient ftpClient, final AccountInfo account) throws IOException {
        // An already-connected client returns 1 at once with no new login, which is how shared
        // clients are reused. The connect, data and socket timeouts are each 5000 ms.
        int reply;
        if (ftpClient.isConnected()) {
            return 1;
        }
        Log.d(TAG,"try to open");
        ftpClient.setControlEncoding(encodingCharset);
        ftpClient.setDataTimeout(5000);
        ftpClient.setConnectTimeout(5000);
        ftpClient.connect(((CommonProtocolServer) mServer).getHost(),((CommonProtocolServer) mServer).getPort());
        reply = ftpClient.getReplyCode();
        // A non-2xx greeting means the server refused the session, so the socket is closed before
        // throwing.
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftpClient.disconnect();
            Log.d(TAG,"positive closeFileConnection");
            throw new IOException("connect fail: " + reply);
        }else {
            ftpClient.setSoTimeout(5000);
            if (account.isAnonymous())
                ftpClient.login(ANONYMOUS_USER, ANONYMOUS_PASSWORD);
            else
                ftpClient.login(account.getUser(), account.getPassword());
            reply = ftpClient.getReplyCode();
            // 530 is the FTP "not logged in" reply, meaning the credentials were rejected. It is
            // reported as 3 rather than thrown.
            if (reply == 530){
                ftpClient.disconnect();
                return 3;
            }
            else if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                Log.d(TAG,"positive closeFileConnection login fail: " + reply);
                throw new IOException("login fail: " + reply);
            } else {
                // Takes the first word of the SYST reply (for example "UNIX" from "UNIX Type: L8")
                // to pick the listing parser.
                FTPClientConfig conf = new FTPClientConfig(ftpClient.getSystemType().split(" ")[0]);
                ftpClient.configure(conf);
                // Must come after connect, since Commons Net resets the data connection mode on
                // each connect.
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                // Only the UTF-8 path asks the server to switch encodings. In GBK mode this block
                // is skipped.
                if (encodingCharset.equals(encodingUTF_8)) {
                    reply = ftpClient.sendCommand("OPTS UTF8", "ON");
                    if (FTPReply.isPositiveCompletion(reply)) {
                        encodingCharset = encodingUTF_8;
                    } else {
                        // The server rejected UTF-8. The client reconnects once in GBK, and the
                        // recursion cannot repeat because the second call skips this branch.
                        ftpClient.disconnect();
                        encodingCharset = encodingGBK;
                        return openConnect(ftpClient, account);
                    }
                    //默认使用UTF_8编码，如果不支持则使用GBK编码
                    Log.d(TAG,"open");
                }
            }
        }
        return 1;
    }

    /**
     * 关闭FTP方法
     */
    public boolean closeConnect(FTPClient ftpClient) {
        try {
            Log.d(TAG,"try to closeFileConnection");
            if (ftpClient.isConnected()) {
                ftpClient.logout();
            }
            Log.d(TAG,"closeFileConnection");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }finally {
            try {
                if (ftpClient.isConnected()){
                    ftpClient.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }


    //打开上传流，续传时从远端已有大小处追加
    private RafRetriever retrieveUploadStreams(String orLocalPath, String desRemotePath, FTPClient ftpClient, boolean resume) {
        RafRetriever rs = new RafRetriever();
        if (desRemotePath.endsWith(File.separator)) desRemotePath = desRemotePath.substring(0, desRemotePath.length() - 1);
        int lastIndexOfSlash = desRemotePath.lastIndexOf(File.separator);
        String desRemoteFolderPath = desRemotePath.substring(0, lastIndexOfSlash);
        String desRemoteFileName = desRemotePath.substring(lastIndexOfSlash + 1);
        try {
            rs.raf = new RandomAccessFile(orLocalPath, "r");
            AbsFile remoteFile = null;
            AbsFile[] fArray = FtpFileAdapter.convert(ftpClient.listFiles(desRemoteFolderPath), mServer, new SmartPath(desRemoteFolderPath, desRemoteFolderPath, true));
            for (AbsFile f : fArray) {
                if (FileUtil.fileNameEqualsIgnoreEnding(f.getFileName(), desRemoteFileName)) {
                    remoteFile = f;
                    break;
                }
            }
            // With resume and a remote copy present, APPE is tried first. If the server returns a
            // stream, the local file seeks past the remote size so only the missing tail is sent,
            // and skippedBytes reports the offset.
            if (remoteFile != null) {
                long skipSize = remoteFile.getFileSize();
                if (resume) {
                    rs.outputStream = ftpClient.appendFileStream(desRemotePath);
                    if (rs.outputStream != null) {
                        rs.raf.seek(skipSize);
                        rs.skippedBytes = skipSize;
                    } else {
                        // APPE unavailable, so a full STOR overwrites from byte 0 and skippedBytes
                        // stays 0.
                        rs.outputStream = ftpClient.storeFileStream(desRemotePath);
                    }
                } else {
                    rs.outputStream = ftpClient.storeFileStream(desRemotePath);
                }
            } else {
                rs.outputStream = ftpClient.storeFileStream(desRemotePath);
            }
        } catch (IOException e) {
            e.printStackTrace();
            rs.errorMsg = "346" + e.toString();
        }
        return rs;
    }
    /**
     * On resume, the existing local length becomes the REST offset and the local file is opened
     * for appending. File.length is 0 for a missing file, so the download then starts from the
     * beginning. Without resume, the local file is truncated.
     */
    private StreamRetriever retrieveDownloadStreams(String srcRemoteFilePath, String desLocalFilePath, FTPClient ftpClient, boolean resume) {
        StreamRetriever rs = new StreamRetriever();
        try {
            File localFile = new File(desLocalFilePath);
            long localSize = localFile.length();
            if (resume) {
                ftpClient.setRestartOffset(localSize);
                rs.inputStream = ftpClient.retrieveFileStream(srcRemoteFilePath);
                rs.outputStream = new FileOutputStream(localFile, true);
                rs.skippedBytes = localSize;
            } else {
                rs.inputStream = ftpClient.retrieveFileStream(srcRemoteFilePath);
                rs.outputStream = new FileOutputStream(localFile, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            rs.errorMsg = "376" + e.toString();
        }
        return rs;
    }

    @Override
    public int uploadSingleFile(AbsTask task, boolean resume) {
        SmartPath orRemoteFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        String fileName = task.getFileName();

        FTPClient ftpClient = createNewClient();
        try {
            if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) != 1) return 103;
            if (!checkSrcFileExists(task, ftpClient)) return 100;
            if (!checkDesFolderExists(task, ftpClient)) return 101;
        } catch (IOException e) {
            task.errorMsg = "628" + e.toString();
            return 103;
        }
        RafRetriever rs = null;

        try {
            ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
            rs = retrieveUploadStreams(orRemoteFolder.appendPath(fileName), desFolder.appendPath(fileName), ftpClient, resume);
            // The retriever is always a new object, so only isValid decides whether the error text
            // is used.
            if (rs == null || !rs.isValid()) {
                task.errorMsg = "639open stream error" + rs.errorMsg;
                return 103;
            }
            // Marks the task as transferring only after both streams are open.
            task.startDataTransfer();
            return transmitSingleFile(task, rs, resume);
        } catch (IOException e) {
            task.errorMsg = "648" + e.toString();
            return 106;
        } finally {
            // Streams are released before completePendingCommand, because the server sends the
            // final transfer reply only after the data connection closes.
            if (rs != null) {
                rs.releaseStreams();
            }
            try {
                Log.d(TAG,String.valueOf(ftpClient.completePendingCommand()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            closeConnect(ftpClient);
        }
    }

    @Override
    public int uploadFolder(AbsTask task, boolean resume) {
        if (!resume) {
            task.getSubFileToTransQueue().clear();
        }
        int result = 199;
        FTPClient ftpClient = createNewClient();
        try {
            try {
                if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) != 1) return 103;
                if (!checkSrcFileExists(task, ftpClient)) return 100;
                if (!checkDesFolderExists(task, ftpClient)) return 101;
                // A failed connect, a rejected login or any check failure ends the run before the
                // queue is touched.
                if (!createDesFolder(task, ftpClient)) return 104;
            } catch (IOException e) {
                return 103;
            }
            if (!resume) {
                try {
                    task.calculateSize();
                    task.getSubFileToTransQueue().addAll(traverseLocalFolder(task));
                } catch (IOException e) {
                    return 103;
                }
                long countFolderSize = 0;
                // Only files count toward the folder size; directory entries add 0.
                for (AbsFile f : task.getSubFileToTransQueue()) {
                    countFolderSize += f.isFile() ? f.getFileSize() : 0L;
                }
                //这个文件夹有多大
                task.setSize(countFolderSize);
                task.setTotalTransmittedSize(0L);
                task.setCompletedFilesSize(0L);
            } else {
                task.setTotalTransmittedSize(task.getCompletedFilesSize());
            }
            //开始传输数据
            task.startDataTransfer();
            //单个文件失败重传
            List<AbsFile> failQueuing = new ArrayList<>();


            int tryTimes = 0;
            while (!task.getSubFileToTransQueue().isEmpty()) {
                // A pause returns 7 with the queue intact, so a later resume continues from the
                // head.
                if (task.checkPauseFlag()) return 7;
                AbsFile peekFile = task.getSubFileToTransQueue().element();
                // Each head entry gets four attempts (tryTimes 0 to 3) with a 3 s sleep after each
                // failure. On the fifth pass it is moved to failQueuing and the counter resets for
                // the next entry.
                if (tryTimes > 3) {
                    failQueuing.add(peekFile);
                    task.getSubFileToTransQueue().remove(peekFile);
                    tryTimes = 0;
                } else {
                    long initTransmittedSize = task.getTotalTransmittedSize();
                    // Queue entries must wrap a java.io.File as their origin file, or this cast
                    // fails and the outer catch returns 199.
                    int r = uploadFileInFolderWithClient(task, (File) peekFile.getOriginFile(), ftpClient);
                    // Directory entries always take the success branch whatever r is, so for
                    // example an existing remote folder does not block the run.
                    if (peekFile.isFile() && r != 8) {
                        //传输失败，回到文件的原始态
                        task.setTotalTransmittedSize(initTransmittedSize);
                        tryTimes++;
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //传输成功，文件夹所有的进度
                        task.getSubFileToTransQueue().remove(peekFile);
                        task.addFolderTransmittedSizeBy(peekFile.isFile() ? peekFile.getFileSize() : 0L);
                        tryTimes = 0;
                    }
                }
            }
            // Entries that gave up are put back so a resumed run can try them. The result is 8
            // only when nothing was left over.
            task.getSubFileToTransQueue().addAll(failQueuing);

            if (task.getSubFileToTransQueue().isEmpty()) {
                result = 8;
            } else {
                result = 106;
            }
        } catch (Exception e) {
            result = 199;
        } finally {
            closeConnect(ftpClient);
        }
        return result;
    }
    @Override
    public int uploadFileInFolder(AbsTask task, File file) {
        SmartPath orRemoteFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        String fileName = file.getName();
        String orLocalPath = file.getParent();
        if (orLocalPath.startsWith(orRemoteFolder.namePath())) orLocalPath = orLocalPath.substring(orRemoteFolder.namePath().length());

        FTPClient ftpClient = createNewClient();
        try {
            if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) != 1)
                return 103;
            if (!checkSrcFileExists(task, ftpClient))
                return 100;
            if (!checkDesFolderExists(task, ftpClient)) return 101;
        } catch (IOException e) {
            return 103;
        }
        SmartPath subDesFolder = desFolder.appendBy(orLocalPath, orLocalPath, true);

        if (file.isDirectory()){
            Pair<String, String> newFile;
            try {
                // createFolder opens its own separate connection to make the directory.
                newFile = createFolder(subDesFolder, fileName);
            } catch (IOException e) {
                return 103;
            }
            return newFile != null ? 8 : 104;
        }else {
            RafRetriever rs = null;
            try {
                ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
                // Always a fresh STOR with no resume for files inside a folder.
                rs = retrieveUploadStreams(file.getAbsolutePath(), subDesFolder.appendPath(fileName), ftpClient, false);
                if (rs == null || !rs.isValid()) {
                    return 103;
                }
                return transmitSubFile(task, rs);
            } catch (IOException e) {
                return 106;
            } finally {
                if (rs != null) {
                    rs.releaseStreams();
                }
                try {
                    ftpClient.completePendingCommand();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                closeConnect(ftpClient);
            }
        }
    }
    /**
     * Same as uploadFileInFolder but on the caller's client. openConnect returns at once if it is
     * still connected. The client is not closed here; only the pending transfer reply is drained
     * so the next file can use it.
     */
    public int uploadFileInFolderWithClient(AbsTask task, File file, FTPClient ftpClient) {
        SmartPath orRemoteFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        String fileName = file.getName();
        String orLocalPath = file.getParent();
        if (orLocalPath.startsWith(orRemoteFolder.namePath())) orLocalPath = orLocalPath.substring(orRemoteFolder.namePath().length());

        try {
            if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) != 1)
                return 103;
            if (!checkSrcFileExists(task, ftpClient))
                return 100;
            if (!checkDesFolderExists(task, ftpClient)) return 101;
        } catch (IOException e) {
            return 103;
        }
        SmartPath subDesFolder = desFolder.appendBy(orLocalPath, orLocalPath, true);

        if (file.isDirectory()){
            try {
                // MKD result decides 8 or 104; uploadFolder ignores it for directories.
                boolean bool = ftpClient.makeDirectory(subDesFolder.appendPath(fileName));
                return  bool ? 8 :  104;
            } catch (IOException e) {
                return 103;
            }
        }else {
            RafRetriever rs = null;
            try {
                ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
                rs = retrieveUploadStreams(file.getAbsolutePath(), subDesFolder.appendPath(fileName), ftpClient, false);
                if (rs == null || !rs.isValid()) {
                    return 103;
                }
                return transmitSubFile(task, rs);
            } catch (IOException e) {
                return 106;
            } finally {
                if (rs != null) {
                    rs.releaseStreams();
                }
                try {
                    ftpClient.completePendingCommand();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public int downloadSingleFile(AbsTask task, boolean resume) {
        SmartPath orRemoteFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        String fileName = task.getFileName();
        FTPClient ftpClient = createNewClient();
        try {
            if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) != 1) return 103;
            if (!checkSrcFileExists(task, ftpClient)) return 100;
            if (!checkDesFolderExists(task, ftpClient)) return 101;
        } catch (IOException e) {
            task.errorMsg = "849" + e.toString();
            return 103;
        }
        StreamRetriever rs = null;

        try {
            ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
            rs = retrieveDownloadStreams(orRemoteFolder.appendPath(fileName), desFolder.appendPath(fileName) , ftpClient, resume);
            if (rs == null || !rs.isValid()) {
                task.errorMsg = "860open stream error" + rs.errorMsg;
                return 103;
            }
            task.startDataTransfer();
            return transmitSingleFile(task, rs, resume);
        } catch (IOException e) {
            task.errorMsg = "869" + e.toString();
            return 106;
        } finally {
            if (rs != null) {
                rs.releaseStreams();
            }
            try {
                ftpClient.completePendingCommand();
            } catch (IOException e) {
                e.printStackTrace();
            }
            closeConnect(ftpClient);
        }
    }

    @Override
    public int downloadFolder(AbsTask task, boolean resume) {
        if (!resume) {
            task.getSubFileToTransQueue().clear();
        }
        int result = 199;
        FTPClient ftpClient = createNewClient();

        try {
            try {
                if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) != 1) return 103;
                if (!checkSrcFileExists(task, ftpClient)) return 100;
                if (!checkDesFolderExists(task, ftpClient)) return 101;
                if (!createDesFolder(task, ftpClient)) return 104;
            } catch (IOException e) {
                return 103;
            }
            if (!resume) {

                try {
                    task.calculateSize();
                    task.getSubFileToTransQueue().addAll(traverseRemoteFolderWithClient(task, ftpClient));
                } catch (IOException e) {
                    return 103;
                }
                long countFolderSize = 0;
                for (AbsFile f : task.getSubFileToTransQueue()){
                    // Sums getFileSize over every entry, directories included, unlike
                    // uploadFolder.
                    countFolderSize += f.getFileSize();
                }
                task.setSize(countFolderSize);
                task.setTotalTransmittedSize(0L);
                task.setCompletedFilesSize(0L);
            }else {
                task.setTotalTransmittedSize(task.getCompletedFilesSize());
            }
            task.startDataTransfer();
            List<AbsFile> failQueuing = new ArrayList<>();


            int tryTimes = 0;
            while (!task.getSubFileToTransQueue().isEmpty()){
                if (task.checkPauseFlag()) return 7;
                AbsFile peekFile = task.getSubFileToTransQueue().element();
                if (tryTimes > 3) {
                    failQueuing.add(peekFile);
                    task.getSubFileToTransQueue().remove(peekFile);
                    tryTimes = 0;
                }else {
                    long initTransmittedSize = task.getTotalTransmittedSize();
                    int r = downloadFileInFolderWithClient(task, peekFile, ftpClient);
                    // Unlike the upload loop, directory entries are retried too when r is not 8.
                    if (r != 8) {
                        //传输失败，回到文件的原始态
                        task.setTotalTransmittedSize(initTransmittedSize);
                        tryTimes++;
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else {
                        task.getSubFileToTransQueue().remove(peekFile);
                        task.addFolderTransmittedSizeBy(peekFile.isFile() ? peekFile.getFileSize() : 0L);
                        tryTimes = 0;
                    }
                }
            }
            task.getSubFileToTransQueue().addAll(failQueuing);

            if (task.getSubFileToTransQueue().isEmpty()) {
                result = 8;
            }else {
                result = 106;
            }
        }
        catch (Exception e) {
            result = 199;
        }finally {
            closeConnect(ftpClient);
        }
        return result;
    }
    @Override
    public int downloadFileInFolder(AbsTask task, AbsFile remoteFile) {
        SmartPath orRemoteFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        String fileName = remoteFile.getFileName();
        String relativePath = remoteFile.getFolder().namePath();
        if (relativePath.startsWith(orRemoteFolder.namePath())) {
            relativePath = relativePath.substring(orRemoteFolder.namePath().length());
        }else return 199;

        FTPClient ftpClient = createNewClient();

        try {
            if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) != 1) return 103;
            if (!checkSubSrcFileExists(task,relativePath, fileName, ftpClient)) return 100;
            if (!checkSubDesFolderExists(task,relativePath, ftpClient))return 101;
        } catch (IOException e) {
            return 103;
        }

        SmartPath subDesFolder = desFolder.appendBy(relativePath, relativePath, true);

        //文件夹
        if (remoteFile.isDirectory()){
            // mkdir returns false for an existing folder, so an existing folder yields 104 here.
            return new File(subDesFolder.appendPath(fileName)).mkdir() ? 8 : 104;
        }
        //文件
        StreamRetriever rs = null;
        try {
            ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
            rs = retrieveDownloadStreams(remoteFile.getFullPath().namePath(), subDesFolder.appendPath(fileName), ftpClient, false);
            if (rs == null || !rs.isValid()) {
                return 103;
            }
            return transmitSubFile(task, rs);
        }  catch (IOException e) {
            return 106;
        } finally {
            if (rs != null) {
                rs.releaseStreams();
            }
            try {
                ftpClient.completePendingCommand();
            } catch (IOException e) {
                e.printStackTrace();
            }
            closeConnect(ftpClient);
        }
    }
    /**
     * Variant used by downloadFolder with the shared client. A folder that already exists locally
     * counts as success. After a file transfer the finally block disconnects the client, so the
     * next call's openConnect reconnects and logs in again.
     */
    public int downloadFileInFolderWithClient(AbsTask task, AbsFile remoteFile, FTPClient ftpClient) {
        SmartPath orRemoteFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        String fileName = remoteFile.getFileName();
        String relativePath = remoteFile.getFolder().namePath();
        if (relativePath.startsWith(orRemoteFolder.namePath())) {
            relativePath = relativePath.substring(orRemoteFolder.namePath().length());
        }else return 199;

        try {
            if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) != 1) return 103;
            if (!checkSubSrcFileExists(task,relativePath, fileName, ftpClient)) return 100;
            if (!checkSubDesFolderExists(task,relativePath, ftpClient))return 101;
        } catch (IOException e) {
            return 103;
        }

        SmartPath subDesFolder = desFolder.appendBy(relativePath, relativePath, true);

        //文件夹
        if (remoteFile.isDirectory()){
            File f = new File(subDesFolder.appendPath(fileName));
            // Folder entries return before the try, so the client stays connected after them.
            return f.exists() ? 8 : (f.mkdir() ? 8 : 104);
        }
        //文件
        StreamRetriever rs = null;
        try {
            ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
            rs = retrieveDownloadStreams(remoteFile.getFullPath().namePath(), subDesFolder.appendPath(fileName), ftpClient, false);
            if (rs == null || !rs.isValid()) {
                return 103;
            }
            return transmitSubFile(task, rs);
        }  catch (IOException e) {
            return 106;
        } finally {
            if (rs != null) {
                rs.releaseStreams();
            }
            try {
                ftpClient.completePendingCommand();
            } catch (IOException e) {
                e.printStackTrace();
            }
            closeConnect(ftpClient);
        }
    }
    @Override
    public boolean downloadFileToStream(String remotePath, OutputStream os) {
        FTPClient ftpClient = createNewClient();
        try {
            if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) != 1) return false;
        } catch (IOException e) {
            return false;
        }
        InputStream inputStream = null;

        try {
            ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
            inputStream = ftpClient.retrieveFileStream(remotePath);
            byte[] b = new byte[BUFFER_SIZE];
            int length;
            while ((length = inputStream.read(b)) != -1) {
                os.write(b, 0, length);
            }
            return true;
        } catch (IOException e) {
            return false;
        }catch (Exception e) {
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                ftpClient.completePendingCommand();
            } catch (IOException e) {
                e.printStackTrace();
            }
            closeConnect(ftpClient);
        }
    }

    @Override
    public int initVideoMessage(Map<String, String> args, AbsFile file) {
        if (mServer instanceof CommonProtocolServer){
            CommonProtocolServer mFTPServer = (CommonProtocolServer)mServer;
            String uri = "ftp://" + ((CommonProtocolServer)mServer).getHost() + ":" + mFTPServer.getPort() + file.getFullPath().namePath();
            if (!mFTPServer.getAccountInfo().isAnonymous()){
                uri = "ftp://" + Uri.encode(mFTPServer.getAccountInfo().getUser()) + ":" +
                        Uri.encode(mFTPServer.getAccountInfo().getPassword()) + "@" +
                        ((CommonProtocolServer)mServer).getHost() + ":" + mFTPServer.getPort() +
                        file.getFullPath().namePath();
            }
            args.put("uri", uri);
            Log.e(TAG, "initVideoMessage: " + file.getFullPath().namePath());
            return 0;
        }else return 1;
    }

    /**
     * Returns true without contacting the server, as do the other check and create helpers below.
     * The transfer methods' precondition branches therefore pass whenever the connection succeeds.
     */
    private boolean checkDesFolderExists(AbsTask task, FTPClient ftpClient) throws IOException {
        return true;
    }
    private boolean checkSubDesFolderExists(AbsTask task, String subFolder, FTPClient ftpClient) throws IOException {
        return true;
    }
    private boolean checkSrcFileExists(AbsTask task, FTPClient ftpClient) throws IOException {
        return true;
    }
    private boolean checkSubSrcFileExists(AbsTask task, String subFolder, String fileName, FTPClient ftpClient) throws IOException {
        return true;
    }
    private boolean createDesFolder(AbsTask task, FTPClient ftpClient) throws IOException {
        return true;
    }
    /**
     * Finds the task's entry by listing its parent, then walks breadth-first from it. The returned
     * queue lists each directory before its contents, so local folders are created before the
     * files inside them. It throws if the entry is not found.
     */
    protected Queue<AbsFile> traverseRemoteFolderWithClient(AbsTask task, FTPClient ftpClient) throws IOException {
        AbsFile[] srcFolderFiles = FtpFileAdapter.convert(ftpClient.listFiles(task.getSrcFolder().namePath()), mServer, task.getSrcFolder());
        AbsFile orFolder = null;
        for (AbsFile f : srcFolderFiles) {
            if (f.getFileName().equals(task.getFileName())) {
                orFolder = f;
                break;
            }
        }
        if (orFolder == null) throw new IOException("src file not found");
        Queue<AbsFile> originQueue = new ArrayDeque<>();
        originQueue.add(orFolder);
        Queue<AbsFile> transmittedFilesQueue = new ArrayDeque<>();
        while (!originQueue.isEmpty()) {
            AbsFile currentFile = originQueue.remove();
            transmittedFilesQueue.add(currentFile);
            if (currentFile.isDirectory()) {
                originQueue.addAll(Arrays.asList(FtpFileAdapter.convert(ftpClient.listFiles(currentFile.getFullPath().namePath()), mServer, currentFile.getFullPath())));
            }
        }
        return transmittedFilesQueue;
    }






    /**
     * Delegates unchanged to the parent implementation.
     */
    @Override
    public Object prepareForTransmitting() {
        return super.prepareForTransmitting();
    }

    /**
     * Delegates unchanged to the parent implementation.
     */
    @Override
    public Object prepareForReceiving() {
        return super.prepareForReceiving();
    }

    @Override
    public BytesWriter openFileOutputStream(final SmartPath desStreamPath, final long position, final boolean resume, final Object connection) {
        FTPBytesWriter ws = null;
        try {
            FTPClient ftpClient = createNewClient();
            if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) != 1) throw new IOException("cannot connect to server");
            ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);

            ws = new FTPBytesWriter();
            ws.ftpClient = ftpClient;
            String desPath = desStreamPath.namePath();
            Log.e(TAG,"openFileOutputStream:desPath " + desPath);
            if (resume) {
                long remoteSkippedSize = 0L;
                try {
                    // Listing a file path returns that file's own entry. Its size becomes the
                    // resume offset, and 0 is used when it is absent or the listing fails.
                    FTPFile[] ftpFiles = ftpClient.listFiles(desPath);
                    if (ftpFiles.length > 0) {
                        FTPFile ftpFile = ftpFiles[0];
                        remoteSkippedSize = ftpFile.getSize();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                ws.skippedBytes = remoteSkippedSize;
                // Appends only when the remote file already has bytes; otherwise STOR starts it
                // fresh.
                if (remoteSkippedSize > 0) {
                    ws.outputStream = ftpClient.appendFileStream(desPath);
                } else {
                    ws.outputStream = ftpClient.storeFileStream(desPath);
                }
            } else {
                ws.outputStream = ftpClient.storeFileStream(desPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ws;
    }


    @Override
    public BytesReader openFileInputStream(SmartPath srcStreamPath, long position, final Object connection) {
        FTPBytesReader rs = null;
        try {
            FTPClient ftpClient = createNewClient();
            if (openConnect(ftpClient, ((CommonProtocolServer) mServer).getAccountInfo()) != 1) throw new IOException("cannot connect to server");
            ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
            rs = new FTPBytesReader();
            rs.ftpClient = ftpClient;
            String srcFileTemplate = srcStreamPath.namePath();
            if (position > 0) {
                ftpClient.setRestartOffset(position);
                rs.inputStream = ftpClient.retrieveFileStream(srcFileTemplate);
            } else {
                rs.inputStream = ftpClient.retrieveFileStream(srcFileTemplate);
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
        return rs;
    }

    @Override
    public void closeConnection(Object connection) {
        if (connection != null && connection instanceof  FTPClient){
            FTPClient ftpClient = (FTPClient)connection;
            try {
                ftpClient.completePendingCommand();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.logout();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (ftpClient.isConnected()){
                        ftpClient.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
