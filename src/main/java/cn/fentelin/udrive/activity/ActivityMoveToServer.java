/*
 * Lets the user browse folders on the current remote server and choose where the first selected
 * file should be moved, then publishes that path through the move-to subject and closes. The
 * current location is kept in dirs, a SmartPath of folder segments below the server's root
 * directory. Listing a folder, going up a level and creating a folder each start a background
 * thread that calls the server and then posts a message to mHandler. On the main thread, mHandler
 * copies the filtered results into the adapter's list, sorts them and refreshes the view. Scroll
 * callbacks request images for visible rows and show floating top and home buttons, which hide
 * themselves after a delay.
 */
package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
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

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterMoveToFolder;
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

public class ActivityMoveToServer extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ActivityMoveToServer";
	private ListView lv_folder;
	private ImageView iv_loading, iv_home, iv_top;
	private TextView tv_dir;
	private ImageView iv_back;
	private Button btn_cancel, btn_move_to;
	private HorizontalScrollView hs_dir;
	private FrameLayout layout_loading;
	private RelativeLayout layout_files;

	private List<AbsFile> fileList = new ArrayList<AbsFile>();
	/**
	 * Written by the worker thread in fillInTempFileArray and read by mHandler on the main thread;
	 * volatile so the main thread sees the replaced list reference.
	 */
	private volatile List<AbsFile> tempFileList = new ArrayList<AbsFile>();
	private AdapterMoveToFolder adapterFolders;
	/**
	 * Reset to true after every adapter refresh, so the next onScroll that has visible rows loads
	 * images once without waiting for scrolling to stop.
	 */
	boolean firstScrollFlag = true;

	/**
	 * The latest background worker; listing threads compare themselves to it and drop their
	 * results once a newer request has replaced them.
	 */
	private volatile Thread cmdThread;
	private final static int CMD_LIST = 3;
	private final static int CMD_LIST_UPPER_FOLDER = 4;
	private static final int CMD_CREATE = 5;
	private static final int ANIMATION_DURATION = 1700;
	private static final int PLAY_ANIMATION = 9999;
	private static final int HIDE_POP_BUTTONS = 9898;
	private static final int HIDE_BUTTON_DELAY = 2000;
	public static final int RESULT_MOVE_TO_PATH = 1001;
	private static final String KEY_FOLDER_NAME = "KEY_FOLDER_NAME";
	private static final String KEY_FOLDER_ID = "KEY_FOLDER_ID";

	/**
	 * Set to "" in initServer; the back arrow is hidden when the server path name is empty or
	 * equals this value.
	 */
	private String rootPath;

	private AbsRemoteServer mServer;
	/**
	 * Holds only the segments below the server root; getServerPath joins the two.
	 */
	private SmartPath dirs;
	private AbsFile fileToMove;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_move_server_file);
		// Only the first selected file is kept, and the move button uses it to reject its own
		// folder; an empty selection would make get(0) throw.
		fileToMove = (AbsFile) MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().get(0);
		// Order matters: showFileList reads mServer and dirs from initServer, iv_back from
		// initActionBar and the list views from initViews.
		initServer();
		initActionBar();
		initViews();
		showFileList();
	}

	private void initActionBar() {
		ActionBar bar = getActionBar();
		if (bar != null) {
			View view = LayoutInflater.from(this).inflate(R.layout.action_bar_move_copy, new LinearLayout(this), false);
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			bar.setCustomView(view);

			// init default view
			iv_back = (ImageView) view.findViewById(R.id.iv_action);
			iv_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Goes up one level; when already at the shallowest allowed depth
					// openUpperDirectory returns false and the activity closes instead.
					if (!openUpperDirectory()) {
						finish();
					}
				}
			});
			// The confirmed folder name is handled by CreateFolderCallback, which creates the
			// folder on a background thread.
			view.findViewById(R.id.iv_create).setOnClickListener(v -> {
				new DialogEditText.Builder(this, R.style.customizedEditTextDialog)
						.setTitle(R.string.create_folder)
						.hideSubTitle()
						.setWidth(WindowManager.LayoutParams.WRAP_CONTENT)
						.setHeight(WindowManager.LayoutParams.WRAP_CONTENT)
						.setHintRes(R.string.type_in_folder_name)
						.setConfirmCallback(new CreateFolderCallback())
						.show();
			});
		}
	}
	
	private void initViews() {
		layout_loading = (FrameLayout) findViewById(R.id.layout_loading);
		layout_loading.setVisibility(View.GONE);
		layout_files = (RelativeLayout) findViewById(R.id.layout_files);
		iv_top = (ImageView) findViewById(R.id.iv_top);
		iv_home = (ImageView) findViewById(R.id.iv_home_dir);
		iv_top.setOnClickListener(this);
		iv_home.setOnClickListener(this);

		lv_folder = (ListView) findViewById(R.id.lv_folders);
		// The adapter wraps fileList itself, so mHandler changing fileList and then notifying is
		// what updates the list on screen.
		adapterFolders = new AdapterMoveToFolder(this, fileList) {
			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
				firstScrollFlag = true;
			}
		};
		lv_folder.setAdapter(adapterFolders);
		lv_folder.setOnItemClickListener(new SimpleItemClickListener());
		lv_folder.setOnScrollListener(new AbsListView.OnScrollListener() {
			int imgStart, imgEnd;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only in mode 0 and once scrolling has stopped: the top button shows when the
				// first visible row is past 0, and images load for the range last recorded by
				// onScroll; any other state hides the buttons.
				if(MySubjects.getInstance().getModeSubject().getMode() == 0 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					showPopButtons(lv_folder.getFirstVisiblePosition() > 0);
					// 滚动完毕之后对图片进行异步加载
					loadImages(imgStart, imgEnd);
				}else{
					hidePopButtons();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstItem, int visibleItemCount, int totalItemCount) {
				imgStart = firstItem;
				// imgEnd is one past the last visible row, and loadImages treats it as inclusive
				// and skips out-of-range indices; for example first 3 with 5 visible gives indices
				// 3 to 8.
				imgEnd = firstItem + visibleItemCount;
				if (firstScrollFlag) {
					if (visibleItemCount > 0) {
						// 第一次显示图片，仅加载可视区域的
						loadImages(imgStart, imgEnd);
						firstScrollFlag = false;
					}
				}
			}
		});
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		btn_move_to = (Button) findViewById(R.id.btn_move);
		btn_move_to.setOnClickListener(this);
		
		hs_dir = (HorizontalScrollView) findViewById(R.id.hs_dir);
		tv_dir = (TextView) findViewById(R.id.tv_dir);
	}
	
	private void initServer() {
		mServer =  MySubjects.getInstance().getServerSubject().getCurrentRemoteServer();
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
		hs_dir.post(new Runnable() {
			@Override
			public void run() {
				hs_dir.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
	}
	
	/**
	 * dirs alone is relative, so the full path is the server root followed by every dirs segment.
	 */
	private SmartPath getServerPath() {
		SmartPath root = mServer.getRootDir().copy();
		root.appendSelf(dirs);
		return root;
	}
	
	public void showFileList() {
		if (mServer != null) {
			fileList.clear();
			showLoading();

			// A previous worker may keep running after the interrupt, but it cannot post, because
			// cmdThread is reassigned below and its identity check then fails.
			forceQuitThread();
			final SmartPath path = getServerPath();
			String pathName = path.namePath();
			if (!TextUtils.isEmpty(pathName) && !pathName.equals(rootPath)) {// Current path is not root path
				iv_back.setVisibility(View.VISIBLE);
			} else {
				iv_back.setVisibility(View.GONE);
			}

			cmdThread = new Thread(new Runnable() {
				@Override
				public void run() {
					AbsFile[] files = mServer.listFiles(path, null);
					// Inside "/homes" only the entry named after the current display user is kept.
					boolean isHomes = "/homes".equals(path.namePath());
					fillInTempFileArray(files, isHomes);
					// Checked after filtering so that a listing replaced by a newer request while
					// it ran is discarded.
					if (Thread.currentThread() != cmdThread) return;
					Message message = mHandler.obtainMessage();
					message.what = CMD_LIST;
					message.sendToTarget();
				}
			});
			cmdThread.start();

			// The path label updates at once, before the listing has finished.
			showDir();
		}
	}

	public void openFolder(AbsFile folder) {
		Log.e(TAG, "permision:" + folder.hasPermission());

		// The folder's name and id become a new segment, and then the folder is listed.
		dirs.appendSelf(folder.getFileName(), folder.getFileId(), false);
		showFileList();
	}

	public boolean openUpperDirectory() {
		// Goes up only while the depth exceeds Contracts.Depth; removeLast returns the name and id
		// of the folder being left, which are passed on so the parent listing can scroll back to
		// it.
		if (dirs.getDepth() > Contracts.Depth) {
			final Pair<String, String> folder = dirs.removeLast();

			fileList.clear();
			showLoading();
			forceQuitThread();
			final SmartPath path = getServerPath();
			String pathName = path.namePath();
			if (!TextUtils.isEmpty(pathName) && !pathName.equals(rootPath)) {// Current
																				// path
																				// is
																				// not
																				// root
																				// path
				iv_back.setVisibility(View.VISIBLE);
			} else {
				iv_back.setVisibility(View.GONE);
			}

			cmdThread = new Thread(new Runnable() {
				@Override
				public void run() {
					AbsFile[] files = mServer.listFiles(path, null);
					boolean isHomes = "/homes".equals(path.namePath());
					fillInTempFileArray(files, isHomes);
					if (Thread.currentThread() != cmdThread) return;
					Message message = mHandler.obtainMessage();
					message.what = CMD_LIST_UPPER_FOLDER;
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
	 * Skips null names and names starting with ".", such as ".cache"; for "/homes" it keeps only
	 * exact matches of the display user.
	 */
	private void fillInTempFileArray(AbsFile[] files, boolean isHomes) {
		List<AbsFile> result = new ArrayList<AbsFile>();
		String displayUser = MySubjects.getInstance().getServerSubject().getCurrentRemoteServer().getDisplayUser();
		for (int index = 0; index < files.length; index++) {
			if (files[index].getFileName() == null || files[index].getFileName().startsWith(".")) {
				continue;
			}
			if (isHomes) {
				if (files[index].getFileName().equals(displayUser)) {
					result.add(files[index]);
				}
			} else {
				result.add(files[index]);
			}
		}
		// Only the current worker publishes its list, and the caller checks again before posting
		// the message.
		if (Thread.currentThread() == cmdThread) {
			tempFileList = result;
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// Replays the loading drawable and re-posts itself every 1700 ms, so the animation
			// loops until the message is removed.
			case PLAY_ANIMATION:
				MyAnimationDrawable.animateRawManuallyFromXML(R.drawable.loading, iv_loading, null, null);
				sendEmptyMessageDelayed(PLAY_ANIMATION, ANIMATION_DURATION);
				break;
			case CMD_CREATE:
				hideLoading();
				// arg1 is 1 when createFolder returned a pair and 0 otherwise; on success the
				// current folder is listed again so the new folder appears.
				if (message.arg1 > 0) {
					showFileList();
					Toast.makeText(ActivityMoveToServer.this, R.string.create_folder_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ActivityMoveToServer.this, R.string.create_folder_failed, Toast.LENGTH_SHORT).show();
				}
				break;
			case CMD_LIST_UPPER_FOLDER:
				hideLoading();
				if (fileList.size() > 0) {
					fileList.clear();
				}
				fileList.addAll(tempFileList);
				Collections.sort(fileList, new FileSorter());
				adapterFolders.notifyDataSetChanged();	
				String fname = message.getData().getString(KEY_FOLDER_NAME);
				String fid = message.getData().getString(KEY_FOLDER_ID);
				// Finds the folder just left in the sorted parent list, scrolls to it, and shows
				// the top button unless it is the first row.
				int index = getFileIndex(fname, fid);
				scrollToItem(index);
				showPopButtons(index > 0 ? true : false);
				break;
			case CMD_LIST:
				hideLoading();
				if (fileList.size() > 0) {
					fileList.clear();
				}
				fileList.addAll(tempFileList);
				Collections.sort(fileList, new FileSorter());
				adapterFolders.notifyDataSetChanged();
				Pair<String, String> pairRet = null;
				// Messages sent by showFileList carry no obj, so this path goes back to row 0; a
				// Pair obj would scroll to that file instead.
				if (message.obj != null && message.obj instanceof Pair) {
					pairRet = (Pair<String, String>) message.obj;
				}
				if (pairRet != null) {
					scrollToFile(pairRet.first, pairRet.second);
				} else {
					lv_folder.setSelection(0);
					showPopButtons(false);
				}
				break;
			case HIDE_POP_BUTTONS:
				hidePopButtons();
				break;
			}
			super.handleMessage(message);
		}
	};

	public void hidePopButtons() {
		iv_top.setVisibility(View.GONE);
		iv_home.setVisibility(View.GONE);
	}

	/**
	 * The home button appears whenever dirs has any depth; any pending hide is cancelled and a new
	 * one is scheduled 2000 ms later.
	 */
	public void showPopButtons(boolean showTop) {
		mHandler.removeMessages(HIDE_POP_BUTTONS);
		iv_top.setVisibility(showTop ? View.VISIBLE : View.GONE);
		boolean showHome = dirs.getDepth() > 0 ? true : false;
		iv_home.setVisibility(showHome ? View.VISIBLE : View.GONE);
		mHandler.sendEmptyMessageDelayed(HIDE_POP_BUTTONS, HIDE_BUTTON_DELAY);
	}

	public void scrollTop() {
		lv_folder.post(new Runnable() {
			@Override
			public void run() {
				lv_folder.smoothScrollToPositionFromTop(0, 0, 10);
			}
		});
	}

	public void scrollToFile(String name, String id) {
		if (name == null) {
			return;
		}
		int position = getFileIndex(name, id);
		if (position >= 0) {
			lv_folder.smoothScrollToPositionFromTop(position, 0, 10);
		}
	}

	public void scrollToItem(int position) {
		if (position >= 0) {
			lv_folder.smoothScrollToPositionFromTop(position, 0, 10);
		}
	}
	
	/**
	 * Matches on both name and id; when nothing matches the loop runs out and returns the last
	 * index (size minus one), and on an empty list it returns -1.
	 */
	private int getFileIndex(String name, String id) {
		int index = -1;
		for (AbsFile file : fileList) {
			index++;
			// Entries with empty names still count toward the index, so positions keep matching
			// fileList.
			if(TextUtils.isEmpty(file.getFileName())) continue;
			if (file.getFileName().equals(name) && file.getFileId().equals(id)) {
				break;
			}
		}
		return index;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel:
				finish();
				break;
			case R.id.iv_top:
				scrollTop();
				break;
			case R.id.iv_home_dir:
				// A fresh SmartPath has no segments, so this lists the server root.
				dirs = new SmartPath();
				showFileList();
				break;
			case R.id.btn_move:
				SmartPath path = getServerPath();
				// Compares the file's current folder with the chosen path, so a move into the same
				// folder is refused.
				if (fileToMove.getFolder().equals(path)) {
					Toast.makeText(this,R.string.same_folder,Toast.LENGTH_SHORT).show();
					return;
				}
				// The activity closes first, and then the chosen path is set on the move-to
				// subject and its observers are notified.
				finish();
				MySubjects.getInstance().getMoveToSubject().setPath(path);
				MySubjects.getInstance().getMoveToSubject().Notify();
				break;
				default:break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// The key is consumed (true) only when going up; at the top the activity finishes and
		// false lets default handling run too.
		if (keyCoder == KeyEvent.KEYCODE_BACK) {
			boolean upper = openUpperDirectory();
			if (!upper) {
				finish();
			}
			return upper;
		}
		return super.onKeyDown(keyCoder, event);
	}
	
	/**
	 * Load images asynchronously
	 */
	protected void loadImages(int start, int end) {
		// The range is inclusive; only files whose FileUtil extension code is one of the listed
		// values get an image request.
		for (int i = start; i <= end; i++) {
			if (i < 0 || i >= fileList.size()) continue;
			AbsFile file = fileList.get(i);
			int type = FileUtil.getFileExtension(file);
			if (type == 11 
				|| type == 59 
				|| type == 58 
				|| type == 60
				|| type == 61 
			) {
				RequestImageEntity entity = new RequestImageEntity();
				entity.server = file.getAttachedServer();
				entity.path = file.getFullPath();
				// Finds the row's ImageView by a tag equal to the entity identifier; rows that are
				// not currently laid out give null and are skipped.
				ImageView imgView = (ImageView) lv_folder.findViewWithTag(entity.getIdentifier());
				if (imgView != null) {
					entity.imageView = imgView;
					// The requested size is twice the pixel size of 40 dp; at density 2.0 that is
					// 80 px doubled, giving 160 px.
					entity.reqWidth = DensityUtil.dip2px(this, 40) * 2;
					entity.reqHeight = DensityUtil.dip2px(this, 40) * 2;
					entity.loadingResId = R.drawable.loading_small;
					ImageLoader.getInstance().bindBitmap(entity);
				}
			}
		}
	}
	
	class SimpleItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Taps on files are ignored, and a folder whose full path equals any selected file's
			// path is refused, so a selection cannot be moved into itself.
			AbsFile file = (AbsFile) parent.getAdapter().getItem(position);
			if (file.isDirectory()) {
				boolean needMove = true;
				List<AbsFile> files = MySubjects.getInstance().getSelectFileSubject().getSelectedFiles();
				for(int i=0; i < files.size(); i++) {
					if(file.getFullPath().equals(files.get(i).getFullPath())) {
						Toast.makeText(ActivityMoveToServer.this,R.string.cannot_move_into_self,Toast.LENGTH_SHORT).show();
						needMove = false;
						break;
					}
				}
				if (!needMove) return;
				openFolder(file);
			}
		}
	}

	/**
	 * Creates the folder inside the current directory on a worker thread and always posts
	 * CMD_CREATE, without the identity check the listing threads use.
	 */
	class CreateFolderCallback implements DialogEditText.ConfirmCallback {
		@Override
		public void confirm(CharSequence txt) {
			showLoading();

			forceQuitThread();
			cmdThread = new Thread(new Runnable() {
				@Override
				public void run() {
					SmartPath path = mServer.getRootDir().copy();
					path.appendSelf(dirs);
					Pair<String, String> ret = mServer.createFolder(path, txt.toString(), null);
					Message message = mHandler.obtainMessage();
					message.what = CMD_CREATE;
					message.arg1 = (ret == null) ? 0 : 1;
					message.sendToTarget();
				}
			});
			cmdThread.start();
		}
	}

	/**
	 * interrupt only signals the thread; whether it stops early depends on the code it is running.
	 */
	private void forceQuitThread() {
		if (cmdThread != null && cmdThread.isAlive()) {
			cmdThread.interrupt();
		}
	}

}
