/*
 * Shares a remote file's contents through the system share sheet, downloading it first if no
 * complete local copy exists. The constructor picks a folder named after the file time under
 * UCloud on external storage and registers it as the MyLocalHostServer download directory. It
 * shares at once when the local length equals the remote size. Otherwise it deletes the local copy
 * and starts a download task. mHandler polls the open-task list every 500 ms until the matching
 * task succeeds, then calls previewFile2, which sends ACTION_SEND with a stream Uri. previewFile1
 * only records an app choice through its callback.
 */
package cn.fentelin.udrive.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.FileProvider;

import cn.fentelin.udrive.dialog.DialogOpenFile;
import cn.fentelin.udrive.dialog.DialogOpenLoading;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.model.transmitting.NormalTask;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 系统分享功能，直接传文件的流，而不是分享下载链接
 */
public class FileShare {
    private static final String TAG = "FileShare";
    private AbsFile absFile;
    /**
     * Set to true by the callback built in initCallback. No shown code reads it.
     */
    private boolean hasSelect = false;
    private String value1 = "";
    private String value1_class = "";
    private Context mContext;
    /**
     * Created by download. During polling it is replaced by the list entry that matches its name
     * and size.
     */
    private MyAbsTask task;

    private DialogOpenFile.SelectOpenFileCallback callback;
    /**
     * Message code for one polling tick of the download state.
     */
    private static final int CMD_START = 11;

