/*
 * Lets the user browse folders on the current remote server and pick one as the destination for
 * copying the first selected file. Navigation state lives in dirs, a path below the server's root
 * dir. Each listing runs mServer.listFiles on a worker thread stored in cmdThread, filters the
 * entries into tempFileList and posts a message to mHandler. The handler copies the entries into
 * fileList on the main thread, sorts them and refreshes the adapter. A newer request replaces
 * cmdThread, so older workers discard their results; confirming publishes the chosen path through
 * the copy-to subject and closes the screen.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterCopyToFolder;
import cn.fentelin.udrive.dialog.DialogEditText;
import cn.fentelin.udrive.subject.MySubjects;
import cn.fentelin.udrive.util.Contracts;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileSorter;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.MyAnimationDrawable;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The activity that select folder to copy to
 *
 */
public class ActivityCopyToServer extends BaseActivity implements View.OnClickListener{
	
	private static final String TAG = "ActivityCopyToServer";
	
	//Loading animation
	private static final int PLAY_ANIMATION = 9999;
	//Loading animation will last around 1700 ms
	private static final int ANIMATION_DURATION = 1700;
	
	//Intent exchange keys
	public static final int RESULT_COPY_TO_PATH = 20002;
	public static final String TAG_PATHID = "pathId";
	
	//Folder data operation command
	private static final int CMD_LIST = 3;
	/**
	 * Sent after stepping up a level; the message bundle carries the name and id of the folder
	 * just left so the list can scroll back to it.
	 */
	private static final int CMD_LIST_UPPER_FOLDER = 4;
	/**
	 * Sent after a create-folder request whether or not it succeeded; KEY_CREATE_RESULT in the
	 * bundle tells which.
	 */
	private static final int CMD_CREATE = 5;
	
	private static final String KEY_CREATE_RESULT = "KEY_CREATE_RESULT";
	private static final String KEY_FOLDER_NAME = "KEY_FOLDER_NAME";
	private static final String KEY_FOLDER_ID = "KEY_FOLDER_ID";
	
	//Two buttons pop delay
	private static final int HIDE_POP_BUTTONS = 9898;
	/**
	 * Milliseconds the top and home buttons stay visible after showPopButtons before mHandler
	 * hides them.
	 */
	private static final int HIDE_BUTTON_DELAY = 2000;
	
	private AbsRemoteServer mServer;
	/**
	 * Folder segments below the server root dir that the user has navigated into; an empty path
	 * means the root itself.
	 */
	private SmartPath dirs;
	private String rootPath;
	
	private ImageView iv_back;
	private ImageView iv_top;
	private ImageView iv_home;
	//Folder folder to select
	private ListView lv_folder;
	//Folder data collection
	private List<AbsFile> fileList = new ArrayList<AbsFile>();
	/**
	 * Filled by the worker thread and read by mHandler; it is replaced as a whole rather than
	 * modified, so the main thread never sees a half-built list.
	 */
	private List<AbsFile> tempFileList = new ArrayList<AbsFile>();
	//Current directory displayer
	private TextView tv_dir;
	private RelativeLayout layout_files;
	private HorizontalScrollView hs_dir;
	private FrameLayout layout_loading;
	private ImageView iv_loading;
	
	private Button btn_cancel;
	private Button btn_copy_to;
	
