/*
 * Defines an abstract base for file-server protocols, a factory that picks a subclass from an
 * integer type code, and the shared copy logic that moves bytes between a local server and the
 * remote mServer. upload sends local data to mServer through receiveFile or receiveFolder, and
 * download brings remote data to local storage through the task-based transmitFile or
 * transmitFolder; each single file ends in the general transmitFile and doTransmission, which copy
 * in 8 KB chunks and report progress to a TransmissionListener. Folder transfers first flatten the
 * tree into the task's sub-file queue, sum the file sizes, then drain the queue from its head and
 * remove an entry only once it has been handled. This lets a call with resume set carry on with
 * whatever is still queued. The nested retriever classes pair a read source with an OutputStream
 * for the chunk loops in transmitSingleFile and transmitSubFile.
 */
package cn.fentelin.unetworking.transport.protocol;

import android.content.Context;
import android.util.Pair;

import cn.fentelin.unetworking.transport.callback.SearchCallback;
import cn.fentelin.unetworking.transport.callback.TraverseCallback;
import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.model.server.BreakPoint;
import cn.fentelin.unetworking.transport.model.server.LocalServer;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import jcifs.smb.SmbRandomAccessFile;

public abstract class IProtocol {

    /**
     * Used only by receiveFolder: once the same queue head has failed this many times in a row, it
     * is dropped from the queue and the loop moves on.
     */
    public static final int MAX_RETRY_TIMES = 5;
    /**
     * Each copy loop allocates one buffer of this size (8192 bytes) and reads at most that many
     * bytes per iteration.
     */
    protected static final int BUFFER_SIZE = 8 * 1024; //8KB for each read/write
    private static final String TAG = "IProtocol";
    public static final int TIMEOUT_INTERVAL = 1 * 1000;
    public static final int TIMEOUT_INTERVAL_WEBDAV = 30 * 1000;

    public final static int STATUS_FAILED = 0;
    public final static int STATUS_SUCCESS = 1;
    public final static int STATUS_FORBIDDEN = 2;
    public final static int STATUS_ACCOUNT_ERROR = 3;
    public final static int STATUS_ACCOUNT_UNAUTHORIZED = 4;
    public final static int STATUS_UNKNOW = 5;

    public final static int FTP = 1100;
    /**
     * Derived from FTP, so FTPES is 1101 and FTPIS is 1102; the factory sends both to the same
     * class and passes the code along.
     */
    public final static int FTPES = FTP + 1;// SSL
    public final static int FTPIS = FTP + 2;// tls
    public final static int SFTP = 1200;

    public final static int SAMBA = 1300;
    public final static int WEBDAV = 1400;
    public final static int NFS = 1500;
    public final static int ONEDRIVE = 2100;

    public final static int GOOGLEDRIVE= 2200;
    public final static int DROPBOX= 2300;
    public final static int BOX= 2400;
    public static final int AWS_S3 = 3100;
    public static final int TENCENT_CLOUD = 3200;
    public static final int BAIDU_CLOUD = 3300;
    public static final int ALIYUN = 3400;
    public static final int QINIUYUN = 3500;
    public static final int SUGARSYNC = 3600;

    /**
     * Anonymous HashMap subclass filled by an instance initializer with seven entries, FTP through
     * NFS. The cloud codes from ONEDRIVE onward are not keys, so getTypeStringByType gives null
     * for them and getTypeByTypeString never returns them.
     */
    public final static HashMap<Integer, String> PROTOCOL_TYPE_MAP = new HashMap<Integer, String>(){{
        put(FTP, "FTP");
        put(FTPES, "FTPES");
        put(FTPIS, "FTPIS");
        put(SFTP, "SFTP");
        put(SAMBA, "SAMBA");
        put(WEBDAV, "WEBDAV");
        put(NFS, "NFS");
    }};

    public static final String TAG_VIDEO_URI = "uri";
    public static final String TAG_VIDEO_AUTHORIZATION = "Authorization";

    protected Context appContext;
    /**
     * Remote side of every transfer here: the source for downloads, the destination for uploads,
     * and the target of folder creation and traversal.
     */
    protected AbsRemoteServer mServer;

