/*
 * Shows read-only details of one transfer task: source and destination servers, file path,
 * destination folder, size and finish time. The constructor stores the task. onCreate inflates the
 * layout and calls initView, which picks one of three fill methods by the task's direction code
 * and then sets the size, time, file-or-folder icon and the close button. Each fill method looks
 * up the remote server by id in ServerContainer, falling back to rebuilding it from the string
 * saved in the task, and labels the local side with fixed text. Local paths are shown with the
 * internal or sdcard root replaced by a readable storage name and one trailing separator removed.
 */
package cn.fentelin.udrive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.TimeUtil;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.widgets.controls.TextButton;

import java.io.File;

public class DialogTaskDetail extends Dialog implements View.OnClickListener {
    private Context context;
    private MyAbsTask task;
    /**
     * True hides the finish-time row. The two-argument constructor leaves it false, so the row
     * stays visible there.
     */
    private boolean isRunningTask;
    private TextView tv_src_server;
    private TextView tv_dest_server;
    private ImageView iv_src;
    private TextView tv_src;
    private TextView tv_des;
    private TextView tv_size;
    private TextView tv_time;
    private TextButton tb_known;


    private LinearLayout layout_time;

    public DialogTaskDetail(Context context, MyAbsTask task,  int dialogThemeResId, boolean isRunningTask) {
        super(context, dialogThemeResId);
        this.context = context;
        this.task = task;
        this.isRunningTask = isRunningTask;
    }