	/**
	 * The one listing or create worker whose results count; volatile so workers on other threads
	 * see when a newer worker has replaced them.
	 */
	private volatile Thread cmdThread;
	/**
	 * Taken from the first selected file at startup; its folder is compared with the chosen
	 * destination to refuse copying into the same folder.
	 */
	private AbsFile fileToCopy;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_copy_server_file);
		
		// Requires at least one selected file; get(0) throws on an empty selection.
		fileToCopy = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
		initServer();
		initActionBar();
		initViews();
		// Must come last: initActionBar creates iv_back, initViews the loading and list views, and
		// initServer sets mServer and dirs, all of which the listing uses.
		showFileList();
	}
	
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_move_copy, new LinearLayout(this), false);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(customView);
			TextView tvTitle = (TextView)customView.findViewById(R.id.tv_title);
			tvTitle.setText(R.string.copy_to_title);
			
			iv_back = (ImageView)customView.findViewById(R.id.iv_action);
			iv_back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// At the top level openUpperDirectory returns false, so the arrow closes the
					// screen instead.
					if(!openUpperDirectory()) {
						finish();
					}
				}
			});
			
			View iv_create = customView.findViewById(R.id.iv_create);
			// Opens a text dialog; CreateFolderCallback receives the typed name and creates that
			// folder under the current one.
			iv_create.setOnClickListener(v ->
					new DialogEditText.Builder(this, R.style.customizedEditTextDialog)
			.setTitle(R.string.create_folder)
			.hideSubTitle()
			.setWidth(LayoutParams.WRAP_CONTENT)
			.setHeight(LayoutParams.WRAP_CONTENT)
			.setHintRes(R.string.type_in_folder_name)
			.setConfirmCallback(new CreateFolderCallback())
			.show());
			
		}
	}
	
	private void initViews() {
		layout_loading = (FrameLayout)findViewById(R.id.layout_loading);
		layout_loading.setVisibility(View.GONE);
		layout_files = (RelativeLayout)findViewById(R.id.layout_files);
		
		iv_top =(ImageView) findViewById(R.id.iv_top); 
		iv_home =(ImageView) findViewById(R.id.iv_home_dir);
		iv_top.setOnClickListener(this);
		iv_home.setOnClickListener(this);
		
		// init file list
		lv_folder = (ListView) findViewById(R.id.lv_folders);
		// Overriding notifyDataSetChanged re-arms firstScrollFlag so the next onScroll with
		// visible rows loads thumbnails for the freshly listed data.
		adapterFolders = new AdapterCopyToFolder(this, fileList) {
			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
				firstScrollFlag = true;
			}
		};
		lv_folder.setAdapter(adapterFolders);
		lv_folder.setOnItemClickListener(new SimpleItemClickListener());
		lv_folder.setOnScrollListener(new AbsListView.OnScrollListener() {
			int imgStart;
			int imgEnd;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only in mode 0 and once scrolling has stopped are the pop buttons shown and
				// thumbnails loaded; any other state hides the buttons.
				if(MySubjects.getInstance().getModeSubject().getMode() == 0
						&& scrollState == SCROLL_STATE_IDLE) {
					showPopButtons(lv_folder.getFirstVisiblePosition() > 0);
					loadImages(imgStart, imgEnd);
				}else{
					hidePopButtons();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Records the visible range for the idle handler; e.g. first item 5 with 8 visible
				// gives imgStart 5 and imgEnd 13.
				imgStart = firstVisibleItem;
				imgEnd=imgStart+visibleItemCount;
				// A fresh listing may not produce an idle scroll state, so the first callback with
				// visible rows loads thumbnails once and clears the flag.
				if(firstScrollFlag 
						&& visibleItemCount > 0){
					loadImages(imgStart, imgEnd);
					firstScrollFlag = false;
				}
			}
		});
		
		// bottom
		btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		btn_copy_to = (Button)findViewById(R.id.btn_copy);
		btn_copy_to.setOnClickListener(this);
		
		// directory
		hs_dir = (HorizontalScrollView)findViewById(R.id.hs_dir);
		tv_dir = (TextView)findViewById(R.id.tv_dir);
	}

	// init server info
	private void initServer() {
		// init server info
		mServer = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
		rootPath = "";
		dirs = new SmartPath();
	}
	
	private void showLoading() {
		layout_loading.setVisibility(View.VISIBLE);
		layout_files.setVisibility(View.GONE);
	}
	
	private void hideLoading() {
		layout_files.setVisibility(View.VISIBLE);
		layout_loading.setVisibility(View.GONE);
	}
	
	private void showDir() {
		tv_dir.setText(dirs.namePath());
		// Posted so the scroll runs after the new text is laid out, keeping the deepest folder
		// name in view.
		hs_dir.post(new Runnable() {
			
			@Override
			public void run() {
				hs_dir.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
	}

	private SmartPath getServerPath() {
		// Absolute path of the current folder: the server root dir from copy() with the segments
		// of dirs appended.
		SmartPath serverPath = mServer.getRootDir().copy();
		serverPath.appendSelf(dirs);
		return serverPath;
	}
	
	// show folder list
	public void showFileList() {
		// Nothing is listed when no server is current.
		if(mServer == null){
			return;
		}
		fileList.clear();
		showLoading();
		// Whether or not the old worker stops, replacing cmdThread below makes it drop its
		// results.
		forceQuitThread();
		final SmartPath path = getServerPath();
		String namePath = path.namePath();
		// The back arrow shows only when the current folder has a non-empty name path that differs
		// from rootPath.
		if (!TextUtils.isEmpty(namePath) && !namePath.equals(rootPath)) {
			iv_back.setVisibility(View.VISIBLE);
		} else {
			iv_back.setVisibility(View.GONE);
		}
		
		cmdThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// In the folder whose name path is "/homes" only the entry named after the current
				// user is kept.
				boolean onlyUserHome = "/homes".equals(path.namePath());
				AbsFile[] files = mServer.listFiles(path, null);
				fillInTempFileArray(files, onlyUserHome);
				// A newer request has replaced cmdThread, so this stale result is dropped instead
				// of posted.
				if (Thread.currentThread() != cmdThread) {
					return;
				}
				// inform change
				Message msg = mHandler.obtainMessage();
				msg.what = CMD_LIST;
				msg.sendToTarget();
			}
		});
		cmdThread.start();
		
		showDir();
	}
	
	// show folder list
	public void showFileList(final Pair<String, String> locateFileInfo) {
		if(mServer == null){
			return;
		}
		fileList.clear();
		showLoading();
		forceQuitThread();
		cmdThread = new Thread(new Runnable() {
			@Override
			public void run() {
				SmartPath path = getServerPath();
				AbsFile[] files = mServer.listFiles(path, null);
				boolean onlyUserHome = "/homes".equals(path.namePath());
				fillInTempFileArray(files, onlyUserHome);
				if (Thread.currentThread() != cmdThread) {
					return;
				}
				// inform change
				Message msg = mHandler.obtainMessage();
				msg.what = CMD_LIST;
				msg.obj = locateFileInfo;
				msg.sendToTarget();
			}
		});
		cmdThread.start();
		
		showDir();
	}
	
	// open folder
	public void openFolder(AbsFile file) {
		// Adds the folder's name and id as a new segment of dirs, then lists that folder.
		dirs.appendSelf(file.getFileName(), file.getFileId(), false);
		showFileList();
	}
	
	// return false means no more
	public boolean openUpperDirectory() {
		// A level can be removed only above depth Contracts.Depth; otherwise false is returned and
		// callers close the screen.
		if(dirs.getDepth() > Contracts.Depth) {
			// The removed segment's name and id are kept so the parent listing can scroll back to
			// the folder just left.
			final Pair<String, String> folder = dirs.removeLast();
			fileList.clear();
			showLoading();
			forceQuitThread();
			final SmartPath path = getServerPath();
			String namePath = path.namePath();
			if (!TextUtils.isEmpty(namePath) && !namePath.equals(rootPath)) {
				iv_back.setVisibility(View.VISIBLE);
			} else {
				iv_back.setVisibility(View.GONE);
			}
			cmdThread = new Thread(new Runnable() {
				@Override
				public void run() {
					AbsFile[] files = mServer.listFiles(path, null);
					boolean onlyUserHome = "/homes".equals(path.namePath());
					fillInTempFileArray(files, onlyUserHome);
					if (Thread.currentThread() != cmdThread) {
						return;
					}
					// inform change
					Message msg = mHandler.obtainMessage();
					msg.what = CMD_LIST_UPPER_FOLDER;
					Bundle data = new Bundle();
					data.putString(KEY_FOLDER_NAME, folder.first);
					data.putString(KEY_FOLDER_ID, folder.second);
					msg.setData(data);
					msg.sendToTarget();
				}
			});
			cmdThread.start();
			
			showDir();
			
			return true;
		}
		return false;
	}
	
	/**
	 * Runs on the worker thread: drops entries with a null name or a name starting with ".", and
	 * with onlyUserHome keeps only the entry whose name equals the server's display user.
	 */
	private void fillInTempFileArray(AbsFile[] sourceFiles, boolean onlyUserHome) {
		List<AbsFile> list = new ArrayList<AbsFile>();
		String currentUser = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser();
		for(int i = 0; i < sourceFiles.length; i++){
			if(sourceFiles[i].getFileName() != null 
					&& !sourceFiles[i].getFileName().startsWith(".")){
				if(onlyUserHome){
					if(sourceFiles[i].getFileName().equals(currentUser)) {
						list.add(sourceFiles[i]);
					}
				}else{
					list.add(sourceFiles[i]);
				}
			}
		}
		// Only the current worker may publish; a stale one builds its list and throws it away.
		if (Thread.currentThread() == cmdThread) {
			tempFileList = list;
		}
	}
	
	public void hidePopButtons(){
		iv_top.setVisibility(View.GONE);
		iv_home.setVisibility(View.GONE);
	}
	
	public void showPopButtons(boolean showTop){
		// Cancels a pending hide so each call restarts the two-second timer.
		mHandler.removeMessages(HIDE_POP_BUTTONS);
		iv_top.setVisibility(showTop? View.VISIBLE : View.GONE);
		// Home appears only below the server root, when dirs has at least one segment.
		iv_home.setVisibility(dirs.getDepth() > 0 ? View.VISIBLE : View.GONE);
		mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS,
				HIDE_BUTTON_DELAY);
	}
	
	public void scrollTop(){
		lv_folder.post(new Runnable() {
			public void run() {
				lv_folder.smoothScrollToPositionFromTop(0, 0, 10);
			}
		});
	}
	
	//滚动到指定位置
	public void scrollToFile(String name, String id){
		if(name != null){
			int index = getFileIndex(name, id);
			if(index >= 0){
				lv_folder.smoothScrollToPositionFromTop(index, 0, 10);
			}
		}
	}
	
	//滚动到指定位置
	public void scrollToItem(int index){
		if(index >=0){
			lv_folder.smoothScrollToPositionFromTop(index, 0, 10);
		}
	}
	
	/**
	 * Linear search of fileList matching both name and id; e.g. a match in the third entry returns
	 * 2.
	 */
	private int getFileIndex(String name, String id){
		int index = -1;
		for (AbsFile file : fileList) {
			index++;
			if(file.getFileName().equals(name)
					&& file.getFileId().equals(id)){
				break;
			}
		}
		return index;
	}
	
	/**
	 * Folder click listener
	 */
	class SimpleItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ListAdapter adapter = (ListAdapter)parent.getAdapter();
			AbsFile item = (AbsFile)adapter.getItem(position);
			// Only folders react to taps; files are listed but cannot be opened.
			if(item.isDirectory()) {
				List<AbsFile> selectedFiles = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
				boolean open = true;
				// A folder whose full path equals any selected file's full path is refused, so a
				// folder cannot be copied into itself.
				for(int i=0; i<selectedFiles.size(); i++) {
					// can not copy into the selected folder
					if(item.getFullPath().equals(selectedFiles.get(i).getFullPath())) {
						open = false;
						Toast.makeText(ActivityCopyToServer.this, R.string.cannot_copy_into_self, Toast.LENGTH_SHORT).show();
						break;
					}
				}
				if(open) {
					openFolder(item);
				}
			}
		}
		
	}
	
	/**
	 * Create folder callback
	 */
	class CreateFolderCallback implements DialogEditText.ConfirmCallback{

		@Override
		public void confirm(final CharSequence txt) {
			showLoading();
			forceQuitThread();
			cmdThread = new Thread(new Runnable() {
				@Override
				public void run() {
					SmartPath path =mServer.getRootDir().copy();
					path.appendSelf(dirs);
					Pair<String, String> folderInfo = mServer.createFolder(path, txt.toString(), null);
					// inform change
					boolean success = folderInfo != null;
					Message msg = mHandler.obtainMessage();
					msg.what = CMD_CREATE;
					Bundle data = new Bundle();
					data.putBoolean(KEY_CREATE_RESULT, success);
					// On failure the typed text fills both name and id; only the success flag is
					// acted on then.
					data.putString(KEY_FOLDER_NAME, success ? folderInfo.first : txt.toString());
					data.putString(KEY_FOLDER_ID, success ? folderInfo.second : txt.toString());
					msg.setData(data);
					msg.sendToTarget();
				}
			});
			cmdThread.start();
		}
		
	}
	
	boolean firstScrollFlag = true;
	private AdapterCopyToFolder adapterFolders;
	/**
	 * Created with the activity on the main thread, so every message, including those sent by
	 * workers, is handled on the UI thread where views and fileList may be touched.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CMD_LIST:
				hideLoading();
				if(fileList.size() > 0){
					fileList.clear();
				}
				// tempFileList holds the last list published by the current worker.
				fileList.addAll(tempFileList);
				Collections.sort(fileList, new FileSorter());
				adapterFolders.notifyDataSetChanged();
				Pair<String, String> info = null;
				if(msg.obj != null) {
					info = (Pair<String, String>)msg.obj;
				}
				// Without a target the list jumps to the top and the top button stays hidden; with
				// one it scrolls to that name and id.
				if(info == null){
					lv_folder.setSelection(0);
					showPopButtons(false);
				}else{
					scrollToFile(info.first, info.second);
				}
				break;
			case CMD_LIST_UPPER_FOLDER:
				hideLoading();
				if(fileList.size() > 0){
					fileList.clear();
				}
				fileList.addAll(tempFileList);
				Collections.sort(fileList, new FileSorter());
				adapterFolders.notifyDataSetChanged();
				String folderName = msg.getData().getString(KEY_FOLDER_NAME);
				String folderId = msg.getData().getString(KEY_FOLDER_ID);
				int upperFolderIndex = getFileIndex(folderName, folderId);
				scrollToItem(upperFolderIndex);
				// The top button is shown only if the folder just left is not the first row.
				showPopButtons(upperFolderIndex > 0);
				break;
			case CMD_CREATE:
				hideLoading();
				boolean success = msg.getData().getBoolean(KEY_CREATE_RESULT);
				String createFolderName = msg.getData().getString(KEY_FOLDER_NAME);
				String createFolderId = msg.getData().getString(KEY_FOLDER_ID);
				if(success) {
					// Relists the current folder and scrolls to the new folder by its returned
					// name and id.
					showFileList(new Pair<String, String>(createFolderName, createFolderId));
					Toast.makeText(ActivityCopyToServer.this, R.string.create_folder_success, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ActivityCopyToServer.this, R.string.create_folder_failed, Toast.LENGTH_SHORT).show();
				}
				break;
			case PLAY_ANIMATION:
				MyAnimationDrawable.animateRawManuallyFromXML(R.drawable.loading, iv_loading, null, null);
				// Re-posts itself, so once started the loading animation repeats every
				// ANIMATION_DURATION ms.
				mHandler.sendEmptyMessageDelayed(PLAY_ANIMATION, ANIMATION_DURATION);
				break;
			case HIDE_POP_BUTTONS:
				hidePopButtons();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.iv_top:
			scrollTop();
			break;
		case R.id.iv_home_dir:
			// An empty path returns the listing to the server root dir.
			dirs = new SmartPath();
			showFileList();
			break;
		case R.id.btn_copy:
			SmartPath targetPath = getServerPath();
			// Copying into the folder the file already lives in is refused.
			if(fileToCopy.getFolder().equals(targetPath)) {
				// can not copy to same folder
				Toast.makeText(this, R.string.same_folder, Toast.LENGTH_SHORT).show();
			}else{
				// Closes first, then sets the target path on the copy-to subject and calls Notify.
				finish();
				MySubjects.getInstance().getCopyToSubject().setPath(targetPath);
				MySubjects.getInstance().getCopyToSubject().Notify();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back steps up one folder; at the top it closes the screen and returns false.
			boolean result = openUpperDirectory();
			if(!result){
				finish();
			}
			return result;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Binds thumbnails only for positions from start to end that exist in fileList, whose
	 * extension code is one of the listed values, and whose row view tagged with the request's
	 * identifier is currently in the list.
	 */
	protected void loadImages(int start,int end){
		 for (int i = start; i <= end; i++) {
			 if(i>=0 && i<fileList.size()){
				 AbsFile file = fileList.get(i);
				 int type = FileUtil.getFileExtension(file);
				 if(type==11||
						 type==59||
						 type==58||
						 type==60||
						 type==61){
					RequestImageEntity request=new RequestImageEntity();
					request.server = file.getAttachedServer();
					request.path = file.getFullPath();
					ImageView imageView = (ImageView)lv_folder.findViewWithTag(request.getIdentifier());
					if(imageView!=null){
						request.imageView=imageView;
						// Width and height are twice the pixel size dip2px gives for 40 dp.
						request.reqHeight=DensityUtil.dip2px(this, 40)*2;
						request.reqWidth=DensityUtil.dip2px(this, 40)*2;
						request.loadingResId=R.drawable.loading_small;
						ImageLoader.getInstance().bindBitmap(request);
					}
				 }
			 }
		 }
	 }

	/**
	 * Only asks a running worker to stop; it does not wait, so the worker may still finish its
	 * server call.
	 */
	private void forceQuitThread() {
		if(cmdThread != null && cmdThread.isAlive()) {
			cmdThread.interrupt();
		}
	}
}
