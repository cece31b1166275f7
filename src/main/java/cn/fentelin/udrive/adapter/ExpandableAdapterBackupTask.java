/*
 * Renders backup tasks as a two-group expandable list, with one group for running tasks and one
 * for finished tasks, both read live from TaskUtil's lists for the value returned by getDirection.
 * The base ExpandableAdapterAbsTask calls the four refresh methods to build group headers and
 * child rows. Each method reuses a convertView only when its tag holds the matching holder type.
 * Finished rows attach a SimpleFinishedTaskItemClickListener to every menu control, and
 * openTaskFile and openTaskFolder either broadcast an OPEN_FOLDER_ACTION intent with server index
 * and paths or start a viewer for the local source file.
 */
package cn.fentelin.udrive.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.TaskDBHelper;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.udrive.util.TimeUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.widgets.controls.BackupRunningTaskLayout;
import cn.fentelin.widgets.controls.Progressload;

import com.bumptech.glide.Glide;

import java.io.File;

public class ExpandableAdapterBackupTask extends ExpandableAdapterAbsTask {
    private static final String TAG = "ExpandableAdapterUpload";

    /**
     * Format strings loaded once in the constructor; each is given the current task count of its
     * group through String.format when a header is drawn.
     */
    private String formatUploaded;
    private String formatUploading;

    public ExpandableAdapterBackupTask(Context context) {
        super(context);
        formatUploading = context.getString(R.string.task_backuping);
        formatUploaded = context.getString(R.string.task_backuped);
    }

    /**
     * Recomputes the title from the running list size on every call, so the count in the header is
     * current whenever the list is redrawn.
     */
    @Override
    protected View refreshGroupViewRunning(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolderGroupRunning holder;
        // A recycled view may come from the other group or from a child row, so the holder type is
        // checked before casting; on a mismatch a fresh layout is inflated and tagged.
        if (view == null || !(view.getTag() instanceof ViewHolderGroupRunning)) {
            view = LayoutInflater.from(context).inflate(R.layout.group_task_backuping, null);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            ImageView iv_open = (ImageView) view.findViewById(R.id.iv_open);
            holder = new ViewHolderGroupRunning();
            holder.mIvOpen = iv_open;
            holder.tv_title = tv_title;
            view.setTag(holder);
        } else {
            holder = (ViewHolderGroupRunning) view.getTag();
        }
        // The arrow image is set on every bind because a recycled header keeps whatever icon it
        // showed for its previous expansion state.
        if (isExpanded) {
            holder.mIvOpen.setImageResource(R.drawable.icon_task_open);
        } else {
            holder.mIvOpen.setImageResource(R.drawable.icon_task_close);
        }
        holder.tv_title.setText(String.format(formatUploading, TaskUtil.getInstance().getRunningTaskList(getDirection()).size()));
        return view;
    }

