/*
 * Supplies the rows of an expandable task list for one transfer direction, with one group of
 * running tasks and one group of finished tasks. The rows are read from the running and finished
 * lists that the TaskUtil singleton keeps for the direction returned by getDirection(). Each
 * refresh method reuses convertView only when its tag holds the matching holder type, and
 * otherwise builds a new row. The clear action on each group header first asks for confirmation in
 * a popup. Opening a task, or its folder, sends an OPEN_FOLDER_ACTION broadcast carrying the
 * server index and the folder path extras.
 */
package cn.fentelin.udrive.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Fixes direction 2 for every TaskUtil and TaskDBHelper call made here, and supplies the four row
 * builders plus the open and header-label behaviour.
 */
public class ExpandableAdapterTransmitTask extends ExpandableAdapterAbsTask {

	private final static String TAG = "ExpandableAdapterTransmitTask";

	/**
	 * Both format strings are read once in the constructor and later filled with the size of the
	 * matching task list.
	 */
	private String formatTransmitting;
	private String formatTransmitted;

	public ExpandableAdapterTransmitTask(Context context) {
		super(context);
		this.formatTransmitting = context.getString(R.string.task_transmitting);
		this.formatTransmitted = context.getString(R.string.task_transmitted);
	}


	/**
	 * Builds the header of the running group: a title with the task count, a clear-all action, and
	 * a pause/resume-all button.
	 */
	@Override
	protected View refreshGroupViewRunning(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		ViewHolderGroupRunning holder = null;
		// Group and child rows may be handed back for reuse, so a view whose tag is some other
		// holder type is rebuilt rather than cast, which avoids a ClassCastException.
		if(convertView == null || !(convertView.getTag() instanceof ViewHolderGroupRunning)) {
			convertView = LayoutInflater.from(context).inflate(R.layout.group_task_transmitting, null);
			TextView tv_title = (TextView)convertView.findViewById(R.id.tv_title);
			TextView tv_clear = (TextView)convertView.findViewById(R.id.tv_clear);
			Button header = (Button)convertView.findViewById(R.id.btn_pause_transmit);
			holder = new ViewHolderGroupRunning();
			holder.tv_title = tv_title;
			holder.tv_clear = tv_clear;
			holder.header = header;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderGroupRunning)convertView.getTag();
		}

