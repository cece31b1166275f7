/*
 * Renders the download side of a two-group transfer list: one group for running downloads and one
 * for finished ones, each with a header row and one child row per task. The tasks are read at bind
 * time from TaskUtil's lists for direction 1. Each view method reuses convertView only when its
 * tag holds the matching holder type, otherwise it builds a new row, then binds the task at
 * childPosition and attaches click listeners. Header clear buttons confirm in a popup before
 * pausing and emptying the running list, or before emptying the finished list and its database
 * rows. Opening a finished item starts a viewer for a file or broadcasts an open-folder action for
 * a directory.
 */
package cn.fentelin.udrive.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.popup.PopWindowConfirmPrompt;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.TaskDBHelper;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.udrive.util.TimeUtil;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.widgets.controls.Progressload;
import cn.fentelin.widgets.controls.RunningTaskLayout;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

/**
 * Fills in the download-specific overrides of ExpandableAdapterAbsTask: the direction value, the
 * group and child rows for both states, opening a file or its folder, and the pause or resume-all
 * header text.
 */
public class ExpandableAdapterDownloadTask extends ExpandableAdapterAbsTask {

    private static final String TAG = "ExpandableAdapterDown";
    /**
     * Format string filled with the running list size in refreshGroupViewRunning, e.g. three
     * running tasks pass 3 to String.format.
     */
    private String formatDownloading; //下载中
    /**
     * Format string filled with the finished list size in refreshGroupViewCompleted.
     */
    private String formatDownloaded; //下载完成

    public ExpandableAdapterDownloadTask(Context context) {
        super(context);
        // Both strings are resolved once here, so each header refresh only formats them.
        formatDownloading = context.getString(R.string.task_downloading);
        formatDownloaded = context.getString(R.string.task_downloaded);
    }

    @Override
    protected int getDirection() {
        // Every list lookup and database delete in this class passes this value, so changing it
        // changes which tasks the adapter shows and removes.
        return 1;
    }

