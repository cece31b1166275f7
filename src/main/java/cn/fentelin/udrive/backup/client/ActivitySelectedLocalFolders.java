/*
 * Manages the list of local folders watched for backup: it loads the saved map, shows it in a
 * swipe list, deletes an entry after a confirmation dialog, and adds more through
 * ActivitySelectFolders. The footer row launches the picker with the current map, and the map the
 * picker returns is merged in onActivityResult. Each change refreshes the adapter and the confirm
 * button's count. Confirming hands the whole map back to the caller with RESULT_CODE and closes;
 * nothing in this class writes the map back to Configurations.
 */
package cn.fentelin.udrive.backup.client;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.backup.adapter.AdapterSelectedFolders;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.DensityUtil;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.widgets.swipelistview.OnMenuItemClickListener;
import cn.fentelin.widgets.swipelistview.OnSwipeListener;
import cn.fentelin.widgets.swipelistview.SwipeMenu;
import cn.fentelin.widgets.swipelistview.SwipeMenuCreator;
import cn.fentelin.widgets.swipelistview.SwipeMenuItem;
import cn.fentelin.widgets.swipelistview.SwipeMenuListView;

import java.util.HashMap;

public class ActivitySelectedLocalFolders extends BaseActivity {
	
	/**
	 * Extra key also read by ActivitySelectFolders to receive the current map.
	 */
	public static final String SELECTED_FOLDERS = "SELECTED_FOLDERS";
	public static final String INTENT_NAME = "INTENT_NAME";
	public static final int RESULT_CODE = 3450;
	
	/**
	 * Request code matched in onActivityResult to recognise the picker's reply.
	 */
	private static final int REQUEST_CODE = 7840;
	
	private SwipeMenuListView lv_selected_folders;
	private AdapterSelectedFolders adapterFolder;
	private Button btn_confirm;
	
	/**
	 * Entries are removed using the adapter's item string as the key, so the adapter's items and
	 * this map's keys must match.
	 */
	private HashMap<String, String> pathMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.activity_selected_folders);
		
		// initData must run before initView, which reads pathMap.size(), and initView before
		// initListView, whose delete callback relabels btn_confirm.
		initActionBar();
		
		initData();

        initView();
        
        initListView();
	}
	
	private void initActionBar(){
		ActionBar bar = getActionBar();
		if(bar != null) {
			View v = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	        bar.setCustomView(v);
	        ImageView iv_action = (ImageView) v.findViewById(R.id.iv_action);
	        iv_action.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
	        TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
	        tv_title.setText(R.string.backup_folder_view_select_folder);
		}
	}
	
	private void initData(){
		// 分类 6：本地监控的文件夹
		pathMap = Configurations.getBackupMonitorPath(this, 6);
	}
	
	private void initView(){
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
        // The button text carries the number of watched folders and is reset after every add or
        // delete.
        btn_confirm.setText(getString(R.string.backup_select_folder_confirm, pathMap.size()));
        btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				confirmSelection();
			}
		});
	}
	
	private void initListView(){
		lv_selected_folders = (SwipeMenuListView) findViewById(R.id.lv_selected_folders);
		View footer = LayoutInflater.from(this).inflate(R.layout.footer_backup_selected_folders, null);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addBackupFolder();
			}
		});
		// The footer is added as a non-selectable row before setAdapter, the order older ListView
		// releases require.
		lv_selected_folders.addFooterView(footer, null, false);
		adapterFolder = new AdapterSelectedFolders(ActivitySelectedLocalFolders.this, pathMap);
		lv_selected_folders.setAdapter(adapterFolder);
		
		// The menu holds a single delete item, so index 0 in the click handler always means
		// delete.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        ActivitySelectedLocalFolders.this);
                deleteItem.setBackground(R.color.main_delete_file_bg);
                // set item width
                deleteItem.setWidth(DensityUtil.dip2px(ActivitySelectedLocalFolders.this, 55));
                deleteItem.setIcon(R.drawable.list_file_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        
        lv_selected_folders.setMenuCreator(creator);
        
        lv_selected_folders.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch(index){
				case 0:
					// The path is captured as final for the dialog callback; nothing is removed
					// unless the user confirms.
					final String path = (String) adapterFolder.getItem(position);
					String folderName = FileUtil.getFolderName(path);
					new DialogAlert.Builder(ActivitySelectedLocalFolders.this)
						.setTitle(getString(R.string.backup_prompt_confirm_delete_watch_folder, folderName))
						.showBoldText(false)
						.hideSubTitle()
						.setConfirmCallback(new DialogAlert.ConfirmCallback() {
						@Override
						public void confirm() {
							// The map is changed first, then the list and the count are refreshed
							// from it.
							pathMap.remove(path);
							adapterFolder.notifyDataSetChanged();
							btn_confirm.setText(getString(R.string.backup_select_folder_confirm, pathMap.size()));
						}
					})
					.show();
					break;
				}
				
			}
		});
        
        // Empty swipe callbacks; swiping needs no extra handling here.
        lv_selected_folders.setOnSwipeListener(new OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
				
			}
			@Override
			public void onSwipeEnd(int position) {
				
			}
		});
	    
	    // set open/close interpolator
        lv_selected_folders.setOpenInterpolator(new BounceInterpolator());
        lv_selected_folders.setCloseInterpolator(new BounceInterpolator());
	}
	
	private void addBackupFolder(){
		Intent it = new Intent(this, ActivitySelectFolders.class);
		// The current map lets the picker's adapter see which folders are already watched.
		it.putExtra(ActivitySelectedLocalFolders.SELECTED_FOLDERS, pathMap);
		startActivityForResult(it, REQUEST_CODE);
	}
	
	private void confirmSelection(){
		Intent i = new Intent();
		// The whole merged map is returned, including entries loaded at start.
		i.putExtra(INTENT_NAME, pathMap);
		setResult(RESULT_CODE, i);
		finish();
	}
	
	private void foldersAdded(HashMap<String, String> pathMapAdd){
		// putAll overwrites duplicate keys, so a folder picked again is not counted twice; for
		// example, 3 entries plus 2 picks, one already present, gives 4.
		pathMap.putAll(pathMapAdd);
		adapterFolder.notifyDataSetChanged();
		btn_confirm.setText(getString(R.string.backup_select_folder_confirm, pathMap.size()));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Both codes must match; when the picker is cancelled or left with back, it returns the
		// default cancelled code and nothing is merged.
		if (requestCode == REQUEST_CODE
				&& resultCode == ActivitySelectFolders.RESULT_CODE) {
			if(result != null){
				HashMap<String, String> pathMapAdd = (HashMap<String, String>) result.getSerializableExtra(ActivitySelectFolders.INTENT_NAME);
				foldersAdded(pathMapAdd);
			}
		}
		// The superclass is called for every result, matched or not.
		super.onActivityResult(requestCode, resultCode, result);
	}
}
