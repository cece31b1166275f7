/*
 * Backup screen for arbitrary local folders, filling in the hooks of ActivityBackupBase for the
 * FILES category. Folders are chosen in ActivitySelectedLocalFolders for a result. The returned
 * map is saved in Configurations under getType(), counted into item_select_folder and pushed to
 * backupService. Progress callbacks drive a circular progress view that shows the icon and name of
 * the file being sent. inspectRemoteFolders opens ActivityMain at this category's folder on the
 * destination server.
 */
package cn.fentelin.udrive.backup.client;

import android.app.ActionBar;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityMain;
import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.BackupType;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.widgets.controls.CircleProgressFrameLayout;

import java.io.File;
import java.util.HashMap;

public class ActivityBackupFiles extends ActivityBackupBase {

	/**
	 * onActivityResult accepts a result only when it matches both this code and
	 * ActivitySelectedLocalFolders.RESULT_CODE.
	 */
	private static final int REQUEST_CODE = 2340;
	
	protected CircleProgressFrameLayout cfl;
	/**
	 * Last path shown in the progress view, so the icon and name are rebuilt only when a different
	 * file starts.
	 */
	protected String currentFilePath;
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_backup_folder);
		cfl = (CircleProgressFrameLayout) findViewById(R.id.iv_thumbnail);
	}
	
	@Override
	protected void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			View view = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);

			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(view);

			((TextView) view.findViewById(R.id.tv_title)).setText(R.string.backup_folders_title);

			((ImageView) view.findViewById(R.id.iv_action)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	protected void onFoldersSelected(HashMap<String, String> folders) {
		// A null map (no extra) changes nothing. Otherwise the saved set, the count label and the
		// service all get the new map, and a RemoteException is only printed.
		if(folders == null) return;
		saveBackupFolders(folders);
		// The label is formatted with the map's size; for example, three folders give the count
		// string with 3.
		item_select_folder.setContent(getString(R.string.backup_folder_count, folders.size()));
		try {
			backupService.modifyMonitorDirectories(getType(), folders);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void showBackupFolders() {
		HashMap<String, String> folders = Configurations.getBackupMonitorPath(this, getType());
		// With no saved folders the label keeps its layout default.
		if(folders != null && folders.size() > 0) {
			item_select_folder.setContent(getString(R.string.backup_folder_count, folders.size()));
		}
	}
	
	@Override
	protected void saveBackupFolders(HashMap<String, String> folders) {
		Configurations.setBackupMonitorPath(this, folders, getType());
	}
	
	@Override
	protected void inspectRemoteFolders() {
		BackupPathEntity entity = Configurations.getBackupPathEntity(this);
		// The category path for FILES under the saved destination, and the server's index found by
		// its identifier, are what ActivityMain receives as extras.
		SmartPath smartPath = entity.getCategoryPath(getType());
		int serverIndex = ServerContainer.getInstance().findServerIndex(entity.serverId);
		
		Intent intent = new Intent(this, ActivityMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("KEY_SERVER_INDEX", serverIndex);
		intent.putExtra("KEY_FOLDER_NAME_PATH", smartPath.namePath());
		intent.putExtra("KEY_FOLDER_ID_PATH", smartPath.idPath());
		startActivity(intent);
	}
	
	@Override
	protected void selectFolders() {
		Intent intent = new Intent(this, ActivitySelectedLocalFolders.class);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE && resultCode == ActivitySelectedLocalFolders.RESULT_CODE && data != null) {
			HashMap<String, String> modifedFolders = (HashMap<String, String>) data.getSerializableExtra("INTENT_NAME");
			onFoldersSelected(modifedFolders);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onReceiveProgress(int type, int operation, String path, int progress) {
		super.onReceiveProgress(type, operation, path, progress);
		// The icon and name are replaced only for a new path, and only if that file still exists
		// locally; the progress value is applied on every callback either way.
		if(TextUtils.isEmpty(currentFilePath) || !path.equals(currentFilePath)) {
			currentFilePath = path;
			File file = new File(path);
			if(file.exists()) {
				cfl.setDrawableId(FileUtil.getResIdForExtension(path, file.isDirectory()));
				cfl.setText(file.getName());
			}
		}
		cfl.setProgress(progress);
	}
	
	@Override
	protected boolean checkBackupFolders() {
		HashMap<String, String> folders = Configurations.getBackupMonitorPath(this, getType());
		// Returns true when at least one folder is saved. Otherwise it shows a short toast and
		// returns false.
		if(folders != null && folders.size() > 0) {
			return true;
		} else {
			Toast.makeText(this, R.string.backup_watch_folder_not_set, 0).show();
			return false;
		}
	}
	
	@Override
	int getType() {
		return BackupType.FILES;
	}
}
