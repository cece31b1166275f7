/*
 * Adapts an ExpandableListView to two fixed groups, the running tasks (group 0) and the finished
 * tasks (group 1), for the transfer direction a subclass returns from getDirection. Both lists are
 * read live from the TaskUtil singleton on every call. Subclasses build the group and child rows,
 * and this class supplies shared helpers that render status, speed, progress and the pause icon,
 * plus click listeners that pause, resume, retry, reload or delete tasks. updateView and
 * updateView2 repaint visible running rows in place, while every full refresh goes through
 * notifyDataSetChanged, which re-sorts the lists first. Deleting a finished task can also remove
 * the remote file on a worker thread, which reports back through a Handler that shows a toast.
 */
package cn.fentelin.udrive.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.dialog.DialogTaskDelete;
import cn.fentelin.udrive.dialog.DialogTaskDetail;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.popup.PopWindowConfirmPrompt;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.NetworkUtil;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.TaskDBHelper;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.udrive.util.ToastUtils;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.unetworking.transport.transmit.AbsTask;
import cn.fentelin.widgets.controls.BackupRunningTaskLayout;
import cn.fentelin.widgets.controls.Progressload;
import cn.fentelin.widgets.controls.RunningTaskLayout;

import java.util.List;

/**
 * Subclasses must supply the direction, the group and child row builders, the folder and file
 * openers and the header refresh; everything else here is shared behaviour that calls into those
 * hooks.
 */
public abstract class ExpandableAdapterAbsTask extends BaseExpandableListAdapter {
    /**
     * Used for resources, toasts and dialogs; deletetask and deleteMenuClick cast it to Activity
     * to anchor their popup, so those paths need an Activity context.
     */
    protected Context context;
    /**
     * Child position of the finished row whose menu is expanded, or -1 for none; only one row can
     * be expanded at a time, and subclasses read it when binding rows.
     */
    protected int expandedIndex = -1;

    /**
     * Operation codes passed to reTransfer and dispatched by chooseOperation.
     */
    public static final int RESUME = 1;
    public static final int RETRY  = 2;
    public static final int RELOAD = 3;
    /**
     * Message codes the remote-delete worker thread sends to mHander.
     */
    private static final int MSG_SUCCESS = 111;//文件删除成功
    private static final int MSG_FAIL = 112;//文件删除失败
    private static final int MSG_NULL = 113;//文件不存在，或已被删除

    public ExpandableAdapterAbsTask(Context context) {
        this.context = context;
    }

    /**
     * Direction key passed to every TaskUtil list, sort and pause call; the finished-task delete
     * dialog recognises the values 0, 1 and 2.
     */
    protected abstract int getDirection();

