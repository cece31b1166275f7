/*
 * Shows the saved backup destination (server and folder) and leads the user to the photo, video or
 * file backup screens. Every read goes through getBackupPathEntity, which turns the empty entity
 * from Configurations into null, so "no destination" is a single null check. A destination is
 * picked in ActivityBackupServer for a result. onActivityResult saves it, redraws the header and
 * tells the backup service. When the request came from a backup row, it then opens that row's
 * screen. The service is bound lazily: the first change binds it and onServiceConnected pushes the
 * current entity, while later changes call the bound interface directly.
 */
package cn.fentelin.udrive.backup.client;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.IBackupService;
import cn.fentelin.udrive.backup.service.BackupService;
import cn.fentelin.udrive.dialog.DialogAlert;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.ServerContainer;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

public class ActivityBackupEntry extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ActivityBackupEntry";
	/**
	 * REQUEST_BACKUP_SERVER only saves and redraws on return; the other three codes also open the
	 * matching backup screen once a destination has been saved.
	 */
	public static final int REQUEST_BACKUP_SERVER = 1000;
	public static final int REQUEST_BACKUP_ALBUM = 10001;
	public static final int REQUEST_BACKUP_VIDEO = 10002;
	public static final int REQUEST_BACKUP_FOLDER = 10003;
	
	private ViewGroup layout_album,layout_video,layout_folder;
	private ViewGroup layout_backup_server, layout_backup_folder;
	private ImageView iv_server,iv_delete;
	private TextView tv_backup_server, tv_backup_folder;
	private HorizontalScrollView hs_folder;
	
	/**
	 * Stays null until onServiceConnected runs after the bind in informBackupPathChanged;
	 * onDestroy unbinds only when it is set.
	 */
	private IBackupService backupService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_entry);
		initActionBar();
		initView();
		// Must run after initView, because it writes into the views that initView looks up.
		showBackupPath();
	}
	
	@Override
	protected void onDestroy() {
		if(backupService != null) {
			unbindService(mConnection);
		}
		super.onDestroy();
	}
	
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			View view = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);

			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(view);

			((ImageView) view.findViewById(R.id.iv_action)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			((TextView) view.findViewById(R.id.tv_title)).setText(R.string.backup_server_select);
		}
	}
	
	private void initView() {
		layout_album = (ViewGroup) findViewById(R.id.layout_albums);
		layout_album.setOnClickListener(this);
		layout_video = (ViewGroup) findViewById(R.id.layout_videos);
		layout_video.setOnClickListener(this);
		layout_folder = (ViewGroup) findViewById(R.id.layout_folders);
		layout_folder.setOnClickListener(this);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		iv_delete.setOnClickListener(this);
		
		layout_backup_server = (ViewGroup) findViewById(R.id.layout_backup_server);
		layout_backup_server.setOnClickListener(this);
		iv_server = (ImageView) findViewById(R.id.iv_server);
		tv_backup_server = (TextView) findViewById(R.id.tv_backup_server);
		
		layout_backup_folder = (ViewGroup) findViewById(R.id.layout_backup_folder);
		layout_backup_folder.setOnClickListener(this);
		hs_folder = (HorizontalScrollView) findViewById(R.id.hs_backup_folder);
		tv_backup_folder = (TextView) findViewById(R.id.tv_backup_folder);
	}
	
	/**
	 * Reads Configurations afresh on every call, so right after a save or removal it reflects the
	 * new state.
	 */
	private BackupPathEntity getBackupPathEntity() {
		BackupPathEntity entity = Configurations.getBackupPathEntity(this);
		return entity.serverString.isEmpty() ? null : entity; // Configurations gives an empty entity when none is set
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.iv_delete:
			promptRemoveBackupServer();
			break;
		// Both rows open the picker with REQUEST_BACKUP_SERVER, so on return none of the follow-on
		// branches in onActivityResult match and the user stays here.
		case R.id.layout_backup_server:
		case R.id.layout_backup_folder:
			intent = new Intent(this, ActivityBackupServer.class);
			startActivityForResult(intent, REQUEST_BACKUP_SERVER);
			break;
		case R.id.layout_albums:
			// With no destination the prompt carries REQUEST_BACKUP_ALBUM, so after one is chosen
			// onActivityResult opens ActivityBackupPhoto without a second tap; the video and
			// folder rows work the same way.
			if(getBackupPathEntity() != null) {
				intent = new Intent(this, ActivityBackupPhoto.class);
				startActivity(intent);
			} else {
				promptSetBackupServer(REQUEST_BACKUP_ALBUM);
			}
			break;
		case R.id.layout_videos:
			if(getBackupPathEntity() != null) {
				intent = new Intent(this, ActivityBackupVideo.class);
				startActivity(intent);
			} else {
				promptSetBackupServer(REQUEST_BACKUP_VIDEO);
			}
			break;
		case R.id.layout_folders:
			if(getBackupPathEntity() != null) {
				intent = new Intent(this, ActivityBackupFiles.class);
				startActivity(intent);
			} else {
				promptSetBackupServer(REQUEST_BACKUP_FOLDER);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The request code is passed straight into startActivityForResult, which is how
	 * onActivityResult knows which screen to continue to.
	 */
	private void promptSetBackupServer(final int code) {
		new DialogAlert.Builder(this)
		.setTitle(R.string.backup_path_not_set_prompt)
		.showSubTitle(R.string.backup_path_set_immediately)
		.setConfirmCallback(new DialogAlert.ConfirmCallback() {
			
			@Override
			public void confirm() {
				Intent intent = new Intent(ActivityBackupEntry.this, ActivityBackupServer.class);
				startActivityForResult(intent, code);
			}
		})
		.show();
	}

	private void promptRemoveBackupServer() {
		new DialogAlert.Builder(this)
		.setTitle(R.string.backup_path_remove_confirm)
		.setConfirmCallback(new DialogAlert.ConfirmCallback() {
			
			@Override
			public void confirm() {
				removeBackupPath();
			}
		})
		.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 4000 carries a selection; any other result is ignored here and handed
		// to super.
		if(resultCode == 4000) {
			// Falls back to index 0 when the extra is missing; saveBackupPath uses this index into
			// ServerContainer's server list.
			int serverIndex = data.getIntExtra("KEY_SERVER_INDEX", 0);
			String name_path = data.getStringExtra("KEY_NAME_PATH");
			String id_path = data.getStringExtra("KEY_ID_PATH");
			String model_name = data.getStringExtra("KEY_MODEL_NAME");
			String model_id = data.getStringExtra("KEY_MODEL_ID");
			String photo_path = data.getStringExtra("KEY_PHOTO_ID");
			String video_path = data.getStringExtra("KEY_VIDEO_ID");
			String folder_path = data.getStringExtra("KEY_FOLDER_ID");
			// Saving comes first because showBackupPath and informBackupPathChanged both read the
			// destination back from Configurations.
			saveBackupPath(serverIndex, name_path, id_path, model_name, model_id, photo_path, video_path, folder_path);
			showBackupPath();
			informBackupPathChanged();
			
			if(REQUEST_BACKUP_ALBUM == requestCode) {
				startActivity(new Intent(this, ActivityBackupPhoto.class));
			} else if(REQUEST_BACKUP_VIDEO == requestCode) {
				startActivity(new Intent(this, ActivityBackupVideo.class));
			} else if(REQUEST_BACKUP_FOLDER == requestCode) {
				startActivity(new Intent(this, ActivityBackupFiles.class));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showBackupPath() {
		BackupPathEntity entity = getBackupPathEntity();
		// The server label and icon come from the stored server, and the folder label is the model
		// name appended to the stored name path through SmartPath.
		if(entity != null) {
			AbsRemoteServer server = entity.getServer(this);
			String name_path = entity.namePath;
			String model_name = entity.modelName;
			bindServerIcon(server.getProtocol().getType());
			tv_backup_server.setText(server.getDisplayAddress());
			tv_backup_folder.setText(new SmartPath(name_path, name_path, false).appendPath(model_name));
			// Posting defers the scroll until the new text has been laid out, so the start of a
			// long path is what shows.
			hs_folder.post(new Runnable() {
				@Override
				public void run() {
					hs_folder.fullScroll(View.FOCUS_LEFT);
				}
			});
			// Delete is enabled only while a destination exists, so the remove prompt cannot be
			// reached without one.
			iv_delete.setEnabled(true);
		} else {
			iv_server.setImageResource(R.drawable.backup_server);
			tv_backup_server.setText("");
			tv_backup_folder.setText("");
			iv_delete.setEnabled(false);
		}
	}
	
	/**
	 * Maps the server's protocol type code to its icon. 1101 and 1102 share one icon, and any
	 * unlisted code gets the generic backup_server icon, which is also shown when no destination
	 * is set.
	 */
	private void bindServerIcon(int type) {
		switch (type) {
		case 1100:
			iv_server.setImageResource(R.drawable.upload_server_ftp);
			break;
		case 1101:
		case 1102:
			iv_server.setImageResource(R.drawable.upload_server_ftps);
			break;
		case 1200:
			iv_server.setImageResource(R.drawable.upload_server_sftp);
			break;
		case 1300:
			iv_server.setImageResource(R.drawable.upload_server_samba);
			break;
		case 1400:
			iv_server.setImageResource(R.drawable.upload_server_webdav);
			break;
		case 1500:
			iv_server.setImageResource(R.drawable.upload_server_nfs);
			break;
		case 2100:
			iv_server.setImageResource(R.drawable.upload_server_one_drive);
			break;
		case 2200:
			iv_server.setImageResource(R.drawable.upload_server_google_drive);
			break;
		case 2300:
			iv_server.setImageResource(R.drawable.upload_server_dropbox);
			break;
		case 2400:
			iv_server.setImageResource(R.drawable.upload_server_box);
			break;
		case 3100:
			iv_server.setImageResource(R.drawable.upload_server_awss3);
			break;
		case 3200:
			iv_server.setImageResource(R.drawable.upload_server_tengxunyun);
			break;
		case 3300:
			iv_server.setImageResource(R.drawable.upload_server_baiduyun);
			break;
		case 3400:
			iv_server.setImageResource(R.drawable.upload_server_aliyun);
			break;
		case 3500:
			iv_server.setImageResource(R.drawable.upload_server_qiniuyun);
			break;
		case 3600:
			iv_server.setImageResource(R.drawable.upload_server_sugar_sync);
			break;
		default:
			iv_server.setImageResource(R.drawable.backup_server);
			break;
		}
	}
	
	private void saveBackupPath(int serverIndex, String name_path, String id_path, String model_name, String model_id, String photo_path, String video_path, String folder_path) {
		ServerContainer sc = ServerContainer.getInstance();
		// List.get throws IndexOutOfBoundsException when serverIndex is outside the current server
		// list.
		AbsRemoteServer server = sc.getServerList().get(serverIndex);
		// Stores the server's serialized form and identifier along with the returned paths; the
		// last three fields are saved as empty strings.
		BackupPathEntity entity = new BackupPathEntity(server.saveToString(), server.getServerIdentifier(), name_path, id_path, model_name, model_id, photo_path, video_path, folder_path, "", "", "");
		Configurations.setBackupPathEntity(entity, this);
	}
	
	/**
	 * Clears the stored destination first, so the redraw that follows takes the empty branch and
	 * the service is told to remove its path.
	 */
	private void removeBackupPath() {
		Configurations.removeBackupPath(this);
		showBackupPath();
		informBackupPathChanged();
	}
	
	private void informBackupPathChanged() {
		// Once bound, the change is pushed directly. Otherwise the bind request is sent, and
		// onServiceConnected pushes the same state once the connection is made. A RemoteException
		// is only printed.
		if(backupService != null) {
			Log.e(TAG, "informBackupPathChanged: backupService not null");
			try {
				BackupPathEntity newEntity = getBackupPathEntity();
				if(newEntity != null) {
					backupService.modifyBackupPath(newEntity);
				} else {
					backupService.removeBackupPath();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			bindService(new Intent(this, BackupService.class), mConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e(TAG, "onServiceConnected: ");
			// Stored so later changes skip binding. Pushing right away also delivers the change
			// that triggered this bind.
			backupService = IBackupService.Stub.asInterface(service);
			try {
				BackupPathEntity entity = getBackupPathEntity();
				if(entity != null) {
					backupService.modifyBackupPath(entity);
				} else {
					backupService.removeBackupPath();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
}
