/*
 * Shows the backed-up photo albums on the configured remote server as a grid of folders. A worker
 * thread lists the subfolders of the first backup category path and, for each, the files whose
 * extension type is one of five accepted codes, building a map from folder name to file paths. The
 * map travels to mHandler as a serialized Bundle entry, and on the main thread its contents
 * replace those of album, the same map object the grid adapter holds, before the adapter is
 * notified. Tapping a folder opens ActivityRemoteImages with the folder name.
 */
package cn.fentelin.udrive.backup.client;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelin.imageutils.StreamDownloader;
import cn.fentelin.udrive.R;
import cn.fentelin.udrive.activity.BaseActivity;
import cn.fentelin.udrive.backup.BackupPathEntity;
import cn.fentelin.udrive.backup.adapter.AdapterRemoteAlbumGrid;
import cn.fentelin.udrive.util.Configurations;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityRemoteAlbum extends BaseActivity {

	/**
	 * Message code for a finished album listing.
	 */
	private static final int REMOTE_ALBUMS = 7932;

	private static final String REMOTE_ALBUMS_RESULT = "REMOTE_ALBUMS_RESULT";

	private GridView gv_album;
	private AdapterRemoteAlbumGrid adapterAlbumFolder;
	/**
	 * Shared with adapterAlbumFolder by reference, so it is updated in place with clear and putAll
	 * rather than replaced.
	 */
	private Map<String, List<String>> album;

	private BackupPathEntity backupPath;
	private AbsRemoteServer server;

	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REMOTE_ALBUMS:
				// Runs on the main thread, the only place album is changed after initView creates
				// it.
				album.clear();
				@SuppressWarnings("unchecked")
				HashMap<String, List<String>> result = (HashMap<String, List<String>>) msg.getData()
						.getSerializable(REMOTE_ALBUMS_RESULT);
				if (result != null) {
					album.putAll(result);
					adapterAlbumFolder.notifyDataSetChanged();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_album);

		// createBackupEntry runs first because initActionBar needs server for the title and
		// initView's downloader uses it; initData must follow initView, which creates album and
		// the adapter the result is delivered to.
		createBackupEntry();
		initActionBar();
		initView();
		initData();
	}

	private void createBackupEntry() {
		backupPath = Configurations.getBackupPathEntity(this.getApplicationContext());
		server = backupPath.getServer(this.getApplicationContext());
	}

	private void initActionBar() {
		ActionBar mActionBar = getActionBar();
		if (mActionBar == null) {
			return;
		}
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// A throwaway parent with attachToRoot false lets the inflater apply the layout's params
		// without attaching the view to it.
		View v = layoutInflater.inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(v);
		TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
		tv_title.setText(server.getDisplayAddress());
		ImageView go_back = (ImageView) v.findViewById(R.id.iv_action);
		go_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ActivityRemoteAlbum.this.finish();
			}
		});
	}

	private void initView() {
		gv_album = (GridView) this.findViewById(R.id.gv_album);
		album = new HashMap<String, List<String>>();
		// Thumbnails are fetched through the server's protocol, and the file path itself serves as
		// the URL string.
		StreamDownloader downloader = new StreamDownloader() {
			@Override
			public boolean downloadToStream(String filePath, OutputStream os) {
				return server.getProtocol().downloadFileToStream(filePath, os);
			}

			@Override
			public String getURLString(String filePath) {
				return filePath;
			}
		};
		adapterAlbumFolder = new AdapterRemoteAlbumGrid(this, downloader, album);
		gv_album.setAdapter(adapterAlbumFolder);
		gv_album.setOnScrollListener(new simpleScrollChangedListener());
		gv_album.setOnItemClickListener(new simpleItemClickListener());
	}

	private void initData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The listing runs off the main thread because listFiles queries the remote
				// server; only the finished map is handed back.
				SmartPath rootPath = backupPath.getCategoryPath(0);
				AbsFileFilter dirFilter = new AbsFileFilter() {
					@Override
					public boolean accept(AbsFile file) {
						return file.isDirectory();
					}
				};
				AbsFile[] files = server.listFiles(rootPath, dirFilter, null);
				HashMap<String, List<String>> result = new HashMap<String, List<String>>();
				for (AbsFile file : files) {
					// Builds each subfolder's path from its name and file id under the category
					// root, so the second listing targets that folder.
					SmartPath path = rootPath.appendBy(file.getFileName(), file.getFileId(), false);
					AbsFileFilter filter = new AbsFileFilter() {
						@Override
						public boolean accept(AbsFile file) {
							if (file.isDirectory()) {
								return false;
							}
							// only the FileUtil extension types shown in albums
							int type = FileUtil.getFileExtension(file.getFileName());
							if (type == 11 || type == 59 || type == 58
									|| type == 60 || type == 61) {
								return true;
							}
							return false;
						}
					};
					files = server.listFiles(path, filter, null);
					List<String> data = new ArrayList<String>();
					for (AbsFile f : files) {
						data.add(f.getFullPath().namePath());
					}
					// Keyed by folder name, so two folders with the same name leave only the later
					// one's list.
					result.put(file.getFileName(), data);
				}
				Message msg = mHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putSerializable(REMOTE_ALBUMS_RESULT, result);
				msg.what = REMOTE_ALBUMS;
				msg.setData(bundle);
				msg.sendToTarget();
			}
		}).start();
	}

	class simpleItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(ActivityRemoteAlbum.this, ActivityRemoteImages.class);
			// The adapter's item is cast to a folder name string, which becomes the FOLDER_NAME
			// extra.
			String folderName = (String) parent.getAdapter().getItem(position);
			intent.putExtra("FOLDER_NAME", folderName);
			ActivityRemoteAlbum.this.startActivity(intent);
		}
	}

	class simpleScrollChangedListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// thumbnails are only refreshed once scrolling has come to rest
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				adapterAlbumFolder.setGridViewIdle(true);
				adapterAlbumFolder.notifyDataSetChanged();
			} else {
				// While scrolling only the flag is cleared; no refresh is requested until the grid
				// is idle again.
				adapterAlbumFolder.setGridViewIdle(false);
			}
		}
	};
}
