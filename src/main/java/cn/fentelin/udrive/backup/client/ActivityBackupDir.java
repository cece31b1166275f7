/*
 * Lets the user browse the folders of one remote server, picked by index from ServerContainer, and
 * choose a folder under which a backup folder is found or created. The result goes back to the
 * caller through setResult with RESULT_BACKUP_PATH. Each listing runs on a worker thread kept in
 * cmdThread, which fills tempFileList and posts a message to mHandler. The handler drops any
 * message whose obj is not the current cmdThread, so only the newest listing reaches fileList and
 * the adapter. Confirming runs this chain: checkAvailableBackupFolders, then the dialogs from
 * showCreatePrompt, then confirmModelName or confirmContactModelName, then the CMD_CONFIRM_MODEL
 * or CMD_CONFIRM_MODEL_CONTACT result.
 */
package cn.fentelin.udrive.backup.client;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.backup.adapter.AdapterBackupServerFolder;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.MyAnimationDrawable;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.data.FileExistsResult;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 备份路径选择界面
 */
public class ActivityBackupDir extends BaseActivity implements View.OnClickListener {
	
	/**
	 * 日志标识
	 */
	private static final String		TAG								= "ActivityBackupDir";
	
	/**
	 * Value of the BACKUP_DIR_TAG_MODEL extra that selects the file flow. That flow also finds or
	 * creates PHOTO, VIDEO and FILES subfolders under the chosen folder.
	 */
	public static final int			MODEL_FILE						= 0;
	/**
	 * Value of the BACKUP_DIR_TAG_MODEL extra that selects the contact flow. Its default folder
	 * name is "CONTACTS" and it creates no subfolders.
	 */
	public static final int			MODEL_CONTACT					= 1;
	
	/**
	 * 设置备份路径成功的返回码
	 */
	public static final int			RESULT_BACKUP_PATH				= 3001;
	
	/**
	 * 显示动画
	 */
	private static final int		PLAY_ANIMATION					= 9999;
	/**
	 * Delay in milliseconds before PLAY_ANIMATION posts itself again, so the loading animation
	 * restarts every 1700 ms until hideLoading or onDestroy removes the pending message.
	 */
	private static final int		ANIMATION_DURATION				= 1700;							// 动画播放完毕的上限时间
	
	/**
	 * 如果2秒不操作按钮，按钮则隐藏
	 */
	private static final int		HIDE_BUTTON_DELAY				= 2000;
	/**
	 * Message sent HIDE_BUTTON_DELAY ms after showPopButtons; showPopButtons cancels any pending
	 * one first, so the timer restarts on each call.
	 */
	private static final int		HIDE_POP_BUTTONS				= 9898;							// 隐藏按钮
	private ImageView				iv_top;															// 一个圆形的箭头，点击快速返回返回顶部
	private ImageView				iv_home;														// 一个圆形的房子，点击跳转到远程文件目录根目录
	
	/**
	 * 展示备份的文件路径显示
	 */
	private HorizontalScrollView	hs_dir;
	private TextView				tv_dir;
	
	/**
	 * Message codes posted by the worker threads back to mHandler; each one matches a case in
	 * handleMessage.
	 */
	private static final int		CMD_LIST						= 3;							// 加载某一个文件列表
	private static final int		CMD_LIST_UPPER_FOLDER			= 4;							// 加载上层文件目录列表
	private static final int		CMD_CREATE						= 5;							// 创建文件夹
	private static final int		CMD_CHECK_FOLDER				= 9;							// 检查文件夹
	private static final int		CMD_CONFIRM_MODEL				= 10;
	private static final int		CMD_CONFIRM_MODEL_CONTACT		= 11;
	
	/**
	 * Bundle keys that carry the folder being left from openUpperDirectory to the
	 * CMD_LIST_UPPER_FOLDER case.
	 */
	private static final String KEY_FOLDER_ID ="KEY_FOLDER_ID";
	private static final String KEY_FOLDER_NAME ="KEY_FOLDER_NAME";



	/**
	 * Bundle keys used by the background checks and the confirm results. The KEY_ constants
	 * declared public here are written into the result Intent for the caller.
	 */
	private static final String		CHECK_FOLDER_EXISTS				= "CHECK_FOLDER_EXISTS";
	private static final String		CHECK_FOLDER_NAMES				= "CHECK_FOLDER_NAMES";

	private static final String		CONFIRM_MODEL_RESULT			= "CONFIRM_MODEL_RESULT";
	private static final String		CONFIRM_MODEL_NAME				= "CONFIRM_MODEL_NAME";
	private static final String		CONFIRM_MODEL_ID				= "CONFIRM_MODEL_ID";
	private static final String		CONFIRM_CATEGORY_RESULT			= "CONFIRM_CATEGORY_RESULT";
	private static final String		CONFIRM_CATEGORY_PHOTO_ID		= "CONFIRM_CATEGORY_PHOTO_ID";
	private static final String		CONFIRM_CATEGORY_VIDEO_ID		= "CONFIRM_CATEGORY_VIDEO_ID";
	public static final String		KEY_PHOTO_ID					= "KEY_PHOTO_ID";
	public static final String		KEY_VIDEO_ID					= "KEY_VIDEO_ID";
	private static final String		CONFIRM_CATEGORY_FILES_ID		= "CONFIRM_CATEGORY_FILES_ID";
	public static final String		KEY_FILES_ID					= "KEY_FOLDER_ID";
	private static final String		CONFIRM_CATEGORY_CONTACTS_ID	= "CONFIRM_CATEGORY_CONTACTS_ID";
	public static final String		KEY_CONTACT_ID					= "KEY_CONTACT_ID";

