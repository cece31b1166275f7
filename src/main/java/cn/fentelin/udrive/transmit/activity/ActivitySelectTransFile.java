/*
 * Lets the user pick files to send. It starts on a root panel offering internal storage or, if
 * present, the SD card, then browses folders relative to the chosen root. The current folder is
 * tracked in the SmartPath dirs, and listings show folders first, then files, each group sorted by
 * name ignoring case. Tapping a folder descends into it and tapping a file toggles its selection.
 * The back key and the action icon go up one level, from the top folder back to the root panel,
 * and from the root panel they close the screen. Confirm returns the absolute paths of the
 * selected files as a string list extra.
 */
package cn.fentelin.udrive.transmit.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Description: 选择传输文件
 */
public class ActivitySelectTransFile extends BaseActivity implements View.OnClickListener {
	/**
	 * Read by getLocalServerPath to pick which root the dirs path is appended to.
	 */
	private boolean isInternalStorage = true; //true-内置存储, false-SD卡

	public static final String INTENT_NAME = "INTENT_NAME";

	/**
	 * Passed to setResult in place of RESULT_OK, so the caller must compare against this value.
	 */
	public static final int RESULT_CODE = 2000; //回调的值

	private MyLocalHostServer mServer;

	private LinearLayout ll_root;
	private LinearLayout ll_internal_storage, ll_sdcard;
	private FrameLayout layout_files;
	private ListView lv_file;
	private AdapterSelectTransFile adapter;
	private Button btn_confirm;

	private SmartPath dirs; //当前打开文件夹结构

	private List<File> fileList; //当前文件列表

