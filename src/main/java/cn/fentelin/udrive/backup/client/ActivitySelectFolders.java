/*
 * Lets the user browse local storage folder by folder and mark folders to add to the backup watch
 * list, returning the new picks to the caller. It opens on a root screen offering internal storage
 * and, when present, the SD card; choosing one hides that screen and shows the chosen storage's
 * files. The position is kept in dirs as a path relative to the chosen storage root: openFolder
 * appends a segment, openUpperDirectory removes one or returns to the root screen, and
 * showFileList reloads fileList from MyLocalHostServer after each change. The adapter gets the
 * already-watched map from the intent and newAddPathMap; the confirm button shows newAddPathMap's
 * size and confirmSelection returns that map.
 */
package cn.fentelin.udrive.backup.client;

import android.app.ActionBar;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.backup.adapter.AdapterSelectLocalFolder;
import cn.fentelin.udrive.model.MyLocalHostServer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ActivitySelectFolders extends BaseActivity implements View.OnClickListener{
	public static final String INTENT_NAME = "INTENT_NAME";
	/**
	 * Result code that ActivitySelectedLocalFolders checks before reading the returned map.
	 */
	public static final int RESULT_CODE = 2000;
	
	private LinearLayout ll_root;
	private LinearLayout ll_internal_storage;
	private LinearLayout ll_sdcard;
	
    private FrameLayout layout_files;
    
    private ListView lv_file;
    private AdapterSelectLocalFolder adapterFolder;
    private MyLocalHostServer mServer;
    private SmartPath dirs;
    private List<File> fileList;
    /**
     * originPathMap holds folders already watched, passed in by the caller; newAddPathMap holds
     * the picks made on this screen.
     */
    private HashMap<String, String> originPathMap;
    private HashMap<String, String> newAddPathMap;

    
    private Button btn_confirm;
    
    private TextView tv_optional;
    
    /**
     * Chooses which storage root dirs is resolved against in getLocalServerPath.
     */
    private boolean isInternalStorage = true;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_folder);
		// initData must precede initView because the adapter is built with both maps;
		// initActionBar supplies tv_optional, which showFileList and resetSelectOption later
		// relabel.
		initActionBar();
		initData();
		initView();
	}
    
	private void initActionBar() {
		ActionBar bar = getActionBar();
		if(bar != null) {
			View v = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi_operator, new LinearLayout(this), false);
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	        bar.setCustomView(v);
	        ImageView iv_action = (ImageView) v.findViewById(R.id.iv_action);
	        iv_action.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The back arrow goes up one level and closes the screen only when already on
					// the storage choice screen.
					if(!openUpperDirectory()) {
						finish();
					}
				}
			});
	        TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
	        tv_title.setText(R.string.backup_folder_add_select_folder);
	        tv_optional = (TextView) v.findViewById(R.id.tv_operator);
	        tv_optional.setText(R.string.cancel);
	        // On the root screen the right-hand action cancels; showFileList swaps it for the
	        // select-all toggle and openUpperDirectory restores it.
	        tv_optional.setOnClickListener(finishActivityListener);
		}
	}
	
	private final View.OnClickListener finishActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			finish();
		}
	};
	
	/**
	 * Selects everything unless all are already selected, in which case it clears the selection.
	 */
	private final View.OnClickListener toggleSelectStateListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (adapterFolder == null) {
				return;
			}
			if (!adapterFolder.isAllSelected()) {
				adapterFolder.selectAll();
			} else {
				adapterFolder.unSelectAll();
			}
		}
	};
	
    private void initData(){
    	dirs = new SmartPath();
    	mServer = MyLocalHostServer.getInstance();
    	Intent intent = this.getIntent();
    	// Map put under SELECTED_FOLDERS by ActivitySelectedLocalFolders.addBackupFolder.
    	originPathMap = (HashMap<String, String>) intent.getSerializableExtra(ActivitySelectedLocalFolders.SELECTED_FOLDERS);
    	newAddPathMap = new HashMap<String, String>();
	}
    
    private void initView(){
    	ll_root = (LinearLayout) findViewById(R.id.ll_root);
    	ll_internal_storage = (LinearLayout) findViewById(R.id.ll_internal_storage);
    	ll_sdcard = (LinearLayout) findViewById(R.id.ll_sdcard);
    	ll_internal_storage.setOnClickListener(this);
    	ll_sdcard.setOnClickListener(this);
    	
    	ll_root.setVisibility(View.VISIBLE);
    	
		if (!mServer.isHasSdcard()) { // 若没有SDCard,隐藏列表中的SDCard项
			ll_sdcard.setVisibility(LinearLayout.GONE);
		}
    	
    	layout_files = (FrameLayout) findViewById(R.id.layout_files);
    	layout_files.setVisibility(View.GONE);
    	
    	lv_file = (ListView) findViewById(R.id.lv_files);
    	fileList = new ArrayList<File>();
    	// Overridden so that every refresh of the list also updates the select-all/deselect-all
    	// label.
    	adapterFolder = new AdapterSelectLocalFolder(ActivitySelectFolders.this, fileList, originPathMap, newAddPathMap){
    		@Override
    		public void notifyDataSetChanged() {
    			super.notifyDataSetChanged();
    			resetSelectOption();
    		}
    	};
    	// Whenever the adapter notifies, the confirm button is relabelled with the current count
    	// of new picks.
    	adapterFolder.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				btn_confirm.setText(getString(R.string.backup_select_add_folder_confirm, newAddPathMap.size()));
			}
		});
    	lv_file.setAdapter(adapterFolder);
		lv_file.setOnItemClickListener(new simpleItemClickListener());
		
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		// Initial label before any change; the map is empty here, so the count starts at 0.
		btn_confirm.setText(getString(R.string.backup_select_add_folder_confirm, newAddPathMap.size()));
		btn_confirm.setOnClickListener(this);
    }
    
	/**
	 * 取本地文件服务器下的当前路径
	 * 
	 * @return
	 */
	private SmartPath getLocalServerPath() {
		SmartPath cachedVisitPath;
		if (isInternalStorage) {
			// The root is copied so the appendSelf below changes the copy rather than the path
			// object the server returned.
			cachedVisitPath = mServer.getInternalRootDir();
			cachedVisitPath = cachedVisitPath.copy();
		} else {
			cachedVisitPath = mServer.getSdcardRootDir();
			cachedVisitPath = cachedVisitPath.copy();
		}
		// For example, with dirs holding DCIM then Camera, the result is the internal root
		// followed by DCIM/Camera.
		cachedVisitPath.appendSelf(dirs);
		return cachedVisitPath;
	}
    
	/**
	 * 列出本地服务器下当前路径的所有文件
	 */
	public void showFileList() {
		fillInFileArray(mServer.listFiles(getLocalServerPath(), null));
		adapterFolder.notifyDataSetChanged();
		// Each newly shown folder starts scrolled to the top.
		lv_file.setSelection(0);
		tv_optional.setOnClickListener(toggleSelectStateListener);
	}
	
	/**
	 * 进入一个folder
	 * @param id
	 */
	public void openFolder(String id) {
		// The folder name is used both as the segment id and its name.
		dirs.appendSelf(id, id, false);
		showFileList();
	}
	
	/**
	 * 打开上一层文件夹，已在存储选择页时返回false
	 * 
	 * @return
	 */
	private boolean openUpperDirectory() {
		// The root screen has nothing above it, so false lets the caller finish or fall back to
		// default back handling.
		if(ll_root.getVisibility() == View.VISIBLE){
			return false;
		}
		int size = dirs.getDepth();
		if (size > 0) {
			// The removed segment's name is used to scroll back to the folder just left; for
			// example, leaving DCIM/Camera lists DCIM and scrolls to Camera.
			String id = dirs.removeLast().first;
			showFileList();
			scrollToItem(getFileIndex(id));
		}else{
			// At depth 0 the list closes and the root screen and cancel action return; dirs stays
			// empty, so choosing a storage again starts at its root.
			ll_root.setVisibility(View.VISIBLE);
			layout_files.setVisibility(View.GONE);
			tv_optional.setText(R.string.cancel);
			tv_optional.setOnClickListener(finishActivityListener);
		}
		return true;
	}
	
	/**
	 * 将第position行显示在listView框中
	 * 
	 * @param position
	 */
	public void scrollToItem(int position) {
		int index = position;
		if (index >= 0) { // 未找到时不滚动
			// Puts the item at the top edge with a 10 ms scroll.
			lv_file.smoothScrollToPositionFromTop(index, 0, 10);
		}
	}
	
	/**
	 * 找到id所代表的文件在fileList的下标
	 * 
	 * @param id
	 * @return
	 */
	private int getFileIndex(String id) {
		// Starts at -1 and increments before comparing, so i is the index of the current element
		// when a match returns.
		int i = -1;
		for (File f : fileList) {
			i++;
			if (f.getName().equals(id)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 将服务器返回的原生数据格式转换成File列表
	 * @param fs
	 */
	@SuppressWarnings("unchecked")
	private void fillInFileArray(AbsFile[] fs) {
		fileList.clear();
		for(AbsFile af: fs){
			File origin = (File) af.getOriginFile();
			fileList.add(origin);
		}
		// Folders sort before files, and each group sorts by name ignoring case; for example, b,
		// c/ and A/ become A/, c/, b.
		Collections.sort(fileList, new Comparator<File>() {
	        @Override
	        public int compare(File lhs, File rhs) {
	        	if(lhs.isDirectory() && !rhs.isDirectory()){
	        		return -1;
	        	}else if(!lhs.isDirectory() && rhs.isDirectory()){
	        		return 1;
	        	}
	            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
	        }
	    });
	}
	
	class simpleItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			File f = fileList.get(position);
			// Taps on plain files do nothing; only folders navigate.
			if(f.isDirectory()){
				openFolder(f.getName());
			}
		}
	}
	
	
	/**
	 * 返回键：返回上一级目录
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes up a level, and the default handling, which closes the screen, applies only on
		// the storage choice screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && openUpperDirectory()) // 返回上一级
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ll_internal_storage:
			ll_root.setVisibility(View.GONE);
			layout_files.setVisibility(View.VISIBLE);
			// The flag is set before showFileList because getLocalServerPath reads it to pick the
			// root.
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
	
	private void confirmSelection(){
		Intent i = new Intent();
		// Only the new picks are returned, not originPathMap; the caller merges them into its own
		// map.
		i.putExtra(INTENT_NAME, newAddPathMap);
		setResult(RESULT_CODE, i);
		finish();
	}
	
	private void resetSelectOption(){
		// The label names the action a tap will perform.
		if (adapterFolder.isAllSelected()) {
			tv_optional.setText(R.string.select_files_deselect_all);
		} else {
			tv_optional.setText(R.string.select_files_select_all);
		}
	}
}