    @Override
    public int getGroupCount() {
        // Group 0 is always the running list and any other position is treated as the finished
        // list.
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts are fetched from TaskUtil on each call with no cached copy, so list changes
        // appear once notifyDataSetChanged runs.
        if (groupPosition == 0) {
            return TaskUtil.getInstance().getRunningTaskList(getDirection()).size();
        } else {
            return TaskUtil.getInstance().getFinishedTaskList(getDirection()).size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Groups carry no data object; subclasses build group views from the position alone.
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return TaskUtil.getInstance().getRunningTaskList(getDirection()).get(childPosition);
        } else {
            return TaskUtil.getInstance().getFinishedTaskList(getDirection()).get(childPosition);
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so the list view does not rely on ids
        // surviving a data change.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Same group split as getChildrenCount: 0 goes to the running builder, anything else to
        // the completed builder.
        if (groupPosition == 0) {
            return refreshGroupViewRunning(groupPosition, isExpanded, convertView, parent);
        } else {
            return refreshGroupViewCompleted(groupPosition, isExpanded, convertView, parent);
        }
    }

    protected abstract View refreshGroupViewRunning(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

    protected abstract View refreshGroupViewCompleted(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Logs a timestamp on each child bind, which shows how often full rebinds happen.
        Log.d("ADAPTER","getchildview"+System.currentTimeMillis());
        if (groupPosition == 0) {
            return refreshChildViewRunning(groupPosition, childPosition, isLastChild, convertView, parent);
        } else {
            return refreshChildViewCompleted(groupPosition, childPosition, isLastChild, convertView, parent);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child rows receive clicks.
        return true;
    }

    protected abstract View refreshChildViewRunning(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

    protected abstract View refreshChildViewCompleted(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

    protected String getTaskSizeFormat(AbsTask task) {
        // Passes the transmitted size first and the total file size second.
        return getTaskSizeFormat(task.getTotalTransmittedSize(), task.getFileSize());
    }

    protected String getTaskSizeFormat(long size1, long size2) {
        // Joins two formatted sizes with a slash, first value on the left.
        return FileUtil.getSizeFormat(size1) + "/" + FileUtil.getSizeFormat(size2);
    }

    /**
     * Selecting the already expanded index collapses it, and any other index replaces it; for
     * example, with expandedIndex 3, toggle(3) gives -1 and toggle(5) gives 5.
     */
    public void toggleExpandedIndex(int index) {
        if (index == this.expandedIndex) {
            this.expandedIndex = -1;
        } else {
            this.expandedIndex = index;
        }
    }

    /**
     * 界面更新的一般方法，推荐使用于任务项中可变内容逐项更新
     */
    public void updateView(ExpandableListView expandableListView) {
        // Only group 0 is refreshed here; if it is collapsed none of its rows are on screen.
        if (!expandableListView.isGroupExpanded(0)) {
            return;
        }

        // Visible positions are flat list positions that include group headers, while getChildAt
        // expects an index relative to the first visible row, hence i - first; with first=4 and
        // last=7 the loop reads children 0 to 3.
        int first = expandableListView.getFirstVisiblePosition();
        int last = expandableListView.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
            View view = expandableListView.getChildAt(i - first);
            // Skips group headers and any row whose tag has not been set.
            if (view == null || view.getTag() == null) {
                continue;
            }
            // A normal running row gets all four live fields: state text, pause icon, speed and
            // progress.
            if (view instanceof RunningTaskLayout &&
                    view.getTag() instanceof ViewHolderRunning) {
                ViewHolderRunning viewHolderRunning =
                        (ViewHolderRunning) view.getTag();
                AbsTask task = viewHolderRunning.task;
                // A row with no task ends the whole pass, not just this row.
                if (task == null) {
                    return;
                }
                // A finished task must move to the finished list, so a full refresh (which also
                // re-sorts) replaces the in-place updates and the pass stops.
                if (task.isSuccess()) {
                    notifyDataSetChanged();
                    return;
                }
                showTaskState(viewHolderRunning.tv_size, task);
                showpause(viewHolderRunning.iv_pause,task);
                showTaskSpeed(viewHolderRunning.tv_speed, task);
                showTaskProgress(viewHolderRunning.pb_progress, task);
            }else if (view instanceof BackupRunningTaskLayout&&
                    view.getTag() instanceof ViewHolderRunning){
                ViewHolderRunning viewHolderRunning =
                        (ViewHolderRunning) view.getTag();
                AbsTask task = viewHolderRunning.task;
                if (task == null) {
                    return;
                }
                if (task.isSuccess()) {
                    notifyDataSetChanged();
                    return;
                }
                showTaskState(viewHolderRunning.tv_size, task);
                showTaskProgress(viewHolderRunning.pb_progress, task);
            }
        }
    }
    /**
     * 界面更新专用，仅仅用于备份界面
     */
    public void updateView2(ExpandableListView expandableListView) {
        // Unlike updateView, only backup rows are handled, and they also get the pause icon and
        // speed.
        if (!expandableListView.isGroupExpanded(0)) {
            return;
        }

        int first = expandableListView.getFirstVisiblePosition();
        int last = expandableListView.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
            View view = expandableListView.getChildAt(i - first);
            if (view == null || view.getTag() == null) {
                continue;
            }
            if (view instanceof BackupRunningTaskLayout&&
                    view.getTag() instanceof ViewHolderRunning){
                ViewHolderRunning viewHolderRunning =
                        (ViewHolderRunning) view.getTag();
                AbsTask task = viewHolderRunning.task;
                if (task == null) {
                    return;
                }
                if (task.isSuccess()) {
                    notifyDataSetChanged();
                    return;
                }
                showTaskState(viewHolderRunning.tv_size, task);
                showpause(viewHolderRunning.iv_pause,task);
                showTaskSpeed(viewHolderRunning.tv_speed, task);
                showTaskProgress(viewHolderRunning.pb_progress, task);
            }
        }
    }
    /**
     * 根据任务是否暂停来显示播放/停止标识
     */
    protected void showpause(ImageView view,AbsTask task){
        // Paused tasks show the play icon and others the stop icon; the bitmap is decoded from
        // resources on every call.
        if (task.isPaused()){
            view.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.play_icon));
        }else {
            view.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.stop_icon));
        }
    }
    /**
     * 显示任务状态信息
     */
    protected void showTaskState(TextView tv, AbsTask task) {
        // Failure statuses use red text with the failed label, a colon and the reason, and all
        // other listed statuses use the standard colour; an unlisted status hits default and
        // leaves the recycled view's previous text unchanged.
        switch (task.getStatus()) {
            case AbsTask.STATUS_IDLE: {
                tv.setTextColor(context.getResources().getColor(R.color.main_bottom_txt));
                tv.setText(R.string.task_state_idle);
                break;
            }
            case AbsTask.STATUS_CALCULATING_SIZE: {
                tv.setTextColor(context.getResources().getColor(R.color.main_bottom_txt));
                tv.setText(R.string.calculating_size);
                break;
            }
            case AbsTask.STATUS_PREPARED: {
                tv.setTextColor(context.getResources().getColor(R.color.main_bottom_txt));
                tv.setText(R.string.task_state_prepared);
                break;
            }
            // Paused shares the transmitting branch, so the transferred/total sizes stay visible
            // while paused.
            case AbsTask.STATUS_TRANSMITTING:
            case AbsTask.STATUS_PAUSED: {
                tv.setTextColor(context.getResources().getColor(R.color.main_bottom_txt));
                tv.setText(getTaskSizeFormat(task));
                break;
            }
            case AbsTask.STATUS_PAUSING: {
                tv.setTextColor(context.getResources().getColor(R.color.main_bottom_txt));
                tv.setText(R.string.task_state_pausing);
                break;
            }
            case AbsTask.STATUS_SUCCESS: {
                tv.setTextColor(context.getResources().getColor(R.color.main_bottom_txt));
                tv.setText(R.string.task_state_finished);
                break;
            }
            case AbsTask.FAILED_SRC_NOT_FOUND: {
                // Every failure branch builds the same "failed:" prefix and differs only in the
                // reason string appended.
                StringBuilder txt = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                tv.setTextColor(context.getResources().getColor(R.color.red));
                tv.setText(txt.append(context.getString(R.string.task_error_src_not_found)));
                break;
            }
            case AbsTask.FAILED_DES_FOLDER_ERROR: {
                StringBuilder txt = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                tv.setTextColor(context.getResources().getColor(R.color.red));
                tv.setText(txt.append(context.getString(R.string.task_error_des_not_found)));
                break;
            }
            case AbsTask.FAILED_DES_FILE_ERROR: {
                StringBuilder txt = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                tv.setTextColor(context.getResources().getColor(R.color.red));
                tv.setText(txt.append(context.getString(R.string.task_error_des_file_error)));
                break;
            }
            case AbsTask.FAILED_NETWORK_ERROR: {
                StringBuilder txt = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                tv.setTextColor(context.getResources().getColor(R.color.red));
                tv.setText(txt.append(context.getString(R.string.task_error_network_error)));
                break;
            }
            case AbsTask.FAILED_CREATE_FOLDER: {
                StringBuilder txt = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                tv.setTextColor(context.getResources().getColor(R.color.red));
                tv.setText(txt.append(context.getString(R.string.task_error_create_folder)));
                break;
            }
            case AbsTask.FAILED_SERVER_NOT_FOUND: {
                StringBuilder txt = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                tv.setTextColor(context.getResources().getColor(R.color.red));
                tv.setText(txt.append(context.getString(R.string.task_error_server_not_found)));
                break;
            }
            case AbsTask.FAILED_TRANSMITTING_ERROR: {
                StringBuilder txt = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                tv.setTextColor(context.getResources().getColor(R.color.red));
                tv.setText(txt.append(context.getString(R.string.task_error_transmitting_error)));
                break;
            }
            case AbsTask.FAILED_RENAME_FILE:{
                StringBuilder txt = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                tv.setTextColor(context.getResources().getColor(R.color.red));
                tv.setText(txt.append(context.getString(R.string.task_error_rename_error)));
                break;
            }
            case AbsTask.FAILED_UNKNOWN_REASON:{
                StringBuilder txt = new StringBuilder(context.getString(R.string.task_state_failed)).append(":");
                tv.setTextColor(context.getResources().getColor(R.color.red));
                tv.setText(txt.append(context.getString(R.string.task_error_unknown_reason)));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 设置菜单文字
     */
    protected void setMenuText(RunningTaskLayout view, AbsTask task) {
        // Failure is checked before pause, so a failed task offers retry even if it also reports
        // paused.
        if (task.isFailed()) {
            view.setFunctionText(R.string.task_retry);
        } else if (task.isPaused()) {
            view.setFunctionText(R.string.task_resume);
        } else {
            view.setFunctionText(R.string.task_pause);
        }
    }

    /**
     * 显示任务瞬时速度信息
     */
    protected void showTaskSpeed(TextView tv, AbsTask task) {
        // While paused the speed field shows the pause label instead of a rate.
        if (task.isPaused()) {
            tv.setText(R.string.task_pause);
        } else {
            tv.setText(FileUtil.getSpeedFormat(task.getInstantaneousSpeed()));
        }
    }

    /**
     * 显示任务进度信息
     */
    protected void showTaskProgress(Progressload pb, AbsTask task) {
        // Folder tasks report progress by completed files, and single files by transferred bytes.
        if (task.isDir()) {
            pb.setProgress(task.getCompletedFilesProgress());
        } else {
            pb.setProgress(task.getProgress());
        }
    }

    /**
     * 重传任务操作
     *
     * @param task 重传的任务
     */
    protected void reTransfer(final MyAbsTask task, final int operate) {
        // Both servers are resolved by id from ServerContainer; if either is missing the operation
        // stops with a toast before any network check.
        AbsServer srcServer = ServerContainer.getInstance().findServer(task.getSrcServerId());
        AbsServer desServer = ServerContainer.getInstance().findServer(task.getDestServerId());
        if (srcServer == null || desServer == null) {
            Toast.makeText(context, R.string.server_not_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        // The resolved server objects are set on the task so the operation runs against the
        // current server instances.
        task.setSrcServer(srcServer);
        task.setDestServer(desServer);

        // Three outcomes: with no network only a toast appears; if the network is up but transfer
        // is not allowed, a dialog asks first, and confirming turns the Wi-Fi-only setting off and
        // then runs the operation; otherwise the operation runs at once.
        if (!NetworkUtil.networkAvailable()) {
            Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
        } else if (!NetworkUtil.shouldAllowTransmit()) {
            new DialogAlert.Builder(context, R.style.customizedEditTextDialog)
                    .setTitle(R.string.network_wifi_unavailable)
                    .showSubTitle(R.string.network_allow_none_wifi)
                    .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                        @Override
                        public void confirm() {
                            Configurations.setWifiOnly(false, context);
                            chooseOperation(task, operate);
                        }
                    }).show();
        } else {
            chooseOperation(task, operate);
        }
    }
    protected void pausetask(MyAbsTask task){
    }
    /**
     * 删除传输任务
     *
     * @param task 传输的任务
     */
    protected void deletetask(final MyAbsTask task) {
        // The confirmation text is the task's file name formatted into the cancel-task string
        // resource.
        String confirm = String.format(context.getString(R.string.confirm_to_cancel_task), task.getFileName());

        // The popup is anchored to the activity's decor view, full width and wrap-content height,
        // and is focusable.
        PopWindowConfirmPrompt.Builder mybuilder = new PopWindowConfirmPrompt.Builder(context,((Activity)context).getWindow().getDecorView());
        mybuilder.setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
        mybuilder.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        mybuilder.setFocusable(true);
        PopWindowConfirmPrompt popWindowDialog = new PopWindowConfirmPrompt(mybuilder);
        popWindowDialog.setTitle(confirm);
        popWindowDialog.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // The task is paused before it is removed from the running list and the task
                // database, so its transfer stops before its entries disappear; the redraw then
                // re-sorts.
                task.pause();
                TaskUtil.getInstance().getRunningTaskList(getDirection()).remove(task);
                TaskDBHelper.getInstance(null).deleteTask(task);
                notifyDataSetChanged();
            }
        });
        popWindowDialog.show();
    }

    /**
     * 重传任务操作
     *
     * @param task    操作的任务
     * @param operate 操作类型，1-resume，2-retry，3-reload
     */
    protected void chooseOperation(MyAbsTask task, int operate) {
        // Codes 1, 2 and 3 map to resume, retry and reinsert; any other value does nothing,
        // including no redraw.
        switch (operate) {
            case RESUME: {
                TaskUtil.getInstance().resumeTask(task);
                notifyDataSetChanged();
                break;
            }
            case RETRY: {
                TaskUtil.getInstance().retryTask(task);
                notifyDataSetChanged();
                break;
            }
            case RELOAD: {
                // Reload reinserts the task through TaskUtil; expandedIndex is reset because row
                // positions change and the old index would point at a different row.
                TaskUtil.getInstance().reInsertTask(task);
                expandedIndex = -1;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * 打开任务所在目录（若目录存在）
     *
     * @param task 任务对象
     */
    protected abstract void openTaskFolder(AbsTask task);

    /**
     * 打开任务文件（若文件存在）
     *
     * @param task 任务对象
     */
    public abstract void openTaskFile(AbsTask task);

    @Override
    public void notifyDataSetChanged() {
        // Sorting happens before the base call so rows are rebound in sorted order; every refresh
        // in this class goes through this override.
        TaskUtil.getInstance().sortTasks(getDirection());
        super.notifyDataSetChanged();
    }

    /**
     * 正在传输界面ViewHolder
     */
    public class ViewHolderRunning {
        /**
         * Keeping the task on the holder lets updateView read live status from a recycled row's
         * tag without going back to the list.
         */
        AbsTask task;       // 任务对象
        ImageView iv_thumbnail;
        ImageView iv_close;
        ImageView iv_pause;
        TextView tv_fileName;
        TextView tv_size;
        TextView tv_speed;
        Progressload pb_progress;
    }

    /**
     * 已完成界面ViewHolder
     */
    public class ViewHolderCompleted {
        ImageView iv_thumbnail;

        TextView tv_fileName;
        TextView tv_size;
        TextView tv_time;

        ImageView iv_expand;

        LinearLayout ll_menu;
        TextView tv_open;
        TextView tv_folder;
        TextView tv_detail;
        TextView tv_reload;
        TextView tv_delete;
    }

    /**
     * 传输组ViewHolder
     */
    public class ViewHolderGroupRunning {
        TextView tv_title;
        TextView tv_clear;
        ImageView mIvOpen;
        Button header;
    }

    /**
     * Same as the running group holder but without the header button.
     */
    public class ViewHolderGroupCompleted {
        TextView tv_title;
        TextView tv_clear;
        ImageView mIvOpen;
    }

    /**
     * 正在执行状态下删除任务按钮监听器
     */
    class DeleteTaskClickListener implements View.OnClickListener {
        MyAbsTask task;

        public DeleteTaskClickListener(MyAbsTask task) {
            this.task = task;
        }

        @Override
        public void onClick(View v) {
            deletetask(task);
        }
    }

    /**
     * 正在执行状态下暂停任务按钮监听器
     */
    class PauseTaskClickListener implements View.OnClickListener {
        MyAbsTask task;

        public PauseTaskClickListener(MyAbsTask task) {
            this.task = task;
        }

        @Override
        public void onClick(View v) {
            if (task.isFailed()) {
                reTransfer(task, RETRY);
            } else if (task.isPaused()) {
                reTransfer(task, RESUME);
            } else {
                task.pause();
            }
        }
    }

    /**
     * 正在执行状态下暂停任务进度监听器
     */
    class ProgressButtonClickListener implements View.OnClickListener {
        MyAbsTask task;

        public ProgressButtonClickListener(MyAbsTask task) {
            this.task = task;
        }

        @Override
        public void onClick(View v) {
            if (task.isFailed()) {
                reTransfer(task, RETRY);
            } else if (task.isPaused()) {
                reTransfer(task, RESUME);
            } else {
                task.pause();
            }
        }
    }

    /**
     * 切换任务状态监听器
     */
    class toggleTaskListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            // When the direction is paused, resuming goes through the same network and Wi-Fi-only
            // checks as reTransfer.
            boolean isPause = TaskUtil.getInstance().isPaused(getDirection());
            if (isPause) {
                if (!NetworkUtil.networkAvailable()) {
                    Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
                } else if (!NetworkUtil.shouldAllowTransmit()) {
                    new DialogAlert.Builder(context, R.style.customizedEditTextDialog)
                            .setTitle(R.string.network_wifi_unavailable)
                            .showSubTitle(R.string.network_allow_none_wifi)
                            .setConfirmCallback(new DialogAlert.ConfirmCallback() {
                                @Override
                                public void confirm() {
                                    Configurations.setWifiOnly(false, context);
                                    // The direction flag is resumed first, then each running task
                                    // still marked paused is resumed individually.
                                    TaskUtil.getInstance().resume(getDirection());

                                    List<MyAbsTask> tasks = TaskUtil.getInstance().getRunningTaskList(getDirection());
                                    if (null != tasks && tasks.size() > 0) {
                                        for (int i = 0; i < tasks.size(); i++) {
                                            MyAbsTask task = tasks.get(i);
                                            if (task.isPaused()) {
                                                TaskUtil.getInstance().resumeTask(task);
                                            }
                                        }
                                    }

                                    // The header switches to the running look; this confirm path
                                    // updates only the header.
                                    refreshHeaderState((Button) view, false);
                                }
                            }).show();
                } else {
                    // Same resume sequence as the dialog path, followed by a full list refresh.
                    TaskUtil.getInstance().resume(getDirection());

                    List<MyAbsTask> tasks = TaskUtil.getInstance().getRunningTaskList(getDirection());
                    if (null != tasks && tasks.size() > 0) {
                        for (int i = 0; i < tasks.size(); i++) {
                            MyAbsTask task = tasks.get(i);
                            if (task.isPaused()) {
                                TaskUtil.getInstance().resumeTask(task);
                            }
                        }
                    }

                    notifyDataSetChanged();
                    refreshHeaderState((Button) view, false);
                }
            } else {
                // Pausing needs no network check; only the direction-wide pause is requested, and
                // the header shows the paused look.
                TaskUtil.getInstance().pause(getDirection());

                refreshHeaderState((Button) view, true);
            }
        }
    }

    /**
     * 刷新传输列表标题
     *
     * @param view    标题控件
     * @param isPause 是否暂停传输
     */
    protected abstract void refreshHeaderState(Button view, boolean isPause);

    /**
     * 已完成菜单点击里监听器
     */
    class SimpleFinishedTaskItemClickListener implements View.OnClickListener {

        /**
         * The child position is kept so the menu toggle can compare it with expandedIndex.
         */
        MyAbsTask task;
        int childPosition;

        public SimpleFinishedTaskItemClickListener(MyAbsTask task, int childPosition) {
            this.task = task;
            this.childPosition = childPosition;
        }

        @Override
        public void onClick(View v) {
            // Dispatches on the clicked view's id, so one instance serves every menu item of a
            // finished row.
            switch (v.getId()) {
                case R.id.tv_delete: {
                    String title = "";
                    String subTitle = "";
                    // Title and subtitle are picked by direction 0, 1 or 2; any other value leaves
                    // both empty.
                    switch (getDirection()) {
                        case 0:
                            title = "删除上传记录";
                            subTitle = "同时删除服务器上传文件";
                            break;
                        case 1:
                            title = "删除下载记录";
                            subTitle = "同时删除本地下载文件";
                            break;
                        case 2:
                            title = "删除备份记录";
                            subTitle = "同时删除服务器备份文件";
                            break;
                    }

                    new DialogTaskDelete.Builder(context).setTitle(title)
                            .showSubTitle(subTitle)
                            .setConfirmCallback(new DialogTaskDelete.ConfirmCallback() {
                                @Override
                                public void confirm(boolean isDeleteServer) {
                                    // The record is removed from the finished list and the
                                    // database, and the list is redrawn, before any remote
                                    // deletion starts, so the row disappears whatever the file
                                    // deletion returns.
                                    TaskUtil.getInstance().getFinishedTaskList(getDirection()).remove(task);
                                    TaskDBHelper.getInstance(null).deleteFinishedTask(task);
                                    notifyDataSetChanged();

                                    // 删除服务器文件
                                    if (isDeleteServer) {
                                        Log.e("TAG", "confirm: "+task.getDesFolder().namePath()+"" );
                                        // Listing and deleting on the server run on a new thread,
                                        // and outcomes come back only as message codes to mHander.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The server is rebuilt from the string stored in
                                                // the task rather than looked up in ServerContainer.
                                                AbsServer server = AbsServer.loadFromString(context, task.getDestServerStr());
                                                SmartPath parentPath = task.getDesFolder();
                                                // The destination folder is listed, and the last
                                                // entry whose name equals the task's file name is
                                                // the one chosen.
                                                List<AbsFile> fileList = java.util.Arrays.asList(server.listFiles(parentPath, null));
                                                AbsFile file = null;
                                                for (AbsFile absFile : fileList) {
                                                    if (absFile.getFileName().equals(task.getFileName())) {
                                                        file = absFile;
                                                    }
                                                }
                                                if (file == null) {
                                                    mHander.sendEmptyMessage(MSG_NULL);
                                                    return;
                                                }

                                                // The delete result 1 counts as success; any other
                                                // value is reported as failure.
                                                if (file.delete() == 1) {
                                                    mHander.sendEmptyMessage(MSG_SUCCESS);
                                                    return;
                                                } else {
                                                    mHander.sendEmptyMessage(MSG_FAIL);
                                                    return;
                                                }
                                            }
                                        }).start();
                                    }
                                    // Resetting the expanded index keeps no row expanded after
                                    // positions shift; it takes effect on the next bind.
                                    expandedIndex = -1;
                                }
                            }).show();
                    break;
                }
                case R.id.tv_detail: {
                    new DialogTaskDetail(context, task, R.style.customizedEditTextDialog, false).show();
                    break;
                }
                // Tapping the menu icon on the expanded row collapses it, and on another row moves
                // the expansion there.
                case R.id.iv_menu:
                    toggleExpandedIndex(childPosition);
                    notifyDataSetChanged();
                    break;
                case R.id.tv_folder:
                    openTaskFolder(task);
                    break;
                case R.id.tv_open:
                    openTaskFile(task);
                    break;
                // Transferring again uses the RELOAD path, including the server and network checks
                // in reTransfer.
                case R.id.tv_transfer_again:
                    reTransfer(task, RELOAD);
                    break;
            }
        }
    }
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the adapter, so
     * the toasts run there rather than on the worker thread.
     */
    private Handler mHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Maps the three delete outcomes to short toasts; other codes are ignored.
            switch (msg.what) {
                case MSG_SUCCESS:
                    ToastUtils.showIsShort("文件删除成功");
                    break;
                case MSG_FAIL:
                    ToastUtils.showIsShort("文件删除失败");
                    break;
                case MSG_NULL:
                    ToastUtils.showIsShort("文件不存在，或已被删除");
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * 正在执行界面菜单点击里监听器
     */
    class MyMenuClickListener implements RunningTaskLayout.OnMenuClickListener {
        private MyAbsTask task;

        public MyMenuClickListener(MyAbsTask task) {
            this.task = task;
        }

        @Override
        public void functionMenuClick(RunningTaskLayout view) {
            if (task.isFailed()) {
                reTransfer(task, RETRY);
            } else if (task.isPaused()) {
                reTransfer(task, RESUME);
            } else {
                task.pause();
            }
        }

        @Override
        public void deleteMenuClick(RunningTaskLayout view) {
            // Delete repeats the deletetask flow: confirm popup, pause, remove from the running
            // list and database, then redraw.
            String confirm = String.format(context.getString(R.string.confirm_to_cancel_task),task.getFileName());
            PopWindowConfirmPrompt.Builder mybuilder = new PopWindowConfirmPrompt.Builder(context,((Activity)context).getWindow().getDecorView());
            mybuilder.setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
            mybuilder.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
            mybuilder.setFocusable(true);
            PopWindowConfirmPrompt popWindowDialog = new PopWindowConfirmPrompt(mybuilder);
            popWindowDialog.setTitle(confirm);
            popWindowDialog.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    task.pause();
                    TaskUtil.getInstance().getRunningTaskList(getDirection()).remove(task);
                    TaskDBHelper.getInstance(null).deleteTask(task);
                    notifyDataSetChanged();
                }
            });
            popWindowDialog.show();
        }
    }
}