    /**
     * Uses the platform's default dialog theme rather than a given one.
     */
    public DialogTaskDetail(Context context, MyAbsTask task) {
        super(context);
        this.context = context;
        this.task = task;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, because window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_task_detail);
        initView();
    }

    private void initView() {
        tv_src_server = findViewById(R.id.tv_src_server);
        tv_dest_server = findViewById(R.id.tv_dest_server);
        iv_src = findViewById(R.id.iv_src);
        tv_src = findViewById(R.id.tv_src);
        tv_des = findViewById(R.id.tv_destination);
        tv_size = findViewById(R.id.tv_file_size);
        tv_time = findViewById(R.id.tv_time);
        layout_time = findViewById(R.id.layout_time);
        // Only visibility changes here; tv_time is still filled below.
        if (isRunningTask){
            layout_time.setVisibility(View.GONE);
        }
        // Codes 0, 1 and 2 choose upload, download and backup. Any other value fills neither the
        // server views nor the path views, leaving the layout's text.
        switch (task.getDirection()) {
            case 0: // upload
                showUploadTaskDetail();
                break;
            case 1: // download
                showDownloadTaskDetail();
                break;
            case 2: // backup
                showBackupTaskDetail();
                break;
        }

        tv_size.setText(FileUtil.getSizeFormat(task.getFileSize()));

        tv_time.setText(TimeUtil.getModifyTimeFormat(task.getFinishedTime()));

        // Directories get the folder icon and everything else gets the file icon.
        iv_src.setImageResource(task.isDir() ? R.drawable.list_file_folder : R.drawable.list_file_file);
        // The view with id btn_cancel serves as the close button and only dismisses the dialog.
        tb_known = findViewById(R.id.btn_cancel);
        tb_known.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }



    private void showDownloadTaskDetail() {
        // A server registered in the container is preferred. If no server matches the id, one is
        // rebuilt from the string stored with the task, so an address can still be shown.
        AbsRemoteServer  server = (AbsRemoteServer) ServerContainer.getInstance().findServer(task.getSrcServerId());
        if (server == null) {
            server = AbsRemoteServer.loadFromString(context, task.getSrcServerStr());
        }
        tv_src_server.setText(server.getDisplayAddress());
        tv_dest_server.setText("LOCAL_SERVER");

        // This variable holds the task's destination folder, which this method labels as the local
        // side.
        String srcFolderPath = task.getDesFolder().namePath();
        // The remote source path is the source folder with the file name appended, and it is shown
        // unchanged.
        String localAbsPath  = task.getSrcFolder().appendPath(task.getFileName());
        tv_src.setText(localAbsPath);

        // The internal root is tried first; the sdcard root is tried only when a card is present.
        // For example, with an internal root of /storage/emulated/0, the path
        // /storage/emulated/0/Download/ becomes the internal storage label followed by /Download/.
        if (srcFolderPath.startsWith(MyLocalHostServer.getInstance().getInternalRootDir().namePath())) {
            srcFolderPath = srcFolderPath.replace(MyLocalHostServer.getInstance().getInternalRootDir().namePath(),
                    context.getString(R.string.internal_storage));
        } else if (MyLocalHostServer.getInstance().isHasSdcard() &&
                srcFolderPath.startsWith(MyLocalHostServer.getInstance().getSdcardRootDir().namePath())) {
            srcFolderPath = srcFolderPath.replace(MyLocalHostServer.getInstance().getSdcardRootDir().namePath(),
                    context.getString(R.string.sdcard));
        }
        // Removes just one trailing separator, so "a/b/" becomes "a/b" and "a/b//" becomes "a/b/".
        if (srcFolderPath.endsWith(File.separator)) {
            srcFolderPath = srcFolderPath.substring(0, srcFolderPath.length() - 1);
        }

        tv_des.setText(srcFolderPath);
    }

    private void showUploadTaskDetail() {
        AbsRemoteServer  server = (AbsRemoteServer) ServerContainer.getInstance().findServer(task.getDestServerId());
        if (server == null) {
            server = AbsRemoteServer.loadFromString(context, task.getDestServerStr());
        }
        tv_src_server.setText("LOCAL_SERVER");
        tv_dest_server.setText(server.getDisplayAddress());

        String localAbsPath = task.getSrcFolder().appendPath(task.getFileName());
        // The remote destination folder is shown as the task stores it, with no root substitution.
        String destFolderPath = task.getDesFolder().namePath();

        tv_des.setText(destFolderPath);

        // Here the storage label is applied to the full local file path, folder plus name, not
        // just the folder.
        String srcFolderPath = localAbsPath;
        if (srcFolderPath.startsWith(MyLocalHostServer.getInstance().getInternalRootDir().namePath())) {
            srcFolderPath = srcFolderPath.replace(MyLocalHostServer.getInstance().getInternalRootDir().namePath(),
                    context.getString(R.string.internal_storage));
        } else if (MyLocalHostServer.getInstance().isHasSdcard() &&
                srcFolderPath.startsWith(MyLocalHostServer.getInstance().getSdcardRootDir().namePath())) {
            srcFolderPath = srcFolderPath.replace(MyLocalHostServer.getInstance().getSdcardRootDir().namePath(),
                    context.getString(R.string.sdcard));
        }
        if (srcFolderPath.endsWith(File.separator)) {
            srcFolderPath = srcFolderPath.substring(0, srcFolderPath.length() - 1);
        }
        tv_src.setText(srcFolderPath);
    }

    private void showBackupTaskDetail() {
        AbsRemoteServer  server = (AbsRemoteServer) ServerContainer.getInstance().findServer(task.getDestServerId());
        if (server == null) {
            server = AbsRemoteServer.loadFromString(context, task.getDestServerStr());
        }
        tv_src_server.setText("LOCAL_SERVER");
        tv_dest_server.setText(server.getDisplayAddress());

        // A backup is displayed exactly like an upload: the local file is the source and the
        // remote folder is the destination.
        String localAbsPath = task.getSrcFolder().appendPath(task.getFileName());
        String destFolderPath = task.getDesFolder().namePath();

        tv_des.setText(destFolderPath);

        String srcFolderPath = localAbsPath;
        if (srcFolderPath.startsWith(MyLocalHostServer.getInstance().getInternalRootDir().namePath())) {
            srcFolderPath = srcFolderPath.replace(MyLocalHostServer.getInstance().getInternalRootDir().namePath(),
                    context.getString(R.string.internal_storage));
        } else if (MyLocalHostServer.getInstance().isHasSdcard() &&
                srcFolderPath.startsWith(MyLocalHostServer.getInstance().getSdcardRootDir().namePath())) {
            srcFolderPath = srcFolderPath.replace(MyLocalHostServer.getInstance().getSdcardRootDir().namePath(),
                    context.getString(R.string.sdcard));
        }
        if (srcFolderPath.endsWith(File.separator)) {
            srcFolderPath = srcFolderPath.substring(0, srcFolderPath.length() - 1);
        }
        tv_src.setText(srcFolderPath);
    }



    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onAttachedToWindow() {
    }

}
