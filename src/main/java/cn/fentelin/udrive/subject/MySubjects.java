/*
 * Holds one process-wide set of observable subjects, each carrying a piece of UI state such as
 * view mode, current server, sort order, selections, pending folder, rename, move and copy inputs,
 * or task lists, along with its own numeric ID. Code gets the shared instance from getInstance,
 * reaches a subject through its getter, writes state through that subject's setters and then calls
 * Notify on it; none of the setters notify by themselves. Observers receive the ID in Update and
 * read the current state back from the subject. The inner subject classes are non-static, so each
 * object belongs to the MySubjects instance that created it. CurrentServerSubject also starts an
 * asynchronous HTTP query that may later flip its isUnas flag.
 */
package cn.fentelin.udrive.subject;

import android.util.Log;

import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import com.alibaba.fastjson.JSON;
import com.ejlchina.okhttps.HttpResult;
import com.ejlchina.okhttps.OkHttps;
import com.ejlchina.okhttps.OnCallback;
import com.ejlchina.okhttps.internal.AsyncHttpTask;

import java.util.ArrayList;
import java.util.List;

public class MySubjects {
    /**
     * IDs passed to IObserver.Update by the matching subject; each subject field below is built
     * with exactly one of them, so one observer attached to several subjects can branch on the
     * value it receives.
     */
    public static final int ID_MODE = 0;
    public static final int ID_SERVER = 1;
    public static final int ID_SORT = 2;
    public static final int ID_CREATE_FOLDER = 3;
    public static final int ID_SELECTED_FILES = 4;
    public static final int ID_DELETE = 5;
    public static final int ID_RENAME = 6;
    public static final int ID_MOVE_TO = 7;
    public static final int ID_COPY_TO = 8;
    public static final int ID_DOWNLOAD_TASKS = 9;
    public static final int ID_UPLOAD_TASKS = 10;
    public static final int ID_BACKUP_TASKS = 11;
    public static final int ID_USER_FILES = 13;
    public static final int ID_REFRESH_BACKUP_TYPE = 14;


    /**
     * volatile ensures that a thread which sees a non-null value in the unlocked check also sees a
     * fully constructed object.
     */
    private static volatile MySubjects instance = null;
    /**
     * Every subject is created eagerly with the singleton, and nothing reassigns these fields, so
     * each getter keeps returning the same object.
     */
    private ModeSubject modeSubject = new ModeSubject(ID_MODE);
    private CurrentServerSubject serverSubject = new CurrentServerSubject(ID_SERVER);
    private SortSubject sortSubject = new SortSubject(ID_SORT);
    private CreateFolderSubject createFolderSubject = new CreateFolderSubject(ID_CREATE_FOLDER);
    private SelectFileSubject selectFileSubject = new SelectFileSubject(ID_SELECTED_FILES);
    private DeleteConfirmSubject deleteConfirmSubject = new DeleteConfirmSubject(ID_DELETE);
    private RenameSubject renameSubject = new RenameSubject(ID_RENAME);
    private MoveToSubject moveToSubject = new MoveToSubject(ID_MOVE_TO);
    private CopyToSubject copyToSubject = new CopyToSubject(ID_COPY_TO);
    private DownloadTaskSubject downloadTaskSubject = new DownloadTaskSubject(ID_DOWNLOAD_TASKS);
    private UploadTaskSubject uploadTaskSubject = new UploadTaskSubject(ID_UPLOAD_TASKS);
    private BackupTaskSubject backupTaskSubject = new BackupTaskSubject(ID_BACKUP_TASKS);
    private UserFileSubject userFileSubject = new UserFileSubject(ID_USER_FILES);
    private BackupRefreshSubject mBackupRefreshSubject = new BackupRefreshSubject(ID_REFRESH_BACKUP_TYPE);

