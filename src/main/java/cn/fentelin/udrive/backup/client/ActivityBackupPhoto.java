/*
 * Backup screen for photo albums, filling in the hooks of ActivityBackupBase for the PHOTO
 * category. Albums are chosen in ActivitySelectAlbum for a result. The returned map is saved in
 * Configurations, shown as a count in item_select_folder and pushed to backupService. Progress
 * callbacks load the current image as a thumbnail into a circular progress view.
 * inspectRemoteFolders opens ActivityMain at the photo folder on the destination server.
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

import cn.fentelin.imageutils.ImageLoader;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.ActivityMain;
import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.BackupType;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.widgets.controls.CircleProgressImageView;

import java.util.HashMap;

public class ActivityBackupPhoto extends ActivityBackupBase {

	private static final String TAG = "ActivityBackupPhoto";
	/**
	 * Matched together with ActivitySelectAlbum.RESULT_CODE in onActivityResult; results with
	 * other codes fall through to super untouched.
	 */
	private static final int REQUEST_CODE = 2340;
	
	protected CircleProgressImageView civ;
	/**
	 * URL of the thumbnail now shown, so the bitmap is loaded once per image rather than on every
	 * progress tick.
	 */
	protected String currentImagePath;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_backup_album);
		civ = (CircleProgressImageView) findViewById(R.id.iv_thumbnail);
	}
	
	@Override
	protected void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			View view = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);

			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(view);

			((TextView) view.findViewById(R.id.tv_title)).setText(R.string.backup_albums_title);

			((ImageView) view.findViewById(R.id.iv_action)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	protected void onFoldersSelected(HashMap<String, String> folders) {
		// A null map is ignored. Otherwise the map is saved, counted into the label and pushed to
		// the service, and a RemoteException is only printed.
		if(folders == null) return;
		saveBackupFolders(folders);
		item_select_folder.setContent(getString(R.string.backup_album_count, folders.size()));
		try {
			backupService.modifyMonitorDirectories(getType(), folders);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void showBackupFolders() {
		// Reads the set stored under key 0, the same key that saveBackupFolders writes and
		// checkBackupFolders checks.
		HashMap<String, String> folders = Configurations.getBackupMonitorPath(this, 0);
		if(folders != null && folders.size() > 0) {
			item_select_folder.setContent(getString(R.string.backup_album_count, folders.size()));
		}
	}
	
	@Override
	protected void saveBackupFolders(HashMap<String, String> folders) {
		Configurations.setBackupMonitorPath(this, folders, 0);
	}
	
	@Override
	protected void inspectRemoteFolders() {
		BackupPathEntity entity = Configurations.getBackupPathEntity(this);
		// Resolves the PHOTO category path under the saved destination and finds the server's
		// index by its identifier before opening ActivityMain there.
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
		Intent intent = new Intent(this, ActivitySelectAlbum.class);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE && resultCode == ActivitySelectAlbum.RESULT_CODE && data != null) {
			HashMap<String, String> modifedFolders = (HashMap<String, String>) data.getSerializableExtra("INTENT_NAME");
			onFoldersSelected(modifedFolders);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onReceiveProgress(int type, int operation, String url, int progress) {
		super.onReceiveProgress(type, operation, url, progress);
		// For operation 1, a new URL loads its thumbnail at twice the view's size (a 120×120 view
		// requests 240×240) and the progress is updated on every tick.
		if(operation == 1) {
			if(TextUtils.isEmpty(currentImagePath) || !url.equals(currentImagePath)) {
				currentImagePath = url;
				ImageLoader.getInstance(this).bindLocalBitmap(url, civ, civ.getWidth() * 2, civ.getHeight() * 2);
			}
			civ.setProgress(progress);
		} else {
			// For any other operation, the thumbnail is loaded only at progress 100 when nothing
			// has been shown yet, so a finished image still appears; currentImagePath is left as
			// it was.
			if(progress == 100 && TextUtils.isEmpty(currentImagePath)) {
				ImageLoader.getInstance(this).bindLocalBitmap(url, civ, civ.getWidth() * 2, civ.getHeight() * 2);
			}
		}
	}
	
	@Override
	protected boolean checkBackupFolders() {
		HashMap<String, String> folders = Configurations.getBackupMonitorPath(this, 0);
		// True only when at least one album is saved; otherwise a short toast is shown and false
		// is returned.
		if(folders != null && folders.size() > 0) {
			return true;
		} else {
			Toast.makeText(this, R.string.backup_watch_album_not_set, 0).show();
			return false;
		}
	}
	
	@Override
	int getType() {
		return BackupType.PHOTO;
	}
}