    /**
     * Builds the finished-group header the same way as the running one, and also wires the clear
     * control, whose listener is replaced on each bind.
     */
    @Override
    protected View refreshGroupViewCompleted(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolderGroupCompleted holder;
        if (view == null || !(view.getTag() instanceof ViewHolderGroupCompleted)) {
            view = LayoutInflater.from(context).inflate(R.layout.group_task_backuped, null);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            TextView tv_clear = (TextView) view.findViewById(R.id.tv_clear);
            ImageView iv_open = (ImageView) view.findViewById(R.id.iv_open);
            holder = new ViewHolderGroupCompleted();
            holder.tv_title = tv_title;
            holder.tv_clear = tv_clear;
            holder.mIvOpen = iv_open;
            view.setTag(holder);
        } else {
            holder = (ViewHolderGroupCompleted) view.getTag();
        }
        if (isExpanded) {
            holder.mIvOpen.setImageResource(R.drawable.icon_task_open);
        } else {
            holder.mIvOpen.setImageResource(R.drawable.icon_task_close);
        }
        holder.tv_title.setText(String.format(formatUploaded, TaskUtil.getInstance().getFinishedTaskList(getDirection()).size()));
        holder.tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is anchored to the activity's decor view, so context must be an
                // Activity here or the cast throws ClassCastException.
                PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(context, ((Activity)context).getWindow().getDecorView());
                builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                builder.setFocusable(true);
                PopWindowConfirmPrompt popup = new PopWindowConfirmPrompt(builder);
                popup.setTitle(R.string.popup_delete_all_completed_backup);
                popup.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Clears the in-memory finished list first, then deletes the stored
                        // finished rows for the same direction, then notifies the backup task
                        // subject so its subscribers learn the list changed; skipping the delete
                        // would bring the tasks back from the database.
                        TaskUtil.getInstance().getFinishedTaskList(getDirection()).clear();
                        TaskDBHelper.getInstance(null).deleteFinishedTasks(getDirection());
                        MySubjects.getInstance().getBackupTaskSubject().Notify();
                    }
                });
                popup.show();
            }
        });
        return view;
    }

    /**
     * Running rows use a BackupRunningTaskLayout built in code rather than inflated, and its child
     * views are looked up by id once and cached in the holder.
     */
    @Override
    protected View refreshChildViewRunning(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolderRunning holder;
        if (view == null || !(view.getTag() instanceof ViewHolderRunning)) {
            view = new BackupRunningTaskLayout(context);
            ImageView iv_thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
            ImageView iv_pause = (ImageView) view.findViewById(R.id.iv_pause);
            ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
            TextView tv_fileName = (TextView) view.findViewById(R.id.tv_file_name);
            TextView tv_size = (TextView) view.findViewById(R.id.tv_size);
            TextView tv_speed = (TextView) view.findViewById(R.id.tv_speed);
            Progressload pb_progress = (Progressload) view.findViewById(R.id.progress_task);
            holder = new ViewHolderRunning();
            holder.iv_thumbnail = iv_thumbnail;
            holder.iv_pause = iv_pause;
            holder.iv_close = iv_close;
            holder.tv_fileName = tv_fileName;
            holder.tv_size = tv_size;
            holder.tv_speed = tv_speed;
            holder.pb_progress = pb_progress;
            view.setTag(holder);
        } else {
            holder = (ViewHolderRunning) view.getTag();
        }
        // If the running list has shrunk below childPosition + 1, nothing is bound and the view is
        // returned as is, still showing whatever a recycled row last held.
        if (TaskUtil.getInstance().getRunningTaskList(getDirection()).size() > childPosition) {
            MyAbsTask task = (MyAbsTask) TaskUtil.getInstance().getRunningTaskList(getDirection()).get(childPosition);
            // The bound task is kept on the holder alongside its views.
            holder.task = task;
            // The icon is chosen from the file name's extension, or a folder icon when the task is
            // a directory.
            holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(task.getFileName(), task.isDir()));
            holder.tv_fileName.setText(task.getFileName());
            showTaskState(holder.tv_size, task);
            if (task.isPaused()) {
                holder.tv_speed.setVisibility(View.INVISIBLE);
            } else {
                holder.tv_speed.setVisibility(View.VISIBLE);
                holder.tv_speed.setText(FileUtil.getSpeedFormat(task.getInstantaneousSpeed()));
            }
            if (task.isPaused()) {
                holder.tv_speed.setVisibility(View.VISIBLE);
                holder.tv_speed.setText(R.string.task_pause);
            } else {
                holder.tv_speed.setVisibility(View.INVISIBLE);
                holder.tv_speed.setText(FileUtil.getSpeedFormat(task.getInstantaneousSpeed()));
            }
            int progress = task.getProgress();
            // Folder tasks show progress by completed files; other tasks show the value from
            // getProgress.
            if (task.isDir()) {
                holder.pb_progress.setProgress(task.getCompletedFilesProgress());
            } else {
                holder.pb_progress.setProgress(progress);
            }
        }
        return view;
    }

    /**
     * Finished rows show thumbnail, name, finish time and size, plus a per-row action menu whose
     * visibility is driven by expandedIndex.
     */
    @Override
    protected View refreshChildViewCompleted(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolderCompleted holder;
        if (view == null || !(view.getTag() instanceof ViewHolderCompleted)) {
            view = LayoutInflater.from(context).inflate(R.layout.item_task_backuped, null);
            ImageView iv_thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
            TextView tv_fileName = (TextView) view.findViewById(R.id.tv_file_name);
            TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
            TextView tv_size = (TextView) view.findViewById(R.id.tv_size);
            LinearLayout ll_menu = (LinearLayout) view.findViewById(R.id.ll_task_menu);
            ImageView iv_expand = (ImageView) view.findViewById(R.id.iv_menu);
            TextView tv_open = (TextView) view.findViewById(R.id.tv_open);
            TextView tv_folder = (TextView) view.findViewById(R.id.tv_folder);
            TextView tv_reload = (TextView) view.findViewById(R.id.tv_transfer_again);
            TextView tv_detail = (TextView) view.findViewById(R.id.tv_detail);
            TextView tv_delete = (TextView) view.findViewById(R.id.tv_delete);
            holder = new ViewHolderCompleted();
            holder.iv_thumbnail = iv_thumbnail;
            holder.tv_fileName = tv_fileName;
            holder.tv_time = tv_time;
            holder.tv_size = tv_size;
            holder.ll_menu = ll_menu;
            holder.iv_expand = iv_expand;
            holder.tv_open = tv_open;
            holder.tv_folder = tv_folder;
            holder.tv_reload = tv_reload;
            holder.tv_detail = tv_detail;
            holder.tv_delete = tv_delete;
            view.setTag(holder);
        } else {
            holder = (ViewHolderCompleted) view.getTag();
        }
        // As with running rows, an out-of-range childPosition leaves the view unbound.
        if (TaskUtil.getInstance().getFinishedTaskList(getDirection()).size() > childPosition) {
            MyAbsTask task = (MyAbsTask) TaskUtil.getInstance().getFinishedTaskList(getDirection()).get(childPosition);
            // Image files get a Glide thumbnail loaded from the local source path, which is
            // srcFolder plus file name, with a placeholder until it loads; the ImageView tag
            // records the source folder path it was last loaded for, and Glide is started only
            // when the tag is not that same object.
            if (FileUtil.checkImageName(task.getFileName())) {
                if (holder.iv_thumbnail.getTag() != task.getSrcFolder().namePath()) {
                    holder.iv_thumbnail.setTag(task.getSrcFolder().namePath());
                    Glide.with(context)
                            .load(task.getSrcFolder().appendPath(task.getFileName()))
                            .placeholder(R.drawable.list_file_photo)
                            .into(holder.iv_thumbnail);
                }
            } else {
                holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(task.getFileName(), task.isDir()));
            }
            holder.tv_fileName.setText(task.getFileName());
            holder.tv_time.setText(TimeUtil.getModifyTimeFormat(task.getFinishedTime()));
            holder.tv_size.setText(FileUtil.getSizeFormat(task.getFileSize()));
            // Only the row whose index equals expandedIndex shows its menu; every other row is set
            // GONE, so a recycled row never keeps a menu opened for another task.
            holder.ll_menu.setVisibility(expandedIndex == childPosition ? View.VISIBLE : View.GONE);

            // One listener per bind is shared by all six controls and carries this task and
            // position, replacing whatever listeners the recycled view had for its earlier task.
            SimpleFinishedTaskItemClickListener listener = new SimpleFinishedTaskItemClickListener(task, childPosition);
            holder.tv_open.setOnClickListener(listener);
            holder.tv_folder.setOnClickListener(listener);
            holder.tv_reload.setOnClickListener(listener);
            holder.tv_detail.setOnClickListener(listener);
            holder.tv_delete.setOnClickListener(listener);
            holder.iv_expand.setOnClickListener(listener);
        }
        return view;
    }

    /**
     * Directories open remotely by broadcasting their destination location; plain files open
     * locally from the source copy through an ACTION_VIEW intent.
     */
    @Override
    public void openTaskFile(AbsTask task) {
        if (task.isDir()) {
            Log.e(TAG, "111");
            int serverIndex = ServerContainer.getInstance().findServerIndex(task.getDestServerId());
            // A negative index means the task's destination server is not in ServerContainer, so
            // the user is told and nothing is sent.
            if (serverIndex < 0) {
                Toast.makeText(context, R.string.server_not_exists, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent("OPEN_FOLDER_ACTION");
            SmartPath path = task.getDesFolder();
            // Extends the destination path with the task's own folder name and id, so the
            // broadcast points inside the backed-up folder rather than at its parent.
            path.appendSelf(task.getFileName(), task.getFileId(), false);
            intent.putExtra("KEY_SERVER_INDEX", serverIndex);
            intent.putExtra("KEY_FOLDER_NAME_PATH", path.namePath());
            intent.putExtra("KEY_FOLDER_ID_PATH", path.idPath());
            intent.putExtra("KEY_FILE_NAME", task.getFileName());
            intent.putExtra("KEY_FILE_ID", task.getFileId());
            context.sendBroadcast(intent);
        } else {
            Log.e(TAG, "222");
            Intent intent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK lets the viewer start even when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            String filePath = task.getSrcFolder().appendPath(task.getFileName());
            File file = new File(filePath);
            if (file.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri contentUri = FileProvider.getUriForFile(context, "cn.fentelin.udrive.provider", file);
                    intent.setDataAndType(contentUri, FileUtil.getMIMEString(file.getName()));
                } else {
                    // Before Android 7.0 a plain file URI is accepted; setFlags replaces the
                    // earlier flags with NEW_TASK alone.
                    Uri uri = Uri.fromFile(file);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(uri, FileUtil.getMIMEString(file.getName()));
                }
                context.startActivity(intent);
            } else {
                // The backed-up source file no longer exists locally, so only a toast is shown.
                Toast.makeText(context, R.string.file_not_exists, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the same OPEN_FOLDER_ACTION broadcast as the directory case of openTaskFile, but with
     * the destination folder unchanged and the task's name and id as the target entry; a missing
     * server again ends with a toast.
     */
    @Override
    protected void openTaskFolder(AbsTask task) {
        int serverIndex = ServerContainer.getInstance().findServerIndex(task.getDestServerId());
        if (serverIndex < 0) {
            Toast.makeText(context, R.string.server_not_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent("OPEN_FOLDER_ACTION");
        intent.putExtra("KEY_SERVER_INDEX", serverIndex);
        intent.putExtra("KEY_FOLDER_NAME_PATH", task.getDesFolder().namePath());
        intent.putExtra("KEY_FOLDER_ID_PATH", task.getDesFolder().idPath());
        intent.putExtra("KEY_FILE_NAME", task.getFileName());
        intent.putExtra("KEY_FILE_ID", task.getFileId());
        context.sendBroadcast(intent);
    }

    /**
     * Sets the label of the all-tasks button from the paused flag the base class passes in.
     */
    @Override
    protected void refreshHeaderState(Button buttonAll, boolean paused) {
        if (paused) {
            buttonAll.setText(R.string.task_resume_downloading_all);
        } else {
            buttonAll.setText(R.string.task_pause_uploading_all);
        }
    }

    /**
     * The value 2 is passed to every TaskUtil list lookup and the TaskDBHelper delete in this
     * class, selecting which tasks this adapter shows and clears.
     */
    @Override
    protected int getDirection() {
        return 2;
    }
}