		// For example, with 3 running tasks the title is formatTransmitting filled with 3.
		holder.tv_title.setText(String.format(formatTransmitting, TaskUtil.getInstance().getRunningTaskList(this.getDirection()).size()));
		holder.tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is anchored to the decor view, which requires the adapter to be built
				// with an Activity context; any other Context fails this cast on click.
				PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(context, ((Activity)context).getWindow().getDecorView());
				builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
				builder.setFocusable(true);
				PopWindowConfirmPrompt popWindow = new PopWindowConfirmPrompt(builder);
				popWindow.setTitle(R.string.popup_delete_all_running_transmit);
				popWindow.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
					@Override
					public void onConfirm() {
						// Each task is paused before the list is emptied, so no transfer keeps
						// running after it has left the list.
						for(MyAbsTask task: TaskUtil.getInstance().getRunningTaskList(ExpandableAdapterTransmitTask.this.getDirection())) {
							task.pause();
						}
						TaskUtil.getInstance().getRunningTaskList(ExpandableAdapterTransmitTask.this.getDirection()).clear();
						// Redraws the adapter directly, whereas the finished-group clear instead
						// notifies the transmit task subject.
						notifyDataSetChanged();
					}
				});
				popWindow.show();
			}
		});

		// The pause/resume-all button is shown only while the group is expanded; GONE removes its
		// space when collapsed.
		if(isExpanded) {
			holder.header.setVisibility(View.VISIBLE);
		} else {
			holder.header.setVisibility(View.GONE);
		}
		// The label follows the direction-wide paused flag, not the state of any single task.
		refreshHeaderState(holder.header, TaskUtil.getInstance().isPaused(this.getDirection()));
		holder.header.setOnClickListener(new toggleTaskListener());

		return convertView;
	}


	@Override
	protected View refreshGroupViewCompleted(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ViewHolderGroupCompleted holder = null;
		if(convertView == null || !(convertView.getTag() instanceof ViewHolderGroupCompleted)) {
			convertView = LayoutInflater.from(context).inflate(R.layout.group_task_tansmitted, null);
			TextView tv_title = (TextView)convertView.findViewById(R.id.tv_title);
			TextView tv_clear = (TextView)convertView.findViewById(R.id.tv_clear);
			holder = new ViewHolderGroupCompleted();
			holder.tv_title = tv_title;
			holder.tv_clear = tv_clear;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderGroupCompleted)convertView.getTag();
		}

		// For example, 5 finished tasks gives formatTransmitted filled with 5.
		holder.tv_title.setText(String.format(formatTransmitted, TaskUtil.getInstance().getFinishedTaskList(this.getDirection()).size()));
		holder.tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(context, ((Activity)context).getWindow().getDecorView());
				builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
				builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				builder.setFocusable(true);
				PopWindowConfirmPrompt popWindow = new PopWindowConfirmPrompt(builder);
				popWindow.setTitle(R.string.popup_delete_all_completed_transmit);
				popWindow.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {
					@Override
					public void onConfirm() {
						// The in-memory list is emptied first, then the stored rows for this
						// direction, then observers of the transmit task subject are told. This
						// adapter does not call notifyDataSetChanged itself here.
						TaskUtil.getInstance().getFinishedTaskList(ExpandableAdapterTransmitTask.this.getDirection()).clear();
						TaskDBHelper.getInstance(null).deleteFinishedTasks(ExpandableAdapterTransmitTask.this.getDirection());
						MySubjects.getInstance().getTransmitTaskSubject().Notify();
					}
				});
				popWindow.show();
			}
		});
		return convertView;
	}


	/**
	 * Builds one running-task row: icon, name, state text, speed and progress, plus a menu
	 * listener bound to that task.
	 */
	@Override
	protected View refreshChildViewRunning(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolderRunning holder = null;
		if(convertView == null   || !(convertView.getTag() instanceof ViewHolderRunning)) {
			// This row view is constructed in code rather than inflated; its children are then
			// found by id inside it.
			convertView = new RunningTaskLayout(context);
			ImageView iv_thumbnail = (ImageView)convertView.findViewById(R.id.iv_thumbnail);
			TextView tv_fileName = (TextView)convertView.findViewById(R.id.tv_file_name);
			TextView tv_size = (TextView)convertView.findViewById(R.id.tv_size);
			TextView tv_speed = (TextView)convertView.findViewById(R.id.tv_speed);
			Progressload pb_progress = (Progressload)convertView.findViewById(R.id.progress_task);
			holder = new ViewHolderRunning();
			holder.iv_thumbnail = iv_thumbnail;
			holder.tv_fileName = tv_fileName;
			holder.tv_size = tv_size;
			holder.tv_speed = tv_speed;
			holder.pb_progress = pb_progress;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderRunning)convertView.getTag();
		}

		// Guards against a list that shrank after the rows were counted. For example, with 2 tasks
		// and childPosition 2, the reused view is returned unchanged instead of throwing
		// IndexOutOfBoundsException.
		if(TaskUtil.getInstance().getRunningTaskList(this.getDirection()).size() <= childPosition) {
			return convertView;
		}

		MyAbsTask task = TaskUtil.getInstance().getRunningTaskList(this.getDirection()).get(childPosition);
		// The holder keeps a reference to the task it last showed, which is updated on every bind.
		holder.task = task;
		holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(task.getFileName(),task.isDir()));
		holder.tv_fileName.setText(task.getFileName());
		showTaskState(holder.tv_size, task);
		// INVISIBLE hides the speed of a paused task but keeps its space, so the row layout does
		// not shift.
		if(task.isPaused()) {
			holder.tv_speed.setVisibility(View.INVISIBLE);
		} else {
			holder.tv_speed.setVisibility(View.VISIBLE);
			holder.tv_speed.setText(FileUtil.getSpeedFormat(task.getInstantaneousSpeed()));
		}
		// A directory task shows progress counted by completed files; a single file shows the
		// task's own progress value.
		int progress = task.getProgress();
		if(task.isDir()) {
			holder.pb_progress.setProgress(task.getCompletedFilesProgress());
		} else {
			holder.pb_progress.setProgress(progress);
		}
		((RunningTaskLayout)convertView).setOnMenuClickListener(new MyMenuClickListener(task));
		return convertView;
	}

	/**
	 * Builds one finished-task row with time and size, plus an expandable menu: open, folder,
	 * transfer again, detail, delete.
	 */
	@Override
	protected View refreshChildViewCompleted(int groupPosition, int childPosition, boolean isLastChild,	View convertView, ViewGroup parent) {
		ViewHolderCompleted holder = null;
		if(convertView == null || !(convertView.getTag() instanceof ViewHolderCompleted)) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_task_transmitted, null);
			ImageView iv_thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);

			TextView tv_fileName = (TextView) convertView.findViewById(R.id.tv_file_name);
			TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			TextView tv_size = (TextView) convertView.findViewById(R.id.tv_size);

			LinearLayout ll_menu = (LinearLayout) convertView.findViewById(R.id.ll_task_menu);
			ImageView iv_menu = (ImageView) convertView.findViewById(R.id.iv_menu);
			TextView tv_open = (TextView) convertView.findViewById(R.id.tv_open);
			TextView tv_folder = (TextView) convertView.findViewById(R.id.tv_folder);
			TextView tv_reload = (TextView) convertView.findViewById(R.id.tv_transfer_again);
			TextView tv_detail = (TextView) convertView.findViewById(R.id.tv_detail);
			TextView tv_delete = (TextView) convertView.findViewById(R.id.tv_delete);

			holder = new ViewHolderCompleted();
			holder.iv_thumbnail = iv_thumbnail;
			holder.tv_fileName = tv_fileName;
			holder.tv_time = tv_time;
			holder.tv_size = tv_size;
			holder.ll_menu = ll_menu;
			holder.iv_expand = iv_menu;
			holder.tv_open = tv_open;
			holder.tv_folder = tv_folder;
			holder.tv_reload = tv_reload;
			holder.tv_detail = tv_detail;
			holder.tv_delete = tv_delete;

			convertView.setTag(holder);
		} else {
			holder = (ViewHolderCompleted) convertView.getTag();
		}

		// Same stale-position guard as the running rows, here checked against the finished list.
		if(TaskUtil.getInstance().getFinishedTaskList(this.getDirection()).size() <= childPosition) {
			return convertView;
		}

		MyAbsTask task = (MyAbsTask) TaskUtil.getInstance().getFinishedTaskList(this.getDirection()).get(childPosition);
		holder.iv_thumbnail.setImageResource(FileUtil.getResIdForExtension(task.getFileName(),task.isDir() ));
		holder.tv_fileName.setText(task.getFileName());
		holder.tv_time.setText(TimeUtil.getModifyTimeFormat(task.getFinishedTime()));
		holder.tv_size.setText(FileUtil.getSizeFormat(task.getFileSize()));

		// Only the row whose position equals expandedIndex shows its menu and the collapse icon.
		// For example, with expandedIndex 2, the third row is open and every other row is GONE
		// with the expand icon.
		holder.ll_menu.setVisibility(this.expandedIndex == childPosition ? View.VISIBLE : View.GONE);
		holder.iv_expand.setImageResource(this.expandedIndex == childPosition ? R.drawable.task_collapse : R.drawable.task_expande);
		// One listener per bind carries the task and its position, and is shared by all six
		// controls.
		SimpleFinishedTaskItemClickListener listener = new SimpleFinishedTaskItemClickListener(task, childPosition);
		holder.tv_open.setOnClickListener(listener);
		holder.tv_folder.setOnClickListener(listener);
		holder.tv_reload.setOnClickListener(listener);
		holder.tv_detail.setOnClickListener(listener);
		holder.tv_delete.setOnClickListener(listener);
		holder.iv_expand.setOnClickListener(listener);
		return convertView;
	}

	/**
	 * Acts only for directory tasks; for a plain file this method does nothing. A server id not
	 * found in ServerContainer (negative index) shows a toast instead of broadcasting.
	 */
	@Override
	public void openTaskFile(AbsTask task) {
		if(task.isDir()) {
			int index = ServerContainer.getInstance().findServerIndex(task.getDestServerId());
			if(index < 0){
				Toast.makeText(context, R.string.server_not_exists, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent("OPEN_FOLDER_ACTION");
			// The directory's own name and id are appended to its destination folder path, so the
			// broadcast points at the directory itself rather than at its parent.
			SmartPath path = task.getDesFolder();
			path.appendSelf(task.getFileName(), task.getFileId(), false);
			intent.putExtra("KEY_SERVER_INDEX", index);
			intent.putExtra("KEY_FOLDER_NAME_PATH", path.namePath());
			intent.putExtra("KEY_FOLDER_ID_PATH", path.idPath());
			intent.putExtra("KEY_FILE_NAME", task.getFileName());
			intent.putExtra("KEY_FILE_ID", task.getFileId());
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Opens the destination folder that holds the task, passing the file name and id along with
	 * it. The server check works as in openTaskFile.
	 */
	@Override
	protected void openTaskFolder(AbsTask task)
	{
		int index = ServerContainer.getInstance().findServerIndex(task.getDestServerId());
		if(index < 0){
			Toast.makeText(context, R.string.server_not_exists, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent("OPEN_FOLDER_ACTION");
		intent.putExtra("KEY_SERVER_INDEX", index);
		intent.putExtra("KEY_FOLDER_NAME_PATH",task.getDesFolder().namePath());
		intent.putExtra("KEY_FOLDER_ID_PATH",task.getDesFolder().idPath());
		intent.putExtra("KEY_FILE_NAME",task.getFileName());
		intent.putExtra("KEY_FILE_ID",task.getFileId());
		context.sendBroadcast(intent);
	}

	
	/**
	 * Chooses the resume-all label when the direction is paused, and the pause-all label
	 * otherwise.
	 */
	@Override
	protected void refreshHeaderState(Button btn_header, boolean isHeaderPaused) {
		if(isHeaderPaused) {
			btn_header.setText(R.string.task_resume_transmitting_all);
		} else {
			btn_header.setText(R.string.task_pause_transmitting_all);
		}
	}

	/**
	 * Every running list, finished list, paused flag and database delete in this class is selected
	 * by this value.
	 */
	@Override
	protected int getDirection() {
		return 2;
	}
}
