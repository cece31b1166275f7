/*
 * Renders the upload side of the transfer screen as an expandable list with a running group and a
 * completed group, each drawn as a header plus one child row per task. Every bind reads the task
 * lists that TaskUtil keeps for this adapter's direction, so the adapter holds no copy of the data
 * and always shows the current list sizes and entries. Header controls pause and clear running
 * tasks, or wipe finished tasks from memory and the task database, after a confirm popup. Opening
 * a finished task either starts a viewer for the local source file or broadcasts
 * OPEN_FOLDER_ACTION with the server index and remote path so another component can browse the
 * destination.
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
import android.view.WindowManager;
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
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.TaskDBHelper;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.udrive.util.TimeUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.widgets.controls.Progressload;
import cn.fentelin.widgets.controls.RunningTaskLayout;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * 上传任务列表的适配器
 */
public class ExpandableAdapterUploadTask extends ExpandableAdapterAbsTask {
    private static final String TAG = "ExpandableAdapterUpload";
    /**
     * Format strings loaded once in the constructor; each header refresh fills them with the size
     * of the running or finished list.
     */
    private String formatUploading;
    private String formatUploaded;

    public ExpandableAdapterUploadTask(Context context) {
        super(context);
        this.formatUploading = context.getString(R.string.task_uploading);
        this.formatUploaded = context.getString(R.string.task_uploaded);
    }

