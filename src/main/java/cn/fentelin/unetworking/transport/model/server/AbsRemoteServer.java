/*
 * Server base that hands almost every file operation to the IProtocol in mProtocol, which the
 * subclass constructor assigns. Listing, existence checks and folder creation wrap the protocol
 * call, turn an IOException into an empty array, null or an error flag, and report to an optional
 * callback. loadFromString rebuilds a server from saved KEY=VALUE lines, choosing the concrete
 * builder by the numeric protocol type. Transfer, search, stream and connection methods pass their
 * arguments straight to the protocol and return its result unchanged.
 */
package cn.fentelin.unetworking.transport.model.server;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.callback.FileExistsCallback;
import cn.fentelin.unetworking.transport.callback.ListFileCallback;
import cn.fentelin.unetworking.transport.callback.ListStringCallback;
import cn.fentelin.unetworking.transport.callback.SearchCallback;
import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.data.FileExistsResult;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.WebdavFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.reader.BytesReader;
import cn.fentelin.unetworking.transport.model.writer.BytesWriter;
import cn.fentelin.unetworking.transport.protocol.IProtocol;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.unetworking.transport.util.FileUtil;

import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.RemoteFile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;

public abstract class AbsRemoteServer extends AbsServer {
    /**
     * Assigned by the subclass constructor; every delegating method dereferences it without a null
     * check.
     */
    protected IProtocol mProtocol;

    private static final String TAG = "AbsRemoteServer";
    /**
     * Three seconds, in milliseconds.
     */
    public static final int FAILED_WAIT_TIME = 3 * 1000;
    public static final int RETRY_TIMES = 3;
    /**
     * Key under which the protocol type string is saved and looked up.
     */
    protected static final String SAVE_TYPE = "TYPE";
    /**
     * Saved strings hold one KEY=VALUE pair per line.
     */
    protected static final String SEPARATOR = "\n";

    /**
     * Numeric protocol type, the same codes that loadFromString switches on.
     */
    protected int mType;




    // parses the KEY=VALUE lines written by saveToString
    public static AbsRemoteServer loadFromString(Context appContext, String content) {
        // StringTokenizer treats runs of newlines as one separator, so blank lines produce no
        // tokens.
        StringTokenizer st = new StringTokenizer(content, SEPARATOR);
        String line;
        String spl[];
        HashMap<String, String> map = new HashMap<>();
        while (st.hasMoreTokens()) {
            line = st.nextToken();
            // The limit of 2 keeps later '=' signs in the value; for example, "PASSWORD=a=b" gives
            // the key PASSWORD and the value "a=b".
            spl = line.split("=", 2);
            // Lines without '=' are dropped. A repeated key keeps the value from its last line.
            if (spl.length == 2)
                map.put(spl[0], spl[1]);
        }
        int type = IProtocol.getTypeByTypeString(map.get(SAVE_TYPE));
        // A type for which checkTypeInvalid returns false produces no server.
        if (!IProtocol.checkTypeInvalid(type)) {
            return null;
        }
        // Codes 1100 to 1500 build a CommonProtocolServer and codes 2100 to 2400 and 3600 build a
        // DriveServer; any other code that passed the check falls through and returns null.
        switch (type) {
            case 1100:
            case 1101:
            case 1102:
            case 1200:
            case 1300:
            case 1400:
            case 1500:
                return new CommonProtocolServer.Builder(appContext).build(map);
            case 2100:
            case 2200:
            case 2300:
            case 2400:
            case 3600:
                return new DriveServer.Builder(appContext).build(map);

        }
        return null;
    }

    @Override
    public SmartPath getRootDir() {
        return mProtocol.getRootDir();
    }


    public abstract boolean verifyAccount() throws IOException;


    public abstract String getDisplayAddress();

    public abstract String getDisplayUser();

    public abstract AccountInfo getAccountInfos();