	/**
	 * Intent extra holding MODEL_FILE or MODEL_CONTACT; read in onCreate into currModel.
	 */
	public static final String		BACKUP_DIR_TAG_MODEL			= "tag_model";



	/**
	 * Backing list of the adapter. It is changed only on the main thread, from the handler or
	 * before a new listing starts.
	 */
	private List<AbsFile>			fileList						= new ArrayList<AbsFile>();		// 现在展示的文件列表
	/**
	 * Written by the worker thread under its own lock and copied into fileList by the handler.
	 * This keeps the adapter list off the worker thread.
	 */
	private List<AbsFile>			tempFileList					= new ArrayList<AbsFile>();
	private ListView				lv_folder;
	private AdapterBackupServerFolder	adapterBackupServerFolder;

	/**
	 * Path below the server root dir that is being shown; depth 0 means the root itself.
	 */
	private SmartPath				dirs;
	private Button					btn_create_dir;
	/**
	 * Position of the server in ServerContainer's list. It is checked against the list size in
	 * onCreate and returned in the result Intent.
	 */
	private int						serverIndex;
	private Button					btn_confirm;
	//返回按钮
	private ImageView				iv_back;
	//加载中的等待界面
	private FrameLayout				layout_loading;
	//动态图
	private ImageView				iv_loading;
	//存放文件的界面
	private RelativeLayout			layout_files;
	/**
	 * Extras of the result Intent built in the CMD_CONFIRM_MODEL and CMD_CONFIRM_MODEL_CONTACT
	 * cases; KEY_SERVER_INDEX is also read from the launching Intent.
	 */
	public static final String		KEY_SERVER_INDEX				= "KEY_SERVER_INDEX";
	public static final String		KEY_NAME_PATH					= "KEY_NAME_PATH";
	public static final String		KEY_ID_PATH						= "KEY_ID_PATH";
	public static final String		KEY_MODEL_NAME					= "KEY_MODEL_NAME";
	public static final String		KEY_MODEL_ID					= "KEY_MODEL_ID";


	
	/**
	 * Name path of the server root dir. showFileList and openUpperDirectory compare against it to
	 * hide the back arrow at the top level.
	 */
	private String rootPath;
	/**
	 * 远程服务器
	 */
	private AbsRemoteServer	mServer;

	/**
	 * 对列表的业务处理
	 */
	private volatile Thread cmdThread;
	/**
	 * 基础任务处理器
	 */
	private Handler mHandler = new Handler() {
		// Runs on the main thread, so every view update from the worker threads is routed through
		// here as a message.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case PLAY_ANIMATION: {
					MyAnimationDrawable.animateRawManuallyFromXML(R.drawable.loading, iv_loading, null, null);
					sendEmptyMessageDelayed(PLAY_ANIMATION, ANIMATION_DURATION);
				}
					break;
				case HIDE_POP_BUTTONS:{
					hidePopButtons();
				}
					break;
				case CMD_LIST: {
					// A newer listing has replaced cmdThread, so this older result is ignored.
					// Without this check, a slow listing could overwrite the folder the user has
					// since opened.
					if (msg.obj != cmdThread) {
						break;
					}
					hideLoading();
					// The list is rebuilt from the worker's snapshot taken under the tempFileList
					// lock, then sorted with FileSorter before the adapter is told.
					if (fileList.size() > 0) {
						fileList.clear();
					}
					synchronized (tempFileList) {
						fileList.addAll(tempFileList);
					}
					Collections.sort(fileList, new FileSorter()); // TODO 刷新取消排序
					adapterBackupServerFolder.notifyDataSetChanged();
					//当看到顶部时，会有个返回按钮
					Pair<String, String> folder = (msg.obj == null || !(msg.obj instanceof Pair)) ? null : (Pair<String, String>) msg.obj;
					// With no folder to return to, the list jumps to the first row and the top
					// button stays hidden.
					if (folder == null){
						lv_folder.setSelection(0);
						showPopButtons(false);
					}else{
						scrollToFile(folder.first, folder.second);
					}
					// 1300 类型的服务器不允许直接选择根目录
					if (dirs.getDepth() == 0 && mServer.getProtocol().getType() == 1300) {
						btn_confirm.setEnabled(false);
					} else {
						btn_confirm.setEnabled(true);
					}
				}
				break;