    private MySubjects() {

    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building their own copy.
     */
    public static MySubjects getInstance() {

        if (instance == null) {
            synchronized (MySubjects.class) {
                if (instance == null) {
                    instance = new MySubjects();
                }
            }
        }
        return instance;
    }

    public UserFileSubject getUserFileSubject() {
        return userFileSubject;
    }


    public ModeSubject getModeSubject() {
        return modeSubject;
    }

    public CurrentServerSubject getServerSubject() {
        return serverSubject;
    }

    public SortSubject getSortSubject() {
        return sortSubject;
    }

    public CreateFolderSubject getCreateFolderSubject() {
        return createFolderSubject;
    }

    public SelectFileSubject getSelectFileSubject() {
        return selectFileSubject;
    }

    public DeleteConfirmSubject getDeleteConfirmSubject() {
        return deleteConfirmSubject;
    }

    public RenameSubject getRenameSubject() {
        return renameSubject;
    }

    public MoveToSubject getMoveToSubject() {
        return moveToSubject;
    }

    public CopyToSubject getCopyToSubject() {
        return copyToSubject;
    }

    public DownloadTaskSubject getDownloadTaskSubject() {
        return downloadTaskSubject;
    }

    public UploadTaskSubject getUploadTaskSubject() {
        return uploadTaskSubject;
    }

    public BackupTaskSubject getBackupTaskSubject() {
        return backupTaskSubject;
    }
    
    public BackupRefreshSubject getBackupRefreshSubject() {
        return mBackupRefreshSubject;
    }

    /**
     * Carries a path for observers to read after Notify; as an inner class it can only be created
     * through an existing MySubjects instance.
     */
    public class RefreshTaskSubject extends Subject {
        private SmartPath path;

        public RefreshTaskSubject(int id) {
            super(id);
        }

        public void setPath(SmartPath path) {
            this.path = path;
        }

        public SmartPath getPath() {
            return path;
        }


    }

    /**
     * Like the upload, download, backup-refresh and delete-confirm subjects, it carries no state
     * of its own and serves only as a notification channel under its ID.
     */
    public class BackupTaskSubject extends Subject {

        public BackupTaskSubject(int id) {
            super(id);
        }
    }

    public class BackupRefreshSubject extends Subject {
        public BackupRefreshSubject(int id) {
            super(id);
        }
    }

    public class UploadTaskSubject extends Subject {

        public UploadTaskSubject(int id) {
            super(id);
        }
    }

    public class DownloadTaskSubject extends Subject {

        public DownloadTaskSubject(int id) {
            super(id);
        }
    }

    /**
     * Destination chosen for a copy; observers read it with getPath after Notify, and it keeps its
     * last value until replaced.
     */
    public class CopyToSubject extends Subject {
        private SmartPath path;

        public CopyToSubject(int id) {
            super(id);
        }

        public void setPath(SmartPath path) {
            this.path = path;
        }

        public SmartPath getPath() {
            return path;
        }


    }

    /**
     * Same shape as CopyToSubject but fires under ID_MOVE_TO, so observers can tell a move from a
     * copy by the ID alone.
     */
    public class MoveToSubject extends Subject {
        private SmartPath path;

        public MoveToSubject(int id) {
            super(id);
        }

        public void setPath(SmartPath path) {
            this.path = path;
        }

        public SmartPath getPath() {
            return path;
        }


    }

    public class RenameSubject extends Subject {
        /**
         * Name last entered for a rename; null until setNewName is first called.
         */
        private String newName;

        public RenameSubject(int id) {
            super(id);
        }

        public void setNewName(String newName) {
            this.newName = newName;
        }

        public String getNewName() {
            return newName;
        }

    }

    public class DeleteConfirmSubject extends Subject {
        public DeleteConfirmSubject(int id) {
            super(id);

        }
    }

    public class SelectFileSubject extends Subject {

        /**
         * getSelectedFiles hands out this live list, so callers that modify it change the
         * selection directly.
         */
        private List<AbsFile> selectedFiles = new ArrayList<>();
        /**
         * Stored apart from selectedFiles; nothing here derives it from the list, so callers keep
         * the two in step.
         */
        private boolean fileAllSelected = false;


        public SelectFileSubject(int id) {
            super(id);
        }

        /**
         * Flips membership using equals: an absent file is appended, a present one is removed
         * once, so this method never adds duplicates and toggling the same file twice restores the
         * list.
         */
        public void toggle(AbsFile file) {
            if (selectedFiles.contains(file))
                selectedFiles.remove(file);
            else
                selectedFiles.add(file);
        }

        public List<AbsFile> getSelectedFiles() {
            return selectedFiles;
        }

        public boolean isFileAllSelected() {
            return fileAllSelected;
        }

        public void setFileAllSelected(boolean fileAllSelected) {
            this.fileAllSelected = fileAllSelected;
        }


    }

    public class CreateFolderSubject extends Subject {
        /**
         * null until setFolderName is first called.
         */
        private String folderName;

        public CreateFolderSubject(int id) {
            super(id);
        }

        public void setFolderName(String folderName) {
            this.folderName = folderName;
        }

        public String getFolderName() {
            return folderName;
        }


    }

    public class SortSubject extends Subject {
        /**
         * Values meant for mSort; setSort stores any int without checking it against these.
         */
        public static final int SORT_NAME = 0;
        public static final int SORT_TIME = 1;

        private int mSort = SORT_NAME;
        /**
         * Independent of mSort and starting at 0; no range is enforced on it.
         */
        private int mSortNum = 0;

        public SortSubject(int id) {
            super(id);
        }

        public int getSortNum() {
            return mSortNum;
        }

        public void setSortNum(int mSortNum) {
            this.mSortNum = mSortNum;
        }


        public void setSort(int sort) {
            this.mSort = sort;
        }

        public int getSort() {
            return mSort;
        }

    }

    public class ModeSubject extends Subject {
        /**
         * Values meant for mMode; setMode accepts any int.
         */
        public static final int MODE_VIEW = 0;
        public static final int MODE_OPERATE = 1;

        private int mMode = MODE_VIEW;

        public ModeSubject(int id) {
            super(id);
        }

        public void setMode(int mode) {
            this.mMode = mode;
        }

        public int getMode() {
            return mMode;
        }

    }


    public class CurrentServerSubject extends Subject {
        /**
         * null until setCurrentServer is called; isCurrentLocal starts true and is set separately,
         * so choosing a server leaves it unchanged.
         */
        private AbsRemoteServer currentServer = null;
        private boolean isCurrentLocal = true;
        private boolean isUnas = false;

        public boolean isUnas() {
            return isUnas;
        }

        public void setUnas(boolean unas) {
            isUnas = unas;
        }

        /**
         * Runs in order: log the display user (so the argument must be non-null), store the
         * server, reset isUnas to false, then start the asynchronous check only for a
         * CommonProtocolServer with non-null account info. Because the check completes later,
         * isUnas reads false right after this call even if the reply turns it true, and no Notify
         * is sent when it flips.
         */
        public void setCurrentServer(AbsRemoteServer currentServer) {
            Log.e("TAGG","user:"+currentServer.getDisplayUser());
            this.currentServer = currentServer;
            setUnas(false);
            if(this.currentServer instanceof CommonProtocolServer&&currentServer.getAccountInfos()!=null)
                selectUnas();
        }

        /**
         * Posts to the URL that Contracts.getUrl builds from the isUNas query, asks for a JSON
         * body and binds the request to the application object.
         */
        private void selectUnas() {
            // This catch only covers building and posting the request; failures while handling the
            // reply are caught inside the callback.
            try {
                Log.e("TAG", "selectUnas: "+ Contracts.getUrl("/?controller=explorer&operate=isUNas"));
                AsyncHttpTask httpTask = OkHttps.async(Contracts.getUrl("/?controller=explorer&operate=isUNas"))
                        .nothrow()
                        .bodyType("json")
                        .bind(BaseApplication.getThis());
                httpTask.setOnResBody(new OnCallback<HttpResult.Body>() {
                    @Override
                    public void on(HttpResult.Body body) {
                        try {
                            // Sets the flag only when data.result is true. A false result leaves
                            // the earlier reset in place; a body that fails to parse, a missing
                            // data object or a null result throws and lands in the catch below,
                            // which also leaves it false.
                            if (JSON.parseObject(body.toString()).getJSONObject("data").getBoolean("result")) {
                                setUnas(true);
                                Log.e("selectUnas", "on: true");
                            }
                        } catch (Exception e) {
                            Log.e("selectUnas", "selectUnas: " + e.getMessage());
                            Log.e("selectUnas", "on: false");
                            setUnas(false);
                        }

                    }
                }).post();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public AbsRemoteServer getCurrentRemoteServer() {
            return currentServer;
        }

        public void setCurrentLocal(boolean currentLocal) {
            this.isCurrentLocal = currentLocal;
        }

        public boolean isCurrentLocal() {
            return isCurrentLocal;
        }

        public CurrentServerSubject(int id) {
            super(id);
        }
    }

    public class UserFileSubject extends Subject {

        /**
         * Unlike SelectFileSubject's list, this one can be replaced wholesale through
         * setUserFiles.
         */
        private List<AbsFile> UserFiles = new ArrayList<>();
        private boolean fileAllSelected = false;


        public UserFileSubject(int id) {
            super(id);
        }

        public void toggle(AbsFile file) {
            if (UserFiles.contains(file))
                UserFiles.remove(file);
            else
                UserFiles.add(file);
        }

        public List<AbsFile> getUserFiles() {
            return UserFiles;
        }

        /**
         * Keeps the given list object itself, so later toggle calls change the caller's list and
         * changes the caller makes show up here.
         */
        public void setUserFiles(List<AbsFile> userFiles){
            this.UserFiles=userFiles;
        }

    }
}