    /**
     * Builds the running-group header. A recycled view is reused only when its tag is a
     * ViewHolderGroupRunning, because the same convertView may arrive from the completed group,
     * whose tag is a different holder type; otherwise the layout is inflated and a new holder is
     * stored as the tag.
     */
    @Override
    protected View refreshGroupViewRunning(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolderGroupRunning viewHolderGroup;
        if (convertView != null && convertView.getTag() instanceof ViewHolderGroupRunning) {
            viewHolderGroup = (ViewHolderGroupRunning) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.group_task_uploading, null);
            TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            TextView tv_clear = (TextView) convertView.findViewById(R.id.tv_clear);
            Button header = (Button) convertView.findViewById(R.id.bt_resume_all);
            viewHolderGroup = new ViewHolderGroupRunning();
            viewHolderGroup.tv_title = tv_title;
            viewHolderGroup.tv_clear = tv_clear;
            viewHolderGroup.header = header;
            convertView.setTag(viewHolderGroup);
        }
        // The title carries the live running count; with three running uploads, for example, the
        // format receives 3.
        viewHolderGroup.tv_title.setText(
                String.format(formatUploading, TaskUtil.getInstance().getRunningTaskList(getDirection()).size()));
        // Listeners are set on every bind rather than only at inflation, so a reused header always
        // acts on the current state.
        viewHolderGroup.tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no running upload there is nothing to clear, so no popup is shown.
                if (TaskUtil.getInstance().getRunningTaskList(getDirection()).size() == 0) return;
                PopWindowConfirmPrompt.Builder builder =
                        new PopWindowConfirmPrompt.Builder(context, ((Activity)context).getWindow().getDecorView());
                builder.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                builder.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                builder.setFocusable(true);
                PopWindowConfirmPrompt popWindow = new PopWindowConfirmPrompt(builder);
                popWindow.setTitle(R.string.popup_delete_all_running_upload);
                popWindow.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Each task is paused before the list is emptied, so its transfer is
                        // stopped as well as removed from view; clearing after the loop avoids
                        // changing the list while it is being iterated.
                        for (MyAbsTask task : TaskUtil.getInstance().getRunningTaskList(getDirection())) {
                            task.pause();
                        }
                        TaskUtil.getInstance().getRunningTaskList(getDirection()).clear();
                        // Redraws so the title count drops to zero and the child rows disappear.
                        notifyDataSetChanged();
                    }
                });
                popWindow.show();
            }
        });

        // The pause/resume-all button is shown only while the running group is expanded.
        if (isExpanded) viewHolderGroup.header.setVisibility(View.VISIBLE);
        else viewHolderGroup.header.setVisibility(View.GONE);
        // The label follows the direction-wide paused flag kept by TaskUtil, not the state of any
        // single task.
        refreshHeaderState(viewHolderGroup.header, TaskUtil.getInstance().isPaused(getDirection()));
        viewHolderGroup.header.setOnClickListener(new toggleTaskListener());
        return convertView;
    }

    /**
     * Builds the completed-group header, using the same tag-type check as the running header to
     * decide between reuse and inflation.
     */
    @Override
    protected View refreshGroupViewCompleted(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolderGroupCompleted viewHolderGroup;
        if (convertView != null && convertView.getTag() instanceof ViewHolderGroupCompleted) {
            viewHolderGroup = (ViewHolderGroupCompleted) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.group_task_uploaded, null);
            TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            TextView tv_clear = (TextView) convertView.findViewById(R.id.tv_clear);
            viewHolderGroup = new ViewHolderGroupCompleted();
            viewHolderGroup.tv_title = tv_title;
            viewHolderGroup.tv_clear = tv_clear;
            convertView.setTag(viewHolderGroup);
        }

        viewHolderGroup.tv_title.setText(String.format(formatUploaded,
                TaskUtil.getInstance().getFinishedTaskList(getDirection()).size()));
        viewHolderGroup.tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopWindowConfirmPrompt.Builder builder =
                        new PopWindowConfirmPrompt.Builder(context, ((Activity)context).getWindow().getDecorView());
                builder.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                builder.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                builder.setFocusable(true);
                PopWindowConfirmPrompt popWindow = new PopWindowConfirmPrompt(builder);
                popWindow.setTitle(R.string.popup_delete_all_completed_upload);
                popWindow.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Removes finished uploads both from the in-memory list and from the
                        // stored records for this direction, then notifies the upload subject so
                        // its observers redraw. Unlike the running group, there is no empty-list
                        // check, so the popup appears even when nothing is finished.
                        TaskUtil.getInstance().getFinishedTaskList(getDirection()).clear();
                        TaskDBHelper.getInstance(null).deleteFinishedTasks(getDirection());
                        MySubjects.getInstance().getUploadTaskSubject().Notify();
                    }
                });
                popWindow.show();
            }
        });

        return convertView;
    }

    /**
     * Builds one running-task row. The row is a RunningTaskLayout constructed in code, and the
     * holder caches its child views so that later binds skip findViewById.
     */
    @Override
    protected View refreshChildViewRunning(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolderRunning viewHolderItem;
        if (convertView != null && convertView.getTag() instanceof ViewHolderRunning) {
            viewHolderItem = (ViewHolderRunning) convertView.getTag();
        } else {
            convertView = new RunningTaskLayout(context);
            ImageView iv_thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
            ImageView iv_pause = (ImageView) convertView.findViewById(R.id.iv_pause);
            ImageView iv_close = (ImageView) convertView.findViewById(R.id.iv_close);
            TextView tv_fileName = (TextView) convertView.findViewById(R.id.tv_file_name);
            TextView tv_size = (TextView) convertView.findViewById(R.id.tv_size);
            TextView tv_speed = (TextView) convertView.findViewById(R.id.tv_speed);
            Progressload pb_progress = (Progressload) convertView.findViewById(R.id.progress_task);
            viewHolderItem = new ViewHolderRunning();
            viewHolderItem.iv_thumbnail = iv_thumbnail;
            viewHolderItem.iv_pause = iv_pause;
            viewHolderItem.iv_close = iv_close;
            viewHolderItem.tv_fileName = tv_fileName;
            viewHolderItem.tv_size = tv_size;
            viewHolderItem.tv_speed = tv_speed;
            viewHolderItem.pb_progress = pb_progress;
            convertView.setTag(viewHolderItem);
        }
        // 给各个控件赋值
        if (TaskUtil.getInstance().getRunningTaskList(getDirection()).size() <= childPosition) {
            // A position at or past the end of the running list (for example position 2 in a
            // two-item list) returns the row unbound instead of calling get and throwing
            // IndexOutOfBoundsException.
            return convertView;
        } else {
            MyAbsTask task = (MyAbsTask) TaskUtil.getInstance().getRunningTaskList(getDirection()).get(childPosition);
            viewHolderItem.task = task;
            viewHolderItem.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(task.getFileName(), task.isDir()));
            viewHolderItem.tv_fileName.setText(task.getFileName());
            showTaskState(viewHolderItem.tv_size, task);
            // A paused task shows the play icon and the pause text; a running task shows the stop
            // icon and its instantaneous speed formatted by FileUtil.
            if (task.isPaused()) {
                viewHolderItem.iv_pause.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.play_icon));
                viewHolderItem.tv_speed.setText(R.string.task_pause);
            } else {
                viewHolderItem.iv_pause.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.stop_icon));
                viewHolderItem.tv_speed.setText(FileUtil.getSpeedFormat(task.getInstantaneousSpeed()));
            }
            int progress = task.getProgress();
            // Directories report progress through getCompletedFilesProgress, while single files
            // use getProgress.
            if (task.isDir()) {
                viewHolderItem.pb_progress.setProgress(task.getCompletedFilesProgress());
            } else {
                viewHolderItem.pb_progress.setProgress(progress);
            }
            // 添加点击事件
            ((RunningTaskLayout)convertView).setOnMenuClickListener(new MyMenuClickListener(task));
            // New listeners are created on each bind so that each one holds the task this row
            // shows now, not the task a recycled row showed earlier.
            viewHolderItem.iv_close.setOnClickListener(new DeleteTaskClickListener(task));
            viewHolderItem.iv_pause.setOnClickListener(new PauseTaskClickListener(task));
        }
        return convertView;
    }

    /**
     * Builds one finished-task row: the layout is inflated, the holder caches its views, and the
     * row is then bound from the finished list for this direction.
     */
    @Override
    protected View refreshChildViewCompleted(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolderCompleted viewHolderItem;
        if (convertView != null && convertView.getTag() instanceof ViewHolderCompleted) {
            viewHolderItem = (ViewHolderCompleted) convertView.getTag();
        } else {
            // 实例化子项要展示的View,这里我将一个布局文件设置为了子项的View
            convertView = LayoutInflater.from(context).inflate(R.layout.item_task_uploaded, null);
            ImageView iv_thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);// 缩略图
            TextView tv_fileName = (TextView) convertView.findViewById(R.id.tv_file_name);// 文件名
            TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);// 完成时间
            TextView tv_size = (TextView) convertView.findViewById(R.id.tv_size);// 文件大小
            LinearLayout ll_menu = (LinearLayout) convertView.findViewById(R.id.ll_task_menu);// 任务菜单
            ImageView iv_expand = (ImageView) convertView.findViewById(R.id.iv_menu);// 展开菜单
            TextView tv_open = (TextView) convertView.findViewById(R.id.tv_open);// 打开
            TextView tv_folder = (TextView) convertView.findViewById(R.id.tv_folder);// 文件夹
            TextView tv_reload = (TextView) convertView.findViewById(R.id.tv_transfer_again);// 重传
            TextView tv_detail = (TextView) convertView.findViewById(R.id.tv_detail);// 查看详情
            TextView tv_delete = (TextView) convertView.findViewById(R.id.tv_delete);// 删除
            viewHolderItem = new ViewHolderCompleted();
            viewHolderItem.iv_thumbnail = iv_thumbnail;
            viewHolderItem.tv_fileName = tv_fileName;
            viewHolderItem.tv_time = tv_time;
            viewHolderItem.tv_size = tv_size;
            viewHolderItem.ll_menu = ll_menu;
            viewHolderItem.iv_expand = iv_expand;
            viewHolderItem.tv_open = tv_open;
            viewHolderItem.tv_folder = tv_folder;
            viewHolderItem.tv_reload = tv_reload;
            viewHolderItem.tv_detail = tv_detail;
            viewHolderItem.tv_delete = tv_delete;
            convertView.setTag(viewHolderItem);
        }
        // 给各个控件赋值
        if (TaskUtil.getInstance().getFinishedTaskList(getDirection()).size() <= childPosition) {
            // As with running rows, an out-of-range position returns the row without binding.
            return convertView;
        } else {
            MyAbsTask task = (MyAbsTask) TaskUtil.getInstance().getFinishedTaskList(getDirection()).get(childPosition);
            // Image files get a Glide thumbnail loaded from the local source path (the source
            // folder with the file name appended), with a placeholder shown until it loads. Other
            // files get a fixed icon chosen by extension and the directory flag.
            if (FileUtil.checkImageName(task.getFileName())) {
                // The thumbnail's tag holds the folder path object from the last load request; a
                // new Glide load starts only when the tag differs from it.
                if (viewHolderItem.iv_thumbnail.getTag() != task.getSrcFolder().namePath()) {
                    viewHolderItem.iv_thumbnail.setTag(task.getSrcFolder().namePath());
                    Glide.with(context).load(task.getSrcFolder().appendPath(task.getFileName()))
                            .placeholder(R.drawable.list_file_photo).into(viewHolderItem.iv_thumbnail);
                }
            } else {
                viewHolderItem.iv_thumbnail.setImageResource(
                        FileUtil.getResIdForExtension(task.getFileName(), task.isDir()));
            }
            viewHolderItem.tv_fileName.setText(task.getFileName());// 文件名
            viewHolderItem.tv_time.setText(TimeUtil.getModifyTimeFormat(task.getFinishedTime()));// 完成时间
            viewHolderItem.tv_size.setText(FileUtil.getSizeFormat(task.getFileSize()));// 文件大小
            // Only the row whose position equals expandedIndex shows its menu; every other row
            // hides it, so at most one menu is open at a time.
            viewHolderItem.ll_menu.setVisibility(expandedIndex == childPosition ? View.VISIBLE : View.GONE);
            // A single listener instance, holding the task and its position, serves all six menu
            // controls.
            SimpleFinishedTaskItemClickListener clickListener =
                    new SimpleFinishedTaskItemClickListener(task, childPosition);
            viewHolderItem.tv_open.setOnClickListener(clickListener);
            viewHolderItem.tv_folder.setOnClickListener(clickListener);
            viewHolderItem.tv_reload.setOnClickListener(clickListener);
            viewHolderItem.tv_detail.setOnClickListener(clickListener);
            viewHolderItem.tv_delete.setOnClickListener(clickListener);
            viewHolderItem.iv_expand.setOnClickListener(clickListener);
        }

        return convertView;
    }

    /**
     * For a directory, broadcasts a request to open that directory on the destination server. For
     * a file, opens the local source copy in an external viewer, or shows a toast when that copy
     * no longer exists.
     */
    @Override
    public void openTaskFile(AbsTask task) {
        if (task.isDir()) {
            Log.e(TAG, "111");
            int index = ServerContainer.getInstance().findServerIndex(task.getDestServerId());
            // A negative index means the destination server is not in ServerContainer, so nothing
            // can be opened.
            if (index < 0) {
                Toast.makeText(context, R.string.server_not_exists, Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent("OPEN_FOLDER_ACTION");
            // The destination folder path is extended with the uploaded directory's own name and
            // id, so the receiver opens the directory itself rather than its parent.
            SmartPath dirPath = task.getDesFolder();// 加载上层目录
            dirPath.appendSelf(task.getFileName(), task.getFileId(), false);// 加载此目录
            intent.putExtra("KEY_SERVER_INDEX", index);
            intent.putExtra("KEY_FOLDER_NAME_PATH", dirPath.namePath());
            intent.putExtra("KEY_FOLDER_ID_PATH", dirPath.idPath());
            intent.putExtra("KEY_FILE_NAME", task.getFileName());
            intent.putExtra("KEY_FILE_ID", task.getFileId());
            context.sendBroadcast(intent);
        } else {
            Log.e(TAG, "222");
            Intent intent;
            Intent in = new Intent();
            // FLAG_ACTIVITY_NEW_TASK is needed when startActivity is called from a context that is
            // not an Activity.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.setAction(Intent.ACTION_VIEW);
            // The file opened is the one at the upload's source location on the device, not the
            // uploaded copy.
            String fileNamePath = task.getSrcFolder().appendPath(task.getFileName());
            File m_data = new File(fileNamePath);
            if (m_data.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// SDK版本>=24
                    in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // authority要与注册provider时保持一致
                    Uri contentUri = FileProvider.getUriForFile(context, "cn.fentelin.udrive.provider", m_data);
                    // 获取文件的MIME类型，设置对应Type
                    in.setDataAndType(contentUri, FileUtil.getMIMEString(m_data.getName()));
                } else {
                    Uri uri = Uri.fromFile(m_data);
                    // setFlags replaces the whole flag set; since NEW_TASK was the only flag
                    // added, the result is the same.
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    in.setDataAndType(uri, FileUtil.getMIMEString(m_data.getName()));
                }
                intent = in;
                context.startActivity(intent);
            } else {
                Toast.makeText(context, R.string.file_not_exists, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Broadcasts the destination folder of the task along with the file's name and id, so the
     * receiving browser can open the parent folder and locate the item. Unlike the directory
     * branch of openTaskFile, the path is not extended.
     */
    @Override
    protected void openTaskFolder(AbsTask task) {
        int index = ServerContainer.getInstance().findServerIndex(task.getDestServerId());
        if (index < 0) {
            Toast.makeText(context, R.string.server_not_exists, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent("OPEN_FOLDER_ACTION");
        intent.putExtra("KEY_SERVER_INDEX", index);
        SmartPath pathDir = task.getDesFolder();
        intent.putExtra("KEY_FOLDER_NAME_PATH", pathDir.namePath());
        intent.putExtra("KEY_FOLDER_ID_PATH", pathDir.idPath());
        intent.putExtra("KEY_FILE_NAME", task.getFileName());
        intent.putExtra("KEY_FILE_ID", task.getFileId());
        context.sendBroadcast(intent);
    }

    /**
     * Sets the bulk button's label from the paused flag, offering resume-all while paused and
     * pause-all otherwise.
     */
    @Override
    protected void refreshHeaderState(Button button, boolean isPaused) {
        if (isPaused) {
            button.setText(R.string.task_resume_downloading_all);
        } else {
            button.setText(R.string.task_pause_uploading_all);
        }
    }

    /**
     * The direction value passed to every TaskUtil, TaskDBHelper and listener lookup in this
     * adapter; 0 is the value that selects the upload lists.
     */
    @Override
    protected int getDirection() {
        return 0;
    }
}