    protected IProtocol(Context appContext, AbsRemoteServer mServer) {
        this.appContext = appContext;
        this.mServer = mServer;
    }

    /**
     * Returns null for any code without a case, including every cloud code, so callers must check
     * the result before use.
     */
    public static IProtocol create(Context appContext, int serverType, AbsRemoteServer mServer) {
        IProtocol protocol = null;
        switch (serverType) {
            case FTP:
                protocol = new FTPProtocol(appContext, mServer);
                break;
            case FTPES:
            case FTPIS:
                protocol = new FTPSProtocol(appContext, mServer, serverType);
                break;
            case SFTP:
                protocol = new SFTPProtocol(appContext, mServer);
                break;
            case SAMBA:
                protocol = new SAMBAProtocol(appContext, mServer);
                break;
            case NFS:
                protocol = new NFSProtocol(appContext, mServer);
                break;
            case WEBDAV:
                protocol = new WebdavProtocol(appContext, mServer);
                break;
            default:
                break;

        }
        return protocol;
    }

    /**
     * The name is joined to the app's private files directory with a separator, so a name that
     * contains separators points into a subdirectory.
     */
    protected File getFileInDownloadCache(String fileName) {
        return new File(appContext.getFilesDir() + File.separator + fileName);
    }

    public abstract int login(String cloudkey) throws IOException;

    public abstract int login() throws IOException;

    public abstract int loginAnonymous() throws IOException;

    public abstract int logout() throws IOException;

    public void getFileInfo(AbsFile file) { }

    public boolean haspermission(SmartPath path){
        return true;
    }

    /**
     * Returns a fresh token. Callers hand it back to closeConnection, which ignores it in this
     * base class.
     */
    public Object prepareForReceiving() {
        return new Object();
    }

    public Object prepareForTransmitting() {
        return new Object();
    }

    public String getFullPathId(String pathIdOrName) { return null; }

    public void closeConnection(Object object) { }

    public abstract int switchAccount(AccountInfo accountInfo) throws IOException;

    public abstract int downloadFileInFolder(AbsTask task, AbsFile remoteFile);

    public abstract int downloadFolder(AbsTask task, boolean resume);

    public abstract int downloadSingleFile(AbsTask task, boolean resume);

    public abstract boolean downloadFileToStream(String pathId, OutputStream outputStream);

    public abstract SmartPath getRootDir();

    public static String getTypeStringByType(int type) {
        return PROTOCOL_TYPE_MAP.get(type);
    }

    /**
     * Linear scan over the keys that calls equals on the stored name with typeString as the
     * argument, so a null argument simply yields -1. Example: "SFTP" returns 1200, and "ONEDRIVE"
     * returns -1.
     */
    public static int getTypeByTypeString(String typeString) {
        for (int i : PROTOCOL_TYPE_MAP.keySet())
            if (PROTOCOL_TYPE_MAP.get(i).equals(typeString))
                return i;
        return -1;
    }

    /**
     * Returns true exactly when type is one of the seven registered keys. Example: 1101 gives
     * true, 2100 gives false.
     */
    public static boolean checkTypeInvalid(int type) {
        return PROTOCOL_TYPE_MAP.keySet().contains(type);
    }

    public abstract Pair<String, String> createFolder(SmartPath parentFolder, String newFolderName) throws IOException;

    public abstract int delete(AbsFile file) throws IOException;

    public abstract int exists(AbsFile file) throws IOException;

    /**
     * Default gives null; the five-argument overload further down does the traversal-based search.
     */
    public AbsFile[] search(SmartPath dstFolder, String keywords) {
        return null;
    }

    public abstract AbsFile[] list(SmartPath remoteDir) throws IOException;

    /**
     * Default just delegates to list.
     */
    public AbsFile[] list_compare_null(SmartPath remoteDir) throws IOException { return list(remoteDir); }

    public abstract int moveTo(AbsFile file, SmartPath newRemotePath) throws IOException;

    public abstract int renameTo(AbsFile file, String newName) throws IOException;

    public abstract int copyTo(AbsFile file, SmartPath newRemotePath) throws IOException;

    public abstract int getType();

    public String getTypeString() { return getTypeStringByType(getType()); }

    public Queue<AbsFile> traverseSubFiles(AbsFile dstFolder) {
        return null;
    }