    /**
     * An IOException from the protocol becomes 0, so callers see a failed login only as a return
     * value.
     */
    public int login() throws IOException {
        try {
            return mProtocol.login();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Same contract as login, but passes a path to the protocol.
     */
    public int loginpath(String path) throws IOException {
        try {
            return mProtocol.login(path);
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * True only when the protocol returns 1; an IOException gives false.
     */
    @Override
    public boolean replaceFileWithNewName(SmartPath sourcePath, String tarFileId) {
        try {
            return mProtocol.replaceFileWithNewNameAtTaskEnd(sourcePath, tarFileId) == 1;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean replaceFileWithNewNameAtTaskEnd(SmartPath sourcePath, String tmpFileId) {
        try {
            return mProtocol.replaceFileWithNewNameAtTaskEnd(sourcePath, tmpFileId) == 1;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Lists sourcePath and takes the first entry whose name matches targetName according to
     * FileUtil.fileNameEqualsIgnoreEnding.
     */
    @Override
    public FileExistsResult fileExistsAt(SmartPath sourcePath, String targetName, FileExistsCallback callback) {
        Log.e(TAG,"fileExistsAt:fileName "+targetName);
        Log.e(TAG,"fileExistsAt:LastName "+sourcePath.getLastName());
        Log.e(TAG,"fileExistsAt:LastId "+sourcePath.getLastId());


        // Starts with no error and no file; targetFile stays null when nothing matches.
        FileExistsResult result = new FileExistsResult(false, null);
        AbsFile files[];
        try {
            files = mProtocol.list(sourcePath);

            // The loop stops at the first match, so any later entries with equal names are
            // ignored.
            for (AbsFile temp : files) {
                Log.e(TAG, "fileExistsAt: "+temp.getFileName()+"  "+ targetName);
                if (FileUtil.fileNameEqualsIgnoreEnding(temp.getFileName(), targetName)) {
                    result.targetFile = temp;
                    break;
                }
            }
        } catch (IOException e) {
            // On a listing failure the callback gets (true, null) and the returned result has
            // errorOccurs set.
            if (callback != null)
                callback.onResult(true, null);
            result.errorOccurs = true;
            return result;
        }
        // After a successful listing the callback gets false together with the matched file, or
        // null when none matched.
        if (callback != null)
            callback.onResult(false, result.targetFile);

        return result;
    }



    /**
     * Unlike fileExistsAt, a match requires both the exact name and the exact id of the path's
     * last segment.
     */
    public FileExistsResult fullPathExists(SmartPath fullPathName, FileExistsCallback callback) {
        FileExistsResult result = new FileExistsResult(false, null);
        AbsFile files[];

        // The last name/id segment is split off a copy of the path. The rest of the path is the
        // directory that gets listed.
        SmartPath dir = fullPathName.copy();
        Pair<String, String> lastPair = dir.removeLast();
        String targetName = lastPair.first;
        String targetID = lastPair.second;
        try {
            files = mProtocol.list(dir);

            for (AbsFile temp : files) {
                // Uses exact String equality on both fields, so a listed entry with a null name or
                // id is not accepted as a match.
                if (temp.getFileName().equals(targetName)
                        && temp.getFileId().equals(targetID)) {
                    result.targetFile = temp;
                    break;
                }
            }
        } catch (IOException e) {
            if (callback != null)
                callback.onResult(true, null);
            result.errorOccurs = true;
            return result;
        }
        if (callback != null)
            callback.onResult(false, result.targetFile);
        return result;

    }

    /**
     * Returns names in listing order; an IOException yields an empty array and a call to onFailed.
     */
    @Override
    public String[] listFileNames(SmartPath remoteDir, ListStringCallback callback) {
        String result[];
        try {
            AbsFile files[] = mProtocol.list(remoteDir);
            result = new String[files.length];
            for (int i = 0; i < files.length; ++i) {
                result[i] = files[i].getFileName();
            }
            if (callback != null)
                callback.onSuccess(result);
        } catch (IOException e) {

            e.printStackTrace();
            result = new String[0];
            if (callback != null)
                callback.onFailed();
        }
        return result;
    }

    /**
     * Never returns null: a null listing or an IOException reports onFailed(-1) and returns an
     * empty array.
     */
    @Override
    public AbsFile[] listFiles(SmartPath remoteDir, ListFileCallback callback) {
        AbsFile result[];
        try {
            result = mProtocol.list(remoteDir);
            if (result != null) {
                if (callback != null)
                    callback.onSuccess(result);
            } else {
                if (callback != null)
                    callback.onFailed(-1);
                result = new AbsFile[]{};
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            if (callback != null)
                callback.onFailed(-1);
            e.printStackTrace();
            result = new AbsFile[]{};
        }
        return result;
    }


    /**
     * The callback receives the filtered array, not the raw listing; a failure returns an empty
     * array.
     */
    @Override
    public AbsFile[] listFiles(SmartPath remoteDir, AbsFileFilter filter, ListFileCallback callback) {
        AbsFile[] srcResults;
        try {
            srcResults = mProtocol.list(remoteDir);

            AbsFile[] results = AbsFile.filter(srcResults, filter);
            if (callback != null)
                callback.onSuccess(results);
            return results;
        } catch (IOException e) {
            if (callback != null)
                callback.onFailed(-1);
            e.printStackTrace();
        }
        return new AbsFile[]{};
    }

    /**
     * Lists the directory at the file's full path.
     */
    @Override
    public AbsFile[] listFiles(AbsFile file, ListFileCallback callback) {
        try {
            AbsFile[] results = mProtocol.list(file.getFullPath());
            if (callback != null)
                callback.onSuccess(results);
            return results;
        } catch (IOException e) {
            if (callback != null)
                callback.onFailed(-1);
            e.printStackTrace();
        }
        return new AbsFile[]{};
    }

    @Override
    public boolean haspermission(SmartPath sourPath) {
        return mProtocol.haspermission(sourPath);
    }

    /**
     * Returns the protocol's name/id pair for the new folder, or null if creation failed.
     */
    @Override
    public Pair<String, String> createFolder(SmartPath root, String folderName, CreateFolderCallback callback) {
        Pair<String, String> targetId = null;
        try {
            targetId = mProtocol.createFolder(root, folderName);
        } catch (IOException e) {
            Log.e("TAG", e.getMessage());
            e.printStackTrace();
        }
        if (callback != null) {
            if (targetId != null) {
                // On success the callback gets root extended by the returned name and id.
                callback.onSuccess(root.appendBy(targetId.first, targetId.second, false));
            } else {
                // No id exists on failure, so the folder name fills both the name and the id.
                callback.onFailed(root.appendBy(folderName, folderName, false));
            }
        }
        return targetId;
    }

    public IProtocol getProtocol() {
        return mProtocol;
    }

    public AbsFile[] search(SmartPath startpath, String word){
        return  mProtocol.search(startpath,word);
    }

    @Override
    public AbsFile[] searchFilesAt(SmartPath sourcePath, String keyWord,
                                   AbsFileFilter filter, BreakPoint breakPoint, SearchCallback callback) {
        return mProtocol.search(sourcePath, keyWord, filter, breakPoint, callback);
    }

    /**
     * A null queue from the protocol falls back to the superclass traversal.
     */
    @Override
    public Queue<AbsFile> traverseSubFiles(AbsFile sourceFile) {
        Queue<AbsFile> queue = mProtocol.traverseSubFiles(sourceFile);
        if (queue == null) {
            return (super.traverseSubFiles(sourceFile));
        }
        return queue;
    }

    @Override
    public Object prepareForTransmitting() {
        return mProtocol.prepareForTransmitting();
    }

    @Override
    public Object prepareForReceiving() {
        return mProtocol.prepareForReceiving();
    }

    /**
     * handleToken is passed to the protocol unchanged.
     */
    @Override
    public BytesReader openFileInputStream(SmartPath remoteFile, long offset, Object handleToken) {
        return mProtocol.openFileInputStream(remoteFile, offset, handleToken);
    }

    @Override
    public BytesWriter openFileOutputStream(SmartPath targetFile, long fileLength, boolean append,
                                            Object handleToken) {
        return mProtocol.openFileOutputStream(targetFile, fileLength, append, handleToken);
    }

    @Override
    public void closeConnection(Object handleToken) {
        mProtocol.closeConnection(handleToken);
    }



    public int initVideoMessage(Map<String, String> videoInforMap, AbsFile videoFile) {
        return mProtocol.initVideoMessage(videoInforMap, videoFile);
    }



    /**
     * Unlike listFiles, returns null both when the protocol returns null and on IOException, so
     * callers can tell a failure from an empty directory. A null listing skips the callback
     * entirely.
     */
    public AbsFile[] listFiles_compare_null(SmartPath remoteDir, AbsFileFilter filter, ListFileCallback callback) {
        AbsFile[] srcResults;
        try {
            srcResults = mProtocol.list_compare_null(remoteDir);

            if (srcResults==null){
                return null;
            }
            AbsFile[] results = AbsFile.filter(srcResults, filter);
            if (callback != null)
                callback.onSuccess(results);
            return results;
        } catch (IOException e) {
            if (callback != null)
                callback.onFailed(-1);
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Whatever the protocol returns, including null, goes to onSuccess and back to the caller;
     * only an IOException calls onFailed(-1).
     */
    public AbsFile[] listFiles_compare_null(AbsFile file, ListFileCallback callback) {
        try {
            AbsFile[] results = mProtocol.list_compare_null(file.getFullPath());
            if (callback != null)
                callback.onSuccess(results);
            return results;
        } catch (IOException e) {
            if (callback != null)
                callback.onFailed(-1);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int uploadSingleFile(AbsTask task, boolean breakpoint) {
        return mProtocol.uploadSingleFile(task, breakpoint);
    }

    @Override
    public int downloadSingleFile(AbsTask task, boolean breakpoint) {
        return mProtocol.downloadSingleFile(task, breakpoint);
    }

    @Override
    public int uploadFloder(AbsTask task, boolean breakpoint) {
        return mProtocol.uploadFolder(task, breakpoint);
    }

    @Override
    public int downloadFloder(AbsTask task, boolean breakpoint) {
        return mProtocol.downloadFolder(task, breakpoint);
    }



    @Override
    public int backupSingleFile(AbsTask task, boolean breakpoint) {

        return mProtocol.uploadFolder(task, breakpoint);
    }

    @Override
    public int backupFloder(AbsTask task, boolean breakpoint) {
        return mProtocol.uploadFolder(task, breakpoint);

    }

    /**
     * Results arrive only through the callback. An unsuccessful remote result reports its HTTP
     * code, and an IOException reports -1.
     */
    @Override
    public void newListFiles(SmartPath remoteDir, final ListFileCallback callback) {
        try {
            RemoteOperationResult remoteResult = mProtocol.loadList(remoteDir);
            if (!remoteResult.isSuccess()) {
                if (callback != null) {
                    callback.onFailed(remoteResult.getHttpCode());
                }

            } else {
                // When the result carries no data, the callback is never called.
                if (remoteResult.getData() != null) {
                    int size = remoteResult.getData().size();
                    if (size > 0) {
                        // the first entry of the listing is skipped
                        AbsFile result[] = new AbsFile[size - 1];
                        for (int i = 1, j = 0; i < size; i++, j++) {
                            // Each entry is cast to RemoteFile and wrapped in an adapter bound to
                            // this server.
                            RemoteFile remoteFile = (RemoteFile) remoteResult.getData().get(i);
                            Log.e(TAG, remoteFile.getPermissions() + ":::" + remoteFile.getRemotePath());
                            result[j] = new WebdavFileAdapter(this, remoteFile);

                        }
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    } else {
                        // An empty listing counts as success, with an empty array.
                        if (callback != null) {
                            callback.onSuccess(new AbsFile[]{});
                        }
                    }
                }
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailed(-1);
            }

            e.printStackTrace();
        }
    }



}