				case CMD_LIST_UPPER_FOLDER: {
					if (msg.obj != cmdThread) {
						break;
					}
					//更新显示目录结构
					hideLoading();
					if (fileList.size() > 0) {
						fileList.clear();
					}
					synchronized (tempFileList) {
						fileList.addAll(tempFileList);
					}
					Collections.sort(fileList, new FileSorter()); // TODO 刷新取消排序
					adapterBackupServerFolder.notifyDataSetChanged();
					String folderName = msg.getData().getString(KEY_FOLDER_NAME);
					String folderId   = msg.getData().getString(KEY_FOLDER_ID);
					// Finds the folder just left in the parent's listing, so the view scrolls back
					// to it. Example: leaving A/B lists A and scrolls to B's row. The top button
					// is shown only when that row is not the first one.
					int index = getFileIndex(folderName, folderId);
					scrollToItem(index);
					showPopButtons(index > 0);
					if (dirs.getDepth() == 0 && mServer.getProtocol().getType() == 1300) {
						btn_confirm.setEnabled(false);
					} else {
						btn_confirm.setEnabled(true);
					}
				}
				break;

				// No stale-thread check here; arg1 is 1 when createFolder returned a pair and 0
				// when it returned null. On success the current folder is listed again so the new
				// folder appears.
				case CMD_CREATE:
					hideLoading();
					if (msg.arg1 > 0){
						showFileList();
						Toast.makeText(ActivityBackupDir.this, R.string.create_folder_success, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ActivityBackupDir.this, R.string.create_folder_failed, Toast.LENGTH_SHORT).show();
					}
					break;

				// The button was disabled when the check started and is re-enabled here. The
				// folder names found are passed on so the dialogs can detect duplicates; contacts
				// use "CONTACTS" as the default name instead of the device model.
				case CMD_CHECK_FOLDER:
					btn_confirm.setEnabled(true);
					ArrayList<String> existFolders = msg.getData().getStringArrayList(CHECK_FOLDER_NAMES);
					String modelIn = MODEL;
					if (currModel == MODEL_CONTACT){
						modelIn = "CONTACTS";
					}
					showCreatePrompt(modelIn, existFolders);
					break;

