package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.SambaFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.reader.SambaBytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.model.writer.SambaBytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;
import jcifs.smb.SmbFileOutputStream;
import jcifs.smb.SmbRandomAccessFile;
import jcifs.smb.SmbSession;

/**
 * Every method that touches the host casts mServer to CommonProtocolServer without a check, so any
 * other server type makes those calls throw ClassCastException.
 */
public class SAMBAProtocol extends IProtocol {
    private static final String TAG = "SAMBAProtocol";

    /**
     * Standard SMB-over-TCP port; the URLs built by createSMBPath carry no explicit port.
     */
    public static final int DEFAULT_PORT = 445;

    public SAMBAProtocol(Context ctx, AbsRemoteServer server) {
        super(ctx, server);
    }

    @Override
    public int getType() {
        return 1300;
    }

    @Override
    public String getTypeString() {
        return "SAMBA";
    }

    @Override
    public SmartPath getRootDir() {
        // An empty SmartPath is the root; remote paths are appended to it and turned into URLs by
        // createSMBPath.
        return new SmartPath();
    }

    @Override
    public int login() throws IOException {
        try {
            SmbSession.logon(UniAddress.getByName(((CommonProtocolServer) mServer).getHost()),
                    new NtlmPasswordAuthentication(((CommonProtocolServer) mServer).getHost(), ((CommonProtocolServer) mServer).getAccountInfo().getUser(),
                            ((CommonProtocolServer) mServer).getAccountInfo().getPassword()));
            return 1;
        } catch (SmbAuthException smbae) {
            smbae.printStackTrace();
            return 3;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int login(String encrptedPassword) throws IOException {
        // Ignores the argument and returns 0 without contacting the server.
        return 0;
    }

    @Override
    public int loginAnonymous() throws IOException {

        // An unknown host raises UnknownHostException, which is not an SmbException, so it leaves
        // the method instead of producing 0.
        try {
            AccountInfo info = new AccountInfo(true, "", "");
            // changeAccount runs only after logon returns, so a failed logon leaves the stored
            // account as it was and later URLs keep the old credentials.
            SmbSession.logon(UniAddress
                            .getByName(((CommonProtocolServer) mServer).getHost()),
                    NtlmPasswordAuthentication.ANONYMOUS);
            ((CommonProtocolServer) mServer).changeAccount(info);
            return 1;
        } catch (SmbException smbean) {
            smbean.printStackTrace();
            return 0;
        }
    }

    @Override
    public int logout() throws IOException {
        return 0;
    }

    @Override
    public int switchAccount(AccountInfo info) throws IOException {

        try {
            if (info.isAnonymous()) {
                SmbSession.logon(UniAddress.getByName(((CommonProtocolServer) mServer).getHost()),
                        NtlmPasswordAuthentication.ANONYMOUS);
            } else {
                SmbSession.logon(UniAddress.getByName(((CommonProtocolServer) mServer).getHost()),
                        new NtlmPasswordAuthentication(((CommonProtocolServer) mServer).getHost(), info.getUser(), info.getPassword()));
            }
            ((CommonProtocolServer) mServer).changeAccount(info);
            return 1;
        } catch (SmbException smbae) {
            smbae.printStackTrace();
            return 0;
        }
    }

    @Override
    public int renameTo(AbsFile absfile, String newFileName) throws IOException {

        SmartPath parentFolderPaht = absfile.getFolder();

        // The new name is resolved inside the file's own folder, so the file keeps its location
        // and only its name changes.
        String newFilePath = parentFolderPaht.appendPath(newFileName);
        String oldSmbFilePath = createSMBPath(newFilePath);
        try {
            // getOriginFile must hold an SmbFile or this cast throws. A MalformedURLException from
            // the new SmbFile is not an SmbException, so it propagates instead of returning 0.
            SmbFile sf = (SmbFile) absfile.getOriginFile();
            sf.renameTo(new SmbFile(oldSmbFilePath));
            return 1;
        } catch (SmbException smbe) {
            return 0;
        }
    }

    @Override
    public int replaceFileWithNewName(SmartPath oldFileVPath, String newFileName) throws IOException {

        SmartPath newFilePath = oldFileVPath.copy();
        newFilePath.removeLast();
        newFilePath.appendSelf(newFileName, newFileName, false);

        String oldSmbFilePath = createSMBPath(oldFileVPath.namePath());
        String newSmbFilePath = createSMBPath(newFilePath.namePath());

        SmbFile oldSmbFile = new SmbFile(oldSmbFilePath);
        SmbFile newSmbFile = new SmbFile(newSmbFilePath);
        try {
            // A failed delete, for example when no file has the new name yet, is only logged, so
            // the rename below is still attempted.
            newSmbFile.delete();
        } catch (SmbException smbe) {
            smbe.printStackTrace();
        }
        try {
            oldSmbFile.renameTo(newSmbFile);
            return 1;
        } catch (SmbException smbe) {
            return 0;
        }
    }

    @Override
    public int replaceFileWithNewNameAtTaskEnd(SmartPath oldFileVPath, String newFileName) throws IOException {
        SmartPath newFilePath = oldFileVPath.copy();
        newFilePath.removeLast();
        newFilePath.appendSelf(newFileName, newFileName, false);

        String oldSmbFilePath = createSMBPath(oldFileVPath.namePath());
        String newSmbFilePath = createSMBPath(newFilePath.namePath());

        SmbFile oldSmbFile = new SmbFile(oldSmbFilePath);
        SmbFile newSmbFile = new SmbFile(newSmbFilePath);

        try {
            newSmbFile.delete();
        } catch (SmbException smbe) {
            smbe.printStackTrace();
        }
        try {
            oldSmbFile.renameTo(newSmbFile);
            return 1;
        } catch (SmbException smbe) {
            return 0;
        }
    }

    @Override
    public int delete(AbsFile absFile) throws IOException {
        try {
            SmbFile smbf = (SmbFile) absFile.getOriginFile();
            smbf.delete();
            return 1;
        } catch (SmbException smbe) {
            smbe.printStackTrace();
            return 0;
        }
    }

    @Override
    public int moveTo(AbsFile absfile, SmartPath parentFolderPath) throws IOException {

        SmbFile sf = (SmbFile) absfile.getOriginFile();
        String newDestPath = parentFolderPath.appendPath(sf.getName());

        String oldSmbFilePath = createSMBPath(newDestPath);
        try {
            sf.renameTo(new SmbFile(oldSmbFilePath));
            return 1;
        } catch (SmbException smbe) {
            return 0;
        }
    }

    @Override
    public int copyTo(AbsFile absfile, SmartPath parentFolderPath) throws IOException {

        SmbFile sf = (SmbFile) absfile.getOriginFile();
        String newDestPath = parentFolderPath.appendPath(sf.getName());

        String oldSmbFilePath = createSMBPath(newDestPath);
        try {
            sf.copyTo(new SmbFile(oldSmbFilePath));
            return 1;
        } catch (SmbException smbe) {
            return 0;
        }
    }

    @Override
    public int exists(AbsFile absfile) throws IOException {
        SmbFile sf = (SmbFile) absfile.getOriginFile();
        if (sf.exists()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public AbsFile[] list(SmartPath parentFolderPath) throws IOException {

        String smbFilePath = createSMBPath(parentFolderPath.namePath());

        SmbFile smbf_dir = null;
        // jcifs expects directory URLs to end with a slash; File.separator is "/" on Android, so a
        // slash is added only when one is missing.
        if (smbFilePath.endsWith(File.separator)) {
            smbf_dir = new SmbFile(smbFilePath);
        } else {
            smbf_dir = new SmbFile(smbFilePath + File.separator);
        }

        try {
            return SambaFileAdapter.convert(smbf_dir.listFiles(new SmbFileFilter() {
                @Override
                public boolean accept(SmbFile file) throws SmbException {
                    String fileName = file.getName();
                    // Any entry whose name contains '$' is dropped. This hides hidden shares such
                    // as IPC$, and also ordinary files with a '$' in their name.
                    if (!fileName.contains("$")) return true;
                    return false;
                }
            }), mServer);
        } catch (SmbException e) {
            // The SmbException is replaced by an IOException that carries no message or cause.
            throw new IOException();
        }
    }

    // 在parentPath路径下创建一个文件夹
    // 返回值：文件夹已存在或创建成功时返回(folderName, folderName)，失败返回null
    @Override
    public Pair<String, String> createFolder(SmartPath parentPath, String folderName) {

        // Any exception, including a malformed URL or a failing mkdir, falls through to the null
        // return below.
        try {
            String fullFolderPath = parentPath.appendPath(folderName);
            String smbFilePath = createSMBPath(fullFolderPath);
            SmbFile smbFile = new SmbFile(smbFilePath);
            if (smbFile.exists()) {
                return new Pair<String, String>(folderName, folderName);
            }
            smbFile.mkdir();
            // Success is judged by asking the server again after mkdir, not by mkdir alone. The
            // log line is written at error level on every creation attempt.
            boolean suc = smbFile.exists();
            Log.e(TAG, "createFolder:smbFilePath exist  " + suc);
            return suc ? new Pair<String, String>(folderName, folderName) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int uploadSingleFile(AbsTask task, boolean breakpoint) {

        RafRetriever rr = null;

        SmartPath srcFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        String srcFileName = task.getFileName();
        try {
            // 检查原始地址和目标地址是否存在
            if (!checkSrcFileExists(task)) {
                return 100;
            }

            if (!checkDesFolderExists(task)) {
                return 101;
            }

            // The same file name is used on both sides, so the remote copy keeps the local file's
            // name inside desFolder.
            rr = retrieveUploadStreams(srcFolder.appendBy(srcFileName, srcFileName, false),
                    desFolder.appendBy(srcFileName, srcFileName, false), breakpoint);
            int status = 103;
            // 传输
            if (rr != null && rr.isValid()) {
                // The task is marked as transferring only once both streams exist, so a failed
                // open never reaches that state.
                task.startDataTransfer();
                status = transmitSingleFile(task, rr, breakpoint);
            }

            return status;
        } catch (IOException ioe) {
            return 103;
        } finally {
            if (rr != null) {
                rr.releaseStreams();
            }
        }
    }

    @Override
    public int uploadFolder(AbsTask task, boolean breakpoint) {

        if (!breakpoint) {
            task.getSubFileToTransQueue().clear();
        }

        try {
            if (!checkSrcFileExists(task)) {
                return 100;
            }

            if (!checkDesFolderExists(task)) {
                return 101;
            }

            if (!createDesFolder(task)) {
                return 104;
            }
        } catch (IOException ioe) {
            return 103;
        }

        // 传输
        int status = 8;

        if (!breakpoint) {
            try {
                task.calculateSize();
                // calculateSize runs before the walk. Queued entries are AbsFile objects whose
                // origin file is a java.io.File, which uploadFileInFolder below depends on.
                task.getSubFileToTransQueue().addAll(traverseLocalFolder(task));
            } catch (IOException ioe) {
                return 103;
            }
            long length = 0;
            for (AbsFile f : task.getSubFileToTransQueue()) {
                // Directories add nothing. For example, one folder plus files of 100 and 250 bytes
                // give a total size of 350.
                length += f.isFile() ? f.getFileSize() : 0;
            }

            // 待传总数，用于进度计算
            task.setSize(length);
            task.setTotalTransmittedSize(0);
            task.setCompletedFilesSize(0);
        } else {
            // On resume, progress restarts from the bytes of completed files only. Each file in a
            // folder is sent with breakpoint false, so the file that was interrupted starts again
            // from zero.
            task.setTotalTransmittedSize(task.getCompletedFilesSize());
        }

        task.startDataTransfer();

        List<AbsFile> failedFiles = new ArrayList<>();

        while (!task.getSubFileToTransQueue().isEmpty()) {
            // Returning here leaves the current entry at the head of the queue, so a later resume
            // retries it first.
            if (task.checkPauseFlag()) {
                return 7;
            }

            // element() reads the head without removing it; the entry is removed only after it
            // succeeds or runs out of attempts.
            AbsFile fileToTrans = task.getSubFileToTransQueue().element();
            int count = 0;
            final int failMaxTimes = 3;
            boolean uploaded = false;
            // count runs from 0 through 3, giving up to four attempts. A 3-second sleep follows
            // every failed attempt, including the last one.
            while (count <= failMaxTimes) {
                // This snapshot lets a failed attempt roll back the bytes it had already reported,
                // so progress does not count partial data twice.
                long oldSize = task.getTotalTransmittedSize();
                Log.e(TAG, "uploadFolder: " + fileToTrans.getFileName());
                if (uploadFileInFolder(task, ((File) fileToTrans.getOriginFile())) == 8) {
                    task.getSubFileToTransQueue().remove(fileToTrans);
                    // Only the folder-wide counter grows by the file size; directory entries add
                    // 0.
                    task.addFolderTransmittedSizeBy(fileToTrans.isFile() ? fileToTrans.getFileSize() : 0);
                    uploaded = true;
                    break;
                } else {
                    task.setTotalTransmittedSize(oldSize);
                }
                count++;

                try {
                    // An interrupt only cuts the sleep short; the loop still continues with the
                    // next attempt.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
                if (task.checkPauseFlag()) {
                    return 7;
                }
            }
            // A file that failed every attempt is moved out of the queue so the loop can reach the
            // remaining files.
            if (!uploaded) {
                failedFiles.add(fileToTrans);
                task.getSubFileToTransQueue().remove(fileToTrans);
            }
        }
        Log.e(TAG, "uploadFolder: size " + task.getSubFileToTransQueue().size());
        for (int i = 0; i < failedFiles.size(); i++) {
            Log.e(TAG, "uploadFolder: " + failedFiles.get(i).getFileName());
        }
        // Failed files go back into the queue. A non-empty queue therefore means 106, and a later
        // resume retries exactly those entries.
        task.getSubFileToTransQueue().addAll(failedFiles);
        if (task.getSubFileToTransQueue().isEmpty()) {
            status = 8;
        } else {
            status = 106;
        }
        return status;
    }

    @Override
    public int uploadFileInFolder(AbsTask task, File fileToTrans) {

        RafRetriever rr = null;

        SmartPath srcFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();

        String srcFileName = fileToTrans.getName();

        String localParentPath = fileToTrans.getParent();

        // 获取相对于源起始地址的路径
        if (localParentPath.startsWith(srcFolder.namePath())) {
            localParentPath = localParentPath.substring(srcFolder.namePath().length());
        }

        try {
            // 检查本地文件是否存在和服务器文件夹是否存在
            if (!checkSubSrcFileExists(task, localParentPath, srcFileName)) {
                return 100;
            }

            if (!checkSubDesFolderExists(task, localParentPath)) {
                return 101;
            }

            // 获取远程地址
            SmartPath desRemoteIncrPath = desFolder.appendBy(localParentPath, localParentPath,
                    true);

            // Directory entries are created with createFolder. An existing folder also counts as
            // done, so a repeated attempt or a resume does not fail on it.
            if (fileToTrans.isDirectory()) {
                // 传的是文件夹，不是文件
                Pair<String, String> newFolder = createFolder(desRemoteIncrPath, srcFileName);
                Log.e(TAG, "uploadFileInFolder:pair is null " + (newFolder == null));
                if (newFolder != null) {
                    return 8;
                } else {
                    return 104;
                }
            } else {
                // 传的是单个文件
                rr = retrieveUploadStreams(
                        new SmartPath(fileToTrans.getAbsolutePath(),
                                fileToTrans.getAbsolutePath(), true),
                        desRemoteIncrPath.appendBy(srcFileName, srcFileName, true),
                        false);

                int status = 103;
                // 传输
                if (rr != null && rr.isValid()) {
                    status = transmitSubFile(task, rr);
                }
                return status;
            }
        } catch (IOException ioe) {
            // Folder entries map an IOException to 106, while uploadSingleFile uses 103 for the
            // same case.
            return 106;
        } finally {
            if (rr != null) {
                rr.releaseStreams();
            }
        }
    }

    @Override
    public int downloadSingleFile(AbsTask task, boolean breakpoint) {

        SMBRetriever smbr = null;

        SmartPath srcFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        String desFileName = task.getFileName();

        try {
            // 检查原始地址和目标地址是否存在
            if (!checkSrcFileExists(task)) {
                return 100;
            }

            if (!checkDesFolderExists(task)) {
                return 101;
            }

            smbr = retrieveDownloadStreams(srcFolder.appendBy(desFileName, desFileName, false),
                    desFolder.appendBy(desFileName, desFileName, false), breakpoint);

            int status = 103;
            if (smbr != null && smbr.isValid()) {
                task.startDataTransfer();
                status = transmitSingleFile(task, smbr, breakpoint);
            }
            return status;
        } catch (IOException ioe) {
            return 106;
        } finally {
            if (smbr != null) {
                smbr.releaseStreams();
            }
        }
    }

    @Override
    public int downloadFolder(AbsTask task, boolean breakpoint) {
        if (!breakpoint) {
            task.getSubFileToTransQueue().clear();
        }
// 检查原始地址和目标地址是否存在
        try {
            if (!checkSrcFileExists(task)) {
                return 100;
            }

            if (!checkDesFolderExists(task)) {
                return 101;
            }

            if (!createDesFolder(task)) {
                return 104;
            }
        } catch (IOException ioe) {
            return 103;
        }
        if (!breakpoint) {
// 遍历远程文件夹 返回需要接收的文件列表
            try {
                task.calculateSize();
                task.getSubFileToTransQueue().addAll(traverseRemoteFolder(task));
            } catch (IOException ioe) {
                return 103;
            }
            long length = 0;
            for (AbsFile f : task.getSubFileToTransQueue()) {
                // Unlike uploadFolder, every entry's getFileSize is added here, directory entries
                // included.
                length += f.getFileSize();
            }

// 设置传输大小 传输进度从0开始计算
            task.setSize(length);
            task.setTotalTransmittedSize(0);
            task.setCompletedFilesSize(0);
        } else {
            task.setTotalTransmittedSize(task.getCompletedFilesSize());
        }

        task.startDataTransfer();

        List<AbsFile> failedFiles = new ArrayList<>();
        while (!task.getSubFileToTransQueue().isEmpty()) {
            if (task.checkPauseFlag()) {
                return 7;
            }

            AbsFile fileToTrans = task.getSubFileToTransQueue().element();
            final int failMaxTimes = 3;
            int count = 0;
            boolean downloaded = false;
            while (count <= failMaxTimes) {
                long oldSize = task.getTotalTransmittedSize();
                // On success the entry is removed, and directories add 0 to the folder counter. On
                // failure the reported progress is restored to the snapshot.
                if (downloadFileInFolder(task, fileToTrans) == 8) {
                    task.getSubFileToTransQueue().remove(fileToTrans);
                    task.addFolderTransmittedSizeBy(fileToTrans.isFile() ? fileToTrans.getFileSize() : 0);
                    downloaded = true;
                    break;
                } else {
                    task.setTotalTransmittedSize(oldSize);
                }
                count++;

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
                if (task.checkPauseFlag()) {
                    return 7;
                }
            }
            if (!downloaded) {
                failedFiles.add(fileToTrans);
                task.getSubFileToTransQueue().remove(fileToTrans);
            }
        }
        // Failed entries are put back so that a later resume retries only them; any leftover entry
        // makes the result 106.
        task.getSubFileToTransQueue().addAll(failedFiles);
        if (task.getSubFileToTransQueue().isEmpty()) {
            return 8;
        } else {
            return 106;
        }
    }

    @Override
    public int downloadFileInFolder(AbsTask task, AbsFile fileToTrans) {

        SMBRetriever smbr = null;
        SmartPath srcFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        String desFileName = fileToTrans.getFileName();
        String remoteFolderPath = fileToTrans.getFolder().namePath();
        if (remoteFolderPath.startsWith(srcFolder.namePath())) {
            remoteFolderPath = remoteFolderPath.substring(srcFolder.namePath().length());
            try {
// 检查服务器上源文件和本地目标地址是否存在
                if (!checkSubSrcFileExists(task, remoteFolderPath, desFileName)) {
                    return 100;
                }

                if (!checkSubDesFolderExists(task, remoteFolderPath)) {
                    return 101;
                }

                // The local target folder is desFolder plus the remote path relative to srcFolder.
                // For example, src "/share/docs" and entry folder "/share/docs/x" give desFolder +
                // "/x".
                SmartPath desLocalIncrPath = desFolder.appendBy(remoteFolderPath,
                        remoteFolderPath, true);

                if (fileToTrans.isDirectory()) {
                    // mkdir creates only one level, so the entry's parent folder must already
                    // exist locally. This depends on parent folders being queued before their
                    // contents.
                    File newFolder = new File(desLocalIncrPath.appendPath(desFileName));
                    if (newFolder.exists()) {
                        return 8;
                    } else {
                        if (!newFolder.mkdir()) {
                            return 104;
                        } else {
                            return 8;
                        }
                    }
                } else {
                    // The entry's own full path is used as the remote source. breakpoint is false,
                    // so the local file is truncated and written from the start.
                    smbr = retrieveDownloadStreams(fileToTrans.getFullPath(),
                            desLocalIncrPath.appendBy(desFileName, desFileName, false),
                            false);

                    int status = 103;
                    if (smbr != null && smbr.isValid()) {
                        status = transmitSubFile(task, smbr);
                    }
                    return status;
                }
            } catch (IOException ioe) {
                return 106;
            } finally {
                if (smbr != null) {
                    smbr.releaseStreams();
                }
            }
        } else {
            return 199;
        }
    }

    @Override
    public boolean downloadFileToStream(String smbPath, OutputStream originStream) {
        SmbRandomAccessFile srcStream = null;

        try {
            SmbFile smbFile = new SmbFile(smbPath);
            srcStream = new SmbRandomAccessFile(smbFile, "r");
            byte[] buff = new byte[8192];
            int length = 0;
            while ((length = srcStream.read(buff)) != -1) {
                originStream.write(buff, 0, length);
            }

            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (srcStream != null) {
                try {
                    srcStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public Object prepareForTransmitting() {
        return new Object();
    }

    @Override
    public Object prepareForReceiving() {
        return new Object();
    }

    @Override
    public BytesReader openFileInputStream(SmartPath targetFilePath, long skip, Object token) {

        SambaBytesReader lapr = new SambaBytesReader();

        try {

            String smbFilePath = createSMBPath(targetFilePath.namePath());
            SmbFile smbFile = new SmbFile(smbFilePath);
            smbFile.getPath();
            // 路径中可能带有账号密码，日志只记录相对路径
            Log.e(TAG, "openFileInputStream: " + targetFilePath.namePath());
            Log.e(TAG, "openFileInputStream: " + smbFile.getDfsPath());
            SmbRandomAccessFile sraf = new SmbRandomAccessFile(smbFile, "r");

            if (skip > 0) sraf.seek(skip);

            lapr.sraf = sraf;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lapr;
    }

    @Override
    public BytesWriter openFileOutputStream(SmartPath targetFilePath, long skip, boolean append, Object token) {

        SambaBytesWriter lapw = new SambaBytesWriter();

        try {

            String smbFilePath = createSMBPath(targetFilePath.namePath());
            SmbFile smbFile = new SmbFile(smbFilePath);

            if (append) {
                lapw.skippedBytes = smbFile.exists() ? smbFile.length() : 0;

                if (lapw.skippedBytes > 0) {
                    lapw.outputStream = new SmbFileOutputStream(smbFile, true);
                } else {
                    lapw.outputStream = new SmbFileOutputStream(smbFile, false);
                }
            } else {
                lapw.skippedBytes = 0;
                lapw.outputStream = new SmbFileOutputStream(smbFile, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lapw;
    }

    @Override
    public int initVideoMessage(Map<String, String> extras, AbsFile file) {
        SmartPath fullFileToPlayName = file.getFullPath();
        String smbFilePath = createSMBPath(fullFileToPlayName.namePath());
        String uri = null;
        try {
            SmbFile smbFile = new SmbFile(smbFilePath);
            uri = smbFile.getPath();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "initVideoMessage: " + fullFileToPlayName.namePath());
        extras.put("uri", uri);
        return 0;
    }
    public String createSMBPath(String subPath) {
        if (((CommonProtocolServer) mServer).getAccountInfo().isAnonymous()) {
            return "smb://" + ((CommonProtocolServer) mServer).getHost() + subPath;
        } else {
            return "smb://" + Uri.encode(((CommonProtocolServer) mServer).getAccountInfo().getUser()) + ":" + Uri.encode(((CommonProtocolServer) mServer).getAccountInfo().getPassword()) + "@" + ((CommonProtocolServer) mServer).getHost() + subPath;
        }
    }

    /**
     * Three cases apply. A missing remote file is created. An existing one is appended to when
     * breakpoint is set, with the local reader moved to the same offset. Otherwise the existing
     * file is overwritten. For example, a remote copy holding 1048576 bytes makes reading start at
     * byte 1048576, and skippedBytes is set to 1048576. An IOException is only logged, and the
     * partly filled holder is still returned, so callers check isValid.
     */
    private RafRetriever retrieveUploadStreams(SmartPath localFile,
                                               SmartPath remoteFile, boolean breakpoint) {
        RafRetriever rr = new RafRetriever();
        try {
            // The local file is opened first, so a missing local source fails before any remote
            // file is created or truncated.
            rr.raf = new RandomAccessFile(localFile.namePath(), "r");
            String smbFilePath = createSMBPath(remoteFile.namePath());
            SmbFile smbFile = new SmbFile(smbFilePath);
            if (!smbFile.exists()) {
                // 不存在，新建
                rr.outputStream = new SmbFileOutputStream(smbFile, false);
            } else {
                long destSize = smbFile.length();
                if (breakpoint) {
                    rr.raf.seek(destSize);
                    rr.outputStream = new SmbFileOutputStream(smbFile, true);
                    rr.skippedBytes = destSize;
                } else {
                    // 存在，覆盖
                    rr.outputStream = new SmbFileOutputStream(smbFile, false);
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return rr;
    }

    /**
     * The remote reader is always opened. With breakpoint set, it seeks to the local file's length
     * and the local stream appends. A missing local file has a length of 0, so the transfer starts
     * from the beginning. Without breakpoint, the local file is truncated. As with uploads, an
     * IOException leaves a partly filled holder for isValid to reject.
     */
    private SMBRetriever retrieveDownloadStreams(SmartPath remoteFile,
                                                 SmartPath localFile, boolean breakpoint) {
        SMBRetriever smbr = new SMBRetriever();

        try {
            File dest = new File(localFile.namePath());
            String smbFilePath = createSMBPath(remoteFile.namePath());
            SmbFile smbFile = new SmbFile(smbFilePath);

            smbr.sraf = new SmbRandomAccessFile(smbFile, "r");
            long destSize = dest.length();
            if (breakpoint) {

                smbr.sraf.seek(destSize);
                smbr.outputStream = new FileOutputStream(dest, true);
                smbr.skippedBytes = destSize;
            } else {
                smbr.outputStream = new FileOutputStream(dest, false);
            }

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return smbr;
    }

    private boolean checkDesFolderExists(AbsTask task) throws IOException {
        return true;
    }

    private boolean checkSrcFileExists(AbsTask task) throws IOException {
        return true;
    }

    private boolean checkSubDesFolderExists(AbsTask task, String subDirPath) throws IOException {
        return true;
    }

    private boolean checkSubSrcFileExists(AbsTask task, String subDirPath, String srcFileName) throws IOException {
        return true;
    }

    private boolean createDesFolder(AbsTask task) throws IOException {
        return true;
    }
}