    /**
     * Final, so every subclass uses this dispatch: a directory task goes to receiveFolder,
     * anything else goes to receiveFile. Both copy from a LocalServer to mServer.
     */
    public final int upload(AbsTask task, boolean resume) {
        if (task.isDir()) {
            return receiveFolder(task, resume);
        } else {
            return receiveFile(task, resume);
        }
    }

    /**
     * The mirror of upload: mServer is the source and a LocalServer is the destination.
     */
    public final int download(AbsTask task, boolean resume) {
        if (task.isDir()) {
            return transmitFolder(task, resume);
        } else {
            return transmitFile(task, resume);
        }
    }

    public abstract int uploadSingleFile(AbsTask task, boolean resume);

    public abstract int uploadFolder(AbsTask task, boolean resume);

    public abstract int uploadFileInFolder(AbsTask task, File file);

    public RemoteOperationResult loadList(SmartPath dstFolder) throws IOException { return null; }

    public abstract int initVideoMessage(Map<String, String> map, AbsFile towatch);

    protected Queue<AbsFile> traverseLocalFolder(AbsTask task) throws IOException {
        // Breadth-first walk seeded with srcFolder/fileName. Every visited entry, including the
        // root and each directory, is queued as a LocalFileAdapter, so a folder always comes
        // before its contents. Folder copies depend on this order to create parents before writing
        // children into them.
        Queue<File> q = new ArrayDeque<File>();
        q.add(new File(task.getSrcFolder().appendPath(task.getFileName())));
        Queue<AbsFile> remoteAbsFileQueue = new ArrayDeque<>();
        while (!q.isEmpty()) {
            File n = q.remove();
            if (n.isDirectory()) {
                // Only readable children are enqueued; unreadable ones are skipped silently and
                // never reach the transfer queue.
                File[] files = n.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.canRead();
                    }
                });
                q.addAll(Arrays.asList(files));
            }
            remoteAbsFileQueue.add(new LocalFileAdapter(n));
        }
        return remoteAbsFileQueue;
    }

    protected Queue<AbsFile> traverseRemoteFolder(AbsTask task) throws IOException {
        AbsFile srcL = null;
        // Finds the task's own entry by exact name in a listing of its parent folder, because
        // traversal starts from that AbsFile rather than from a path.
        for (AbsFile l : list(task.getSrcFolder())) {
            if (l.getFileName().equals(task.getFileName())) {
                srcL = l;
                break;
            }
        }
        // An IOException here is turned into return code 103 by transmitFolder.
        if (srcL == null) {
            throw new IOException("src file not found");
        }
        return mServer.traverseSubFilesAndFolders(srcL);
    }

    /**
     * for file
     */
    protected int transmitSingleFile(AbsTask transtask, MyRetriever rr, boolean resume) throws IOException {
        // resume-copy operation, fixed the copied size
        transtask.setTotalTransmittedSize(resume ? rr.skippedBytes : 0);
        // With resume set, the counter is first set to rr.skippedBytes, otherwise to 0. The loop
        // then copies chunk by chunk and returns 7 as soon as the pause flag is seen. In that case
        // the chunk just read is not written.
        byte[] buffer = new byte[BUFFER_SIZE];
        int count = 0;
        while ((count = rr.read(buffer)) != -1) {
            // check for pause-flag
            if (transtask.checkPauseFlag()) {
                return 7;
            }
            rr.write(buffer, 0, count);
            // update transmission status
            transtask.addTransmittedSizeBy(count);
        }
        // The final result compares the counter with the file size. Example: size 20000, resumed
        // at skippedBytes 4096, 15904 bytes copied gives 20000, so the method returns 8; a short
        // stream gives 102.
        if (transtask.getFileSize() == transtask.getTotalTransmittedSize()) {
            return 8;
        }
        return 102;
    }

    /**
     * Same loop as transmitSingleFile, but the counter is not reset, so it keeps growing across
     * sub-files. At the end of the stream it always returns 8, without checking the size.
     */
    protected int transmitSubFile(AbsTask transtask, MyRetriever rr) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count = 0;
        while ((count = rr.read(buffer)) != -1) {
            // check for pause-flag
            if (transtask.checkPauseFlag()) {
                return 7;
            }
            rr.write(buffer, 0, count);
            // update transmission status
            transtask.addTransmittedSizeBy(count);
        }
        return 8;
    }

    public abstract int replaceFileWithNewNameAtTaskEnd(SmartPath target, String thefilename) throws IOException;

    /**
     * Default does nothing and reports STATUS_SUCCESS.
     */
    public int replaceFileWithNewName(SmartPath target, String thefilename) throws IOException{ return STATUS_SUCCESS; };

    public AbsFile[] search(SmartPath putFolder, String string,
                           AbsFileFilter filter, BreakPoint breakPoint,
                           final SearchCallback callback) {
        // The returned array holds whatever onTraversedAbsFile added by the time traverseSubFiles
        // returns; items delivered after that point would not be in it. A null callback is allowed
        // and only disables the notifications.
        final ArrayList<AbsFile> result = new ArrayList<>();
        mServer.traverseSubFiles(putFolder, filter, breakPoint, new TraverseCallback() {
            @Override
            public void onTraverseBegin() {
                if (null != callback) {
                    callback.onSearchBegin();
                }
            }

            @Override
            public void onTraversedAbsFile(AbsFile item) {
                result.add(item);
                if (null != callback) {
                    callback.onFindAbsFile(item);
                }
            }

            @Override
            public void onTraverseEnd() {
                if (null != callback) {
                    callback.onSearchEnd();
                }
            }
        });
        int size = result.size();
        AbsFile[] ret = new AbsFile[size];
        for (int i = 0; i < size; i++) {
            ret[i] = result.get(i);
        }
        return ret;
    }

    /**
     * 默认支持写文件
     */
    public boolean isSupportWrite(boolean isFolder) {
        // The isFolder argument is ignored here, so files and folders get the same answer; the
        // same holds for the three methods below.
        return true;
    }

    /**
     * 默认支持重命名
     */
    public boolean isSupportRename(boolean isFolder) {
        return true;
    }

    /**
     * 默认支持move
     */
    public boolean isSupportMove(boolean isFolder) {
        return true;
    }

    /**
     * 默认支持copy
     */
    public boolean isSupportCopy(boolean isFolder) {
        return true;
    }

    /**
     * Default returns null; these protocol-level openers are not the ones the transfer code below
     * calls, which uses the AbsServer openers.
     */
    public BytesReader openFileInputStream(SmartPath srcRPath, long skippedSize, Object o) {
        return null;
    }

    public BytesWriter openFileOutputStream(SmartPath desRPath, long size, boolean resume, Object o) {
        return null;
    }

    /**
     * Sends one local file to mServer. The source path is built with the task's file id and the
     * destination with the plain file name. The returned code comes from doTransmission, while the
     * task status is set separately in onFinish.
     */
    protected final int receiveFile(final AbsTask task, final Boolean resume) {
        final String fileName = task.getFileName();
        final String uniqueId = task.getFileId();
        TransmissionListener listener = new TransmissionListener() {
            @Override
            public void onBegin(long startTotalSize) {
                // The start size is the writer's skippedBytes, so on resume the counter already
                // includes bytes the destination reports as present.
                task.setTotalTransmittedSize(startTotalSize);
                task.startDataTransfer();
            }

            @Override
            public void onTransmit(long currentTotalSize, long incrementSize) {
                task.addTransmittedSizeBy(incrementSize);
            }

            @Override
            public boolean onShouldPause() {
                return task.checkPauseFlag();
            }

            @Override
            public void onFinish(long finalTotalSize) {
                // Status 8 only when the counted total equals the file size exactly; any other
                // total, short or long, gives 102.
                if (task.getFileSize() == task.getTotalTransmittedSize()) {
                    task.setStatus(8);
                } else {
                    task.setStatus(102);
                }
            }
        };
        return transmitFile(new LocalServer(appContext), task.getSrcFolder().appendBy(fileName, uniqueId, false), mServer, task.getDesFolder().appendBy(fileName, fileName, false), task.getFileSize(), resume, listener);
    }

    protected final int receiveFolder(AbsTask task, Boolean resume) {
        // 断点
        if (!resume) {
            // A fresh start throws away any leftover queue. A resumed call keeps it, so only the
            // entries not yet handled are sent again.
            task.getSubFileToTransQueue().clear();
        }
        SmartPath srcFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        String folderName = task.getFileName();
        AbsServer localServer = new LocalServer(appContext);
        // create desFolder path in desServer
        if (null == mServer.createFolder(desFolder, folderName, null)) {
            return 104;
        }
        if(!resume) {
            try {
                // Size calculation and traversal happen only on a fresh start; any IOException
                // from them returns 103.
                task.calculateSize();
                // get all sub files of src folder to be transmitted
                task.getSubFileToTransQueue().addAll(traverseLocalFolder(task));
            } catch (IOException e) {
                return 103;
            }
            // get total-size of folder
            long size = 0L;
            // Only files add to the total; directories count as 0. Example: two files of 100 and
            // 250 bytes plus two folders give a size of 350.
            for (AbsFile sf : task.getSubFileToTransQueue()) {
                size += sf.isFile() ? sf.getFileSize() : 0;
            }
            task.setSize(size);
            task.setTotalTransmittedSize(0);
            task.setCompletedFilesSize(0);
        } else {
            // On resume the progress counter restarts from the size of files already finished;
            // bytes of a partly sent file are not added back here.
            task.setTotalTransmittedSize(task.getCompletedFilesSize());
        }
        // One token pair is taken per folder and shared by all sub-files; the tokens are released
        // after the queue drains on the normal path.
        Object sUserFlag = localServer.prepareForTransmitting();
        Object dUserFlag = this.mServer.prepareForReceiving();
        task.startDataTransfer();
        int retryCount = 0;
        while (!task.getSubFileToTransQueue().isEmpty()) {
            // check for pause-flag
            if (task.checkPauseFlag()) {
                return 7;
            }
            // element() only peeks, so the head stays queued until it succeeds or is dropped, and
            // a failed head is retried on the next pass.
            AbsFile currentSubFile = task.getSubFileToTransQueue().element();
            // Example: after five failures in a row the head is removed without adding its size to
            // the folder total, and the retry count goes back to 0.
            if (retryCount == MAX_RETRY_TIMES) {
                task.getSubFileToTransQueue().remove(currentSubFile);
                retryCount = 0;
                continue;
            }
            boolean result = false;
            // The sub-file's folder, taken relative to the source root, is appended to a copy of
            // desFolder, so the source tree is rebuilt under the destination.
            SmartPath subFileFolder = srcFolder.getRelativeSmartPath(currentSubFile.getFolder());
            // compute desFolder paths
            SmartPath desSubFolder = desFolder.copy().appendSelf(subFileFolder);
            // transmit
            String fileName = currentSubFile.getFileName();
            if (!currentSubFile.isDirectory()) {
                BytesWriter bw = null;
                BytesReader br = null;
                try {
                    // The writer is opened first because its skippedBytes sets the read offset;
                    // the destination decides where a resumed file restarts.
                    bw = this.mServer.openFileOutputStream(desSubFolder.appendBy(fileName, fileName, false), currentSubFile.getFileSize(), resume, dUserFlag);
                    if (null == bw) {
                        throw new IOException("cannnot open outputstream");
                    }
                    br = localServer.openFileInputStream(currentSubFile.getFullPath(), bw.skippedBytes, sUserFlag);
                    // Success only when doTransmission returns 8; a pause (7), a null stream (199)
                    // or an IOException, which is printed here, all leave result false and count
                    // as one retry.
                    result = doTransmission(br, bw, new TransmissionListener() {
                        @Override
                        public void onBegin(long startTotalSize) {
                            task.startDataTransfer();
                        }

                        @Override
                        public void onTransmit(long currentTotalSize, long incrementSize) {
                            task.addTransmittedSizeBy(incrementSize);
                        }

                        @Override
                        public boolean onShouldPause() {
                            return task.checkPauseFlag();
                        }

                        @Override
                        public void onFinish(long finalTotalSize) {
                        }
                    }) == 8;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        br.closeFileConnection();
                    }
                    if (bw != null) {
                        bw.closeFileConnection();
                    }
                }
            } else {
                // A directory entry succeeds when createFolder returns non-null; it carries no
                // bytes.
                result = null != mServer.createFolder(desSubFolder, fileName, null);
            }
            // After a pause, a sub-file that still finished is removed and counted first, so the
            // next resume does not send it again; then 7 is returned.
            if (task.checkPauseFlag()) {
                if (result) {
                    //until now current sub-file is transmitted correctly
                    task.getSubFileToTransQueue().remove(currentSubFile);
                    // update transmission status
                    task.addFolderTransmittedSizeBy(currentSubFile.isFile() ? currentSubFile.getFileSize() : 0);
                }
                return 7;
            }
            if (result) {
                //until now current sub-file is transmitted correctly
                task.getSubFileToTransQueue().remove(currentSubFile);
                // update transmission status
                task.addFolderTransmittedSizeBy(currentSubFile.isFile() ? currentSubFile.getFileSize() : 0);
                retryCount = 0;
            } else {
                retryCount++;
            }
        }
        // Returns 8 even when some entries were dropped after too many retries.
        localServer.closeConnection(sUserFlag);
        this.mServer.closeConnection(dUserFlag);
        return 8;
    }

    /**
     * Same shape as receiveFile, with the roles swapped: mServer supplies the bytes and a
     * LocalServer receives them.
     */
    protected final int transmitFile(final AbsTask task, Boolean resume) {
        final String fileName = task.getFileName();
        final String uniqueId = task.getFileId();
        TransmissionListener listener = new TransmissionListener() {
                    @Override
                    public void onBegin(long startTotalSize) {
                        task.setTotalTransmittedSize(startTotalSize);
                        task.startDataTransfer();
                    }

                    @Override
                    public void onTransmit(long currentTotalSize, long incrementSize) {
                        task.addTransmittedSizeBy(incrementSize);
                    }

                    @Override
                    public boolean onShouldPause() {
                        return task.checkPauseFlag();
                    }

                    @Override
                    public void onFinish(long finalTotalSize) {
                        if (task.getFileSize() == task.getTotalTransmittedSize()) {
                            task.setStatus(8);
                        } else {
                            task.setStatus(102);
                        }
                    }
                };
         return transmitFile(mServer, task.getSrcFolder().appendBy(fileName, uniqueId, false), new LocalServer(appContext), task.getDesFolder().appendBy(fileName, fileName, false), task.getFileSize(), resume, listener);
    }

    /**
     * Download counterpart of receiveFolder without retries: a sub-file result other than 8 is
     * returned right away, an IOException gives 103, and any other exception is caught at the
     * bottom and gives 199.
     */
    protected final int transmitFolder(AbsTask task, Boolean resume) {
        // 断点
        if (!resume) {
            task.getSubFileToTransQueue().clear();
        }
        try {
            if(!resume) {
                try {
                    task.calculateSize();
                    task.getSubFileToTransQueue().addAll(traverseRemoteFolder(task));
                } catch (IOException e) {
                    return 103;
                }
                // get total-size of folder
                long size = 0;
                for (AbsFile sf : task.getSubFileToTransQueue()) {
                    size += sf.isFile() ? sf.getFileSize() : 0;
                }
                task.setSize(size);
                task.setTotalTransmittedSize(0);
                task.setCompletedFilesSize(0);
            } else {
                task.setTotalTransmittedSize(task.getCompletedFilesSize());
            }

            AbsServer sourceServer = this.mServer;
            AbsServer desServer = new LocalServer(appContext);
            Object sUserFlag = sourceServer.prepareForTransmitting();
            Object dUserFlag = desServer.prepareForReceiving();
            BytesWriter bw = null;
            BytesReader br = null;
            // control flow of transmission
            while (!task.getSubFileToTransQueue().isEmpty()) {
                // check for pause-flag
                if (task.checkPauseFlag()) {
                    return 7;
                }
                AbsFile currentSubFile = task.getSubFileToTransQueue().element();
                // Starting value for the sub-file result; every path that reaches the checks below
                // overwrites it with doTransmission's return.
                int subResult = 199;
                // Directory entries are created on the local side (failure returns 104) and
                // removed without adding to the folder size.
                if (currentSubFile.isDirectory()) {
                    SmartPath subDesFolder = task.getDesFolder().copy().appendSelf(task.getSrcFolder().getRelativeSmartPath(currentSubFile.getFolder()));
                    if (null == desServer.createFolder(subDesFolder, currentSubFile.getFileName(), null)) {
                        return 104;
                    }
                    task.getSubFileToTransQueue().remove(currentSubFile);
                    continue;
                }
                try {
                    // in case of this, the source would be the whole url representing the file
                    SmartPath subSourceURLInfos = currentSubFile.getFullPath().copy();
                    // compute des paths
                    SmartPath subDesURLInfos = task.getDesFolder().copy().appendSelf(task.getSrcFolder().getRelativeSmartPath(currentSubFile.getFolder())).appendBy(currentSubFile.getFileName(), currentSubFile.getFileName(), false);
                    // transmit
                    bw = desServer.openFileOutputStream(subDesURLInfos, currentSubFile.getFileSize(), resume, dUserFlag);
                    br = sourceServer.openFileInputStream(subSourceURLInfos, bw.skippedBytes, sUserFlag);
                    subResult = doTransmission(br, bw, new TransmissionListener() {
                        @Override
                        public void onBegin(long startTotalSize) {
                            task.startDataTransfer();
                        }
                        @Override
                        public void onTransmit(long currentTotalSize, long incrementSize) {
                            task.addTransmittedSizeBy(incrementSize);
                        }
                        @Override
                        public boolean onShouldPause() {
                            return task.checkPauseFlag();
                        }
                        @Override
                        public void onFinish(long finalTotalSize) {
                        }
                    });
                } catch (IOException e) {
                    return 103;
                } finally {
                    if (br != null) {
                        br.closeFileConnection();
                    }
                    if (bw != null) {
                        bw.closeFileConnection();
                    }
                }
                // check for pause-flag
                if (task.checkPauseFlag()) {
                    return 7;
                }
                if (subResult != 8) {
                    return subResult;
                }
                //until now current sub-file is transmitted correctly
                task.getSubFileToTransQueue().remove(currentSubFile);
                // update transmission status
                task.addFolderTransmittedSizeBy(currentSubFile.isFile() ? currentSubFile.getFileSize() : 0);
            }
            // Connection tokens are released only once the queue is empty.
            sourceServer.closeConnection(sUserFlag);
            desServer.closeConnection(dUserFlag);
            return 8;
        } catch (Exception e) {
            return 199;
        }
    }

    /**
     * 文件对文件的传输
     */
    public final int transmitFile(final AbsServer sourceServer,
                                  final SmartPath srcRPath,
                                  final AbsServer desServer,
                                  final SmartPath desRPath,
                                  final long size,
                                  final boolean hasTransmitted,
                                  final TransmissionListener listener) {
        // General one-file copy between any two servers. It prepares both tokens, opens the writer
        // on a copy of desRPath, then opens the reader at the writer's skippedBytes and runs
        // doTransmission. An IOException from opening or copying gives 103, and the finally block
        // closes the reader, the writer and both tokens on every path.
        Object sourceServerFlag = null;
        Object desServerFlag = null;
        BytesWriter bw = null;
        BytesReader br = null;
        try {
            sourceServerFlag = sourceServer.prepareForTransmitting();
            desServerFlag = desServer.prepareForReceiving();
            bw = desServer.openFileOutputStream(desRPath.copy(), size, hasTransmitted, desServerFlag);
            if (null == bw) {
                throw new IOException("cannnot open outputstream");
            }
            // Passing bw.skippedBytes keeps the reader aligned with the bytes the destination
            // already holds when hasTransmitted is true.
            br = sourceServer.openFileInputStream(srcRPath, bw.skippedBytes, sourceServerFlag);
            int result = doTransmission(br, bw, listener);
            return result;
        } catch (IOException e) {
            return 103;
        } finally {
            if (br != null) {
                br.closeFileConnection();
            }
            if (bw != null) {
                bw.closeFileConnection();
            }
            sourceServer.closeConnection(sourceServerFlag);
            desServer.closeConnection(desServerFlag);
        }
    }

    /**
     * Returns 199 when either stream is null. onBegin fires with the start offset before the
     * validity checks, so a listener may see a begin that is followed by an exception. Each chunk
     * is read, then the pause flag is checked, then the chunk is written and reported. A pause
     * returns 7 without calling onFinish and leaves the last chunk read unwritten.
     */
    private int doTransmission(BytesReader br, BytesWriter bw, TransmissionListener listener) throws IOException {
        if (null == br || null == bw) {
            return 199;
        }
        long currentTotalSize = bw.skippedBytes;
        if (listener != null) {
            listener.onBegin(currentTotalSize);
        }
        if (!br.isValid()) {
            throw new IOException("input error");
        }
        if (!bw.isValid()) {
            throw new IOException("output error");
        }
        int count = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        while ((count = br.read(buffer)) != -1) {
            // check for pause-flag
            if (listener != null && listener.onShouldPause()) {
                return 7;
            }
            bw.write(buffer, 0, count);
            // update transmission status
            if (listener != null) {
                // onTransmit gets the total from before this chunk plus the chunk length. Example:
                // start 8192 and a 3000-byte chunk give onTransmit(8192, 3000), and the total
                // becomes 11192.
                listener.onTransmit(currentTotalSize, count);
            }
            currentTotalSize += count;
        }
        if (listener != null) {
            listener.onFinish(currentTotalSize);
        }
        // 8 is returned once the stream ends, whether or not the byte count matches any expected
        // size.
        return 8;
    }

    /**
     * Callbacks from doTransmission: onBegin once, then onShouldPause and onTransmit for each
     * chunk, and onFinish only when the input ends without a pause.
     */
    interface TransmissionListener {

        void onBegin(long startTotalSize);

        void onTransmit(long currentTotalSize, long incrementSize);

        boolean onShouldPause();

        void onFinish(long finalTotalSize);
    }

    /**
     * Non-static inner class, so each retriever needs an enclosing IProtocol instance. It pairs a
     * read source with an output for transmitSingleFile and transmitSubFile.
     */
    abstract class MyRetriever {

        public abstract int read(byte[] buffer) throws IOException;

        public abstract void write(byte[] buffer, int offset, int length) throws IOException;

        public abstract boolean isValid();

        public abstract void releaseStreams();

        public String errorMsg = "";
        /**
         * Resume offset that transmitSingleFile copies into the task counter; 0 unless set by
         * whoever fills the retriever.
         */
        long skippedBytes = 0;
    }

    /**
     * Reads from a RandomAccessFile at its current file pointer and writes to an OutputStream.
     */
    class RafRetriever extends MyRetriever {

        RandomAccessFile raf;
        OutputStream outputStream;

        @Override
        public int read(byte[] buffer) throws IOException {
            return raf.read(buffer);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            outputStream.write(buffer, offset, length);
        }

        @Override
        public boolean isValid() {
            // Both ends must be set; the same rule holds in the two retrievers below.
            return null != raf && null != outputStream;
        }

        @Override
        public void releaseStreams() {
            // Each close is wrapped in its own try, so a failure on the input side is printed and
            // does not keep the output from being flushed and closed.
            if (null != raf) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != outputStream) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same contract as RafRetriever, with a plain InputStream as the source.
     */
    class StreamRetriever extends MyRetriever {

        InputStream inputStream;
        OutputStream outputStream;

        @Override
        public int read(byte[] buffer) throws IOException {
            return inputStream.read(buffer);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            outputStream.write(buffer, offset, length);
        }

        @Override
        public boolean isValid() {
            return null != inputStream && null != outputStream;
        }

        @Override
        public void releaseStreams() {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != outputStream) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same contract, reading from a jcifs SmbRandomAccessFile on an SMB share.
     */
    class SMBRetriever extends MyRetriever {

        SmbRandomAccessFile sraf;
        OutputStream outputStream;

        @Override
        public int read(byte[] buffer) throws IOException {
            return sraf.read(buffer);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            outputStream.write(buffer, offset, length);
        }

        @Override
        public boolean isValid() {
            return null != sraf && null != outputStream;
        }

        @Override
        public void releaseStreams() {
            // The SMB file is closed before the output is flushed and closed; an IOException from
            // either is printed and swallowed.
            if (null != sraf) {
                try {
                    sraf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != outputStream) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