	/**
	 * Never cleared, so selections survive folder changes and switching between storages.
	 */
	private ArrayList<File> selectedFiles = new ArrayList<File>(); //选中的文件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_trans_file);
		initActionBar();
		// initData must run first because initView calls mServer.isHasSdcard().
		initData();
		initView();
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			View view = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi_operator, new LinearLayout(this), false);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(view);

			ImageView iv_action = (ImageView) view.findViewById(R.id.iv_action);
			iv_action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Goes up one level; the screen closes only when the root panel is already
					// showing.
					if (!openUpperDirectory()) {
						finish(); //返回上一层
					}
				}
			});

			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			tv_title.setText("选择传输文件");

			TextView tv_operator = (TextView) view.findViewById(R.id.tv_operator);
			tv_operator.setText(R.string.cancel);
			tv_operator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish(); //返回上一层
				}
			});
		}
	}

	private void initData() {
		dirs = new SmartPath();
		mServer = MyLocalHostServer.getInstance();
	}

	private void initView() {
		ll_root = (LinearLayout) findViewById(R.id.ll_root);
		ll_internal_storage = (LinearLayout) findViewById(R.id.ll_internal_storage);
		ll_sdcard = (LinearLayout) findViewById(R.id.ll_sdcard);
		ll_internal_storage.setOnClickListener(this);
		ll_sdcard.setOnClickListener(this);

		ll_root.setVisibility(View.VISIBLE);

		if(!mServer.isHasSdcard()){
			ll_sdcard.setVisibility(View.GONE);
		}

		layout_files = (FrameLayout) findViewById(R.id.layout_files);
		layout_files.setVisibility(View.GONE);

		//初始化显示文件列表
		lv_file = (ListView) findViewById(R.id.lv_files);
		fileList = new ArrayList<File>();
		adapter = new AdapterSelectTransFile();
		lv_file.setAdapter(adapter);
		lv_file.setOnItemClickListener(new simpleItemClickListener());

		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(this);
	}

	private SmartPath getLocalServerPath() {
		SmartPath localServerPath;
		if (isInternalStorage) { // 内置存储
			// Copies the root so that appending dirs does not change the server's own root path.
			localServerPath = mServer.getInternalRootDir().copy();

		} else { // SD卡
			localServerPath = mServer.getSdcardRootDir().copy();
		}

		localServerPath.appendSelf(dirs);
		return localServerPath;
	}

	/**显示文件列表*/
	public void showFileList() {
		SmartPath localServerPath = getLocalServerPath();
		fillInFileArray(mServer.listFiles(localServerPath, null));
		adapter.notifyDataSetChanged();
		// 及时滚动顶部
		lv_file.setSelection(0);
	}

	/**打开文件夹*/
	public void openFolder(String folderName) {
		// Adds the folder to dirs and relists; the folder is looked up inside the currently shown
		// one.
		dirs.appendSelf(folderName, folderName, false);
		showFileList();
	}

	/**
	 * 返回上一层, 若已经是顶层, 则返回 false
	 * */
	private boolean openUpperDirectory() {
		// On the root panel there is no level to go up to, so the caller decides to close the
		// screen.
		if(ll_root.getVisibility() == View.VISIBLE){
			return false;
		}

		if (dirs.getDepth() > 0) {
			// removeLast yields the folder just left; after relisting the parent, the list scrolls
			// back to that folder's row.
			String lastEntryName = (String) dirs.removeLast().first;
			showFileList();
			int position = getFileIndex(lastEntryName);
			scrollToItem(position);
		} else {
			// At depth 0 dirs is already empty, so the next storage choice starts at that
			// storage's root.
			ll_root.setVisibility(View.VISIBLE);
			layout_files.setVisibility(View.GONE);
		}
		return true;
	}


	/**
	 * 滚动到指定文件
	 * */
	public void scrollToItem(int position) {
		if (position >= 0) {
			// Scrolls the row to the top edge with offset 0, over a 10 ms animation.
			lv_file.smoothScrollToPositionFromTop(position, 0, 10);
		}
	}

	private int getFileIndex(String filename) {
		// If no name matches, the loop ends with fileList.size() - 1, the last row; only an empty
		// list returns -1.
		int index = -1;
		for(File f : fileList){
			index ++;
			if (f.getName().equals(filename)){
				break;
			}
		}
		return index;
	}

	/**文件夹列表按"名称"排序*/
	private void fillInFileArray(AbsFile[] fromServerFiles){
		fileList.clear();
		for(AbsFile afile : fromServerFiles){
			// Entries from the local server wrap java.io.File objects, which are unwrapped here
			// for the list.
			File localFile = (File)afile.getOriginFile();
			fileList.add(localFile);
		}

		// Folders "docs" and "Music" with files "Zed.txt" and "apple.png" sort as docs, Music,
		// apple.png, Zed.txt.
		Collections.sort(fileList, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				//先比较文件类型
				if(file1.isDirectory() && !file2.isDirectory()){
					return -1;
				}else if(!file1.isDirectory() && file2.isDirectory()){
					return 1;
				}

				//若类型相同, 则再比较名称.同时忽略大小写
				return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes up a level and consumes the key; it falls through to the default handling only
		// on the root panel.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(openUpperDirectory()){
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_internal_storage:
				ll_root.setVisibility(View.GONE);
				layout_files.setVisibility(View.VISIBLE);
				// Set before showFileList because getLocalServerPath reads it.
				isInternalStorage = true;
				showFileList();
				break;

			case R.id.ll_sdcard:
				ll_root.setVisibility(View.GONE);
				layout_files.setVisibility(View.VISIBLE);
				isInternalStorage = false;
				showFileList();
				break;

			case R.id.btn_confirm:
				confirmSelection();
				break;
		}
	}

	private void confirmSelection() {
		// Paths keep the order in which files were selected.
		ArrayList<String> paths = new ArrayList<String>();
		for (File f : selectedFiles) {
			paths.add(f.getAbsolutePath());
		}
		Intent intent = new Intent();
		intent.putStringArrayListExtra(INTENT_NAME, paths);
		setResult(RESULT_CODE, intent);
		finish();
	}

	class simpleItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i,
								long l) {
			File curFile = fileList.get(i);
			if (curFile.isDirectory()) { // 点击了文件夹
				// 打开新文件夹
				openFolder(curFile.getName());
			} else if (!selectedFiles.remove(curFile)) { // 点击了文件, 选中或取消
				selectedFiles.add(curFile);
			}
			// Redraws the rows so their selection marks match selectedFiles.
			adapter.notifyDataSetChanged();
		}
	}

	class AdapterSelectTransFile extends BaseAdapter{
		@Override
		public int getCount() {
			return fileList.size();
		}

		@Override
		public Object getItem(int position) {
			return fileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ActivitySelectTransFile.this).inflate(R.layout.item_select_trans_file, parent, false);
			}
			File file = fileList.get(position);
			// A linear search of selectedFiles on every row bind marks the chosen files.
			convertView.findViewById(R.id.iv_select).setSelected(selectedFiles.contains(file));
			((TextView) convertView.findViewById(R.id.tv_name)).setText(file.getName());
			return convertView;
		}
	}
}