    /**轮询下载任务状态*/
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_START:
                    // A list entry matches when both the file name and the byte size equal the
                    // task's. If the list is empty or nothing matches, no new tick is posted and
                    // polling stops.
                    List<MyAbsTask> list = TaskUtil.getInstance().getOpenTaskList();
                    Log.e(TAG, "111");
                    if (list.size() > 0) {
                        Log.e(TAG, "222");
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getFileName().equals(task.getFileName())
                                    && list.get(i).getFileSize() == task.getFileSize()) {
                                task = list.get(i);
                                Log.e(TAG, "handleMessage: " + list.size());
                                if (!task.isSuccess()) {
                                    Log.e(TAG, "333");
                                    // The task is still running, so the next check is posted 500
                                    // ms later.
                                    mHandler.sendEmptyMessageDelayed(CMD_START, 500);
                                } else {
                                    Log.e(TAG, "444");
                                    TaskUtil.getInstance().getOpenTaskList().clear(); //注意：这里清除所有列表项
                                    // This runs on the main thread once the task succeeds, sharing
                                    // the file from the download directory.
                                    previewFile2();

                                }
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Everything happens in the constructor: creating the object either shares the file at once or
     * starts a download that shares it later.
     */
    public FileShare(Context context, AbsFile absFile){
        mContext = context;
        this.absFile = absFile;
        // For example, a file time of 1700 gives the folder UCloud/1700 under the external storage
        // root. The same folder is registered as the download directory, so the download lands
        // there.
        String strpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UCloud/"+ absFile.getFileTime() ;
        MyLocalHostServer.getInstance().setDownloadDir(strpath);
        File file = new File(strpath);
        if (!file.exists()){//如果不存在,则创建父级路径文件夹
            file.mkdirs();
        }else{//如果存在判断是否是文件
            if (file.isFile()){//如果是文件,则创建父级路径文件夹
                file.mkdirs();
            }
        }

        file = new File(strpath + "/"+ absFile.getFileName());
        // The canonical path check stops a file name such as ../x from escaping the folder. In
        // that case nothing is shared or downloaded.
        if (!isInsideDir(new File(strpath), file)) {
            return;
        }

        if (file.exists()) {//文件存在，判断文件大小
            // A local copy of 1000 bytes against a remote size of 1024 counts as incomplete. It is
            // deleted and downloaded again, whereas an exact match is shared immediately.
            if (file.length() == absFile.getFileSize()) {
                previewFile2();
            }else{
                file.delete();
                download(absFile);
            }
        } else {//文件不存在，下载
                        download(absFile);
        }

    }


    /**
     * 通过系统分享发送已下载的文件
     */
    public void previewFile2() {
        Log.e(TAG, "previewFile2: aaaa");
        // The folder is read back from MyLocalHostServer rather than recomputed. It must be the
        // folder the constructor registered, or the file will not be found.
        String dirPath = MyLocalHostServer.getInstance().getDownloadPath().namePath();
        String strpath = dirPath + "/"+ absFile.getFileName();
        Log.e(TAG, "previewFile2: " +strpath );
        File file = new File(strpath);
        // A missing file, or one outside the folder, is silently skipped, and no chooser opens.
        if (file.exists() && isInsideDir(new File(dirPath), file)) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);//设置分享行为
            share.addCategory(Intent.CATEGORY_DEFAULT);
            Uri u;
            if (Build.VERSION.SDK_INT >= 24) {
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                u =  FileProvider.getUriForFile(mContext, "cn.fentelin.udrive.provider", file);;
            }else {
                u = Uri.fromFile(file);
            }

            //这里如果是不同应用间共享文件，需要获取共享源的URI跟随Intent传递，并加入读取URI的FLAG
            share.putExtra(Intent.EXTRA_STREAM, u);//设置分享内容
            // The MIME type comes from the remote file's metadata, so receivers are filtered by
            // the file's kind.
            share.setType(FileUtil.getMIMEString(absFile));
            Intent chooser = Intent.createChooser(share, "U-Cloud");
            //激活intent
            mContext.startActivity(chooser);
        }
    }


    /**
     * Compares canonical paths after adding a trailing separator to the folder. With folder /a/b,
     * the file /a/b/c passes. /a/bc fails because it lacks the separator, and /a/b/../c fails
     * because it resolves to /a/c. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 开始下载文件
     */
    private void download(AbsFile absFile) {
        // Builds a NormalTask from the remote file into the localhost download path. It passes 1
        // and the speed setting from Configurations.
        MyLocalHostServer localhost = MyLocalHostServer.getInstance();
        task = NormalTask.create(absFile, localhost,
                localhost.getDownloadPath(), 1,
                Configurations.getUploadSpeed(mContext));
        //标识是否为下载
        task.isdownload = false;
        // The task is handed to TaskUtil twice, through insertTask2 and through insertTask.
        // Polling reads only getOpenTaskList.
        TaskUtil.getInstance().insertTask2(task);
        TaskUtil.getInstance().insertTask(task);
        /*开启计时器，处理任务*/
        mHandler.sendEmptyMessage(CMD_START);
        // Cancelling the loading dialog stops polling and empties the open-task list. Dismissing
        // it sends an immediate tick only when a tick is already queued, so a stopped poll is not
        // restarted.
        DialogOpenLoading.Builder dialogOpenLoading = new DialogOpenLoading.Builder(mContext).setAbsFile(absFile).setTask(task).setCancelCallback(new DialogOpenLoading.CancelCallback() {
            @Override
            public void cancel() {
                Log.e(TAG, "cancel cancel cancel");
                mHandler.removeMessages(CMD_START);
                TaskUtil.getInstance().getOpenTaskList().clear(); //注意：这里清除所有列表项
            }

            @Override
            public void dismiss() {
                Log.e(TAG, "dismiss dismiss dismiss");
                if (mHandler.hasMessages(CMD_START)){
                    mHandler.sendEmptyMessage(CMD_START);
                }
            }
        });

        dialogOpenLoading.show();
        // These notifications tell download-list and mode listeners to refresh, with the mode set
        // to 0 before notifying.
        MySubjects.getInstance().getDownloadTaskSubject().Notify(); //回调以刷新下载任务
        MySubjects.getInstance().getModeSubject().setMode(0);
        MySubjects.getInstance().getModeSubject().Notify();
    }


    /**
     * Unlike FileOpen, this callback only records the chosen package and class and sets hasSelect.
     * It does not share anything.
     */
    private void initCallback(){
        callback = new DialogOpenFile.SelectOpenFileCallback() {
            @Override
            public void start(String value, String value1) {
                FileShare.this.value1 = value;
                value1_class = value1;
                hasSelect = true;
            }

            @Override
            public void finash() {

            }
        };
    }



    /**
     * 按记录的应用打开文件，没有记录时弹框选择应用
     */
    public void previewFile1(AbsFile absFile) {
        // The callback is rebuilt on each call before it is used or passed to the dialog.
        initCallback();
        //如果本地存有此文件类型的记录,则直接用记录的应用,否则弹框让用户选择
        if (FileUtil.hasAlways(FileUtil.getFileExtensionChar(absFile), mContext) != null) {
            String[] values = FileUtil.hasAlways(FileUtil.getFileExtensionChar(absFile), mContext);
            if (!"".equals(values[0])) {
                callback.start(values[0], values[1]);
            }
        }else {
            List<ResolveInfo> myList = getOpenApps(absFile);
            //弹框
            new DialogOpenFile.Builder(mContext).setList(myList).setCallback(callback).setConfirmCallback(new DialogOpenFile.ConfirmCallback() {
                @Override
                public void confirm() {
                }
            }).show();
        }

    }

    /**
     * 获取 初次打开应用列表
     */
    public List<ResolveInfo> getOpenApps(AbsFile mAbsFile) {

        // Builds an empty probe file named mytext plus the extension under UFile, and queries
        // ACTION_SEND activities for its Uri. A failed create is only printed. The first ArrayList
        // is replaced by the query result.
        List<ResolveInfo> myList = null;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UFile"
                + File.separator + "mytext" + FileUtil.getFileExtensionChar(mAbsFile);
        File file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File f = new File(path);
        Uri data = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(mContext, "cn.fentelin.ufile.provider", f)
                : Uri.fromFile(f);
        myList = new ArrayList<>();
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);//设置分享行为
        share.addCategory(Intent.CATEGORY_DEFAULT);
        share.setData(data);
        myList = mContext.getPackageManager().queryIntentActivities(share,
                PackageManager.GET_UNINSTALLED_PACKAGES);
        return myList;

    }

}