    /**
     * 刷新组头（正在下载）
     */
    @Override
    protected View refreshGroupViewRunning(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolderGroupRunning viewHolder;
        // Rows from the other group type may be recycled here, so the tag type is checked and a
        // mismatch falls back to inflating a fresh layout.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolderGroupRunning)) {
            convertView = LayoutInflater.from(context).inflate(R.layout.group_task_downloading, null);

            TextView title = convertView.findViewById(R.id.tv_title);
            TextView clear = convertView.findViewById(R.id.tv_clear);
            Button header = convertView.findViewById(R.id.bt_resume_all);

            viewHolder = new ViewHolderGroupRunning();
            viewHolder.tv_title = title;
            viewHolder.tv_clear = clear;
            viewHolder.header = header;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderGroupRunning) convertView.getTag();
        }

        /*init data*/
        List<MyAbsTask> taskList = TaskUtil.getInstance().getRunningTaskList(getDirection());
        //download item num
        viewHolder.tv_title.setText(String.format(formatDownloading, taskList.size()));
        // The listener is reattached on every bind; the cast to Activity means the adapter's
        // context must be an Activity, or the click throws ClassCastException.
        viewHolder.tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(context, ((Activity) context).getWindow().getDecorView());
                builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                builder.setFocusable(true);

                PopWindowConfirmPrompt popup_confirm_download = new PopWindowConfirmPrompt(builder);
                popup_confirm_download.setTitle(R.string.popup_delete_all_running_download);
                popup_confirm_download.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Each task is paused before the list is cleared, and the list is looked
                        // up again at confirm time rather than captured, so it acts on the tasks
                        // running when the user confirms.
                        for (MyAbsTask task : TaskUtil.getInstance().getRunningTaskList(getDirection())) {
                            task.pause();
                        }
                        // The clear targets the list TaskUtil returns; notifyDataSetChanged then
                        // rebuilds the rows from it.
                        TaskUtil.getInstance().getRunningTaskList(getDirection()).clear();
                        notifyDataSetChanged();
                    }
                });
                popup_confirm_download.show();
            }
        });
        // The pause or resume-all button is shown only while this group is expanded.
        if (isExpanded) {//展开
            viewHolder.header.setVisibility(View.VISIBLE);
        } else {//折叠
            viewHolder.header.setVisibility(View.GONE);
        }
        // A new toggle listener is set on every bind; the button's text comes from
        // refreshHeaderState.
        viewHolder.header.setOnClickListener(new toggleTaskListener());
        return convertView;
    }

    /**
     * 刷新组头（下载完成）
     */
    @Override
    protected View refreshGroupViewCompleted(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolderGroupCompleted viewHolder;
        if (convertView == null || !(convertView.getTag() instanceof ViewHolderGroupCompleted)) {
            convertView = LayoutInflater.from(context).inflate(R.layout.group_task_downloaded, null);

            TextView title = convertView.findViewById(R.id.tv_title);
            TextView clear = convertView.findViewById(R.id.tv_clear);

            viewHolder = new ViewHolderGroupCompleted();
            viewHolder.tv_title = title;
            viewHolder.tv_clear = clear;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderGroupCompleted) convertView.getTag();
        }
        // Raw List; its elements are cast to MyAbsTask when the children are bound.
        List taskList = TaskUtil.getInstance().getFinishedTaskList(getDirection());
        viewHolder.tv_title.setText(String.format(formatDownloaded, taskList.size()));
        viewHolder.tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(context, ((Activity) context).getWindow().getDecorView());
                builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                builder.setFocusable(true);

                PopWindowConfirmPrompt popup_confirm_download = new PopWindowConfirmPrompt(builder);
                popup_confirm_download.setTitle(R.string.popup_delete_all_completed_download);
                popup_confirm_download.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Resetting to -1 closes every item menu, since the visibility check on
                        // ll_menu compares it with childPosition, which is never negative.
                        expandedIndex = -1; //点击全部删除，即将全部折叠
                        // The in-memory list is cleared first, then the stored rows for this
                        // direction are deleted, and the download subject is notified instead of
                        // calling notifyDataSetChanged directly.
                        TaskUtil.getInstance().getFinishedTaskList(getDirection()).clear();
                        TaskDBHelper.getInstance(null).deleteFinishedTasks(getDirection());
                        MySubjects.getInstance().getDownloadTaskSubject().Notify();
                    }
                });
                popup_confirm_download.show();
            }
        });
        return convertView;
    }

    /**
     * 刷新子项（正在下载）
     */
    @Override
    protected View refreshChildViewRunning(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolderRunning viewHolder;
        if (convertView == null || !(convertView.getTag() instanceof ViewHolderRunning)) {
            // The running row is a RunningTaskLayout built in code, not inflated, and its child
            // views are looked up inside it.
            convertView = new RunningTaskLayout(context);
            ImageView thumbnail = convertView.findViewById(R.id.iv_thumbnail);
            ImageView pause = convertView.findViewById(R.id.iv_pause);
            ImageView close = convertView.findViewById(R.id.iv_close);
            TextView fileName = convertView.findViewById(R.id.tv_file_name);
            TextView size = convertView.findViewById(R.id.tv_size);
            TextView speed = convertView.findViewById(R.id.tv_speed);
            Progressload progress = convertView.findViewById(R.id.progress_task);

            viewHolder = new ViewHolderRunning();
            viewHolder.iv_thumbnail = thumbnail;
            viewHolder.iv_pause = pause;
            viewHolder.iv_close = close;
            viewHolder.tv_fileName = fileName;
            viewHolder.tv_size = size;
            viewHolder.tv_speed = speed;
            viewHolder.pb_progress = progress;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderRunning) convertView.getTag();
        }
        /*init data*/
        List<MyAbsTask> taskList = TaskUtil.getInstance().getRunningTaskList(getDirection());
        // If the list shrank before this bind, childPosition can be past the end; the row is then
        // returned with whatever content it already held.
        if (taskList.size() > childPosition) {
            MyAbsTask task = taskList.get(childPosition);
            viewHolder.task = task;
            //文件图标
            viewHolder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(task.getFileName(), task.isDir()));
            viewHolder.tv_fileName.setText(task.getFileName()); //文件名
            showTaskState(viewHolder.tv_size, task);
            // A paused task shows the play icon and the pause text, a running one shows the stop
            // icon and its formatted instantaneous speed.
            if (task.isPaused()) {
                //显示下载的速度和暂停状态|显示提示“暂停”
                viewHolder.iv_pause.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.play_icon));
                viewHolder.tv_speed.setText(R.string.task_pause);  //暂停
            } else {
                //显示下载的速度和暂停状态|显示下载速度
                viewHolder.iv_pause.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.stop_icon));
                viewHolder.tv_speed.setText(FileUtil.getSpeedFormat(task.getInstantaneousSpeed()));
            }

            //根据文件类型显示不同内容 文件夹（已遍历文件数/总文件数 ）；文件（已下载的大小/文件大小）
            int progress = task.getProgress();

            // Directories show progress by completed files, files by their own progress value.
            if (task.isDir()) {
                viewHolder.pb_progress.setProgress(task.getCompletedFilesProgress());
            } else {
                viewHolder.pb_progress.setProgress(progress);
            }
            /*设置选项点击监听*/
            viewHolder.iv_close.setOnClickListener(new DeleteTaskClickListener(task));
            viewHolder.iv_pause.setOnClickListener(new PauseTaskClickListener(task));
            ((RunningTaskLayout) convertView).setOnMenuClickListener(new MyMenuClickListener(task));
        }
        return convertView;
    }

    /**
     * 刷新子项（下载完成）
     */
    @Override
    protected View refreshChildViewCompleted(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolderCompleted viewHolder;
        if (convertView == null || !(convertView.getTag() instanceof ViewHolderCompleted)) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_task_downloaded, null);
            ImageView thumbnail = convertView.findViewById(R.id.iv_thumbnail);
            TextView fileName = convertView.findViewById(R.id.tv_file_name);
            TextView time = convertView.findViewById(R.id.tv_time);
            TextView size = convertView.findViewById(R.id.tv_size);
            /*小项点击选项初始化*/
            LinearLayout ll_menu = convertView.findViewById(R.id.ll_task_menu);
            ImageView iv_expand = convertView.findViewById(R.id.iv_menu);
            TextView tv_open = convertView.findViewById(R.id.tv_open);
            TextView tv_folder = convertView.findViewById(R.id.tv_folder);
            TextView tv_reload = convertView.findViewById(R.id.tv_transfer_again);
            TextView tv_detail = convertView.findViewById(R.id.tv_detail);
            TextView tv_delete = convertView.findViewById(R.id.tv_delete);

            viewHolder = new ViewHolderCompleted();
            viewHolder.iv_thumbnail = thumbnail;
            viewHolder.tv_fileName = fileName;
            viewHolder.tv_time = time;
            viewHolder.tv_size = size;
            viewHolder.ll_menu = ll_menu;
            viewHolder.iv_expand = iv_expand;
            viewHolder.tv_open = tv_open;
            viewHolder.tv_folder = tv_folder;
            viewHolder.tv_reload = tv_reload;
            viewHolder.tv_detail = tv_detail;
            viewHolder.tv_delete = tv_delete;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderCompleted) convertView.getTag();
        }
        /*init data*/
        List taskList = TaskUtil.getInstance().getFinishedTaskList(getDirection());
        if (taskList.size() > childPosition) {
            MyAbsTask task = (MyAbsTask) taskList.get(childPosition);
            // Image files get a Glide thumbnail loaded from the local path desFolder plus
            // fileName; other files get the extension icon.
            if (FileUtil.checkImageName(task.getFileName())) {
                // The tag holds the last folder path used for this ImageView and is compared with
                // != by reference, so the load is skipped only when namePath() returns the same
                // String object.
                if (viewHolder.iv_thumbnail.getTag() != task.getDesFolder().namePath()) {
                    viewHolder.iv_thumbnail.setTag(task.getDesFolder().namePath());
                    Glide.with(context).load(task.getDesFolder().appendPath(task.getFileName())).
                            placeholder(R.drawable.list_file_photo).into(viewHolder.iv_thumbnail);
                }
            } else {
                viewHolder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(task.getFileName(), task.isDir()));
            }

            viewHolder.tv_fileName.setText(task.getFileName()); //文件名
            viewHolder.tv_time.setText(TimeUtil.getModifyTimeFormat(task.getFinishedTime())); //时间
            viewHolder.tv_size.setText(FileUtil.getSizeFormat(task.getFileSize())); //文件大小

            /*子项点击事件*/
            viewHolder.ll_menu.setVisibility(expandedIndex == childPosition ? View.VISIBLE : View.GONE);
            // One listener holding the task and its position is shared by the menu toggle and all
            // five menu actions.
            SimpleFinishedTaskItemClickListener listener = new SimpleFinishedTaskItemClickListener(task, childPosition);
            viewHolder.tv_open.setOnClickListener(listener);
            viewHolder.tv_folder.setOnClickListener(listener);
            viewHolder.tv_reload.setOnClickListener(listener);
            viewHolder.tv_detail.setOnClickListener(listener);
            viewHolder.tv_delete.setOnClickListener(listener);
            viewHolder.iv_expand.setOnClickListener(listener);
        }
        return convertView;
    }


    // 打开下载的文件
    @Override
    public void openTaskFile(AbsTask task) {

        // NEW_TASK is set because context.startActivity is called from the adapter's context
        // rather than from a started activity flow.
        Intent intent = new Intent();
        //设置跳转属性
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        //设置跳转数据-目标文件
        String path = task.getDesFolder().appendPath(task.getFileName());
        File file = new File(path);
        // A missing path shows a toast; an existing file opens in a viewer, and anything else that
        // exists goes to the folder broadcast.
        if (file.exists()) {
            if (file.isFile()) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(
                            context,
                            "cn.fentelin.udrive.provider", file);
                    intent.setDataAndType(uri, FileUtil.getMIMEString(file.getName()));

                } else {
                    //跳转目标
                    Uri uri = Uri.fromFile(file);
                    // setFlags replaces all flags with NEW_TASK alone, which is what addFlags
                    // already set on this path.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(uri, FileUtil.getMIMEString(file.getName()));
                }
                context.startActivity(intent);
            } else {
                // For a directory, both the name path and the id path carry the full local path,
                // and the file name is also sent as the file id.
                Intent intent_open = new Intent("OPEN_FOLDER_ACTION");
                intent_open.putExtra("KEY_FOLDER_NAME_PATH", task.getDesFolder().appendPath(task.getFileName()));
                intent_open.putExtra("KEY_FOLDER_ID_PATH", task.getDesFolder().appendPath(task.getFileName()));
                Log.e(TAG, "onClick: " + task.getDesFolder().appendPath(task.getFileName()));
                intent_open.putExtra("KEY_FILE_NAME", task.getFileName());
                intent_open.putExtra("KEY_FILE_ID", task.getFileName());
                context.sendBroadcast(intent_open);
            }
        } else {
            Toast.makeText(context, R.string.file_not_exists, Toast.LENGTH_SHORT).show();
        }
    }

    // 打开下载文件夹
    @Override
    protected void openTaskFolder(AbsTask task) {
        // Unlike the directory case in openTaskFile, this broadcast sends the destination folder's
        // separate name and id paths and the task's real file id.
        Intent intent = new Intent("OPEN_FOLDER_ACTION");
        intent.putExtra("KEY_FOLDER_NAME_PATH", task.getDesFolder().namePath());
        intent.putExtra("KEY_FOLDER_ID_PATH", task.getDesFolder().idPath());
        intent.putExtra("KEY_FILE_NAME", task.getFileName());
        intent.putExtra("KEY_FILE_ID", task.getFileId());
        context.sendBroadcast(intent);

    }

    //刷新header
    @Override
    protected void refreshHeaderState(Button header, boolean isPause) {
        // True sets the resume-all text, false sets the pause-all text.
        if (isPause) { //当前是否需要恢复所有下载
            header.setText(R.string.task_resume_downloading_all);
        } else {
            header.setText(R.string.task_pause_downloading_all);
        }
    }
}
