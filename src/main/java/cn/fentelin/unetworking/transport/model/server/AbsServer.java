/*
 * Gives every server the same file operations on top of its own listing, folder-creation and
 * byte-stream methods: existence checks, breadth-first tree walks, and copies of single files or
 * whole folder trees between two servers. A copy opens a writer on a temporary destination path
 * ending in TEMP_FILE_EXTENSION. It then opens a reader at the writer's skippedBytes offset, pumps
 * bytes through doTransmission, and renames the temporary file to its final name. A folder copy
 * keeps its state on the task so it can be paused and resumed: a queue of pending entries, and a
 * path map from each source folder to its destination folder. Connection handles come from
 * prepareForTransmitting and prepareForReceiving before any stream is opened, and go back through
 * closeConnection after the copy.
 */
package cn.fentelin.unetworking.transport.model.server;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.callback.ListFileCallback;
import cn.fentelin.unetworking.transport.callback.TraverseCallback;
import cn.fentelin.unetworking.transport.data.FileExistsResult;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.unetworking.transport.util.FileUtil;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public abstract class AbsServer implements IServer {
    private static final String TAG = "AbsServer";
    /**
     * Caps both the rename attempts after a copy and the failed attempts a folder copy allows
     * before it sets an entry aside.
     */
    public static final int MAX_RETRY_TIMES = 5;

    /**
     * Chunk size of 8192 bytes, used whenever no speed limit is set.
     */
    private static final int BUFFER_SIZE_FINAL = 8 * 1024;
    /**
     * Static, so one value is shared by every transfer in the process; the speed-limited
     * doTransmission sets it before it sizes the buffer.
     */
    private static int BUFFER_SIZE;
    /**
     * Length in milliseconds of one throttling window; 1000 / 100 gives 10 windows per second, so
     * the per-window byte quota is the speed limit divided by 10.
     */
    private static final int SPEED_LIMITED_TIME_FINAL = 100;
    /**
     * Appended to both the name and the id of a destination file while it is written, so a partial
     * file never carries the final name.
     */
    private static final String TEMP_FILE_EXTENSION = ".ufile";
    private static final int RENAME_TRAIL_TIME = 5;
    /**
     * Passed to loadFromString when the task's destination server is resolved.
     */
    protected Context appContext;

    public AbsServer() {}

    /**
     * Works on a copy so the caller's path is not shortened, splits off the last element as (name,
     * id), and asks the three-argument createFolder to create that name inside the remaining
     * parent; e.g. /a/b creates b in /a. Returns null when removeLast yields nothing.
     */
    @Override
    public Pair<String, String> createFolder(SmartPath remotePath, CreateFolderCallback createFolderCallback) {
        SmartPath tmp = remotePath.copy();
        Pair<String, String> pair = tmp.removeLast();
        if (pair != null) {
            return createFolder(tmp, pair.first, createFolderCallback);
        }
        return null;

    }

    /**
     * Lists only names and matches them through FileUtil.fileNameEqualsIgnoreEnding rather than
     * exact equality, so ids are not compared; an empty folder gives false.
     */
    @Override
    public boolean fileExistsAt(SmartPath remoteFolder, String fileName) {
        String[] names = listFileNames(remoteFolder, null);
        for (String name : names) {
            if (FileUtil.fileNameEqualsIgnoreEnding(name, fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A depth-zero path is the root and counts as present without any listing. Any other path is
     * found only if its parent's listing holds an entry whose name and id both equal the path's
     * last element.
     */
    @Override
    public boolean fileExists(SmartPath remotePath) {
        if (remotePath.getDepth() == 0) {
            return true;
        }
        SmartPath tmp = remotePath.copy();
        Pair<String, String> pair = tmp.removeLast();
        for (AbsFile file : listFiles(tmp, null)) {
            if (file.getFileName().equals(pair.first) && file.getFileId().equals(pair.second)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first walk that reports only non-directories to the callback and expands each
     * directory by listing it; if root is itself a file it is the one entry reported. No begin or
     * end callbacks are sent.
     */
    @Override
    public void traverseSubFiles(AbsFile root, TraverseCallback tc) {
        Queue<AbsFile> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            root = queue.remove();
            if (root.isDirectory()) {
                queue.addAll(Arrays.asList(listFiles(root, null)));
            } else {
                if (null != tc) {
                    tc.onTraversedAbsFile(root);
                }
            }
        }
    }

    /**
     * Walks breadth-first from the children of root, so root's own entry is never offered to the
     * filter. Each dequeued entry, file or directory, is expanded if it is a directory and then
     * offered to the filter, so a rejected folder is still searched. The return value counts
     * accepted entries, and onTraverseBegin and onTraverseEnd bracket the walk even when it stops
     * early. The filter is called for every entry, so it must be non-null unless root is empty.
     */
    @Override
    public final int traverseSubFiles(SmartPath root, AbsFileFilter filter, BreakPoint bp, TraverseCallback tc) {
        if (null != tc) {
            tc.onTraverseBegin();
        }
        // With no breakpoint supplied, one that never asks to stop is used, so the walk runs until
        // the queue is empty.
        if (bp == null) {
            bp = new BreakPoint() {
                @Override
                public boolean checkShouldBreak() {
                    return false;
                }
            };
        }
        AbsFile[] files = listFiles(root, null);
        int count = 0;
        Queue<AbsFile> queue = new ArrayDeque<>();
        for (AbsFile file : files) {
            queue.add(file);
            Log.i("SEARCH", "init queue     " + file.getFullPath().namePath() + "\nqueue length:" + queue.size());
        }

        // The breakpoint is consulted once per entry, so a stop request takes effect between
        // entries and the end callback still fires.
        while (!queue.isEmpty() && !bp.isShouldBreak()) {
            AbsFile uv = queue.remove();
            Log.i("SEARCH", "remove queue head  " + uv.getFullPath().namePath() + "\nqueue length:" + queue.size());
            if (uv.isDirectory()) { // 文件夹
                AbsFile[] files1 = listFiles(uv, null);
                // Children join the tail of the queue, so all siblings are visited before any
                // grandchild.
                for (AbsFile file : files1) {
                    queue.add(file);
                    Log.i("SEARCH", "add into queue  " + file.getFullPath().namePath() + "\nqueue length:" + queue.size());
                }
            }
            if (filter.accept(uv)) {
                if (null != tc) {
                    tc.onTraversedAbsFile(uv);
                }
                count++;
            }
        }

        if (null != tc) {
            tc.onTraverseEnd();
        }

        return count;
    }


    /**
     * Returns only the non-directory entries in breadth-first order; empty directories add
     * nothing, and a root that is a file comes back alone.
     */
    @Override
    public Queue<AbsFile> traverseSubFiles(AbsFile root) {
        Log.e(TAG, "traverseSubFiles: ");
        Queue<AbsFile> queue = new ArrayDeque<>();
        queue.add(root);
        Queue<AbsFile> result = new ArrayDeque<>();
        while (!queue.isEmpty()) {
            root = queue.remove();
            if (root.isDirectory()) {
                queue.addAll(Arrays.asList(listFiles(root, null)));
            } else {
                result.add(root);
            }
        }
        return result;
    }

    /**
     * Returns root first and then every descendant, directories included, in breadth-first order;
     * e.g. root R holding folder A and file f, with g inside A, yields R, A, f, g.
     */
    @Override
    public final Queue<AbsFile> traverseSubFilesAndFolders(AbsFile root) {
        Queue<AbsFile> queue = new ArrayDeque<>();
        queue.add(root);
        Queue<AbsFile> result = new ArrayDeque<>();
        while (!queue.isEmpty()) {
            AbsFile file = queue.remove();
            result.add(file);
            if (file.isDirectory()) {
                queue.addAll(Arrays.asList(listFiles(file, null)));
            }
        }
        return result;
    }

    /**
     * Like traverseSubFilesAndFolders but seeded with the folder's children, so the folder itself
     * is left out. Each directory appears before its own contents, which lets transmitFolder map a
     * folder before it reaches that folder's files.
     */
    private Queue<AbsFile> traverseFolder(SmartPath remotePath) throws IOException {
        AbsFile[] files = listFiles(remotePath, null);
        Queue<AbsFile> queue = new ArrayDeque<>();
        queue.addAll(Arrays.asList(files));
        Queue<AbsFile> result = new ArrayDeque<>();
        while (!queue.isEmpty()) {
            AbsFile file = queue.remove();
            result.add(file);
            if (file.isDirectory()) {
                queue.addAll(Arrays.asList(listFiles(file, null)));
            }
        }
        return result;
    }

    /**
     * The exact string "LOCAL_SERVER" yields a LocalServer; every other string is handed to
     * AbsRemoteServer.loadFromString. serverStr must be non-null because equals is called on it.
     */
    public static AbsServer loadFromString(Context context, String serverStr) {
        if (serverStr.equals("LOCAL_SERVER")) {
            return new LocalServer(context);
        }
        return AbsRemoteServer.loadFromString(context, serverStr);
    }

    /**
     * Sends folder tasks to transmitFolder and all others to transmitFile. It then reports the
     * task's own status, not the returned code, to the progress listener, whichever branch ran.
     */
    @Override
    public int transmit(AbsTask task, boolean resume) {
        int ret;
        Log.e(TAG, "开始备份：111");
        if (task.isDir()) {
            Log.e(TAG, "开始备份：222");
            ret = transmitFolder(task, resume);
        } else {
            Log.e(TAG, "开始备份：333");
            ret = transmitFile(task, (resume));
        }
        if (task.getProgressListener() != null) {
            task.getProgressListener().onFinished(task.getStatus());
        }
        return ret;
    }

    /**
     * Direction 1 makes this server download the file; direction 0 and any other value make the
     * destination server upload it. The second argument is the constant true in every branch.
     */
    protected final int transmitFile(AbsTask task, Boolean resume) {
        AbsServer destServer = AbsServer.loadFromString(appContext, task.getDestServerStr());
        int ret;
        if (task.getDirection() == 0) {
            ret = destServer.uploadSingleFile(task, true);
        } else if (task.getDirection() == 1) {
            ret = downloadSingleFile(task, true);
        } else {
            ret = destServer.uploadSingleFile(task, true);
        }
        return ret;
    }

    /**
     * Copies a whole folder tree from this server to the task's destination server and returns 8
     * when every entry is copied, 7 on pause, and 106 when some entries failed. Setup failures
     * return 199, 100, 101, 104 or 103. The pending queue and path map live on the task, so a
     * resumed call picks up where a paused one stopped.
     */
    protected final int transmitFolder(AbsTask task, Boolean resume) {
        // A fresh run drops whatever an earlier run left pending; the queue is rebuilt from a new
        // traversal below.
        if (!resume) {
            task.getSubFileToTransQueue().clear();
        }

        SmartPath srcFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        String fileName = task.getFileName();
        AbsServer destServer = AbsServer.loadFromString(appContext, task.getDestServerStr());
        // A destination string that resolves to no server ends the copy before anything is
        // touched.
        if (null == destServer) {
            return 199;
        }

        // The source folder is looked up by name only, through the loose name match of
        // fileExistsAt.
        if (!fileExistsAt(srcFolder, fileName)) {
            return 100;
        }

        if (!destServer.fileExists(desFolder)) {
            return 101;
        }


        // Reuses the top-level folder if it already exists in the destination parent, otherwise
        // creates it; a null or empty id means neither worked.
        String newId = destServer.findFolderIdOrCreate(task.getDesFolder(), task.getFileName());
        if (TextUtils.isEmpty(newId)) {
            return 104;
        }
        // Seeds the path map with the copied folder itself; every later entry finds its
        // destination by walking up from this mapping.
        task.getPathMap().put(srcFolder.appendBy(fileName, task.getFileId(), false),
                desFolder.appendBy(fileName, newId, false));
        // A fresh run fills the queue in traversal order and sets the total size from files only,
        // since directories add 0. A resumed run keeps the saved queue and restarts the running
        // total from the bytes of files already finished.
        if (!resume) {    // 若并非断点续传   从头开始
            try {
                task.calculateSize();
                Queue<AbsFile> queue = traverseFolder(srcFolder.appendBy(fileName, task.getFileId(), false));
                task.getSubFileToTransQueue().addAll(queue);
                long size = 0;
                for (AbsFile file : task.getSubFileToTransQueue()) {
                    size += file.isFile() ? file.getFileSize() : 0;
                }
                task.setSize(size);
                task.setTotalTransmittedSize(0);
                task.setCompletedFilesSize(0);
            } catch (IOException e) {
                return 103;
            }
        } else {
            task.setTotalTransmittedSize(task.getCompletedFilesSize());
        }


        // One pair of connection handles serves every file in the folder and is closed only after
        // the loop.
        Object senderConn = prepareForTransmitting();
        Object receiverConn = destServer.prepareForReceiving();

        Queue<AbsFile> temp = new ArrayDeque<>();  // 记录传输失败的文件 进入到下一轮
        int ret;
        int retry = 0;
        // The head is only peeked, so a failing entry is retried at once on the next pass. The
        // retry counter is reset only when it reaches MAX_RETRY_TIMES, so it counts failures since
        // the last entry set aside, not per file. When it reaches the cap, the current head moves
        // to temp.
        while (!task.getSubFileToTransQueue().isEmpty() && !task.checkPauseFlag()) {
            AbsFile file = task.getSubFileToTransQueue().element();
            SmartPath currentFolder = file.getFolder();
            String fileName1 = file.getFileName();
            boolean succ = false;

            // When the entry's folder has no mapping yet, one level is bridged: if the parent of
            // that folder is mapped, the folder is found or created there by name. For example,
            // with /S/a mapped to /D/a, an entry in /S/a/b creates b under /D/a and maps /S/a/b to
            // it.
            SmartPath desAbsFolder = task.getPathMap().get(currentFolder);
            if (null == desAbsFolder && currentFolder.getDepth() > 0) {
                SmartPath parent = currentFolder.copy();
                Pair<String, String> removedParentFolder = parent.removeLast();
                parent = task.getPathMap().get(parent);
                if (null != parent) {
                    String newFolderId = destServer.findFolderIdOrCreate(parent, removedParentFolder.first);
                    if (!TextUtils.isEmpty(newFolderId)) {
                        task.getPathMap().put(currentFolder, parent.appendBy(removedParentFolder.first, newFolderId, false));
                        desAbsFolder = task.getPathMap().get(currentFolder);
                    }
                }
            }
            // With no destination folder found, succ stays false and the entry counts as a
            // failure.
            if (null != desAbsFolder) {
                if (file.isDirectory()) {
                    // A directory is created or reused under its mapped parent, and its full
                    // source path is mapped so its children can find their target later.
                    String newFolderId = destServer.findFolderIdOrCreate(desAbsFolder, fileName1);
                    if (!TextUtils.isEmpty(newFolderId)) {
                        SmartPath desFolder1 = desAbsFolder.copy();
                        desFolder1.appendSelf(fileName1, newFolderId, false);
                        task.getPathMap().put(file.getFullPath(), desFolder1);
                        succ = true;
                    }
                } else {
                    try {
                        // The file name fills both the name and the id slot of the destination
                        // path.
                        SmartPath outFileName = desAbsFolder.appendBy(fileName1, fileName1, false);
                        SmartPath inFileName = file.getFullPath();
                        SmartPath tmpOutFile = outFileName.copy(); // 临时文件
                        // The temporary path swaps the last element for name + ".ufile" and id +
                        // ".ufile"; e.g. report.pdf becomes report.pdf.ufile in both slots.
                        Pair<String, String> removed = tmpOutFile.removeLast();
                        String tmpName = removed.first + TEMP_FILE_EXTENSION;
                        String tmpId = removed.second + TEMP_FILE_EXTENSION;
                        tmpOutFile.appendSelf(tmpName, tmpId, false);
                        // The writer is opened with the resume flag, and the reader starts at the
                        // writer's skippedBytes, so bytes already in the temporary file are not
                        // sent again.
                        BytesWriter outputStream = destServer.openFileOutputStream(tmpOutFile, file.getFileSize(), resume, receiverConn);
                        if (null == outputStream) {
                            throw new IOException("cannot open output stream");
                        }
                        BytesReader inputStream = openFileInputStream(inFileName, outputStream.skippedBytes, senderConn);
                        ret = doTransmission(inputStream, outputStream, new FolderTransmissionListener(task));
                        // Only a complete copy is renamed. Up to MAX_RETRY_TIMES rename attempts
                        // are made, and if all fail the code becomes 108, so the entry counts as
                        // failed.
                        if (ret == 8) {
                            for (int i = 0; i < MAX_RETRY_TIMES; i++) {
                                if (destServer.replaceFileWithNewNameAtTaskEnd(tmpOutFile, removed.first)) {
                                    ret = 8;
                                    break;
                                } else {
                                    ret = 108;
                                }
                            }
                        }
                        succ = ret == 8;
                    } catch (IOException e) {
                        succ = false;
                        e.printStackTrace();
                    }
                }
            }
            // Success removes the head and adds its size to folder progress; directories add 0.
            if (succ) {
                task.getSubFileToTransQueue().remove(file);
                task.addFolderTransmittedSizeBy(file.isFile() ? file.getFileSize() : 0);
            } else {
                retry++;
                if (retry == MAX_RETRY_TIMES) {
                    task.getSubFileToTransQueue().remove(file);
                    temp.add(file);
                    retry = 0;
                }
            }
        }

        // Both handles are closed before the outcome is decided, on every path that reaches the
        // loop.
        closeConnection(senderConn);
        destServer.closeConnection(receiverConn);
        // On pause the entries set aside rejoin the queue tail so a resumed run tries them again.
        // Otherwise an empty temp means full success, and any leftover failures replace the queue
        // for a later run.
        if (task.checkPauseFlag()) {
            task.getSubFileToTransQueue().addAll(temp);
            return 7;
        } else if (temp.isEmpty()) {
            return 8;
        } else {    // 仍未备份的文件 temp
            task.getSubFileToTransQueue().clear();
            task.getSubFileToTransQueue().addAll(temp);
            return 106;
        }
    }



    /**
     * Carries out the same checks, steps and return codes as transmitFolder, statement for
     * statement; the comments there apply here as well.
     */
    protected final int transmitFolder2(AbsTask task, Boolean resume) {
        if (!resume) {
            task.getSubFileToTransQueue().clear();
        }

        SmartPath srcFolder = task.getSrcFolder();
        SmartPath desFolder = task.getDesFolder();
        String fileName = task.getFileName();
        AbsServer destServer = AbsServer.loadFromString(appContext, task.getDestServerStr());
        if (null == destServer) {
            return 199;
        }

        if (!fileExistsAt(srcFolder, fileName)) {
            return 100;
        }

        if (!destServer.fileExists(desFolder)) {
            return 101;
        }


        String newId = destServer.findFolderIdOrCreate(task.getDesFolder(), task.getFileName());
        if (TextUtils.isEmpty(newId)) {
            return 104;
        }
        task.getPathMap().put(srcFolder.appendBy(fileName, task.getFileId(), false),
                desFolder.appendBy(fileName, newId, false));
        if (!resume) {    // 若并非断点续传   从头开始
            try {
                task.calculateSize();
                Queue<AbsFile> queue = traverseFolder(srcFolder.appendBy(fileName, task.getFileId(), false));
                task.getSubFileToTransQueue().addAll(queue);
                long size = 0;
                for (AbsFile file : task.getSubFileToTransQueue()) {
                    size += file.isFile() ? file.getFileSize() : 0;
                }
                task.setSize(size);
                task.setTotalTransmittedSize(0);
                task.setCompletedFilesSize(0);
            } catch (IOException e) {
                return 103;
            }
        } else {
            task.setTotalTransmittedSize(task.getCompletedFilesSize());
        }


        Object senderConn = prepareForTransmitting();
        Object receiverConn = destServer.prepareForReceiving();

        Queue<AbsFile> temp = new ArrayDeque<>();  // 记录传输失败的文件 进入到下一轮
        int ret;
        int retry = 0;
        while (!task.getSubFileToTransQueue().isEmpty() && !task.checkPauseFlag()) {
            AbsFile file = task.getSubFileToTransQueue().element();
            SmartPath currentFolder = file.getFolder();
            String fileName1 = file.getFileName();
            boolean succ = false;

            SmartPath desAbsFolder = task.getPathMap().get(currentFolder);
            if (null == desAbsFolder && currentFolder.getDepth() > 0) {
                SmartPath parent = currentFolder.copy();
                Pair<String, String> removedParentFolder = parent.removeLast();
                parent = task.getPathMap().get(parent);
                if (null != parent) {
                    String newFolderId = destServer.findFolderIdOrCreate(parent, removedParentFolder.first);
                    if (!TextUtils.isEmpty(newFolderId)) {
                        task.getPathMap().put(currentFolder, parent.appendBy(removedParentFolder.first, newFolderId, false));
                        desAbsFolder = task.getPathMap().get(currentFolder);
                    }
                }
            }
            if (null != desAbsFolder) {
                if (file.isDirectory()) {
                    String newFolderId = destServer.findFolderIdOrCreate(desAbsFolder, fileName1);
                    if (!TextUtils.isEmpty(newFolderId)) {
                        SmartPath desFolder1 = desAbsFolder.copy();
                        desFolder1.appendSelf(fileName1, newFolderId, false);
                        task.getPathMap().put(file.getFullPath(), desFolder1);
                        succ = true;
                    }
                } else {
                    try {
                        SmartPath outFileName = desAbsFolder.appendBy(fileName1, fileName1, false);
                        SmartPath inFileName = file.getFullPath();
                        SmartPath tmpOutFile = outFileName.copy(); // 临时文件
                        Pair<String, String> removed = tmpOutFile.removeLast();
                        String tmpName = removed.first + TEMP_FILE_EXTENSION;
                        String tmpId = removed.second + TEMP_FILE_EXTENSION;
                        tmpOutFile.appendSelf(tmpName, tmpId, false);
                        BytesWriter outputStream = destServer.openFileOutputStream(tmpOutFile, file.getFileSize(), resume, receiverConn);
                        if (null == outputStream) {
                            throw new IOException("cannot open output stream");
                        }
                        BytesReader inputStream = openFileInputStream(inFileName, outputStream.skippedBytes, senderConn);
                        ret = doTransmission(inputStream, outputStream, new FolderTransmissionListener(task));
                        if (ret == 8) {
                            for (int i = 0; i < MAX_RETRY_TIMES; i++) {
                                if (destServer.replaceFileWithNewNameAtTaskEnd(tmpOutFile, removed.first)) {
                                    ret = 8;
                                    break;
                                } else {
                                    ret = 108;
                                }
                            }
                        }
                        succ = ret == 8;
                    } catch (IOException e) {
                        succ = false;
                        e.printStackTrace();
                    }
                }
            }
            if (succ) {
                task.getSubFileToTransQueue().remove(file);
                task.addFolderTransmittedSizeBy(file.isFile() ? file.getFileSize() : 0);
            } else {
                retry++;
                if (retry == MAX_RETRY_TIMES) {
                    task.getSubFileToTransQueue().remove(file);
                    temp.add(file);
                    retry = 0;
                }
            }
        }

        closeConnection(senderConn);
        destServer.closeConnection(receiverConn);
        if (task.checkPauseFlag()) {
            task.getSubFileToTransQueue().addAll(temp);
            return 7;
        } else if (temp.isEmpty()) {
            return 8;
        } else {    // 仍未备份的文件 temp
            task.getSubFileToTransQueue().clear();
            task.getSubFileToTransQueue().addAll(temp);
            return 106;
        }
    }


    /**
     * Uses the three-argument fileExistsAt and reuses the existing entry's id when the lookup
     * succeeds and finds it. A lookup error or a missing entry both lead to creating the folder.
     * Returns null when creation yields nothing; callers treat null or empty as failure.
     */
    private String findFolderIdOrCreate(SmartPath targetFolder, String file) {
        FileExistsResult result = fileExistsAt(targetFolder, file, null);
        String curId;
        if (!result.errorOccurs && null != result.targetFile) {
            curId = result.targetFile.getFileId();
        } else {
            Pair<String, String> curFolder = createFolder(targetFolder, file, null);
            if (curFolder != null) {
                curId = curFolder.second;
            } else {
                curId = null;
            }
        }
        return curId;
    }

    /**
     * Progress reporting for a single-file copy: the total starts at the already-present bytes,
     * and a finish whose total differs from the file size sets status 102.
     */
    private class SingleFileTransmissionListener implements TransmissionListener {
        private AbsTask task;
        private String subDestPath;

        SingleFileTransmissionListener(AbsTask task) {
            this.task = task;
        }

        SingleFileTransmissionListener(AbsTask task, String subDestPath) {
            this.task = task;
            this.subDestPath = subDestPath;
        }

        @Override
        public void onBegin(long skippedBytes) {
            task.setTotalTransmittedSize(skippedBytes);
            task.startDataTransfer();
        }

        @Override
        public void onTransmit(long skippedBytes, long read) {
            // Passes both the running total and the chunk size on to the task.
            task.addTransmittedSizeBy(skippedBytes, read);
        }

        @Override
        public boolean onShouldPause() {
            return task.checkPauseFlag();
        }

        @Override
        public void onFinish(long skippedBytes) {
            // Compares the task's file size with the accumulated total after the last chunk; a
            // match leaves the status untouched.
            if (task.getFileSize() != task.getTotalTransmittedSize()) {
                task.setStatus(102);
            }
        }
    }

    /**
     * Progress reporting inside a folder copy. It adds each chunk's size to the task and leaves
     * the starting total to transmitFolder, which sets it before the loop; onFinish does nothing
     * because transmitFolder records the finished file itself after the rename.
     */
    private class FolderTransmissionListener implements TransmissionListener {
        private AbsTask task;

        FolderTransmissionListener(AbsTask task) {
            this.task = task;
        }

        @Override
        public void onBegin(long skippedBytes) {
            task.startDataTransfer();
        }

        @Override
        public void onTransmit(long skippedBytes, long read) {
            task.addTransmittedSizeBy(read);
        }

        @Override
        public boolean onShouldPause() {
            return task.checkPauseFlag();
        }

        @Override
        public void onFinish(long skippedBytes) {

        }
    }
    /**
     * Copies one file between any two servers through a temporary destination path and a final
     * rename. Returns 8 on success, 108 when every rename attempt fails, 103 on any IOException
     * including a writer that cannot be opened, or 7 or 199 as passed up from doTransmission. The
     * finally block closes both connection handles whatever the outcome.
     */
    public static final int transmitFile(AbsServer srcServer, SmartPath inFileName, AbsServer destServer,
                                         SmartPath outFileName, long contentLength, boolean resume, TransmissionListener listener) {
        int ret;
        Object senderConn = null;
        Object receiverConn = null;
        try {
            senderConn = srcServer.prepareForTransmitting();
            receiverConn = destServer.prepareForReceiving();
            SmartPath tmpOutFile = outFileName.copy();  // 设置临时文件
            // As in transmitFolder, name and id each gain ".ufile", e.g. a.txt becomes
            // a.txt.ufile.
            Pair<String, String> removed = tmpOutFile.removeLast();
            String tmpName = removed.first + TEMP_FILE_EXTENSION;
            String tmpId = removed.second + TEMP_FILE_EXTENSION;
            tmpOutFile.appendSelf(tmpName, tmpId, false);
            BytesWriter outputStream = destServer.openFileOutputStream(tmpOutFile, contentLength, resume, receiverConn);
            if (null == outputStream) {
                throw new IOException("cannot open output stream");
            }
            // Reading starts at the writer's skippedBytes, so a resumed copy sends only the
            // missing tail.
            BytesReader inputStream = srcServer.openFileInputStream(inFileName, outputStream.skippedBytes, senderConn);
            ret = doTransmission(inputStream, outputStream, listener);

            // The temporary file is renamed only after a complete copy, with up to MAX_RETRY_TIMES
            // attempts.
            if (ret == 8) {
                for (int i = 0; i < MAX_RETRY_TIMES; i++) {
                    if (destServer.replaceFileWithNewNameAtTaskEnd(tmpOutFile, removed.first)) {
                        ret = 8;
                        break;
                    } else {
                        ret = 108;
                    }
                }
            }
        } catch (IOException e) {
            ret = 103;
            Log.e(TAG, "transmit File IOException: " + e.getMessage());
        } finally {
            srcServer.closeConnection(senderConn);
            destServer.closeConnection(receiverConn);
        }
        return ret;
    }


    /**
     * Speed-limited copy loop. The per-window quota is the task's limit divided by 10. A quota
     * above 8192 bytes gives a 8192/30 = 273-byte buffer, or the full 8192 bytes above 20 × 8192.
     * A quota below 1 gives a 1-byte buffer, and any other quota is used as the buffer size
     * itself. For example, a limit of 50000 gives a 5000-byte buffer and a sleep after each write,
     * about 5000 bytes per 100 ms. The task must be non-null, and IOExceptions propagate to the
     * caller.
     */
    private static int doTransmission(
            BytesReader is,
            BytesWriter os,
            TransmissionListener listener,
            AbsTask task
    ) throws IOException {
        try {
            // Null streams return 199 at once; the finally block still closes whichever stream is
            // non-null.
            if (is == null || os == null) {
                return 199;
            }
            long totalReadBytes = os.skippedBytes;
            if (listener != null) {
                listener.onBegin(totalReadBytes);
            }
            if (!is.isValid()) {
                throw new IOException("input error");
            }
            if (!os.isValid()) {
                throw new IOException("output error");
            }
            byte[] buf = new byte[BUFFER_SIZE_FINAL];

            // 限速开始
            int time = 0;
            int length = 0;

            // A limit of 0 or less skips throttling and keeps the 8192-byte buffer.
            if (task.getSpeedLimited() > 0) { //如果传输速度大于0kB/s
                if ((task.getSpeedLimited() / (1000.0F / SPEED_LIMITED_TIME_FINAL)) > BUFFER_SIZE_FINAL) {
                    if (task.getSpeedLimited() / (1000.0F / SPEED_LIMITED_TIME_FINAL) > (BUFFER_SIZE_FINAL * 20)) {
                        BUFFER_SIZE = BUFFER_SIZE_FINAL;
                    } else {
                        BUFFER_SIZE = (int) (BUFFER_SIZE_FINAL / 30.0);
                    }
                } else if (task.getSpeedLimited() / (1000.0F / SPEED_LIMITED_TIME_FINAL) < 1.0f) {
                    BUFFER_SIZE = 1;
                } else {
                    BUFFER_SIZE = (int) (task.getSpeedLimited() / (1000.0F / SPEED_LIMITED_TIME_FINAL));
                }
                if (BUFFER_SIZE != BUFFER_SIZE_FINAL) {
                    buf = new byte[BUFFER_SIZE];
                }
            }
            // 限速结束

            while (true) {
                int read = is.read(buf);
                if (read == -1) {
                    // end of stream
                    break;
                }
                // The pause check comes after a read but before the write, so the chunk just read
                // is not written.
                if (listener != null && listener.onShouldPause()) {
                    return 7;
                }

                // Only the time taken by the write is measured and counted against the window.
                long time1 = System.currentTimeMillis();
                os.write(buf, 0, read);
                long time2 = System.currentTimeMillis();
                long waitTime = time2 - time1;

                if (task.getSpeedLimited() > 0) { //如果传输速度大于0kB/s
                    try {
                        // Large quotas are throttled per 100 ms window. Write time and bytes
                        // accumulate until the window is used up, or until the bytes plus half a
                        // buffer reach the quota; the loop then sleeps for the rest of the window
                        // and starts a new one. Smaller quotas sleep after every chunk for
                        // whatever part of 100 ms the write did not take.
                        if (task.getSpeedLimited() / (1000.0F / SPEED_LIMITED_TIME_FINAL) > BUFFER_SIZE_FINAL) {
                            time += waitTime;
                            length += read;
                            if (time >= SPEED_LIMITED_TIME_FINAL || (length + BUFFER_SIZE / 2) >= (task.getSpeedLimited() / (1000.0F / SPEED_LIMITED_TIME_FINAL))) {
                                if (time < SPEED_LIMITED_TIME_FINAL) {
                                    Thread.sleep(SPEED_LIMITED_TIME_FINAL - time - waitTime);
                                }
                                time = 0;
                                length = 0;
                            }
                        } else {
                            if (waitTime <= SPEED_LIMITED_TIME_FINAL) {
                                Thread.sleep(SPEED_LIMITED_TIME_FINAL - waitTime);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    //根据限速强度,调整读取流的大小
                    if ((int) (task.getSpeedLimited() / (1000.0F / SPEED_LIMITED_TIME_FINAL)) != BUFFER_SIZE) { // 更改了限速速度才更改
                        if (task.getSpeedLimited() / (1000.0F / SPEED_LIMITED_TIME_FINAL) > BUFFER_SIZE_FINAL) {
                            if (task.getSpeedLimited() / (1000.0F / SPEED_LIMITED_TIME_FINAL) > (BUFFER_SIZE_FINAL * 30)) {
                                BUFFER_SIZE = BUFFER_SIZE_FINAL;
                            } else {
                                BUFFER_SIZE = (int) (BUFFER_SIZE_FINAL / 30.0);
                            }
                        } else if (task.getSpeedLimited() < 1.0f) {
                            BUFFER_SIZE = 1;
                        } else {
                            BUFFER_SIZE = (int) (task.getSpeedLimited() / (1000.0F / SPEED_LIMITED_TIME_FINAL));
                        }
                    }
                    if (buf.length != BUFFER_SIZE) {
                        buf = new byte[BUFFER_SIZE];
                    }
                } else {
                    if (buf.length != BUFFER_SIZE_FINAL) {
                        buf = new byte[BUFFER_SIZE_FINAL];
                    }
                }
                if (listener != null) {
                    // onTransmit receives the total before this chunk is added.
                    listener.onTransmit(totalReadBytes, read);
                }
                totalReadBytes += read;
            }
            if (listener != null) {
                listener.onFinish(totalReadBytes);
            }
            return 8;
        } finally {
            if (is != null) {
                is.closeFileConnection();
            }
            if (os != null) {
                os.closeFileConnection();
            }
        }
    }

    /**
     * Unthrottled copy loop with a fixed 8192-byte buffer. Returns 8 at end of stream, 7 when the
     * listener asks to pause, and 199 on null streams or any exception, including the
     * invalid-stream checks. Both streams are closed on every exit. For example, 20000 bytes with
     * nothing skipped are read as 8192, 8192 and 3616, and onTransmit reports totals of 8192,
     * 16384 and 20000.
     */
    private static int doTransmission(
            BytesReader is,
            BytesWriter os,
            TransmissionListener listener
    ) throws IOException {
        try {
            if (is == null || os == null) {
                return 199;
            }
            // Counting starts from the writer's skippedBytes, so reported totals include bytes
            // already present at the destination.
            long totalReadBytes = os.skippedBytes;
            if (listener != null) {
                listener.onBegin(totalReadBytes);
            }
            if (!is.isValid()) {
                throw new IOException("input error");
            }
            if (!os.isValid()) {
                throw new IOException("output error");
            }
            final byte[] buf = new byte[BUFFER_SIZE_FINAL];
            while (true) {
                int read = is.read(buf);
                if (read == -1) {
                    // end of stream
                    break;
                }
                // Returning here leaves the chunk just read unwritten, and the finally block still
                // closes both streams.
                if (listener != null && listener.onShouldPause()) {
                    // user-cancel
                    return 7;
                }
                os.write(buf, 0, read);
                totalReadBytes += read;
                if (listener != null) {
                    listener.onTransmit(totalReadBytes, read);
                }
            }
            if (listener != null) {
                listener.onFinish(totalReadBytes);
            }
            return 8;
        } catch (Exception e) {
            return 199;
        } finally {
            if (is != null) {
                is.closeFileConnection();
            }
            if (os != null) {
                os.closeFileConnection();
            }
        }
    }

    /**
     * The default handle is a plain new object with no state of its own; the copy methods pass it
     * to openFileInputStream and later to closeConnection.
     */
    @Override
    public Object prepareForTransmitting() {
        return new Object();
    }

    /**
     * Like prepareForTransmitting, the default receiving handle is a plain new object; it reaches
     * openFileOutputStream and closeConnection.
     */
    @Override
    public Object prepareForReceiving() {
        return new Object();
    }

    /**
     * The base class grants access to every folder.
     */
    public boolean haspermission(SmartPath remoteFolder) {
        return true;
    }

    /**
     * The base class does nothing here and never calls the callback.
     */
    @Override
    public void newListFiles(SmartPath remoteFolder, ListFileCallback listFileCallback) {}

}
