/*
 * Browses folders on the current remote server and shows them in a list view and an alternative
 * grid view, both backed by the inherited mFileList. Every network operation (login check,
 * listing, delete, rename, move, copy, folder creation) runs on a CancelableThread. The thread
 * stages its results in tempFileList and tempDirs and then posts a message to mHandler, which
 * commits them to mFileList and mDirs and updates the views on the handler's thread. The static
 * rootpagecount tracks how deep the user is below the top-level authorized list, where 0 means
 * that list is showing. The fragment also previews a file: it downloads the file into a local
 * folder, opens it in an app the user picks, and on resume offers to upload an edited copy.
 */
package cn.fentelin.udrive.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityMain;
import cn.fentelin.udrive.activity.ActivitySearchResult;
import cn.fentelin.udrive.activity.ActivityUploadServer;
import cn.fentelin.udrive.adapter.AdapterFile;
import cn.fentelin.udrive.adapter.AdapterFile_r;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.dialog.DialogContactSuccess;
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.dialog.DialogFileDetail;
import cn.fentelin.udrive.dialog.DialogOpenFile;
import cn.fentelin.udrive.dialog.DialogOpenLoading;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.udrive.model.transmitting.MyAbsTask;
import cn.fentelin.udrive.model.transmitting.NormalTask;
import cn.fentelin.udrive.popup.PopWindowConfirmPrompt;
import cn.fentelin.udrive.preview.AudioPreview;
import cn.fentelin.udrive.preview.VideoPreview;
import cn.fentelin.udrive.subject.IObserver;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.CancelableThread;
import cn.fentelin.udrive.util.CancelableThread.CancelableRunnable;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.FolderAuthorizedList;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.udrive.util.TaskUtil;
import cn.fentelin.udrive.util.wps.WpsUtil;
import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.callback.ListFileCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.AbsServer;
import cn.fentelin.widgets.controls.MyAutoRefreshListView;
import cn.fentelin.widgets.swipelistview.OnMenuItemClickListener;
import cn.fentelin.widgets.swipelistview.OnSwipeListener;
import cn.fentelin.widgets.swipelistview.SwipeMenu;
import cn.fentelin.widgets.swipelistview.SwipeMenuAutoRefreshListView;
import cn.fentelin.widgets.swipelistview.SwipeMenuCreator;
import cn.fentelin.widgets.swipelistview.SwipeMenuItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FragmentServer extends FragmentFiles implements View.OnClickListener, IObserver, WpsUtil.WpsInterface {

	/**
	 * Bundle key for the boolean outcome carried by CMD_CREATE messages, true only when the server
	 * reported a new folder.
	 */
	private static final String KEY_CREATE_RESULT = "KEY_CREATE_RESULT";
	/**
	 * These four keys label the destination folder and first file in move and copy result bundles,
	 * and also the extras of the OPEN_FOLDER_ACTION broadcast sent by openLocalFile.
	 */
	public static final String KEY_FOLDER_NAME_PATH = "KEY_FOLDER_NAME_PATH";
	public static final String KEY_FOLDER_ID_PATH = "KEY_FOLDER_ID_PATH";
	public static final String KEY_FILE_NAME = "KEY_FILE_NAME";
	public static final String KEY_FILE_ID = "KEY_FILE_ID";

	/**
	 * Bundle keys for the name and id of the folder being left in CMD_LIST_UPPER_FOLDER, so the
	 * parent listing can scroll back to it.
	 */
	private static final String KEY_FOLDER_NAME = "KEY_FOLDER_NAME";
	private static final String KEY_FOLDER_ID = "KEY_FOLDER_ID";
	private LinearLayout ll_categories;
	private View backup2;
	private ViewGroup layout_videos;
	private ViewGroup layout_photos;
	private ViewGroup layout_documents;
	private ViewGroup layout_musics;
	private ViewGroup layout_others;
	private ViewGroup layout_all;
	private FrameLayout layout_loading;
	private FrameLayout layout_files;
	private FrameLayout layout_list;
	private SwipeRefreshLayout layout_empty;
	private ImageView iv_loading;

	/**
	 * Worker threads and showmain fill this list; it reaches the adapters only when the handler
	 * copies it into mFileList on CMD_LIST or CMD_LIST_UPPER_FOLDER.
	 */
	protected List<AbsFile> tempFileList = new ArrayList<AbsFile>();
	/**
	 * Server that the pending operation targets; CMD_LIST_UPPER_FOLDER and a failed CMD_LOGIN copy
	 * it into mServer.
	 */
	protected AbsServer tempServer;
	/**
	 * Reassigned to the same object as tempDirs each time getTempRemoteServerPath runs, and
	 * replaced with an empty path when navigation returns to the top level.
	 */
	public static SmartPath nowDirs = new SmartPath();
	/**
	 * Folder path relative to the server root that the pending listing uses; the handler appends
	 * it into mDirs when the result is committed.
	 */
	protected SmartPath tempDirs;

	private static final String TAG = "FragmentServer";
	// view
	private View contentView;
	private ImageView iv_top;
	private ImageView iv_home_dir;

	private ImageView iv_create_folder;
	private ImageView iv_order;// 选择排序
	private LinearLayout iv_search;

	private Button btn_add_file;// 空目录下的添加文件

	private TextView mTvEmptyTitle;
	private ImageView mIvEmptyIcon;

	private LinearLayout bar_tool_view;

	private ImageView iv_change_show;

	private View order_backup;
	private LinearLayout ll_order, ll_order_name, ll_order_time;
	private ImageView iv_order_name, iv_order_name_select, iv_order_time, iv_order_time_select;
	private TextView tv_order_name, tv_order_time;

	/**
	 * Holds only the most recently started worker; each new operation overwrites the reference,
	 * and onBackKeyPressed cancels whatever it points to so that worker posts no result.
	 */
	private CancelableThread cmdThread;
	private WpsUtil wpsUtil;

	/**
	 * Within the shown code this flag is only ever reset to false in onDestroyView.
	 */
	public boolean isRefresh = false;

	/**
	 * Request code passed to the search activity; onActivityResult switches on the result code,
	 * not on this value.
	 */
	private static final int REQUEST_SEARCH = 9876;

	private boolean firstScrollFlag = true;// 判断listview 是否是第一次滑动，从而显示图片

	/**
	 * Set by showLoading and cleared by hideLoading; onBackKeyPressed reads it to choose between
	 * cancelling the running operation and navigating up.
	 */
	private volatile boolean isShowingLoading = false;// loading画面是否显示

	/** 消息类型 **/
	private static final int CMD_DELETE = 0;// 删除
	private static final int CMD_RENAME = 1;// 重命名
	private static final int CMD_MOVE = 2;// 移动
	private static final int CMD_COPY = 3;// 复制
	private static final int CMD_LIST = 4;// 获取文件列表
	private static final int CMD_LOGIN = 5;// 检查登录
	private static final int CMD_LIST_UPPER_FOLDER = 6;// 获取上一层文件列表
	private static final int CMD_CREATE = 7;// 创建文件夹
	private static final int CMD_DELETE_SINGLE_FILE = 8;// 删除单个文件
	private static final int CMD_LIST_ERROR = 9;// 列表发生错误
	/**
	 * CMD_START, CMD_UPLOAD and CMD_OPEN are polling messages: the handler re-posts them to itself
	 * every 500 ms until the awaited task finishes or the user has chosen an app.
	 */
	private static final int CMD_START = 11; //任务开始
	private static final int CMD_UPLOAD = 12; //上传
	private static final int CMD_OPEN = 13; //打开文件

	/**
	 * Preview messages expect arg1 == 0 for success and obj to be a Map of string extras that must
	 * contain a non-empty "uri" entry.
	 */
	private static final int WHAT_VIDEO_URL = 103;
	private static final int WHAT_AUDIO_URL = 104;

	/** loading动画 **/
	private static final int ANIMATION_DURATION = 1700;// 动画执行一周需要的时间
	private static final int PLAY_ANIMATION = 9999;

	/**
	 * Posted by showPopButtons with a delay of HIDE_BUTTON_DELAY (2000 ms); showPopButtons removes
	 * any pending one first, so each call restarts the 2-second countdown.
	 */
	private static final int HIDE_POP_BUTTONS = 9898;
	private static final int HIDE_BUTTON_DELAY = 2000;
	/**
	 * A Handler created with no arguments binds to the looper of the thread that constructs the
	 * fragment. Every worker result lands here, so all list, adapter and view changes happen on
	 * that one thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDE_POP_BUTTONS:
				hidePopButtons();
				break;
			// arg1 is the number of files deleted and arg2 is 1 when the first selected entry was
			// a folder. For example, with three selected files of which two were deleted, the
			// multi-file message is formatted with 2.
			case CMD_DELETE:
				// The loading view is hidden before the activity check, so the spinner is cleared
				// even when the fragment is detached.
				hideLoading();
				if (FragmentServer.this.getActivity() == null) {
					return;
				}
				int successCount = msg.arg1;
				boolean deleteFolder = msg.arg2 > 0;
				// Reads the live selection held by the select-file subject; deleteFiles only
				// copied it, so its size here still decides between the single and multi-file
				// wording.
				List<AbsFile> files = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
				if (successCount > 0) {
					if (files.size() > 1) {
						String format = FragmentServer.this.getActivity().getString(R.string.delete_multi_file_success);
						Toast.makeText(FragmentServer.this.getActivity(), String.format(format, successCount),
								Toast.LENGTH_SHORT).show();
						refreshFileList();
					} else {
						if (deleteFolder) {
							Toast.makeText(FragmentServer.this.getActivity(), R.string.delete_single_folder_success,
									Toast.LENGTH_SHORT).show();
							refreshFileList();
						} else {
							Toast.makeText(FragmentServer.this.getActivity(), R.string.delete_single_file_success,
									Toast.LENGTH_SHORT).show();
							refreshFileList();
						}
					}
				} else {
					Toast.makeText(FragmentServer.this.getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			// arg1 is the raw code from AbsFile.delete: 1 shows success and refreshes, 2 shows
			// permission denied, and any other value shows failure.
			case CMD_DELETE_SINGLE_FILE:
				if (FragmentServer.this.getActivity() == null) {
					return;
				}
				hideLoading();
				int result = msg.arg1;
				if (result == 1) {
					Toast.makeText(FragmentServer.this.getActivity(), R.string.delete_success, Toast.LENGTH_SHORT)
							.show();
					refreshFileList();
				} else if (result == 2) {
					Toast.makeText(FragmentServer.this.getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(FragmentServer.this.getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			// Besides worker results, ConfirmCreateCallback posts this with false for a duplicate
			// folder name without contacting the server.
			case CMD_CREATE:
				hideLoading();
				boolean createResult = msg.getData().getBoolean(KEY_CREATE_RESULT);
				if (FragmentServer.this.getActivity() != null) {
					if (createResult) {
						refreshFileList();
						Toast.makeText(FragmentServer.this.getActivity(), R.string.create_folder_success,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(FragmentServer.this.getActivity(), R.string.create_folder_failed,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// Result codes follow the delete convention; renameFile posts 0 directly when the new
			// name already exists in the current listing.
			case CMD_RENAME:
				if (FragmentServer.this.getActivity() == null) {
					return;
				}
				hideLoading();
				int ret = msg.arg1;
				if (ret == 1) {
					Toast.makeText(FragmentServer.this.getActivity(), R.string.rename_success, Toast.LENGTH_SHORT)
							.show();
					refreshFileList();
				} else if (ret == 2) {
					Toast.makeText(FragmentServer.this.getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(FragmentServer.this.getActivity(), R.string.rename_failed, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			// arg1 counts successes and arg2 failures. On full or partial success the view jumps
			// to the destination folder and scrolls to the first selected file. For example, 3
			// files with 1 failure format the partial-success text with (2, 1) and then call
			// locateFile.
			case CMD_MOVE:
				if (FragmentServer.this.getActivity() == null) {
					return;
				}
				hideLoading();
				int successCount1 = msg.arg1;
				int failCount = msg.arg2;
				String folderNamePath = msg.getData().getString(KEY_FOLDER_NAME_PATH);
				String folderIdPath = msg.getData().getString(KEY_FOLDER_ID_PATH);
				String fileName = msg.getData().getString(KEY_FILE_NAME);
				String fileId = msg.getData().getString(KEY_FILE_ID);
				if (failCount == 0) {
					Toast.makeText(FragmentServer.this.getActivity(), R.string.move_success, Toast.LENGTH_SHORT).show();
					// locateFile resolves the server root from tempServer and does nothing if the
					// destination paths do not start with that root, so tempServer must be set
					// first.
					tempServer = mServer;
					tempDirs.clear();
					tempFileList.clear();
					locateFile(folderNamePath, folderIdPath, fileName, fileId);
				} else if (successCount1 == 0) {
					Toast.makeText(FragmentServer.this.getActivity(), R.string.move_failed, Toast.LENGTH_SHORT).show();
				} else {
					String tips = FragmentServer.this.getActivity().getString(R.string.move_partial_success);
					tips = String.format(tips, successCount1, failCount);
					Toast.makeText(FragmentServer.this.getActivity(), tips, Toast.LENGTH_SHORT).show();
					tempServer = mServer;
					tempDirs.clear();
					tempFileList.clear();
					locateFile(folderNamePath, folderIdPath, fileName, fileId);// 定位到文件
				}
				break;
			// Same flow as CMD_MOVE, using the copy messages.
			case CMD_COPY:
				if (FragmentServer.this.getActivity() == null) {
					return;
				}
				hideLoading();
				int successCount2 = msg.arg1;
				int failCount2 = msg.arg2;
				String folderNamePath2 = msg.getData().getString(KEY_FOLDER_NAME_PATH);
				String folderIdPath2 = msg.getData().getString(KEY_FOLDER_ID_PATH);
				String fileName2 = msg.getData().getString(KEY_FILE_NAME);
				String fileId2 = msg.getData().getString(KEY_FILE_ID);
				if (failCount2 == 0) {
					Toast.makeText(FragmentServer.this.getActivity(), R.string.copy_success, Toast.LENGTH_SHORT).show();
					tempServer = mServer;
					tempDirs.clear();
					tempFileList.clear();
					locateFile(folderNamePath2, folderIdPath2, fileName2, fileId2);
				} else if (successCount2 == 0) {
					Toast.makeText(FragmentServer.this.getActivity(), R.string.copy_failed, Toast.LENGTH_SHORT).show();
				} else {
					String tips = FragmentServer.this.getActivity().getString(R.string.copy_partial_success);
					tips = String.format(tips, successCount2, failCount2);
					Toast.makeText(FragmentServer.this.getActivity(), tips, Toast.LENGTH_SHORT).show();
					tempServer = mServer;
					tempDirs.clear();
					tempFileList.clear();
					locateFile(folderNamePath2, folderIdPath2, fileName2, fileId2);// 定位到文件
				}
				break;
			// Commits the parent listing produced by openUpperDirectory; mServer is taken from
			// tempServer, which openUpperDirectory set to mServer.
			case CMD_LIST_UPPER_FOLDER:// 上一层文件列表
				hideLoading();
				mServer = tempServer;
				mFileList.clear();
				mFileList.addAll(tempFileList);
				Collections.sort(mFileList, new FileSorter());
				adapterFile.notifyDataSetChanged();
				adapterFile_r.notifyDataSetChanged();
				mDirs.clear();
				mDirs.appendSelf(tempDirs);
				// 定位到从何处进入
				if (mFileList.size() > 0) {
					layout_list.setVisibility(View.VISIBLE);
					layout_empty.setVisibility(View.GONE);
					// The removed last path segment identifies the folder just left. getFileIndex
					// falls back to 0 when no row matches, and the top button is only offered when
					// the target row is below the first.
					String folderName = msg.getData().getString(KEY_FOLDER_NAME);
					String folderId = msg.getData().getString(KEY_FOLDER_ID);
					int fileIndex = getFileIndex(folderName, folderId);
					scrollToItem(fileIndex);
					showPopButtons(fileIndex > 0);
				} else {
					layout_list.setVisibility(View.GONE);
					layout_empty.setVisibility(View.VISIBLE);
				}
				// The host activity is cast to ActivityMain. The shared selection is cleared
				// because any selected files belonged to the folder that was left.
				if (getActivity() != null) {
					((ActivityMain) getActivity()).switchActionBar();
					MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
					MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
					MySubjects.getInstance().getSelectFileSubject().Notify();
				}
				break;
			// Commits a listing from showFileList, locateFile or showmain. msg.obj is an optional
			// (fileName, fileId) Pair sent by locateFile; without it the list jumps to its first
			// row.
			case CMD_LIST: // 获取文件列表
				lv_files.onRefreshComplete();
				hideLoading();
				// 复位
				if (layout_empty != null) {
					layout_empty.setRefreshing(false);
				}
				mFileList.clear();
				mFileList.addAll(tempFileList);
				Collections.sort(mFileList, new FileSorter());
				adapterFile.notifyDataSetChanged();
				adapterFile_r.notifyDataSetChanged();
				mDirs.clear();
				mDirs.appendSelf(tempDirs);
				if (mFileList.size() > 0) {// 否则显示空
					layout_list.setVisibility(View.VISIBLE);
					layout_empty.setVisibility(View.GONE);
					Pair<String, String> fileNameFileIdPair = null;
					// The instanceof test cannot check the Pair's type arguments; the cast relies
					// on locateFile being the only sender of a Pair.
					if (msg.obj != null && (msg.obj instanceof Pair<?, ?>)) {
						fileNameFileIdPair = (Pair<String, String>) msg.obj;
					}
					if (fileNameFileIdPair == null) {
						lv_files.setSelection(0);
						showPopButtons(false);
					} else {
						scrollToFile(fileNameFileIdPair.first, fileNameFileIdPair.second);
					}

				} else {// 空目录
					layout_list.setVisibility(View.GONE);
					layout_empty.setVisibility(View.VISIBLE);
					mTvEmptyTitle.setText(R.string.empty_folder);
					btn_add_file.setVisibility(View.VISIBLE);
				}
				if (getActivity() != null) {
					((ActivityMain) getActivity()).switchActionBar();
				}
				MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
				MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
				MySubjects.getInstance().getSelectFileSubject().Notify();
				break;
			// mDirs still receives the failed folder's path, so the user stays in that folder and
			// refreshFileList retries the same path.
			case CMD_LIST_ERROR: // 文件列表发生错误
				lv_files.onRefreshComplete();
				hideLoading();
				// 复位
				if (layout_empty != null) {
					layout_empty.setRefreshing(false);
				}
				mFileList.clear();
				adapterFile.notifyDataSetChanged();
				adapterFile_r.notifyDataSetChanged();
				mDirs.clear();
				mDirs.appendSelf(tempDirs);
				layout_list.setVisibility(View.GONE);
				layout_empty.setVisibility(View.VISIBLE);
				mTvEmptyTitle.setText(R.string.empty_permission_folder);
				btn_add_file.setVisibility(View.GONE);
				if (getActivity() != null) {
					((ActivityMain) getActivity()).switchActionBar();
				}
				MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
				MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
				MySubjects.getInstance().getSelectFileSubject().Notify();
				break;
			// arg1 == 1 means the account was verified; success only removes the loading view and
			// leaves the current list as it is. On failure the list and path are emptied and
			// mServer is set to the server that failed.
			case CMD_LOGIN: // 验证用户名密码
				if (msg.arg1 == 1) { // 登陆成功
					hideLoading();
				} else {
					if (getActivity() != null) {
						Toast.makeText(FragmentServer.this.getActivity(), R.string.login_failed, Toast.LENGTH_SHORT)
								.show();
					}
					lv_files.onRefreshComplete();
					hideLoading();
					mServer = tempServer;
					mFileList.clear();
					adapterFile.notifyDataSetChanged();
					adapterFile_r.notifyDataSetChanged();
					mDirs.clear();
					layout_list.setVisibility(View.GONE);
					layout_empty.setVisibility(View.VISIBLE);
					if (getActivity() != null) {
						((ActivityMain) getActivity()).switchActionBar();
					}
					MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
					MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
					MySubjects.getInstance().getSelectFileSubject().Notify();
				}
				break;




			// A non-zero arg1 rejects the preview. Otherwise every map entry becomes a string
			// extra of the VideoPreview intent, but only after checking that the "uri" entry is
			// non-empty.
			case WHAT_VIDEO_URL:
				if (getActivity() == null) {
					return;
				}
				if (msg.arg1 != 0) {
					Toast.makeText(FragmentServer.this.getActivity(), R.string.unsupported_video_preview,
							Toast.LENGTH_SHORT).show();
				} else {
					Map<String, String> paramsMap = (Map<String, String>) msg.obj;

					Set<String> keySet = paramsMap.keySet();
					Intent intent = new Intent(getActivity(), VideoPreview.class);
					if (TextUtils.isEmpty(paramsMap.get("uri"))) {
						Toast.makeText(FragmentServer.this.getActivity(), R.string.preview_not_supported,
								Toast.LENGTH_SHORT).show();
						return;
					}
					for (String key : keySet) {
						intent.putExtra(key, paramsMap.get(key));
					}
					startActivity(intent);
				}
				break;
			// Same flow as the video case, launching AudioPreview instead.
			case WHAT_AUDIO_URL:// 预览音乐

				if (getActivity() == null) {
					return;
				}
				if (msg.arg1 != 0) {
					Toast.makeText(FragmentServer.this.getActivity(), R.string.unsupported_video_preview,
							Toast.LENGTH_SHORT).show();
				} else {
					Map<String, String> paramsMap = (Map<String, String>) msg.obj;
					Set<String> keySet = paramsMap.keySet();
					Intent intent = new Intent(getActivity(), AudioPreview.class);
					if (TextUtils.isEmpty(paramsMap.get("uri"))) {
						Toast.makeText(FragmentServer.this.getActivity(), R.string.preview_not_supported,
								Toast.LENGTH_SHORT).show();
						return;
					}
					for (String key : keySet) {
						intent.putExtra(key, paramsMap.get(key));
					}
					startActivity(intent);
				}

				break;
			// Each download in taskRuning1 is matched against TaskUtil's open-task queue by file
			// name and size, and the queue's own instance is then checked. An unfinished task
			// re-posts CMD_START in 500 ms unless one is already queued. A finished task opens at
			// once if an app was chosen (hasSelect); otherwise CMD_OPEN waits for the choice.
			case CMD_START:
				List<MyAbsTask> downloadingTaskList = TaskUtil.getInstance().getOpenTaskList();
				Log.e(TAG, "handleMessage: downloadingTaskList" + downloadingTaskList.size() + "||" + taskRuning1.size());
				taskFinish.clear();
				if (downloadingTaskList.size() > 0 && taskRuning1.size() > 0) {
					for (MyAbsTask task : taskRuning1) {
						for (int i = 0; i < downloadingTaskList.size(); i++) {
							if (downloadingTaskList.get(i).getFileName().equals(task.getFileName())
									&& downloadingTaskList.get(i).getFileSize() == task.getFileSize()) {
								task = downloadingTaskList.get(i);
								if (!task.isSuccess()) {
									if (!mHandler.hasMessages(CMD_START))
										mHandler.sendEmptyMessageDelayed(CMD_START, 500);
								} else {
									if (hasSelect) {
										taskFinish.add(task);
										previewFile2();
									} else {
										mHandler.sendEmptyMessageDelayed(CMD_OPEN, 500);
									}
								}
							}
						}
					}
				}
				// When the queue no longer holds any task but downloads are still being watched,
				// the download is treated as over: the file opens if an app was chosen, and the
				// watch list is emptied.
				if (downloadingTaskList.size()==0&&taskRuning1.size()>0) {
					if (hasSelect) {
						previewFile2();
					}
					taskRuning1.clear();
				}
				// Finished tasks are dropped from both lists so the next poll does not open them
				// again.
				taskRuning1.removeAll(taskFinish);
				TaskUtil.getInstance().getOpenTaskList().removeAll(taskFinish);
				break;
			// Same matching as CMD_START, but over TaskUtil's running list 0 and the uploads
			// watched in taskRuning. On success it shows the success dialog and deletes the local
			// files at filepathOld and filepathNew.
			case CMD_UPLOAD:
				List<MyAbsTask> uploadTaskList = TaskUtil.getInstance().getRunningTaskList(0);
				taskFinish.clear();
				if (uploadTaskList.size() > 0 && taskRuning.size() > 0) {
					for (MyAbsTask task : taskRuning) {
						for (int i = 0; i < uploadTaskList.size(); i++) {
							if (uploadTaskList.get(i).getFileName().equals(task.getFileName()) && uploadTaskList.get(i).getFileSize() == task.getFileSize()) {
								task = uploadTaskList.get(i);
								if (!task.isSuccess())
									mHandler.sendEmptyMessageDelayed(CMD_UPLOAD, 500);
								else {
									taskFinish.add(task);
									new DialogContactSuccess.Builder(getActivity()).show();
									new File(filepathOld).delete();
									new File(filepathNew).delete();
								}
							}
						}
					}
				}
				if (uploadTaskList.size()==0&&taskRuning.size()>0){
					new DialogContactSuccess.Builder(getActivity()).show();
					taskRuning.clear();
				}
				taskRuning.removeAll(taskFinish);
				TaskUtil.getInstance().getOpenTaskList().removeAll(taskFinish);
				break;
			// Waits in 500 ms steps until the user has picked an app, then opens the downloaded
			// file.
			case CMD_OPEN:
				if (hasSelect) {
					previewFile2();
				} else {
					mHandler.sendEmptyMessageDelayed(CMD_OPEN,500);

				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Depth below the top-level authorized list; 0 means that list is showing. openFolder
	 * increments it, openUpperDirectory decrements it, locateFile and setServerWithPath set it
	 * from the path depth, and onCreateView and showmain reset it. It is static, so every instance
	 * shares it.
	 */
	public static int rootpagecount = 0;

	/**
	 * Scratch list that each poll refills with the tasks found finished.
	 */
	private ArrayList<MyAbsTask> taskFinish = new ArrayList<>();
	/**
	 * Upload tasks watched by CMD_UPLOAD.
	 */
	private ArrayList<MyAbsTask> taskRuning = new ArrayList<>();
	/**
	 * Download tasks started by download() and watched by CMD_START.
	 */
	private ArrayList<MyAbsTask> taskRuning1 = new ArrayList<>();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view starts at the top-level list, so the shared depth counter is reset.
        rootpagecount = 0;
		contentView = inflater.inflate(R.layout.fragment_server, container, false);
		iv_create_folder = (ImageView) contentView.findViewById(R.id.iv_create_folder);
		iv_create_folder.setOnClickListener(this);
		iv_order = (ImageView) contentView.findViewById(R.id.iv_order);
		iv_order.setOnClickListener(this);
		iv_search = (LinearLayout) contentView.findViewById(R.id.iv_search);
		iv_search.setOnClickListener(this);
		iv_change_show = (ImageView) contentView.findViewById(R.id.iv_change_show);
		iv_change_show.setOnClickListener(this);
		mIvEmptyIcon = (ImageView) contentView.findViewById(R.id.iv_empty_icon);
		mTvEmptyTitle = (TextView) contentView.findViewById(R.id.iv_empty_text);
		// The paths and both adapters must exist before setServer or clearServer run, since those
		// clear tempDirs and notify the adapters; initView must run first too, because
		// switchServer calls showLoading.
		mDirs = new SmartPath();
		tempDirs = new SmartPath();

		initView();
		initOrder();
		initCategories();
		initListView_r(contentView);
		initListView();
		// List mode is the default; the grid container stays hidden until iv_change_show toggles
		// showmode.
		lv_files.setVisibility(View.VISIBLE);
		swipeRefreshLayout.setVisibility(View.GONE);
		// Attached here and detached in onDestroyView, so Update receives sort changes only while
		// the view exists.
		MySubjects.getInstance().getSortSubject().Attach(this);
		AbsRemoteServer server = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
		if (server != null) {
			setServer(server);
		} else {
			clearServer();
		}

		// The app-choice callback must exist before any preview can reach previewFile1, which
		// hands it to DialogOpenFile.
		initCallback();

		return contentView;
	}


	//初始化分类
	private void initCategories() {
		// Category clicks are routed to onClick, which maps each layout to a numeric category id;
		// backup2 only closes the overlay.
		ll_categories = (LinearLayout) contentView.findViewById(R.id.ll_categories);
		backup2 = contentView.findViewById(R.id.backup2);
		layout_videos = (ViewGroup) contentView.findViewById(R.id.layout_videos);
		layout_photos = (ViewGroup) contentView.findViewById(R.id.layout_photos);
		layout_documents = (ViewGroup) contentView.findViewById(R.id.layout_documents);
		layout_musics = (ViewGroup) contentView.findViewById(R.id.layout_musics);
		layout_others = (ViewGroup) contentView.findViewById(R.id.layout_others);
		layout_all = (ViewGroup) contentView.findViewById(R.id.layout_all);

		layout_videos.setOnClickListener(this);
		layout_photos.setOnClickListener(this);
		layout_documents.setOnClickListener(this);
		layout_musics.setOnClickListener(this);
		layout_others.setOnClickListener(this);
		layout_all.setOnClickListener(this);

		backup2.setOnClickListener(this);

	}

	private void initOrder() {
		ll_order = (LinearLayout) contentView.findViewById(R.id.ll_order);
		ll_order_name = (LinearLayout) contentView.findViewById(R.id.ll_order_name);
		ll_order_time = (LinearLayout) contentView.findViewById(R.id.ll_order_time);
		iv_order_name = (ImageView) contentView.findViewById(R.id.iv_order_name);
		iv_order_name_select = (ImageView) contentView.findViewById(R.id.iv_order_name_select);
		iv_order_time = (ImageView) contentView.findViewById(R.id.iv_order_time);
		iv_order_time_select = (ImageView) contentView.findViewById(R.id.iv_order_time_select);
		tv_order_name = (TextView) contentView.findViewById(R.id.tv_order_name);
		tv_order_time = (TextView) contentView.findViewById(R.id.tv_order_time);
		ll_order_name.setOnClickListener(this);
		ll_order_time.setOnClickListener(this);
		// Sort value 0 is by name and any other value is by time; the highlighted option mirrors
		// the shared sort subject.
		if (MySubjects.getInstance().getSortSubject().getSort() == 0) {//名称排序
			tv_order_name.setTextColor(getContext().getResources().getColor(R.color.color_36458f));
			tv_order_time.setTextColor(getContext().getResources().getColor(R.color.color_4c5264));
			iv_order_name.setImageResource(R.drawable.namesort_over);
			iv_order_time.setImageResource(R.drawable.timesort);
			iv_order_name_select.setVisibility(View.VISIBLE);
			iv_order_time_select.setVisibility(View.GONE);
		} else {//时间排序
			tv_order_name.setTextColor(getContext().getResources().getColor(R.color.color_4c5264));
			tv_order_time.setTextColor(getContext().getResources().getColor(R.color.color_36458f));
			iv_order_name.setImageResource(R.drawable.namesort);
			iv_order_time.setImageResource(R.drawable.timesort_over);
			iv_order_name_select.setVisibility(View.GONE);
			iv_order_time_select.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.e(TAG, "onDestroyView: ");
		isRefresh = false;
		MySubjects.getInstance().getSortSubject().Detach(this);

	}

	private void initView() {
		layout_loading = (FrameLayout) contentView.findViewById(R.id.layout_loading);
		layout_files = (FrameLayout) contentView.findViewById(R.id.layout_files);
		layout_list = (FrameLayout) contentView.findViewById(R.id.layout_list);
		layout_empty = (SwipeRefreshLayout) contentView.findViewById(R.id.layout_empty);
		iv_top = (ImageView) contentView.findViewById(R.id.iv_top);
		iv_home_dir = (ImageView) contentView.findViewById(R.id.iv_home_dir);
		bar_tool_view = (LinearLayout) contentView.findViewById(R.id.bar_tool_view);
		iv_top.setOnClickListener(this);
		iv_home_dir.setOnClickListener(this);

		// The fragment starts with the file area visible and both floating buttons hidden.
		hideLoading();
		iv_top.setVisibility(View.GONE);
		iv_home_dir.setVisibility(View.GONE);

		order_backup = contentView.findViewById(R.id.order_backup);
		order_backup.setOnClickListener(this);

		btn_add_file = (Button) contentView.findViewById(R.id.btn_add_file);
		btn_add_file.setOnClickListener(this);

		// Pull-to-refresh on the empty view reloads the same path as the list's own refresh.
		layout_empty.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshFileList();
			}
		});

	}

	/**
	 * Returns a copy so callers cannot change mDirs through the result.
	 */
	public SmartPath getmDirs() {
		return mDirs.copy();
	}

	/**
	 * Loading and file areas are mutually exclusive; isShowingLoading mirrors which one is
	 * visible.
	 */
	private void showLoading() {
		isShowingLoading = true;
		layout_loading.setVisibility(View.VISIBLE);
		layout_files.setVisibility(View.GONE);
	}

	private void hideLoading() {
		isShowingLoading = false;
		layout_files.setVisibility(View.VISIBLE);
		layout_loading.setVisibility(View.GONE);
	}

	private void initListView_r(View contentView) {
		// The grid shows the same mFileList as the list view, in spancount columns. Its refresh
		// spinner is stopped at once because the loading layout shows progress instead.
		swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_refresh_layout_recyclerview);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshFileList();
				swipeRefreshLayout.setRefreshing(false);
			}

		});

		lv_files_r = (RecyclerView) contentView.findViewById(R.id.lv_files_recyclerview);
		GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spancount);
		lv_files_r.setLayoutManager(layoutManager);
		adapterFile_r = new AdapterFile_r(getContext(), mFileList, 1);

		LayoutInflater.from(getContext()).inflate(R.layout.foot_no_more, null);

		adapterFile_r.setOnItemClickListener(itemClickListener_r);
		lv_files_r.setAdapter(adapterFile_r);

		lv_files_r.setOnTouchListener(lv_files_r_t);
		lv_files_r.addOnScrollListener(new RecyclerView.OnScrollListener() {
			int firstvisble;
			int last;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);


				// GridLayoutManager extends LinearLayoutManager, so the cast holds for the manager
				// installed above.
				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				firstvisble = layoutManager.findFirstVisibleItemPosition();
				// In mode 0 the top button appears when scrolling settles away from the first item
				// and hides while moving; other modes leave the buttons alone.
				if (MySubjects.getInstance().getModeSubject().getMode() == 0) {
					if (newState == RecyclerView.SCROLL_STATE_IDLE) {
						showPopButtons(firstvisble > 0);
					} else {
						hidePopButtons();
					}
				}
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					int c = layoutManager.getChildCount();
					// The range end is exclusive: with first visible 4 and 6 children, images load
					// for positions 4 to 9.
					last = firstvisble + c;
					loadImages_r(firstvisble, last);
				}

			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				firstvisble = layoutManager.findFirstVisibleItemPosition();
				int c = layoutManager.getChildCount();
				last = firstvisble + c;

				// firstScrollFlag is set back to true when the list adapter is notified, so the
				// first scroll callback after new data loads the visible images without waiting
				// for an idle state.
				if (firstScrollFlag && c > 0) {
					loadImages_r(firstvisble, last);
					firstScrollFlag = false;
				}
			}
		});
	}

	private void initListView() {
		lv_files = (SwipeMenuAutoRefreshListView) contentView.findViewById(R.id.lv_files);

		//最初的数据
		mFileList.clear();
		// The view first shows the top-level authorized folders, sorted, before any server listing
		// arrives.
		mFileList.addAll(FolderAuthorizedList.getFileList_authorized());
		Collections.sort(mFileList, new FileSorter());

		adapterFile = new AdapterFile(getActivity(), mFileList) {
			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
				firstScrollFlag = true;
			}
		};
		lv_files.setAdapter(adapterFile);
		View v = LayoutInflater.from(getContext()).inflate(R.layout.foot_no_more, null);
		// The footer row is not a file; the long-click handler guards against the null item such a
		// row yields.
		lv_files.addFooterView(v);
		lv_files.setOnItemClickListener(new SimpleItemClickListener(0));
		// Each row gets a single swipe action, a 55 dp delete button, which is menu index 0.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
				// set item background
				deleteItem.setBackground(R.color.main_delete_file_bg);
				// set item width
				deleteItem.setWidth(DensityUtil.dip2px(getActivity(), 55));
				// set a icon
				deleteItem.setIcon(R.drawable.list_file_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		lv_files.setMenuCreator(creator);
		lv_files.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0:
					// The position is read again when the user confirms, and that row is then
					// deleted through deleteSingleFile.
					String str = String.format(getActivity().getString(R.string.delete_confirm),
							mFileList.get(position).getFileName());
					PopWindowConfirmPrompt.Builder builder = new PopWindowConfirmPrompt.Builder(getActivity(),
							getActivity().getWindow().getDecorView());
					builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
					builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					builder.setFocusable(true);
					PopWindowConfirmPrompt popWindow = new PopWindowConfirmPrompt(builder);
					popWindow.setTitle(str);
					popWindow.setCallback(new PopWindowConfirmPrompt.ConfirmCallback() {

						@Override
						public void onConfirm() {
							AbsFile file = mFileList.get(position);
							deleteSingleFile(file);
						}

					});
					popWindow.show();
					break;
				default:
					break;
				}
			}
		});

		// set SwipeListener
		lv_files.setOnSwipeListener(new OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
			}

			@Override
			public void onSwipeEnd(int position) {
			}
		});

		// other setting
		lv_files.setOpenInterpolator(new BounceInterpolator());
		lv_files.setCloseInterpolator(new BounceInterpolator());

		// Scroll events are also forwarded to the widget's own listener so its pull-to-refresh
		// handling keeps working; state changes are forwarded only in mode 0.
		lv_files.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int imgStart, imgEnd;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (MySubjects.getInstance().getModeSubject().getMode() == 0) {
					lv_files.myOnScrollListener.onScrollStateChanged(view, scrollState);
					if (scrollState == SCROLL_STATE_IDLE) {
						showPopButtons(lv_files.getFirstVisiblePosition() > 0);
					} else {
						hidePopButtons();
					}
				}
				if (scrollState == SCROLL_STATE_IDLE) {
					loadImages(imgStart, imgEnd);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lv_files.myOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// Remembers the last visible range so the idle state loads exactly those rows.
				imgStart = firstVisibleItem;
				imgEnd = firstVisibleItem + visibleItemCount;

				if (firstScrollFlag && visibleItemCount > 0) {
					loadImages(imgStart, imgEnd);
					firstScrollFlag = false;
				}
			}
		});

		lv_files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press shows the detail dialog and returns true, which keeps the same
				// press from also acting as a click.
				Adapter ada = parent.getAdapter();
				AbsFile file = (AbsFile) ada.getItem(position);
				if (file == null)
					return true;
				DialogFileDetail df = new DialogFileDetail(getActivity(), file, R.style.customizedDialog);
				df.show();
				return true;// 不继续执行OnItemClick
			}
		});

		// Pull-to-refresh reloads whatever refreshFileList selects for the current depth.
		lv_files.setOnRefreshListener(new MyAutoRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshFileList();
			}
		});

		// Loading more only logs; listings arrive complete in a single request.
		lv_files.setOnLoadMoreListener(new MyAutoRefreshListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				Log.e(TAG, "onLoadMore: ");
			}
		});
	}

	/**
	 * 设置Service，同时显示listview
	 * 
	 * @param tempServer
	 */
	public void setServer(AbsRemoteServer tempServer) {
		// mServer is committed at once and the path is cleared. switchServer then verifies the
		// account, and a successful check only hides the loading view without listing anything.
		if (tempServer != null) {
			this.tempServer = tempServer;
			tempDirs.clear();
			mServer = this.tempServer;
			tempFileList.clear();
			switchServer();
		} else {
			clearServer();
		}
	}

	/**
	 * 清除服务器信息
	 */
	public void clearServer() {
		// With mServer null, onClick ignores every click until a server is set again.
		tempServer = null;
		mServer = null;
		tempDirs.clear();
		mDirs.clear();
		tempFileList.clear();
		mFileList.clear();
		adapterFile.notifyDataSetChanged();
		adapterFile_r.notifyDataSetChanged();
		if (getActivity() != null) {
			((ActivityMain) getActivity()).switchActionBar();
		}
	}

	/**
	 * 设置用户之前离开时所在的文件位置.并进行服务器切换
	 * 
	 * @param server
	 * @param namePath
	 * @param idPath
	 */
	public void setServerWithPath(AbsRemoteServer server, String namePath, String idPath, String fileName,
			String fileId) {
		// tempDirs is rebuilt here and the depth taken from it; locateFile then clears and
		// rebuilds tempDirs from the same paths relative to tempServer's root.
		Log.e(TAG, "setServerWithPath: " + fileId);
		tempServer = server;
		tempDirs.clear();
		tempFileList.clear();
		tempDirs = new SmartPath();
		SmartPath dirs = new SmartPath(namePath, idPath, false);
		tempDirs.appendSelf(dirs);
        rootpagecount = tempDirs.getDepth();
		locateFile(namePath, idPath, fileName, fileId);
	}

	public void deleteFiles() {
		// The selection is copied so the worker iterates a list that later changes to the shared
		// selection cannot affect; nothing happens when it is empty.
		final List<AbsFile> files = new ArrayList<AbsFile>();
		files.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());
		if (files.size() == 0)
			return;
		showLoading();
		// Mode 1 is switched back to 0 and observers are told before the work starts.
		if (MySubjects.getInstance().getModeSubject().getMode() == 1) {
			MySubjects.getInstance().getModeSubject().setMode(0);
			MySubjects.getInstance().getModeSubject().Notify();
		}
		cmdThread = new CancelableThread(new CancelableRunnable() {
			@Override
			public void run() {
				if (files.size() == 0)
					return;
				int count = 0;
				for (AbsFile file : files) {
					// Only a result of 1 counts as success. Each success also evicts the cached
					// image stored under the key "serverIdentifier&namePath&idPath".
					int result = file.delete();
					if (result == 1) {
						count++;
						//删除之后清除对应缓存
						String path = file.getAttachedServer().getServerIdentifier() + "&" + file.getFullPath().namePath() + "&" + file.getFullPath().idPath();
						Log.e(TAG, "key:" + path);
						ImageLoader.getInstance().deleteCache(path);
					}

				}
				/* 判断删除的是文件夹还是文件 */
				boolean deleteFolder = files.get(0).isDirectory();
				// A cancelled worker posts nothing, so its result never reaches the views.
				if (!isCancelled()) {
					Message msg = mHandler.obtainMessage();
					msg.what = CMD_DELETE;
					msg.arg1 = count;
					msg.arg2 = deleteFolder ? 1 : 0;
					msg.sendToTarget();
				}
			}
		});
		cmdThread.start();
	}

	/**
	 * 删除单个文件
	 */
	public void deleteSingleFile(final AbsFile file) {
		// Used by the swipe-menu delete; the raw result code is forwarded for
		// CMD_DELETE_SINGLE_FILE to interpret.
		showLoading();
		cmdThread = new CancelableThread(new CancelableRunnable() {
			public void run() {
				int result = file.delete();
				if (!isCancelled()) {
					Message msg = mHandler.obtainMessage();
					msg.what = CMD_DELETE_SINGLE_FILE;
					msg.arg1 = result;
					msg.sendToTarget();
				}
			}
		});
		cmdThread.start();
	}

	public void renameFile(String newName) {
		// Only the first selected entry is renamed; an empty name or an empty selection returns
		// without feedback.
		if (TextUtils.isEmpty(newName))
			return;
		final String name = newName;
		List<AbsFile> files = new ArrayList<AbsFile>();
		files.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());
		if (files.size() == 0)
			return;
		final AbsFile file = files.get(0);
		// 检查是否重名，不能重名
		if (mFileList != null) {
			for (int i = 0; i < mFileList.size(); i++) {
				// A name clashes only with an entry of the same kind, so a file may take the name
				// of a folder; a clash posts result 0 without contacting the server.
				if (mFileList.get(i).isFile() == file.isFile() && name.equals(mFileList.get(i).getFileName())) {
					Message msg = mHandler.obtainMessage();
					msg.arg1 = 0;
					msg.what = CMD_RENAME;
					msg.sendToTarget();
					return;
				}
			}
		}
		showLoading();
		if (MySubjects.getInstance().getModeSubject().getMode() == 1) {
			MySubjects.getInstance().getModeSubject().setMode(0);
			MySubjects.getInstance().getModeSubject().Notify();
		}
		cmdThread = new CancelableThread(new CancelableRunnable() {
			public void run() {
				int result = file.renameTo(name);
				if (!isCancelled()) {
					Message msg = mHandler.obtainMessage();
					msg.arg1 = result;
					msg.what = CMD_RENAME;
					msg.sendToTarget();
				}
			}
		});
		cmdThread.start();
	}

	public void moveFiles(final SmartPath path) {
		final List<AbsFile> files = new ArrayList<AbsFile>();
		files.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());
		if (files.size() == 0)
			return;
		showLoading();
		if (MySubjects.getInstance().getModeSubject().getMode() == 1) {
			MySubjects.getInstance().getModeSubject().setMode(0);
			MySubjects.getInstance().getModeSubject().Notify();
		}
		cmdThread = new CancelableThread(new CancelableRunnable() {
			public void run() {
				int successCount = 0;
				int failedCount = 0;
				for (AbsFile file : files) {
					// Each file is counted separately as moved (result 1) or failed, so a partial
					// result is possible.
					if (file.moveTo(path) == 1) {
						successCount++;
					} else {
						failedCount++;
					}
				}
				if (!isCancelled()) {
					// The first selected file's name and id, with the destination path, let the
					// handler open the destination and scroll to that file.
					String name = files.get(0).getFileName();
					String fileId = files.get(0).getFileId();
					Message msg = mHandler.obtainMessage();
					msg.arg1 = successCount;
					msg.arg2 = failedCount;
					msg.what = CMD_MOVE;
					Bundle bundle = new Bundle();
					bundle.putString(KEY_FOLDER_NAME_PATH, path.namePath());
					bundle.putString(KEY_FOLDER_ID_PATH, path.idPath());
					bundle.putString(KEY_FILE_NAME, name);
					bundle.putString(KEY_FILE_ID, fileId);
					msg.setData(bundle);
					msg.sendToTarget();
				}
			}
		});
		cmdThread.start();
	}

	public void copyFiles(final SmartPath path) {
		final List<AbsFile> files = new ArrayList<AbsFile>();
		files.addAll(MySubjects.getInstance().getSelectFileSubject().getSelectedFiles());
		if (files.size() == 0)
			return;
		showLoading();
		if (MySubjects.getInstance().getModeSubject().getMode() == 1) {
			MySubjects.getInstance().getModeSubject().setMode(0);
			MySubjects.getInstance().getModeSubject().Notify();
		}
		cmdThread = new CancelableThread(new CancelableRunnable() {
			public void run() {
				int successCount = 0;
				int failedCount = 0;
				for (AbsFile file : files) {
					// Same counting as moveFiles, using copyTo.
					if (file.copyTo(path) == 1) {
						successCount++;
					} else {
						failedCount++;
					}
				}
				if (!isCancelled()) {
					String name = files.get(0).getFileName();
					String fileId = files.get(0).getFileId();
					Message msg = mHandler.obtainMessage();
					msg.arg1 = successCount;
					msg.arg2 = failedCount;
					msg.what = CMD_COPY;
					Bundle bundle = new Bundle();
					bundle.putString(KEY_FOLDER_NAME_PATH, path.namePath());
					bundle.putString(KEY_FOLDER_ID_PATH, path.idPath());
					bundle.putString(KEY_FILE_NAME, name);
					bundle.putString(KEY_FILE_ID, fileId);
					msg.setData(bundle);
					msg.sendToTarget();
				}
			}
		});
		cmdThread.start();
	}

	@Override
	public void onClick(View v) {
		// Every control is ignored until a server is set.
		if (mServer == null) {
			return; // 没有服务器不做操作
		}
		// Stays -1 unless a category layout was clicked; only then is callback1 notified after the
		// switch.
		int selectedId = -1;
		switch (v.getId()) {
		case R.id.iv_order://排序
			if (ll_order.getVisibility() == View.VISIBLE) {
				ll_order.setVisibility(View.GONE);
			} else {
				ll_order.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.iv_home_dir://跳转根目录
			// Clearing tempDirs first makes showmain commit an empty path into mDirs.
			tempDirs.clear();
			showmain();
			break;
		case R.id.iv_change_show://切换显示方式
			// showmode 0 is the list and 1 the grid; the icon is switched to the other mode's
			// symbol.
			if (showmode == 0) {
				iv_change_show.setImageResource(R.drawable.tool_bar_list);

				lv_files.setVisibility(View.GONE);
				swipeRefreshLayout.setVisibility(View.VISIBLE);
				showmode = 1;
			} else {
				iv_change_show.setImageResource(R.drawable.tool_bar_grid);
				lv_files.setVisibility(View.VISIBLE);
				swipeRefreshLayout.setVisibility(View.GONE);
				showmode = 0;
			}
			break;
		case R.id.iv_top://置顶
			scrollTop();
			break;
		case R.id.btn_add_file://空状态下的添加文件
			Intent intent = new Intent(getContext(), ActivityUploadServer.class);
			// The upload activity receives the path relative to the server root, taken from copies
			// of mDirs.
			intent.putExtra("namepath", getmDirs().namePath());
			intent.putExtra("idpath", getmDirs().idPath());
			startActivity(intent);
			break;
		case R.id.iv_search: {
			Intent i = new Intent(getActivity(), ActivitySearchResult.class);
			// Search receives the absolute path: the server root, followed by mDirs when below the
			// top level.
			SmartPath path = getRemoteServerPath();
			i.putExtra("KEY_NAME_PATH", path.namePath());
			i.putExtra("KEY_ID_PATH", path.idPath());
			startActivityForResult(i, REQUEST_SEARCH);
		}
			break;
		case R.id.iv_create_folder: // 创建文件夹
			createnewfolder();
			break;
		case R.id.backup2:
			ll_categories.setVisibility(View.GONE);
			break;
		case R.id.layout_videos:
			// Category ids passed to callback1: photos 0, videos 1, musics 3, documents 4, others
			// 5, all 6.
			selectedId = 1;
			break;
		case R.id.layout_photos:
			selectedId = 0;
			break;
		case R.id.layout_documents:
			selectedId = 4;
			break;
		case R.id.layout_musics:
			selectedId = 3;
			break;
		case R.id.layout_others:
			selectedId = 5;
			break;
		case R.id.layout_all:
			selectedId = 6;
			break;
		case R.id.order_backup:
			ll_order.setVisibility(View.GONE);
			break;
		case R.id.ll_order_name:
			// Switching from time to name resets sortNum to 0; tapping the already active option
			// increments sortNum instead. Either way Notify reaches this fragment's Update through
			// the attachment made in onCreateView.
			if (MySubjects.getInstance().getSortSubject().getSort() == 1) {
				MySubjects.getInstance().getSortSubject().setSortNum(0);
				MySubjects.getInstance().getSortSubject().setSort(0);
				MySubjects.getInstance().getSortSubject().Notify();

				tv_order_name.setTextColor(getContext().getResources().getColor(R.color.color_36458f));
				tv_order_time.setTextColor(getContext().getResources().getColor(R.color.color_4c5264));
				iv_order_name.setImageResource(R.drawable.namesort_over);
				iv_order_time.setImageResource(R.drawable.timesort);
				iv_order_name_select.setVisibility(View.VISIBLE);
				iv_order_time_select.setVisibility(View.GONE);
			} else {
				MySubjects.getInstance().getSortSubject().setSortNum(MySubjects.getInstance().getSortSubject().getSortNum() + 1);
				MySubjects.getInstance().getSortSubject().Notify();
			}
			ll_order.setVisibility(View.GONE);
			break;
		case R.id.ll_order_time:
			// Mirror of the name case: switching from name to time resets sortNum; tapping the
			// active option increments it.
			if (MySubjects.getInstance().getSortSubject().getSort() == 0) {
				MySubjects.getInstance().getSortSubject().setSortNum(0);
				MySubjects.getInstance().getSortSubject().setSort(1);
				MySubjects.getInstance().getSortSubject().Notify();

				tv_order_name.setTextColor(getContext().getResources().getColor(R.color.color_4c5264));
				tv_order_time.setTextColor(getContext().getResources().getColor(R.color.color_36458f));
				iv_order_name.setImageResource(R.drawable.namesort);
				iv_order_time.setImageResource(R.drawable.timesort_over);
				iv_order_name_select.setVisibility(View.GONE);
				iv_order_time_select.setVisibility(View.VISIBLE);
			} else {
				MySubjects.getInstance().getSortSubject().setSortNum(MySubjects.getInstance().getSortSubject().getSortNum() + 1);
				MySubjects.getInstance().getSortSubject().Notify();
			}
			ll_order.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		if (callback1 != null && selectedId != -1) {
			ll_categories.setVisibility(View.GONE);
			callback1.onSelect(selectedId);
		}
	}

	public void createnewfolder() {
		// The dialog's confirm button runs ConfirmCreateCallback, which validates the name and
		// creates the folder.
		DialogEditText.Builder builder = new DialogEditText.Builder(getActivity(), R.style.customizedEditTextDialog)
				.setTitle(R.string.create_folder).hideSubTitle().setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
				.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).setHintRes(R.string.type_in_folder_name)
				.setConfirmCallback(new ConfirmCreateCallback());
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivityResult:requestCode " + requestCode);
		Log.e(TAG, "onActivityResult:resultCode " + resultCode);
		// Only result code 999 is handled, whatever request produced it; data must then carry the
		// folder paths and file to show. locateFile opens that folder and scrolls to the file.
		switch (resultCode) {
		case 999:
			String folderNamePath = data.getStringExtra("RESULT_FOLDER_NAME_PATH");
			String folderIdPath = data.getStringExtra("RESULT_FOLDER_ID_PATH");
			String fileName = data.getStringExtra("RESULT_FILE_NAME");
			String fileId = data.getStringExtra("RESULT_FILE_ID");
			Log.e(TAG, "onActivityResult:fileId " + fileId);
			Log.e(TAG, "onActivityResult:fileName " + fileName);
			tempServer = mServer;
			tempDirs.clear();
			tempFileList.clear();
			locateFile(folderNamePath, folderIdPath, fileName, fileId);
			break;
		default:
			break;
		}
	}

	/**
	 * 获得网盘中的当前路径
	 * 
	 * @return
	 */
	private SmartPath getRemoteServerPath() {
		// The root is copied so appending mDirs does not change the server's own root path; at
		// depth 0 the result is just the root.
		SmartPath path = mServer.getRootDir().copy();
		if (rootpagecount != 0) {
			path.appendSelf(mDirs);
		}
		return path;
	}

	/**
	 * 获得网盘中的当前路径
	 * 
	 * @return
	 */
	private SmartPath getTempRemoteServerPath() {
		// Returns null when no server is pending; as a side effect it points nowDirs at tempDirs.
		// It is called from worker threads.
		if (tempServer == null) {
			return null;
		}
		SmartPath path = tempServer.getRootDir().copy();
		path.appendSelf(tempDirs);
		nowDirs = tempDirs;
		Log.e(TAG, "getTempRemoteServerPath: " + nowDirs.namePath());
		return path;
	}

	public boolean isCurrentDirRoot() {
		return rootpagecount == 0;
	}

	public void refreshFileList() {
		Log.e(TAG, "rootpagecount:"+rootpagecount);
		// At depth 0 the top-level authorized list is reloaded locally; deeper, the current mDirs
		// is listed again from mServer.
		if (rootpagecount == 0) {
			showmain();
		} else {
			tempServer = mServer;
			tempDirs.clear();
			tempDirs.appendSelf(mDirs);
			tempFileList.clear();
			showFileList();
		}

	}

	/**
	 * 进行用户身份验证
	 */
	protected void switchServer() {
		// Account verification runs on a worker, and an IOException is reported as a failed login
		// (arg1 0) through the same CMD_LOGIN message.
		if (tempServer != null) {
			showLoading();
			cmdThread = new CancelableThread(new CancelableRunnable() {
				@Override
				public void run() {

					try {
						boolean isLoginSuccess = ((AbsRemoteServer) tempServer).verifyAccount();
						if (!isCancelled()) {
							Message msg = mHandler.obtainMessage();
							msg.what = CMD_LOGIN;
							msg.arg1 = isLoginSuccess ? 1 : 0;
							msg.sendToTarget();
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (!isCancelled()) {
							Message msg = mHandler.obtainMessage();
							msg.what = CMD_LOGIN;
							msg.arg1 = 0;
							msg.sendToTarget();
						}
					}

				}
			});
			cmdThread.start();
		}
	}

	/**
	 * 显示tempDirs文件夹下的文件，并显示在Listview上
	 */
	protected void showFileList() {
		// Lists tempDirs asynchronously through newListFiles and reports through the callback,
		// which checks the worker's cancel flag before posting.
		if (tempServer != null) {
			showLoading();
			cmdThread = new CancelableThread(new CancelableRunnable() {
				@Override
				public void run() {
					SmartPath path = getTempRemoteServerPath();

					Log.e(TAG, "confirm1: " + path.namePath());
					// When the absolute path is exactly "/homes", fillInTempFileArray keeps only
					// the entry named after the current user.
					final boolean isHomes = "/homes".equals(path.namePath());
					final long st = System.currentTimeMillis();
					tempServer.newListFiles(path, new ListFileCallback() {
						@Override
						public void onSuccess(AbsFile[] folders) {
							Log.e(TAG, "onSuccess onSuccess");
							fillInTempFileArray(folders, isHomes);
							if (!isCancelled()) {
								Message msg = mHandler.obtainMessage();
								msg.what = CMD_LIST;
								msg.sendToTarget();
							}
						}

						@Override
						public void onFailed(int errCode) {
							Log.e(TAG, "onFailed onFailed:" + errCode);
							// A 401 error clears the staged list before reporting; any other
							// failure reports the same error message, so both end in the
							// permission-style empty view.
							if (errCode == 401) {// 无权限打开
								tempFileList.clear();
								if (!isCancelled()) {
									Message msg = mHandler.obtainMessage();
									msg.what = CMD_LIST_ERROR;
									msg.sendToTarget();
								}
							} else if (!isCancelled()) {
								mHandler.sendEmptyMessage(CMD_LIST_ERROR);
							}
						}
					});
				}
			});
			cmdThread.start();
		} else {
			Log.e(TAG, "temp service null");
		}
	}

	/**
	 * 
	 * @param namePath
	 *            文件夹名字路径
	 * @param idPath
	 * @param fileName
	 * @param fileId
	 */
	public void locateFile(final String namePath, final String idPath, final String fileName, final String fileId) {

		// Does nothing without a pending server or when either path does not start with that
		// server's root path.
		if (tempServer != null) {
			SmartPath path = tempServer.getRootDir();
			if (!namePath.startsWith(path.namePath()) || !idPath.startsWith(path.idPath())) {
				return;
			}
			tempDirs.clear();

			// replaceFirst treats the root path as a regular-expression pattern and removes its
			// first match, leaving the part below the root.
			String name = namePath.replaceFirst(path.namePath(), "");
			String id = idPath.replaceFirst(path.idPath(), "");
			tempDirs.appendSelf(name, id, true);
            // The depth follows from the located path, so back navigation later walks up from that
            // folder.
            rootpagecount = tempDirs.getDepth();
            showLoading();
			cmdThread = new CancelableThread(new CancelableRunnable() {
				@Override
				public void run() {
					SmartPath path = getTempRemoteServerPath();
					boolean isHomes = "/homes".equals(path.namePath());
					// listFiles runs synchronously on the worker. If it yields null,
					// fillInTempFileArray leaves tempFileList as it is; callers clear it
					// beforehand, so such a folder shows as empty.
					AbsFile[] folders = tempServer.listFiles(path, null);
					fillInTempFileArray(folders, isHomes);
					if (!isCancelled()) {
						Message msg = mHandler.obtainMessage();
						msg.what = CMD_LIST;
						msg.obj = new Pair<String, String>(fileName, fileId);
						msg.sendToTarget();
					}

				}
			});
			cmdThread.start();
		}
	}

	@Override
	public void openFolder(AbsFile folderFile) {
		// At depth 0 the rows come from the authorized list, so the base path is taken from the
		// folder's own parent path, and mDirs is replaced at once, before the listing arrives.
		if (rootpagecount == 0) {
			tempDirs.clear();
			mDirs = folderFile.getFolder();
			Log.e(TAG, "mdirs:" + mDirs.nameString());
			tempDirs.appendSelf(mDirs);
			tempDirs.appendSelf(folderFile.getFileName(), folderFile.getFileId(), false);

			tempFileList.clear();
			showFileList();
		} else {
			// Deeper down, the new path is the current mDirs plus the opened folder.
			tempDirs.clear();
			tempDirs.appendSelf(mDirs);
			Log.e(TAG, "mdirs:" + mDirs.nameString());
			tempDirs.appendSelf(folderFile.getFileName(), folderFile.getFileId(), false);
			tempFileList.clear();
			showFileList();
		}
		// The depth grows immediately, without waiting for the listing to succeed.
		rootpagecount++;
		Log.e(TAG, "openFolder: " + rootpagecount);
	}

	/**
	 * 打开上一层目录
	 * 
	 * @return true打开上一层，false不打开上一层
	 */
	private boolean openUpperDirectory() {
		// Above depth 1 the parent is listed again. For example, at depth 3 the counter becomes 2,
		// the last segment of mDirs is removed and kept, and the handler later scrolls back to
		// that folder.
		if (FragmentServer.rootpagecount > 1) {
			FragmentServer.rootpagecount--;
			showLoading();
			tempServer = mServer;
			tempDirs.clear();
			tempDirs.appendSelf(mDirs);
			tempFileList.clear();
			final Pair<String, String> folder = tempDirs.removeLast();
			cmdThread = new CancelableThread(new CancelableRunnable() {

				@Override
				public void run() {
					SmartPath path = getTempRemoteServerPath();
					AbsFile[] folders = tempServer.listFiles(path, null);
					boolean isHomes = "/homes".equals(path.namePath());
					fillInTempFileArray(folders, isHomes);
					if (!isCancelled()) {
						Message msg = mHandler.obtainMessage();
						msg.what = CMD_LIST_UPPER_FOLDER;
						Bundle data = new Bundle();
						data.putString(KEY_FOLDER_NAME, folder.first);
						data.putString(KEY_FOLDER_ID, folder.second);
						msg.setData(data);
						msg.sendToTarget();
					}

				}
			});
			cmdThread.start();
			return true;
		}
		// Here depth is 0 or 1, so the shared path is emptied. From depth 1, back returns to the
		// top-level list; at depth 0 it returns false so the caller can handle back itself.
		nowDirs = new SmartPath();
		if (FragmentServer.rootpagecount == 1) {
			FragmentServer.rootpagecount--;
			showmain();
			cmdThread.cancel();
			return true;

		}
		return false;
	}

	public void showmain() {
		// No network call: the top-level authorized list is staged and committed through the same
		// CMD_LIST path. mDirs receives whatever tempDirs holds at that moment.
		rootpagecount = 0;
		tempFileList.clear();
		tempFileList.addAll(FolderAuthorizedList.getFileList_authorized());
		Message msg = mHandler.obtainMessage();
		msg.what = CMD_LIST;
		msg.sendToTarget();
	}

	private void fillInTempFileArray(AbsFile[] files, boolean isHomes) {
		// A null array leaves the staged list untouched; otherwise it is rebuilt from scratch on
		// the calling worker thread.
		if (files == null) {
			return;
		}
		tempFileList.clear();
		String userName = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getFileName() == null)
				continue;
			// Entries with a null name or a name starting with "." are skipped.
			if (files[i].getFileName().startsWith(".")) {// 隐藏文件
				continue;
			}
			// In the homes folder only the entry equal to the current display user is kept:
			// entries "u1", "u2" and ".x" with user "u2" yield only "u2".
			if (isHomes) {// 限制只显示用户名文件夹
				if (files[i].getFileName().equals(userName)) {
					tempFileList.add(files[i]);
				}
			} else {
				tempFileList.add(files[i]);
			}

		}
	}

	public void hidePopButtons() {
		// Hides both floating buttons; showPopButtons only ever shows the top button.
		iv_top.setVisibility(View.GONE);
		iv_home_dir.setVisibility(View.GONE);
	}

	public void showPopButtons(boolean showTop) {
		// Any pending auto-hide is dropped before a new one is queued, so the button stays visible
		// for 2 s after the most recent call.
		mHandler.removeMessages(HIDE_POP_BUTTONS);
		iv_top.setVisibility(showTop ? View.VISIBLE : View.GONE);
		mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
	}

	public boolean onBackKeyPressed() {
		// While an operation is running, back abandons it: the spinner and selection are cleared
		// and the worker is cancelled so its result is never posted.
		if (isShowingLoading) {
			hideLoading();
			MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().clear();
			MySubjects.getInstance().getSelectFileSubject().setFileAllSelected(false);
			MySubjects.getInstance().getSelectFileSubject().Notify();
			if (cmdThread != null) {
				cmdThread.cancel();
			}
			return true;
		}

		// Otherwise back means going up one folder, and false means nothing was left to go up.
		return openUpperDirectory();
	}

	public void scrollTop() {
		// The scroll is posted so it runs after pending layout passes, and only the list view
		// scrolls to position 0, offset 0, over 10 ms.
		lv_files.post(new Runnable() {

			@Override
			public void run() {
				lv_files.smoothScrollToPositionFromTop(0, 0, 10);
			}
		});

	}

	public void scrollToFile(String fileName, String fileId) {
		// A null name means no file should be targeted, so the list stays where it is.
		if (fileName == null) {
			return;
		}
		int position = getFileIndex(fileName, fileId);
		if (position >= 0) {
			lv_files.smoothScrollToPositionFromTop(position, 0, 10);
		}
	}

	public void scrollToItem(int position) {
		if (position >= 0) {
			lv_files.smoothScrollToPositionFromTop(position, 0, 10);
		}
	}

	private int getFileIndex(String name, String id) {
		// Both name and id are compared with FileUtil.fileNameEqualsIgnoreEnding. The first
		// match's position is returned, or 0 when nothing matches, which is the same as the first
		// row.
		int index = -1;
		for (AbsFile file : mFileList) {
			index++;
			if (FileUtil.fileNameEqualsIgnoreEnding(file.getFileName(), name)
					&& FileUtil.fileNameEqualsIgnoreEnding(file.getFileId(), id)) {
				return index;
			}
		}
		return 0;
	}

	/**
	 * Validates the folder name in order: blank after trimming, then illegal characters, then a
	 * clash with an existing folder in the current listing. Only a name that passes all three
	 * reaches the server.
	 */
	class ConfirmCreateCallback implements DialogEditText.ConfirmCallback {

		@Override
		public void confirm(final CharSequence txt) {
			String name = txt.toString();
			if (TextUtils.isEmpty(name.trim())) {
				Toast.makeText(FragmentServer.this.getActivity(), R.string.error_empty_folder_name, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (!FileUtil.isFolderLegal(txt)) {
				Toast.makeText(FragmentServer.this.getActivity(), R.string.create_folder_name_illegal,
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(name))
				return;
			if (mFileList != null) {
				for (int i = 0; i < mFileList.size(); i++) {
					// Only folders are compared, so a file with the same name does not block
					// creation.
					if (!mFileList.get(i).isFile() && name.equals(mFileList.get(i).getFileName())) {
						Message msg = mHandler.obtainMessage();
						msg.what = CMD_CREATE;
						Bundle bundle = new Bundle();
						bundle.putBoolean(KEY_CREATE_RESULT, false);
						msg.setData(bundle);
						msg.sendToTarget();
						return;
					}
				}
			}
			showLoading();
			cmdThread = new CancelableThread(new CancelableRunnable() {

				@Override
				public void run() {
					CreateFolderCallback callback = new CreateFolderCallback() {

						@Override
						public void onSuccess(SmartPath path) {
							// All three outcomes post CMD_CREATE; an existing folder is reported
							// as a failure, just like an error.
							if (!isCancelled()) {
								Message msg = mHandler.obtainMessage();
								msg.what = CMD_CREATE;
								Bundle bundle = new Bundle();
								bundle.putBoolean(KEY_CREATE_RESULT, true);
								msg.setData(bundle);
								msg.sendToTarget();
							}
						}

						@Override
						public void onFolderExists(SmartPath path) {
							if (!isCancelled()) {
								Message msg = mHandler.obtainMessage();
								msg.what = CMD_CREATE;
								Bundle bundle = new Bundle();
								bundle.putBoolean(KEY_CREATE_RESULT, false);
								msg.setData(bundle);
								msg.sendToTarget();
							}
						}

						@Override
						public void onFailed(SmartPath path) {
							if (!isCancelled()) {
								Message msg = mHandler.obtainMessage();
								msg.what = CMD_CREATE;
								Bundle bundle = new Bundle();
								bundle.putBoolean(KEY_CREATE_RESULT, false);
								msg.setData(bundle);
								msg.sendToTarget();
							}

						}

					};
					// The folder is created under the absolute path of the current mDirs.
					SmartPath path = getRemoteServerPath();
					mServer.createFolder(path, txt.toString(), callback);
				}
			});
			cmdThread.start();
		}
	}

	@Override
	public void Update(int flag) {
		// Only flag 2 re-sorts the shared list and redraws both views; other flags are ignored.
		switch (flag) {
		case 2:
			Collections.sort(mFileList, new FileSorter());
			adapterFile.notifyDataSetChanged();
			adapterFile_r.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	//存储选择预览的文件
	private AbsFile absFile;

	@Override
	public void previewFile(final AbsFile file) {
		// A new preview starts with no app chosen, so a pending CMD_OPEN keeps waiting.
		hasSelect = false;
		absFile = file;//保存选中的对象
		String a = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UCloud/" + file.getFileTime();
		File localBase = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/UCloud");
		// Both the file-time folder and the file path are resolved canonically; a name that
		// resolves outside its folder (for example one containing "..") is refused.
		if (!isInsideFolder(localBase, new File(a))
				|| !isInsideFolder(new File(a), new File(a + "/" + file.getFileName()))) {
			Toast.makeText(getActivity(), R.string.preview_not_supported, Toast.LENGTH_SHORT).show();
			return;
		}

		MyLocalHostServer.getInstance().setDownloadDir(a);
		File localDir = new File(a);
		// The remote folder's name path is kept so upload can send an edited copy back to the same
		// folder.
		uploadPath = file.getFolder().namePath();
		if (!localDir.exists()) {
			localDir.mkdirs();
		} else {
			if (localDir.isFile()) {
				localDir.mkdirs();
			}
		}
		String localPath = a + "/" + file.getFileName();
		File local = new File(localPath);
		if (local.exists()) {//已下载
			// A local copy is reused only if its length equals the remote size; for example, 1000
			// bytes against a remote 1024 is deleted and downloaded again.
			if (local.length() == file.getFileSize()) {//文件大小一致
				previewFile1(file, true);
			} else {//删除，重新下载
				local.delete();
				download(file);
			}
		} else {//未下载
			download(file);
		}
	}

	@Override
	public void doFinish() {

	}

	private static boolean isInsideFolder(File base, File target) {
		// Canonical paths resolve "." and ".." segments. A trailing separator is ensured so
		// "/data/ab" is not treated as inside "/data/a"; an IOException counts as outside.
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	//业务方法
	public void previewFile2() {
		// Opens absFile's local copy from the current download folder, and quietly does nothing if
		// that path resolves outside the folder.
		String downloadDir = MyLocalHostServer.getInstance().getDownloadPath().namePath();
		String openPath = downloadDir + "/" + absFile.getFileName();
		final File openFile = new File(openPath);
		if (!isInsideFolder(new File(downloadDir), openFile)) {
			return;
		}
		filepathOld = openPath;
		wpsUtil = new WpsUtil(this, getActivity(), Boolean.valueOf(true));
		if (openFile.exists()) {
			// When FileUtil.selectApp returns 1 for the chosen package, the file opens through
			// wpsUtil; otherwise an explicit intent targets the chosen package and activity class.
			if (FileUtil.selectApp(value1) == 1) {
				wpsUtil.openDocument(openFile, value1);
			} else {
				Log.e(TAG, "previewFile2: " + value1 + "|||" + value1_class);
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(value1, value1_class));
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				//判断版本是否在7.0以上
				if (Build.VERSION.SDK_INT >= 24) {
					StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
					StrictMode.setVmPolicy(builder.build());
				}
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// 激活目标应用组件
				List<ResolveInfo> resInfoList = getActivity().getPackageManager().
						queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				// Read and write access to the file URI is granted to every activity that resolves
				// the intent.
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					getActivity().grantUriPermission(packageName, Uri.fromFile(openFile), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				intent.setData(Uri.fromFile(openFile));
				getActivity().startActivity(intent);
				if (Build.VERSION.SDK_INT >= 24) {
					StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
					builder.detectAll();
					StrictMode.setVmPolicy(builder.build());
				}
			}
			// Marks that a file was handed to a viewer and records its modification time, so
			// openSelect can tell on resume whether it was edited.
			hasSave = true;
			lastModified = openFile.lastModified();
		}
	}

	/**
	 * Package name and activity class of the app chosen to open the file.
	 */
	private String value1 = "";
	private String value1_class = "";

	private void initCallback() {
		callback = new DialogOpenFile.SelectOpenFileCallback() {
			@Override
			public void start(String values1, String class1) {
				value1 = values1;
				value1_class = class1;
				hasSelect = true;
				//如果有任务，直接读任务队列，定时获取，如果没有，直接预览
				if (taskRuning1.size() > 0) {
					new DialogOpenLoading.Builder(getContext())
							.setAbsFile(absFile)
							.setTask(task)
							.setCancelCallback(new DialogOpenLoading.CancelCallback() {//取消回调
								@Override
								public void cancel() {
									// Cancelling the dialog removes the current task from the open
									// queue.
									TaskUtil.getInstance().getOpenTaskList().remove(task);
								}

								@Override
								public void dismiss() {
									Log.e(TAG, "dismiss: ");
									// Dismissal restarts polling only if no CMD_START is already
									// queued, so polls are not doubled.
									if (!mHandler.hasMessages(CMD_START))//如果没有接受到消息
										mHandler.sendEmptyMessage(CMD_START);
								}
							})
							.show();
				} else {
					previewFile2();
				}
			}

			@Override
			public void finash() {
			}
		};	}

	//加载工程 临时存储下载文件的实体
	private MyAbsTask task;

	private String uploadPath = "";

	public void previewFile1(AbsFile file, boolean read) {
		// FileUtil.hasAlways yields a default (package, class) pair for the file's extension, or
		// null when none is set. An empty package name leads to no action.
		final String[] value = FileUtil.hasAlways(FileUtil.getFileExtensionChar(file), getContext());
		if (!(null == FileUtil.hasAlways(FileUtil.getFileExtensionChar(file), getContext()))) {
			if (!"".equals(value[0])) {
				Log.e(TAG, "previewFile1: " + value[0] + "|||" + value[1]);
				// read is true when a complete local copy already exists, so the file opens
				// immediately. Otherwise the choice goes through callback.start, which waits for
				// the running download.
				if (read) {
					value1 = value[0];
					value1_class = value[1];
					previewFile2();
				} else {
					callback.start(value[0], value[1]);
				}
			}
		} else {
			// Without a default app, a dialog lists the apps that can open the file, and the
			// user's pick arrives through callback.
			List<ResolveInfo> list = FileUtil.getOpenApps(file, getContext());
			new DialogOpenFile.Builder(getContext())
					.setList(list)
					.setCallback(callback)
					.setConfirmCallback(new DialogOpenFile.ConfirmCallback() {
						@Override
						public void confirm() {
							Log.e(TAG, "previewFile1: ");
						}
					}).show();
		}
	}

	private DialogOpenFile.SelectOpenFileCallback callback;

	@Override
	public void onResume() {
		super.onResume();
		// Returning from the viewer app is when an edited copy can be detected and offered for
		// upload.
		openSelect();
	}

	private void openSelect() {
		// Prompts only after previewFile2 handed a file out, and only if its modification time
		// changed or doRequest reported a save. Cancelling the prompt deletes the local copy.
		if (hasSave) {
			final File fileNew = new File(filepathOld);
			if (fileNew.exists()) {
				if (fileNew.lastModified() != lastModified || fileExit) {
					new DialogAlert.Builder(getActivity(), R.style.customizedEditTextDialog)
							.setTitle("是否将修改文件保存回服务器")
							.setConfirmCallback(new DialogAlert.ConfirmCallback() {
								@Override
								public void confirm() {
									upload(fileNew.getAbsolutePath());
								}
							})
							.setCancelCallback(new DialogAlert.CancelCallback() {
								@Override
								public void cancel() {
									new File(filepathOld).delete();
								}
							})
							.show();
				}
			}
		}
		// Both flags are reset on every resume, so each opened file is checked at most once.
		fileExit = false;
		hasSave = false;
	}

	/**
	 * hasSelect: an app has been chosen. hasSave: a local file was opened in an app. fileExit:
	 * wpsUtil reported a saved file.
	 */
	private boolean hasSelect = false;
	private boolean hasSave = false;
	private boolean fileExit = false;
	//接收修改完成的文件地址
	@Override
	public void doRequest(String filepathNew) {
		// Both paths point at the reported file, so openSelect checks it and upload sends it.
		this.filepathNew = filepathNew;
		filepathOld = filepathNew;
		fileExit = true;
	}

	/**
	 * filepathOld is the file that is checked and uploaded; filepathNew is deleted as well after a
	 * successful upload; lastModified is that file's time when it was opened.
	 */
	private String filepathOld = "";
	private String filepathNew = "";
	private long lastModified;
	//第一次远程下载
	private void download(AbsFile file) {
		// Queues a download of absFile into the folder previewFile set. The task is watched
		// through taskRuning1 and CMD_START, edit mode is left, and the user is asked which app to
		// use while the transfer runs.
		final AbsRemoteServer server = (AbsRemoteServer) file.getAttachedServer();
		final SmartPath localPath = MyLocalHostServer.getInstance().getDownloadPath();
		if (localPath == null) {
			Log.e(TAG, "download: localPath is null");
		} else {
			Log.e(TAG, "download: " + localPath.namePath());
		}
		MyLocalHostServer local = MyLocalHostServer.getInstance();
		// The fourth argument is 1 here and 0 in upload; the task is inserted into both TaskUtil
		// queues before polling starts.
		task = NormalTask.create(file, local, local.getDownloadPath(), 1, Configurations.getUploadSpeed(getContext()));

		task.isdownload = false;
		taskRuning1.add(task);
		task.setIp(Contracts.BASIC_URL);
		task.setUserName(MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser());
		TaskUtil.getInstance().insertTask2(task);
		TaskUtil.getInstance().insertTask(task);
		mHandler.sendEmptyMessage(CMD_START);
		MySubjects.getInstance().getDownloadTaskSubject().Notify(); // 通知Observer做通知添加
		MySubjects.getInstance().getModeSubject().setMode(0);
		MySubjects.getInstance().getModeSubject().Notify();//打开后，退出编辑模式
		previewFile1(absFile, false);
	}


	private void upload(String path) {
		// Rebuilds an upload task from the remote folder kept in uploadPath, the local edited file
		// and the server's configured upload path. ServerContainer state is saved, then CMD_UPLOAD
		// polling starts.
		task = NormalTask.recreate(uploadPath, path, absFile, mServer,
				ServerContainer.getInstance().getServerUploadPath(mServer.getServerIdentifier()), 0, Configurations.getUploadSpeed(getContext()));
		task.setIp(Contracts.BASIC_URL);
		task.setUserName(MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser());
		TaskUtil.getInstance().insertTask2(task);
		TaskUtil.getInstance().insertTask(task);
		MySubjects.getInstance().getUploadTaskSubject().Notify();
		MySubjects.getInstance().getModeSubject().setMode(0);
		MySubjects.getInstance().getModeSubject().Notify();
		ServerContainer.getInstance().save(getActivity());
		mHandler.sendEmptyMessage(CMD_UPLOAD);
	}

	public void showPopWindowCategories() {
		ll_categories.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.e(TAG, "onSaveInstanceState: ");
		// Saves the pending relative folder path; onViewStateRestored only reads and logs these
		// values.
		String namePath;
		String idPath;
		SmartPath tempDirs = this.tempDirs;
		if (tempDirs != null) {
			namePath = tempDirs.namePath();
			idPath = tempDirs.idPath();
			outState.putString("namePath", namePath);
			outState.putString("idPath", idPath);

		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {

		Log.e(TAG, "onViewStateRestored: ");
		//获取刚刚的状态

		if (savedInstanceState != null) {
			String namePath = savedInstanceState.getString("namePath");
			String idPath = savedInstanceState.getString("idPath");
			Log.e(TAG, "onViewStateRestored:namePath " + namePath);
			Log.e(TAG, "onViewStateRestored:idPath " + idPath);
		}

		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * Receives the category id chosen in the categories overlay.
	 */
	private SelectCategoryCallback callback1;

	public interface SelectCategoryCallback {
		void onSelect(int select);
	}

	public void setCallback(SelectCategoryCallback callback) {
		this.callback1 = callback;
	}

	public void openLocalFile(String filePath) {

		// A regular file opens in a viewer. On API 24 and above it is shared as a FileProvider
		// content URI with a temporary read grant; below that, a plain file URI is used.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		File file = new File(filePath);

		if (file.exists()) {
			if (file.isFile()) {


				if (Build.VERSION.SDK_INT >= 24) {
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 给目标应用一个临时授权
					Uri contentUri = FileProvider.getUriForFile(this.getActivity(), "cn.fentelin.udrive.provider", file);
					intent.setDataAndType(contentUri, FileUtil.getMIMEString(file.getName()));
				} else {
					Uri uri = Uri.fromFile(file);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(uri, FileUtil.getMIMEString(file.getName()));
				}

				getActivity().startActivity(intent);


			} else {
				// 请求刷新列表
				Intent intent1 = new Intent("OPEN_FOLDER_ACTION");
				intent1.putExtra(KEY_FOLDER_NAME_PATH, task.getDesFolder().appendPath(task.getFileName()));
				intent1.putExtra(KEY_FOLDER_ID_PATH, task.getDesFolder().appendPath(task.getFileName()));
				Log.e(TAG, "onClick: " + task.getDesFolder().appendPath(task.getFileName()));

				intent1.putExtra(KEY_FILE_NAME, task.getFileName());
				intent1.putExtra(KEY_FILE_ID, task.getFileName());
				getActivity().sendBroadcast(intent1);
			}
		} else {
			Toast.makeText(getActivity(), R.string.file_not_exists, Toast.LENGTH_SHORT).show();
		}

	}
}