				case CMD_CONFIRM_MODEL:
					btn_confirm.setEnabled(true);
					boolean modelSuccess = msg.getData().getBoolean(CONFIRM_MODEL_RESULT);
					String modelName = msg.getData().getString(CONFIRM_MODEL_NAME);
					String modelId = msg.getData().getString(CONFIRM_MODEL_ID);
					boolean createCategorySuccess = msg.getData().getBoolean(CONFIRM_CATEGORY_RESULT);
					String photoId = msg.getData().getString(CONFIRM_CATEGORY_PHOTO_ID);
					String videoId = msg.getData().getString(CONFIRM_CATEGORY_VIDEO_ID);
					String filesId = msg.getData().getString(CONFIRM_CATEGORY_FILES_ID);
					// The checks are ordered: a failed model folder is reported first, then a
					// failed category folder. Only when both succeed is the result Intent filled
					// and the screen finished.
					if (!modelSuccess){
						Toast.makeText(ActivityBackupDir.this, R.string.backup_path_unavailable, Toast.LENGTH_SHORT).show();
					}else if (!createCategorySuccess){
						Toast.makeText(ActivityBackupDir.this, R.string.backup_category_path_unavailable, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ActivityBackupDir.this, R.string.backup_path_set, Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.putExtra(KEY_SERVER_INDEX, serverIndex);
						intent.putExtra(KEY_NAME_PATH, dirs.namePath());
						intent.putExtra(KEY_ID_PATH, dirs.idPath());
						intent.putExtra(KEY_MODEL_NAME, modelName);
						intent.putExtra(KEY_MODEL_ID, modelId);
						intent.putExtra(KEY_PHOTO_ID, photoId);
						intent.putExtra(KEY_VIDEO_ID, videoId);
						intent.putExtra(KEY_FILES_ID, filesId);
						setResult(RESULT_BACKUP_PATH, intent);
						finish();
					}
					break;

				// The contact flow has no category folders, so only the model result decides
				// whether the result is returned.
				case CMD_CONFIRM_MODEL_CONTACT:
					btn_confirm.setEnabled(true);
					boolean modelResult = msg.getData().getBoolean(CONFIRM_MODEL_RESULT);
					String modelNameContact = msg.getData().getString(CONFIRM_MODEL_NAME);
					String modelIdContact = msg.getData().getString(CONFIRM_MODEL_ID);
					boolean createResult = msg.getData().getBoolean(CONFIRM_CATEGORY_RESULT);
					String contactId = msg.getData().getString(CONFIRM_CATEGORY_CONTACTS_ID);
					if (!modelResult){
						Toast.makeText(ActivityBackupDir.this, R.string.backup_path_unavailable, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ActivityBackupDir.this, R.string.backup_path_set, Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.putExtra(KEY_SERVER_INDEX, serverIndex);
						intent.putExtra(KEY_NAME_PATH, dirs.namePath());
						intent.putExtra(KEY_ID_PATH, dirs.idPath());
						intent.putExtra(KEY_MODEL_NAME, modelNameContact);
						intent.putExtra(KEY_MODEL_ID, modelIdContact);
						setResult(RESULT_BACKUP_PATH, intent);
						finish();
					}
					break;

			}
			super.handleMessage(msg);
		};
	};

	/**
	 * 机型
	 */
	private final String MODEL =  Build.MODEL.replaceAll(" ", "").replaceAll("/", "");
	/**
	 * Chosen flow, read from the BACKUP_DIR_TAG_MODEL extra; any value other than MODEL_FILE takes
	 * the contact flow in the dialogs.
	 */
	private int currModel = MODEL_FILE;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_dir);
		serverIndex = getIntent().getIntExtra(KEY_SERVER_INDEX, 0);
		// On an index outside the server list, onCreate returns before mServer and the views are
		// set up. onAttachedToWindow and showFileList then skip the listing because mServer is
		// null.
		if (serverIndex < 0 || serverIndex >= ServerContainer.getInstance().getServerList().size()){
			return;
		}
		mServer = (AbsRemoteServer) ServerContainer.getInstance().getServerList().get(serverIndex);
		rootPath = mServer.getRootDir().namePath();
		dirs = new SmartPath();
		// dirs starts empty, so the first listing shows the server root dir.
		currModel = getIntent().getIntExtra(BACKUP_DIR_TAG_MODEL, MODEL_FILE);
		initActionBar();
		initView();
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The first listing starts here, after onCreate has created the views the handler and
		// showFileList use.
		if (mServer != null){
			showFileList();
		}
	}
	
	/**
	 * 退出
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-reposting animation message so it does not keep running after the
		// activity ends.
		mHandler.removeMessages(PLAY_ANIMATION);
	}
	
	/**
	 * 初始化自定义标题栏
	 */
	private void initActionBar() {
		//覆盖式布局的actionBar
		ActionBar ab = getActionBar();
		// The action bar back arrow goes up one folder; the operator text closes the screen
		// without a result.
		if (ab != null) {
			// 一个自规定的返回按键，一个关闭界面的按键
			View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi_operator, new LinearLayout(this), false);
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			ab.setCustomView(customView);
			iv_back = (ImageView) customView.findViewById(R.id.iv_action);
			iv_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					openUpperDirectory();
				}
			});
			TextView tv_title = (TextView) customView.findViewById(R.id.tv_title);
			tv_title.setText(R.string.backup_path_select);
			TextView tv_operator = (TextView) customView.findViewById(R.id.tv_operator);
			tv_operator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * 文件列表布局
	 */
	private void initView() {
		layout_loading = (FrameLayout) findViewById(R.id.layout_loading);
		iv_loading = (ImageView) findViewById(R.id.iv_loading);
		layout_files = (RelativeLayout) findViewById(R.id.layout_files);

		iv_top = (ImageView) findViewById(R.id.iv_top);
		iv_home = (ImageView) findViewById(R.id.iv_home_dir);
		iv_top.setOnClickListener(this);
		iv_home.setOnClickListener(this);
		lv_folder = (ListView) findViewById(R.id.lv_backup_dir);
		adapterBackupServerFolder = new AdapterBackupServerFolder(this, fileList);
		lv_folder.setAdapter(adapterBackupServerFolder);
		lv_folder.setOnItemClickListener(new SimpleItemClickListener());
		lv_folder.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//文件列表控制着按钮的隐藏和显示
				if (MySubjects.getInstance().getModeSubject().getMode() == 0 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					showPopButtons(lv_folder.getFirstVisiblePosition() > 0);
				}else{
					hidePopButtons();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});

		btn_create_dir = (Button) findViewById(R.id.btn_create_dir);
		btn_create_dir.setOnClickListener(this);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(this);
		// Same rule as after each listing; at this point dirs is empty, so depth is 0.
		if (dirs.getDepth() == 0 && mServer.getProtocol().getType() == 1300) {
			btn_confirm.setEnabled(false);
		} else {
			btn_confirm.setEnabled(true);
		}
		hs_dir = (HorizontalScrollView) findViewById(R.id.hs_dir);
		tv_dir = (TextView) findViewById(R.id.tv_dir);

	}

	/**
	 * Starts the animation loop and swaps the file list for the loading layout; hideLoading
	 * reverses both.
	 */
	private void showLoading(){
		mHandler.sendEmptyMessage(PLAY_ANIMATION);
		layout_loading.setVisibility(View.VISIBLE);
		layout_files.setVisibility(View.GONE);
	}

	private void hideLoading(){
		mHandler.removeMessages(PLAY_ANIMATION);
		layout_files.setVisibility(View.VISIBLE);
		layout_loading.setVisibility(View.GONE);
	}

	/**
	 * 在头部显示当前文件夹路径，有箭头
	 */
	private void showDir() {
		// The shown path starts with the server's display address, followed by the browsed folder
		// names. The scroll is posted so that it runs after the new text is laid out and the
		// rightmost, deepest part stays visible.
		SmartPath dir = new SmartPath(mServer.getDisplayAddress(), mServer.getDisplayAddress(), false);
		dir.appendSelf(dirs);
		tv_dir.setText(dir.namePath());
		hs_dir.post(new Runnable() {
			@Override
			public void run() {
				// 滚动到右边，显示内容最多的一项
				hs_dir.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});

	}
	
	/**
	 * 真实文件夹路径
	 */
	private SmartPath getServerPath(){
		// Each call builds a fresh path from the root dir plus the current dirs, so it reflects
		// dirs at the moment of the call.
		SmartPath file = mServer.getRootDir().copy();
		file.appendSelf(dirs);
		return file;
	}
	/**
	 * 文件夹列表对象
	 */
	@SuppressWarnings("AlibabaAvoidManuallyCreateThread")
	public void showFileList(){
		if (mServer != null){
			// The list is cleared before the worker starts, and the previous worker is
			// interrupted. Its late result is still dropped by the cmdThread check in the handler.
			fileList.clear();

			showLoading();

			forceQuitThread();
			final SmartPath file = getServerPath();
			//当文件不是根目录，展示返回按钮
			if (TextUtils.isEmpty(file.namePath()) || file.namePath().equals(rootPath)) {
				iv_back.setVisibility(View.GONE);
			} else {
				iv_back.setVisibility(View.VISIBLE);
			}
			cmdThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs off the main thread because listFiles talks to the server. The thread
					// puts itself in message.obj so the handler can tell whether it is still the
					// current one.
					AbsFile[] files = mServer.listFiles(file, null);
					fillInTempFileArray(files);
					Message message = mHandler.obtainMessage();
					message.what = CMD_LIST;
					message.obj = Thread.currentThread();
					message.sendToTarget();
				}
			});
			cmdThread.start();
			showDir();
		}
	}
	
	/**
	 * 对目录列表的监听，如果点击，则打开目录
	 */
	class SimpleItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows that are not directories are ignored, so only folders can be opened.
			Object item = parent.getAdapter().getItem(position);
			AbsFile file = (AbsFile) item;
			if (file.isDirectory()) {
				openFolder(file);
			}
		}
	};
	
	/**
	 * 进入下级目录
	 * @param file 
	 */
	public void openFolder(AbsFile file) {
		// Appends the folder's name and id to dirs, then lists the new path.
		dirs.appendSelf(file.getFileName(), file.getFileId(), false);
		showFileList();
	}
	
	/**
	 * 返回上级目录
	 * @return true 上级目录存在; false - 已经到达当前深度下的根目录
	 */
	public boolean openUpperDirectory() {
		// At depth 0 this returns false, which lets onKeyDown fall back to the default back
		// handling.
		if (dirs.getDepth() > 0) {
			// The removed last segment is kept as a (name, id) pair and passed to the handler in a
			// Bundle, so the parent listing can scroll back to it.
			final Pair<String, String> folder = dirs.removeLast();
			fileList.clear();

			showLoading();

			forceQuitThread();
			final SmartPath file = getServerPath();
			//当文件不是根目录，展示返回按钮
			if (TextUtils.isEmpty(file.namePath()) || file.namePath().equals(rootPath)) {
				iv_back.setVisibility(View.GONE);
			} else {
				iv_back.setVisibility(View.VISIBLE);
			}
			cmdThread = new Thread(new Runnable() {
				@Override
				public void run() {
					AbsFile[] files = mServer.listFiles(file, null);
					fillInTempFileArray(files);
					Message message = mHandler.obtainMessage();
					message.what = CMD_LIST_UPPER_FOLDER;
					message.obj = Thread.currentThread();
					Bundle data = new Bundle();
					data.putString(KEY_FOLDER_NAME, folder.first);
					data.putString(KEY_FOLDER_ID, folder.second);
					message.setData(data);
					message.sendToTarget();
				}
			});
			cmdThread.start();
			showDir();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 过滤名称为空或包含$的文件
	 * @param files 目录文件
	 */
	private void fillInTempFileArray(AbsFile[] files){
		// Leaves out entries whose name is null or contains "$". Because of this, fileList never
		// holds a null name when getFileIndex compares names.
		List<AbsFile> list = new ArrayList<AbsFile>();
		for (int ii = 0; ii < files.length; ii++){
			if (files[ii].getFileName() == null || files[ii].getFileName().contains("$")){
				continue;
			}
			list.add(files[ii]);
		}
		// The copy is published only if this thread is still cmdThread, checked under the same
		// lock the handler reads with. A superseded worker therefore never replaces the current
		// snapshot.
		synchronized (tempFileList) {
			if (Thread.currentThread() == cmdThread) {
				tempFileList.clear();
				tempFileList.addAll(list);
			}
		}
	}

	/**
	 * 如果不操作2秒后，将隐藏按钮
	 */
	
	public void hidePopButtons(){
		iv_top.setVisibility(View.GONE);
		iv_home.setVisibility(View.GONE);
	}
	
	public void showPopButtons(boolean showTop){
		// Cancels a pending hide before scheduling a new one, so the buttons stay visible for
		// HIDE_BUTTON_DELAY ms after the latest call. The home button shows only below the root.
		mHandler.removeMessages(HIDE_POP_BUTTONS);
		iv_top.setVisibility(showTop ? View.VISIBLE : View.GONE);
		iv_home.setVisibility((dirs.getDepth() > 0) ? View.VISIBLE : View.GONE);
		mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
	}
	
	/**
	 * 滚动到列表头部
	 */
	
	public void scrollTop(){
		// Posted to the list so the smooth scroll starts on the next loop pass, after pending
		// layout.
		lv_folder.post(new Runnable() {
			@Override
			public void run() {
				lv_folder.smoothScrollToPositionFromTop(0, 0, 10);
			}
		});
	}
	
	/**
	 * 滚动到指定列表选项
	 * @param folderName 文件夹名
	 * @param folderId 文件夹编号
	 */
	
	public void scrollToFile(String folderName, String folderId){
		// Returns without scrolling when no folder name is given or the folder is not found.
		if (folderName == null){
			return;
		}
		int index = getFileIndex(folderName, folderId);
		if (index >= 0){
			lv_folder.smoothScrollToPositionFromTop(index, 0, 10);
		}
	}

	public void scrollToItem(int index){
		if (index >= 0){
			lv_folder.smoothScrollToPositionFromTop(index, 0, 10);
		}
	}

	/**
	 * Returns the position in fileList of the entry matching both name and id, or -1. Example: a
	 * match on the third entry returns 2.
	 */
	private int getFileIndex(String folderName, String folderId) {
		int index = -1;
		for (AbsFile file : fileList){
			index ++;
			if (file.getFileName().equals(folderName)
					&& file.getFileId().equals(folderId)){
				return index;
			}
		}

		return -1;
	}

	/**
	 * Runs on a new thread that is not tracked in cmdThread. It finds or creates a folder named
	 * modelName in the current path, then its PHOTO, VIDEO and FILES subfolders.
	 */
	private void confirmModelName(final String modelName){
		if (mServer != null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					SmartPath currPath = getServerPath();
					FileExistsResult modelResult = mServer.fileExistsAt(currPath, modelName, null);
					// When the lookup errors or the create returns null, the name and id both fall
					// back to modelName, with modelSuccess false.
					String resultModelName = modelName;
					String resultModelId   = modelName;
					boolean modelSuccess = false;
					if (modelResult.errorOccurs){
						modelSuccess = false;
					}else if (modelResult.targetFile != null){
						resultModelName = modelResult.targetFile.getFileName();
						resultModelId   = modelResult.targetFile.getFileId();
						modelSuccess = true;
					}else{
						Pair<String,String> id = mServer.createFolder(currPath, modelName, null);
						modelSuccess = (id != null);
						resultModelName = (id == null) ? modelName : id.first;
						resultModelId   = (id == null) ? modelName : id.second;
					}
					/*
					 * categoryPhoto
					 * categoryVideo
					 * */
					String categoryResult = "";
					String categoryVideo = "";
					String categoryApk = "";
					boolean modelCateGoryResult = false;
					// Category folders are looked up only after the model folder exists. All three
					// are attempted even if one fails, and the combined result is true only when
					// all three ids are non-null.
					if (modelSuccess){
						categoryResult = fetchCategoryId(resultModelName, resultModelId, "PHOTO");
						categoryVideo = fetchCategoryId(resultModelName, resultModelId, "VIDEO");
						categoryApk = fetchCategoryId(resultModelName, resultModelId, "FILES");
						modelCateGoryResult = (categoryResult != null & categoryVideo != null & categoryApk != null);
					}

					Message msg = mHandler.obtainMessage();
					msg.what = CMD_CONFIRM_MODEL;
					Bundle modelResultBundle = new Bundle();
					modelResultBundle.putBoolean(CONFIRM_MODEL_RESULT, modelSuccess);
					modelResultBundle.putString(CONFIRM_MODEL_NAME, resultModelName);
					modelResultBundle.putString(CONFIRM_MODEL_ID, resultModelId);
					modelResultBundle.putBoolean(CONFIRM_CATEGORY_RESULT, modelCateGoryResult);
					modelResultBundle.putString(CONFIRM_CATEGORY_PHOTO_ID, categoryResult);
					modelResultBundle.putString(CONFIRM_CATEGORY_VIDEO_ID, categoryVideo);
					modelResultBundle.putString(CONFIRM_CATEGORY_FILES_ID, categoryApk);
					msg.setData(modelResultBundle);
					msg.sendToTarget();
				}
			}).start();
		}
	}

	/**
	 * Same find-or-create step as confirmModelName, but without category folders. Only the model
	 * folder result is posted.
	 */
	private void confirmContactModelName(final String modelName){
		if (mServer != null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					SmartPath currPath = getServerPath();
					FileExistsResult modelResult = mServer.fileExistsAt(currPath, modelName, null);
					String resultModelName = modelName;
					String resultModelId   = modelName;
					boolean modelSuccess = false;
					if (modelResult.errorOccurs){
						modelSuccess = false;
					}else if (modelResult.targetFile != null){
						resultModelName = modelResult.targetFile.getFileName();
						resultModelId   = modelResult.targetFile.getFileId();
						modelSuccess = true;
					}else{
						Pair<String,String> id = mServer.createFolder(currPath, modelName, null);
						modelSuccess = (id != null);
						resultModelName = (id == null) ? modelName : id.first;
						resultModelId   = (id == null) ? modelName : id.second;
					}
					
					Message msg = mHandler.obtainMessage();
					msg.what = CMD_CONFIRM_MODEL_CONTACT;
					Bundle modelResultBundle = new Bundle();
					modelResultBundle.putBoolean(CONFIRM_MODEL_RESULT, modelSuccess);
					modelResultBundle.putString(CONFIRM_MODEL_NAME, resultModelName);
					modelResultBundle.putString(CONFIRM_MODEL_ID, resultModelId);
					msg.setData(modelResultBundle);
					msg.sendToTarget();
				}
			}).start();
		}
	}

	/**
	 * Finds or creates folder category inside the model folder. It returns null on a lookup error
	 * or a failed create; otherwise it returns the id path of model folder plus category.
	 */
	private String fetchCategoryId(String modelResultName, String modelResultId, String category) {
		SmartPath newPath = getServerPath().appendBy(modelResultName, modelResultId, false);
		FileExistsResult currPathResult = mServer.fileExistsAt(newPath, category, null);
		String categoryId = null;
		if (currPathResult.errorOccurs){
			categoryId = null;
		}else if (currPathResult.targetFile != null){
			categoryId = currPathResult.targetFile.getFileId();
		}else{
			Pair<String, String> pair = mServer.createFolder(newPath, category, null);
			categoryId = (pair == null) ? null : pair.second;
		}
		return categoryId == null ? null : newPath.appendBy(category, categoryId, false).idPath(); // the entity reads it as a full path
	}

	/**
	 * 在后台列出当前目录下已存在的文件夹，用于检查备份目录
	 */
	private void checkAvailableBackupFolders(){
		// Lists only directories in the current path. Their names are later compared against the
		// proposed backup folder name.
		if (mServer != null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					SmartPath currPath = getServerPath();
					AbsFile[] afs = mServer.listFiles(currPath, new AbsFileFilter() {
						@Override
						public boolean accept(AbsFile file) {
							return file.isDirectory();
						}
					}, null);
					ArrayList<String> folderNames = new ArrayList<String>();
					for (AbsFile af : afs){
						folderNames.add(af.getFileName());
					}
					
					Message msg = mHandler.obtainMessage();
					msg.what = CMD_CHECK_FOLDER;
					Bundle checkFolderResultBundle = new Bundle();
					checkFolderResultBundle.putStringArrayList(CHECK_FOLDER_NAMES, folderNames);
					msg.setData(checkFolderResultBundle);
					msg.sendToTarget();
				}
			}).start();
		}
		
	}

	/**
	 * 提示用户备份位置
	 * @param modelName 机型名字
	 * @param existedFolders 存在的文件夹
	 */
	private void showCreatePrompt(final String modelName, final List<String> existedFolders){
		Log.e(TAG, "showCreatePrompt: " + modelName + "  " + currModel);
		// This is reached from a background result, so it does nothing if the activity is
		// finishing or destroyed by then.
		if (isFinishing() || isDestroyed()) {
			return;
		}
		// Cancel leads to the rename dialog with the default name filled in.
		DialogAlert.CancelCallback cancelCallback = new DialogAlert.CancelCallback() {
			@Override
			public void cancel() {
				showNewDirPrompt(existedFolders, modelName);
			}
		};
		
		DialogAlert.ConfirmCallback confirmCallback = new DialogAlert.ConfirmCallback() {
			@Override
			public void confirm() {
				boolean exists = false;
				// A name already present, compared with FileUtil.fileNameEqualsIgnoreEnding, first
				// asks whether to reuse it. Otherwise the confirm button is disabled until the
				// result message re-enables it.
				for (String item : existedFolders){
					if (FileUtil.fileNameEqualsIgnoreEnding(modelName, item)){
						exists = true;
						break;
					}
				}
				if (exists){
					showDirExistPrompt(existedFolders, modelName);
				}else{
					btn_confirm.setEnabled(false);
					if (currModel == MODEL_FILE) {
						confirmModelName(modelName);
					} else {
						confirmContactModelName(modelName);
					}
				}
			}
		};
		
		new DialogAlert.Builder(this)
			.setTitle(getString(R.string.backup_prompt_confirm_create_backup_dir, modelName))
			.showSubTitle(R.string.backup_prompt_whether_continue)
			.showBoldText(false)
			.setCancelPrompt(R.string.backup_prompt_customized_dir_name)
			.setConfirmPrompt(R.string.backup_prompt_continue)
			.setCancelCallback(cancelCallback)
			.setConfirmCallback(confirmCallback)
			.show();
	}
	
	/**
	 * Asks whether to reuse an existing folder. Confirm starts the find-or-create step, which then
	 * uses the existing folder; cancel reopens the rename dialog.
	 */
	private void showDirExistPrompt(final List<String> existedFolders, final String folderName){
		DialogAlert.CancelCallback cancelCallback = new DialogAlert.CancelCallback() {
			@Override
			public void cancel() {
				showNewDirPrompt(existedFolders, folderName);
			}
		};
		
		DialogAlert.ConfirmCallback confirmCallback = new DialogAlert.ConfirmCallback() {
			@Override
			public void confirm() {
				btn_confirm.setEnabled(false);
				if (currModel == MODEL_FILE) {
					confirmModelName(folderName);
				} else {
					confirmContactModelName(folderName);
				}
			}
		};
		
		new DialogAlert.Builder(this)
			.setTitle(getString(R.string.backup_prompt_backup_dir_exists, folderName))
			.showSubTitle(R.string.backup_prompt_whether_continue)
			.showBoldText(false)
			.setCancelPrompt(R.string.backup_prompt_set_new_dir)
			.setConfirmPrompt(R.string.backup_prompt_continue_set)
			.setCancelCallback(cancelCallback)
			.setConfirmCallback(confirmCallback)
			.show();
	}
	
	/**
	 * Checks the typed name in this order: a duplicate goes to the reuse prompt, an illegal name
	 * shows a toast, and any other name starts the find-or-create step. The default name's length
	 * is passed to setSelectTextWidth.
	 */
	private void showNewDirPrompt(final List<String> existedFolders, String defaultName){
		DialogEditText.ConfirmCallback confirmCallback = new DialogEditText.ConfirmCallback() {
			@Override
			public void confirm(CharSequence content) {
				boolean exists = false;
				for (String item : existedFolders){
					if (FileUtil.fileNameEqualsIgnoreEnding(content.toString(), item)){
						exists = true;
						break;
					}
				}
				if (exists){
					showDirExistPrompt(existedFolders, content.toString());
				}else if (!FileUtil.isFolderLegal(content)){
					Toast.makeText(ActivityBackupDir.this, R.string.create_folder_name_illegal, Toast.LENGTH_SHORT).show();
				}else{
					btn_confirm.setEnabled(false);
					if (currModel == MODEL_FILE) {
						confirmModelName(content.toString());
					} else {
						confirmContactModelName(content.toString());
					}
				}
			}
		};
		
		new DialogEditText.Builder(this)
			.showBoldText(false)
			.setContentText(defaultName)
			.setSelectTextWidth(defaultName.length())
			.setTitle(R.string.backup_prompt_backup_new_dir)
			.setConfirmCallback(confirmCallback)
			.show();
	}
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_create_dir: {
				 new DialogEditText.Builder(this, R.style.customizedEditTextDialog)
					.setTitle(R.string.create_folder)
					.hideSubTitle()
					.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
					.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
					.setHintRes(R.string.type_in_folder_name)
					.setConfirmCallback(new CreateFolderCallback())
					.show();
			}
			break;
			case R.id.btn_confirm: {
				// Disabled until the folder check result arrives in CMD_CHECK_FOLDER, so repeated
				// taps do not start parallel checks.
				btn_confirm.setEnabled(false);
				checkAvailableBackupFolders();
			}
			break;
			case R.id.iv_home_dir: {
				// Empties dirs to go back to the server root dir, then lists it.
				dirs.clear();
				showFileList();
			}
			break;
			case R.id.iv_top: {
				scrollTop();
			}
			break;
		}
	}
	
	/**
	 * 监听回退键，实现回到上级文件夹
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back moves up a folder while one exists; at the root it falls through to the default
			// handling.
			if (openUpperDirectory()){
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	
	/**
	 * 创建文件夹确认回调
	 */
	class CreateFolderCallback implements DialogEditText.ConfirmCallback {
		@Override
		public void confirm(final CharSequence txt) {
			// An illegal name is rejected before any loading state or thread starts.
			if (!FileUtil.isFolderLegal(txt)){
				Toast.makeText(ActivityBackupDir.this, R.string.create_folder_name_illegal, Toast.LENGTH_SHORT).show();
				return;
			}

			showLoading();

			// The create runs as cmdThread, interrupting any listing in progress. Its CMD_CREATE
			// message is handled without the stale-thread check.
			forceQuitThread();
			cmdThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Builds the same root-plus-dirs path as getServerPath, read when the thread
					// runs.
					SmartPath file = mServer.getRootDir().copy();
					file.appendSelf(dirs);
					Pair<String, String> dir = mServer.createFolder(file, txt.toString(), null);
					Message message = mHandler.obtainMessage();
					message.what = CMD_CREATE;
					//当文件夹创建不为空，被判为成功
					message.arg1 = (dir == null) ? 0 : 1;
					message.sendToTarget();
				}
			});
			cmdThread.start();

		}
	}

	private void forceQuitThread() {
		// interrupt only signals the thread; the listing may still finish. Its result is then
		// dropped because cmdThread no longer refers to it.
		if (cmdThread != null && cmdThread.isAlive()){
			cmdThread.interrupt();
		}
	}
}
