package cn.fentelin.udrive.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.content.FileProvider;

import cn.fentelin.udrive.dialog.DialogOpenFile;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 打开文件，选择打开方式
 *
 */
public class FileOpen {
    public static int type;
    private Context mContext;
    private AbsFile absFile;

    /*打开标识，标识是否选定某一种应用打开指定类型文件*/
    private boolean hasSelect = false;
    /**
     * Package name for the ComponentName in previewFile1. It is filled by the callback's first
     * argument.
     */
    private String value1 = "";
    /**
     * Activity class name for the ComponentName in previewFile1. It is filled by the callback's
     * second argument.
     */
    private String value1_class = "";
    private DialogOpenFile.SelectOpenFileCallback callback;
    private FileOpen fileOpen;

    /**
     * The callback is built here so that every preview method can hand it to the dialog, or call
     * it directly, without further setup.
     */
    public FileOpen(Context context) {
        mContext = context;
        initCallback();
    }

    /**
     * Returns the fileOpen field when it is set; otherwise it builds a new FileOpen on the given
     * context, which is not kept here.
     */
    public synchronized FileOpen getFileOpen(Context context) {
        return fileOpen == null ? new FileOpen(context) : fileOpen;
    }

    /**
     * 打开本地文件
     * @param absFile 目标文件
     */
    public void previewFile_Local(AbsFile absFile){
        this.absFile = absFile;
        // A non-null result means an app was remembered for this extension. Element 0 and element
        // 1 are passed on as the package and class.
        if (FileUtil.hasAlways(FileUtil.getFileExtensionChar(absFile), mContext) != null) {
            String[] values = FileUtil.hasAlways(FileUtil.getFileExtensionChar(absFile), mContext);
            // An empty package name ends the call with no launch and no dialog.
            if (!"".equals(values[0])) {
                // This goes straight into previewFile1, because the callback's start method stores
                // both values and then opens the file.
                callback.start(values[0], values[1]);
            }
        }else {
            /*同一文件第一次打开时返回的应用列表*/
            List<ResolveInfo> myList = getOpenApps(absFile);

            //弹框
            new DialogOpenFile.Builder(mContext).setList(myList).setCallback(callback).setConfirmCallback(new DialogOpenFile.ConfirmCallback() {
                // The confirm hook does nothing, since the launch is driven by
                // SelectOpenFileCallback.start.
                @Override
                public void confirm() {
                }
            }).show();
        }
    }

    /**
     * 初始化参数，存储应用名称和包名
     */
    private void initCallback(){
        // start stores the chosen package and class, then launches at once. finash is a no-op.
        callback = new DialogOpenFile.SelectOpenFileCallback() {
            @Override
            public void start(String value, String value1) {
                FileOpen.this.value1 = value;
                value1_class = value1;
                previewFile1();
            }

            @Override
            public void finash() {
            }
        };
    }

    /**
     * 打开（应用）其它文件
     */
    public void previewFile1(){
        // The origin file must be a java.io.File. A null result returns without starting anything.
        File file = (File) absFile.getOriginFile();
        if (file == null) {
            return;
        }
        Log.e("TAG", "previewFile1: "+file.getAbsolutePath() );
        Intent mIntent = new Intent();
        ComponentName cn = new ComponentName(value1, value1_class);
        mIntent.setComponent(cn);
        mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mIntent.setAction(Intent.ACTION_VIEW);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The query runs on the explicit intent before its data is set. Each matching package is
        // granted read and write access on the file Uri.
        List<ResolveInfo> resInfoList = mContext.getPackageManager()
                .queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            mContext.grantUriPermission(packageName, Uri.fromFile(file),
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        mIntent.setData(Uri.fromFile(file));
        mContext.startActivity(mIntent);

        // The policy installed here is a fresh detectAll policy, not whichever policy was active
        // before.
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            builder.detectAll();
            StrictMode.setVmPolicy(builder.build());
        }
    }

    /**
     * 获取 初次打开应用列表
     */
    public List<ResolveInfo> getOpenApps(AbsFile mAbsFile) {
        // Builds an empty probe file named mytext plus the extension under UDrive on external
        // storage, so there is a Uri with the right extension to query. A failed create is only
        // printed, and the query still runs. On API 24 and up the Uri comes from the FileProvider
        // authority.
        List<ResolveInfo> myList = null;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UDrive"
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
        Uri data = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(mContext, "cn.fentelin.udrive.provider", f)
                : Uri.fromFile(f);
        // This empty list is replaced by the query result two statements later.
        myList = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(data);
        myList = mContext.getPackageManager().queryIntentActivities(intent,
                PackageManager.GET_UNINSTALLED_PACKAGES);
        return myList;

    }

    /**
     * Follows the same flow as previewFile_Local: it tries the remembered app first, then falls
     * back to the chooser dialog.
     */
    public void previewFile(AbsFile absFile) {
        this.absFile = absFile;
        //如果本地存有此文件类型的记录,则直接用记录的应用打开,否则弹框让用户选择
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

}
