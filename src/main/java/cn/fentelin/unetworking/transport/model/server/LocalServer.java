/*
 * Serves the device's own file system through the IServer calls by turning each SmartPath's name
 * path into a java.io.File. Listings wrap the File arrays as AbsFile objects through
 * LocalFileAdapter, and the filtered listing then applies AbsFile.filter. Search reuses
 * traverseSubFiles and collects the files that the traversal reports. Reads use a RandomAccessFile
 * positioned at the offset, and writes use a FileOutputStream, each held in a local reader or
 * writer object.
 */
package cn.fentelin.unetworking.transport.model.server;

import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.callback.FileExistsCallback;
import cn.fentelin.unetworking.transport.callback.ListFileCallback;
import cn.fentelin.unetworking.transport.callback.ListStringCallback;
import cn.fentelin.unetworking.transport.callback.SearchCallback;
import cn.fentelin.unetworking.transport.callback.TraverseCallback;
import cn.fentelin.unetworking.transport.data.FileExistsResult;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.reader.LocalBytesReader;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.model.writer.LocalBytesWriter;
import cn.fentelin.unetworking.transport.transmit.AbsTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class LocalServer extends AbsServer {

    public static final String SERVER_STR = "LOCAL_SERVER";
    /**
     * Read once when the class loads. Because the field is static and not final, reassigning it
     * changes the root for every instance.
     */
    public static String defaultRootDir = Environment.getExternalStorageDirectory().getPath();

    public LocalServer(android.content.Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public SmartPath getRootDir() {
        // Builds a single-element path from the default root, passing the same string for both
        // name arguments.
        SmartPath path = new SmartPath();
        path.appendSelf(defaultRootDir, defaultRootDir, false);
        return path;
    }

    @Override
    public String[] listFileNames(SmartPath path, ListStringCallback callback) {
        String fileName = path.namePath();
        File file = new File(fileName);
        // File.list returns null when the path is not a directory or cannot be read, and that null
        // goes to the callback and to the caller unchanged.
        String[] ss = file.list();
        if (callback != null) {
            callback.onSuccess(ss);
        }
        return ss;
    }

    @Override
    public AbsFile[] listFiles(SmartPath path, ListFileCallback callback) {
        String fileName = path.namePath();
        File file = new File(fileName + "/");
        File[] fs = file.listFiles();
        AbsFile[] afs = LocalFileAdapter.convert(fs, this);
        if (callback != null) {
            callback.onSuccess(afs);
        }
        return afs;
    }

    @Override
    public AbsFile[] listFiles(SmartPath path, AbsFileFilter filter, ListFileCallback callback) {
        String fileName = path.namePath();
        File file = new File(fileName + "/");
        File[] fs = file.listFiles();
        AbsFile[] afs = LocalFileAdapter.convert(fs, this);
        // Filtering runs after conversion, so the filter receives AbsFile objects instead of
        // java.io.File.
        afs = AbsFile.filter(afs, filter);
        if (callback != null) {
            callback.onSuccess(afs);
        }
        return afs;
    }

    @Override
    public AbsFile[] listFiles(AbsFile file, ListFileCallback callback) {
        String fileName = file.getFullPath().namePath();
        File folder = new File(fileName);
        File[] fs = folder.listFiles();
        AbsFile[] afs = LocalFileAdapter.convert(fs, this);
        if (callback != null) {
            callback.onSuccess(afs);
        }
        return afs;
    }

    @Override
    public boolean replaceFileWithNewName(SmartPath path, String newFileName) {
        // Keeps the parent and replaces only the last segment. For example, /a/b/old.txt with
        // "new.txt" targets /a/b/new.txt. File.renameTo reports failure by returning false, not by
        // throwing.
        File file = new File(path.namePath());
        SmartPath np = path.copy();
        np.removeLast();
        np.appendSelf(newFileName, newFileName, false);
        File newFile = new File(np.namePath());
        return file.renameTo(newFile);
    }

    @Override
    public boolean replaceFileWithNewNameAtTaskEnd(SmartPath path, String newFileName) {
        // Performs the same rename as replaceFileWithNewName, straight away.
        File file = new File(path.namePath());
        SmartPath np = path.copy();
        np.removeLast();
        np.appendSelf(newFileName, newFileName, false);
        File newFile = new File(np.namePath());
        return file.renameTo(newFile);
    }

    @Override
    public Pair<String, String> createFolder(SmartPath parentDir, String newFolderName, CreateFolderCallback callback) {
        // mkdir creates only the final level, so a missing parent makes it fail. In that case
        // onFailed receives the parent path and the method returns null.
        String folderName = parentDir.appendPath(newFolderName);
        File file = new File(folderName);
        boolean isSuccess = false;
        // An existing entry counts as success but fires onFolderExists instead of onSuccess.
        if (file.exists()) {
            if (callback != null) {
                callback.onFolderExists(parentDir.copy().appendSelf(file.getName(), file.getName(), false));
            }
            isSuccess = true;
        } else {
            if (file.mkdir()) {

                if (callback != null) {
                    callback.onSuccess(parentDir.copy().appendSelf(newFolderName, newFolderName, false));
                }
                isSuccess = true;
            } else {
                if (callback != null) {
                    callback.onFailed(parentDir);
                }
                isSuccess = false;
            }
        }
        if (isSuccess) {
            return new Pair<>(newFolderName, newFolderName);
        }
        return null;
    }

    public String getDefaultRootDir() {
        return defaultRootDir;
    }

    @Override
    public String getServerIdentifier() {
        return SERVER_STR;
    }

    @Override
    public String saveToString() {
        return SERVER_STR;
    }

    @Override
    public int uploadSingleFile(AbsTask task, boolean isBackup) {
        return 0;
    }

    @Override
    public int uploadFloder(AbsTask task, boolean isBackup) {
        return 0;
    }

    @Override
    public int downloadSingleFile(AbsTask task, boolean isBackup) {
        return 0;
    }

    @Override
    public int downloadFloder(AbsTask task, boolean isBackup) {
        return 0;
    }

    @Override
    public int backupSingleFile(AbsTask task, boolean isBackup) {
        return 0;
    }

    @Override
    public int backupFloder(AbsTask task, boolean isBackup) {
        return 0;
    }

    @Override
    public AbsFile[] searchFilesAt(SmartPath path, String keyword, AbsFileFilter filter, BreakPoint breakPoint,
                                   final SearchCallback callback) {
        // traverseSubFiles returns only a count, so this list gathers the files the traversal
        // reports. Begin, find and end events are also forwarded to the search callback.
        final ArrayList<AbsFile> afList = new ArrayList<AbsFile>();
        traverseSubFiles(path, filter, breakPoint, new TraverseCallback() {

            @Override
            public void onTraverseBegin() {
                if (callback != null) {
                    callback.onSearchBegin();
                }
            }

            @Override
            public void onTraversedAbsFile(AbsFile absFile) {
                afList.add(absFile);
                if (callback != null) {
                    callback.onFindAbsFile(absFile);
                }
            }

            @Override
            public void onTraverseEnd() {
                if (callback != null) {
                    callback.onSearchEnd();
                }
            }
        });
        // Copies the collected files into an array in the order the traversal reported them.
        int size = afList.size();
        AbsFile[] afs = new AbsFile[size];
        for (int i = 0; i < afs.length; i++) {
            afs[i] = afList.get(i);
        }
        return afs;
    }

    @Override
    public FileExistsResult fileExistsAt(SmartPath path, String fileName, FileExistsCallback callback) {
        // errorOccurs ends false on both branches. Only targetFile tells the caller whether the
        // file exists: it holds an adapter when the file exists and null when it does not.
        FileExistsResult result = new FileExistsResult(false, null);
        String namePath = path.appendPath(fileName);
        File file = new File(namePath);
        if (file.exists()) {
            result.targetFile = new LocalFileAdapter(this, file);
            result.errorOccurs = false;
        } else {
            result.targetFile = null;
            result.errorOccurs = false;
        }
        if (callback != null) {
            // The callback's first argument is false on both branches; the second is the found
            // file or null.
            callback.onResult(false, result.targetFile);
        }
        return result;
    }

    @Override
    public boolean fileExists(SmartPath path) {
        String namePath = path.namePath();
        File file = new File(namePath);
        return file.exists();
    }

    @Override
    public BytesReader openFileInputStream(SmartPath file, long offset, Object op) {
        // If opening or seeking throws, the stack trace is printed and the reader is still
        // returned without raf assigned. RandomAccessFile allows seeking past the end without an
        // error.
        LocalBytesReader bytesReader = new LocalBytesReader();
        String namePath = file.namePath();
        try {
            RandomAccessFile raf = new RandomAccessFile(namePath, "r");
            raf.seek(offset);
            bytesReader.raf = raf;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytesReader;
    }

    @Override
    public void closeConnection(Object object) {
    }

    @Override
    public BytesWriter openFileOutputStream(SmartPath file, long offset, boolean isAppend, Object op) {
        // A file that does not exist is always written from the start with skippedBytes 0. An
        // existing file is appended when isAppend is true, and skippedBytes is set to its current
        // length; otherwise FileOutputStream truncates it. For example, an existing 4096-byte file
        // with isAppend true gives skippedBytes 4096.
        LocalBytesWriter bytesWriter = new LocalBytesWriter();
        String namePath = file.namePath();
        try {
            File javaFile = new File(namePath);
            if (!javaFile.exists()) {
                bytesWriter.outputStream = new FileOutputStream(namePath, false);
                bytesWriter.skippedBytes = 0;
            } else {
                bytesWriter.outputStream = new FileOutputStream(namePath, isAppend);
                bytesWriter.skippedBytes = isAppend ? javaFile.length() : 0;
            }
        } catch (IOException e) {
            // On failure the writer is returned without an output stream assigned.
            e.printStackTrace();
        }
        return bytesWriter;
    }
}
